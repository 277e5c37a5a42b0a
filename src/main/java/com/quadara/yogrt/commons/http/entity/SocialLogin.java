/*
 * Holds the request and reply bodies for looking a user up by social network id: Request carries
 * only the socialUid it is given, and Response exposes getters, and no setters, for the uid, name,
 * session token, birth date text, image URL and Gender.
 */
package com.quadara.yogrt.commons.http.entity;

import com.quadara.yogrt.commons.constant.Gender;

/**
 * Looks a user up by a social network's user id.
 */
public class SocialLogin {

    public static class Request {
        private String socialUid;

        public void setSocialUid(String socialUid) {
            this.socialUid = socialUid;
        }
    }

    public static class Response {
        private String uid;
        private String name;
        private String token;
        private String birthDate;
        private String imgUrl;
        private Gender gender;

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

        public Gender getGender() {
            return gender;
        }
    }
}
