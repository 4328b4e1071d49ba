package com.evvavo.sdk.android;

/**
 * SDK-wide settings.
 */
public class Ads {

    /**
     * In debug mode AdsLogger writes its messages to the log; errors are logged either way.
     */
    public static void setDebugMode(boolean debugMode) {
        AdsLogger.debug = debugMode;
    }
}
