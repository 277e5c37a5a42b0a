/*
 * The kinds of account that Register.Request can name in userType.
 */
package com.quadara.yogrt.commons.constant;

public enum UserType {
    MOBILE, EMAIL, FACEBOOK, GUEST
}
