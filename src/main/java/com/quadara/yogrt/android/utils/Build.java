/*
 * Supplies fixed endpoints and the SDK version through static getters, and builds a share link
 * from an id.
 */
package com.quadara.yogrt.android.utils;

import android.net.Uri;

/**
 * Fixed server and push endpoints; only pushPort is not final. The system property
 * yogrt.http.server points the SDK at another server.
 */
public class Build {

    private static final String httpServer = "https://app.example/";
    private static final String mSharePostLink = "http://app.example/p/";
    private static final String pushHost = "push.app.example";

    private static final int version = 1;

    private static int pushPort = 30001;

    private static final Uri mGameListUri = Uri.parse("https://game.app.example/auth/partner?");

    /**
     * The property is read on every call, so setting it later changes the server from the next
     * call on. Without it the built-in address is returned.
     */
    public static String getHttpServer() {
        return System.getProperty("yogrt.http.server", httpServer);
    }

    public static String getPushHost() {
        return pushHost;
    }

    public static int getPushPort() {
        return pushPort;
    }

    public static Uri getGameUri() {
        return mGameListUri;
    }

    public static int getVersion() {
        return version;
    }

    /**
     * Appends the id in decimal, so 42 gives the base link ending in 42.
     */
    public static String getPostShareLink(long id) {
        return mSharePostLink + id;
    }


}
