/*
 * Writes SDK messages under the tag "Ads": both Log overloads log at debug level only while the
 * debug flag is set, and error always logs.
 */
package com.evvavo.sdk.android;

import android.util.Log;

/**
 * The SDK's log under the tag "Ads".
 */
public class AdsLogger {
    private static final String TAG = "Ads";
    static boolean debug;

    public static void Log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void Log(String message, Throwable throwable) {
        if (debug) {
            Log.d(TAG, message, throwable);
        }
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
