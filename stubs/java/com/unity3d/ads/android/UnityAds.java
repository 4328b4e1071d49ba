/*
 * Stand-in for the Unity Ads SDK (stubs/): called members only. With no ad network here it
 * answers as a network with no fill: init posts onFetchFailed to the main Looper, canShowAds is
 * false and show shows nothing.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public final class UnityAds {
    private static final String TAG = "UnityAds";

    private UnityAds() {
    }

    public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
        Log.d(TAG, "init " + gameId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFetchFailed();
                }
            }
        });
    }

    public static void changeActivity(Activity activity) {
    }

    /** Always false: nothing was fetched. */
    public static boolean canShowAds() {
        return false;
    }

    /** Returns false: nothing was fetched, so nothing is shown and no callback follows. */
    public static boolean show(HashMap<String, Object> options) {
        Log.d(TAG, "show: nothing fetched");
        return false;
    }
}
