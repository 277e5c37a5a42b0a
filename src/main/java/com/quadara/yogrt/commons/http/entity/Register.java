/*
 * Holds the bodies for creating an account. Request is built through setters and offers only one
 * getter, for userType, so its other fields are read only by whatever serializes it. Response
 * gives back the new account's uid, name, token, birth date and image URL.
 */
package com.quadara.yogrt.commons.http.entity;

import com.quadara.yogrt.commons.constant.Client;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.constant.UserType;

/**
 * A new account: a mobile user (with a validated phone code) or a Facebook user.
 */
public class Register {

    public static class Request {
        /**
         * The only field with a getter, so code holding a built Request can still branch on the
         * kind of account.
         */
        private UserType userType;
        /**
         * The social account's id and access token, set together for a Facebook sign-up.
         */
        private String socialUid;
        private String socialToken;
        private String name;
        private Gender gender;
        private String email;
        /**
         * Kept as text; nothing here parses or checks its format.
         */
        private String birthDate;
        private String urlImage;
        /**
         * The Client enum has one value, ANDROID.
         */
        private Client appClient;
        private int appVersion;
        /**
         * Pairs with referenceCode: the code the user typed and the reference code that the
         * generate reply returned.
         */
        private String verificationCode;
        private String referenceCode;
        /**
         * The country code and number that the verification code was sent to.
         */
        private String countryCode;
        private String mobileNumber;
        private String password;
        /**
         * Optional; it stays null unless a caller sets it.
         */
        private String invitationCode;

        public UserType getUserType() {
            return userType;
        }

        public void setUserType(UserType userType) {
            this.userType = userType;
        }

        public void setSocialUid(String socialUid) {
            this.socialUid = socialUid;
        }

        public void setSocialToken(String socialToken) {
            this.socialToken = socialToken;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setGender(Gender gender) {
            this.gender = gender;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setBirthDate(String birthDate) {
            this.birthDate = birthDate;
        }

        public void setUrlImage(String urlImage) {
            this.urlImage = urlImage;
        }

        public void setAppClient(Client appClient) {
            this.appClient = appClient;
        }

        public void setAppVersion(int appVersion) {
            this.appVersion = appVersion;
        }

        public void setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }

        public void setReferenceCode(String referenceCode) {
            this.referenceCode = referenceCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setInvitationCode(String invitationCode) {
            this.invitationCode = invitationCode;
        }
    }

    public static class Response {
        private String uid;
        private String name;
        /**
         * The session token for the new account.
         */
        private String token;
        private String birthDate;
        private String imgUrl;

        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }
}
