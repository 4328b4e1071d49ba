/* Stand-in for the Chartboost SDK (stubs/): called members only; with no ad network here it answers as a network with no fill. */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public final class Chartboost {
    private static final String TAG = "Chartboost";

    private static ChartboostDelegate sDelegate;

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.d(TAG, "startWithAppId " + appId);
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** Returns false: no interstitial is ever on screen to take the press. */
    public static boolean onBackPressed() {
        Log.d(TAG, "onBackPressed: no interstitial");
        return false;
    }

    /** No fill: nothing is cached. The delegate has no failure callback to be told through. */
    public static void cacheInterstitial(String location) {
        Log.d(TAG, "cacheInterstitial " + location + ": no fill");
    }

    /** No fill: nothing is shown, so no delegate callback follows. */
    public static void showInterstitial(String location) {
        Log.d(TAG, "showInterstitial " + location + ": no fill");
    }
}
