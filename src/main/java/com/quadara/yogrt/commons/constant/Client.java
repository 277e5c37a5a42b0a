package com.quadara.yogrt.commons.constant;

/**
 * The app client a registration comes from.
 */
public enum Client {
    /**
     * The value Register.Request.appClient takes.
     */
    ANDROID
}
