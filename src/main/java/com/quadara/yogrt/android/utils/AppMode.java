/*
 * Three constants with no fields or methods; their ordinals run 0 to 2.
 */
package com.quadara.yogrt.android.utils;

public enum AppMode {
    APP_DEV_MODE,
    APP_PROD_DEV_MODE,
    APP_PROD_RELEASE_MODE;
}
