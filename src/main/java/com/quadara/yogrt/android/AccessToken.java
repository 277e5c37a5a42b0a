/*
 * Holds one signed-in user's uid, name, token, type, profile URL, birthday and gender as plain
 * strings, with a getter and setter each and no checks. YogrtSdk.init rebuilds it from saved JSON
 * and setToken writes it back. MoreFragment and RechargeHistoryFragment read its uid and token.
 * Being Serializable, it can also travel in an Intent or Bundle.
 */
package com.quadara.yogrt.android;

import java.io.Serializable;

/**
 * The signed-in user as the server returned it; saved as JSON by YogrtSdk and handed to the game.
 */
public class AccessToken implements Serializable {
    /**
     * The key that setToken also stores on its own under PREF_KEY_UID, and that getUserId returns.
     */
    private String uid;
    private String name;
    private String token;
    private String type;
    private String profileUrl;
    private String birthday;
    private String gender;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
