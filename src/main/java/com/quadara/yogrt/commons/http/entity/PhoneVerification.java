/*
 * Request and reply bodies for both steps, with fields set through setters and read back only
 * through getters on the replies.
 */
package com.quadara.yogrt.commons.http.entity;

/**
 * A code sent to a phone number (generate) and then checked (validate) with the reference code
 * that generate answered.
 */
public class PhoneVerification {

    public enum Target {
        /**
         * The only target so far; RegisterPhoneFragment sets it on every send.
         */
        REGISTER
    }

    /**
     * Filled by RegisterPhoneFragment from the typed country code and number, with no getters;
     * only a serializer reads the fields.
     */
    public static class GenerateRequest {
        private String countryCode;
        private String phoneNumber;
        private Target target;

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setTarget(Target target) {
            this.target = target;
        }
    }

    public static class GenerateResponse {
        /**
         * Passed on by RegisterPhoneFragment in the Bundle to the next step.
         */
        private String referenceCode;

        public String getReferenceCode() {
            return referenceCode;
        }
    }

    /**
     * Repeats the generate request's country code, number and target, plus the user's code and the
     * reference code.
     */
    public static class ValidateRequest {
        private String countryCode;
        private String phoneNumber;
        private String referenceCode;
        private String verificationCode;
        private Target target;

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setReferenceCode(String referenceCode) {
            this.referenceCode = referenceCode;
        }

        public void setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }

        public void setTarget(Target target) {
            this.target = target;
        }
    }

    public static class ValidateResponse {
        /**
         * False unless the reply sets it, since a Java boolean field defaults to false.
         */
        private boolean valid;

        public boolean isValid() {
            return valid;
        }
    }
}
