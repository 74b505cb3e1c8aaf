/*
 * Keeps no settings at all.
 */
package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's global settings (the real SDK is not available here).
 * Only the one call the app makes; the stand-in has no location to report, so it does nothing.
 */
public class Setting {

    public static void setLocationEnable(boolean enable) {
    }
}
