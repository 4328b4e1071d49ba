/*
 * Stand-in for the Unity Ads SDK (stubs/): called members only. init fetches an ad for the game
 * (posts onFetchCompleted to the main Looper); show puts a placeholder ad over the activity (a
 * text that names the network and the game, and a close button): onShow, onVideoStarted and, the
 * placeholder video having no length, onVideoCompleted (no reward item is set up here), each
 * posted; the close button removes it (onHide). A fetched ad is shown once. A game id beginning
 * with "nofill" gets onFetchFailed and nothing to show.
 */
package com.unity3d.ads.android;

import adnetworks.PlaceholderAd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public final class UnityAds {
    private static final String TAG = "UnityAds";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Activity sActivity;
    private static String sGameId;
    private static IUnityAdsListener sListener;
    private static boolean sFetched;

    private UnityAds() {
    }

    public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
        final boolean fill = !String.valueOf(gameId).startsWith("nofill");
        Log.d(TAG, "init " + gameId + (fill ? "" : ": no fill"));
        sActivity = activity;
        sGameId = gameId;
        sListener = listener;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sFetched = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onFetchCompleted();
                } else {
                    listener.onFetchFailed();
                }
            }
        });
    }

    /** The activity that the next ad is shown over. */
    public static void changeActivity(Activity activity) {
        sActivity = activity;
    }

    public static boolean canShowAds() {
        return sFetched;
    }

    /** Returns false when nothing was fetched: then nothing is shown and no callback follows. */
    public static boolean show(HashMap<String, Object> options) {
        Log.d(TAG, "show " + sGameId + (sFetched ? "" : ": nothing fetched"));
        if (!sFetched) {
            return false;
        }
        sFetched = false;
        final IUnityAdsListener listener = sListener;
        PlaceholderAd.show(sActivity, "Unity Ads video " + sGameId, null, new Runnable() {
            @Override
            public void run() {
                listener.onHide();
            }
        });
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShow();
                listener.onVideoStarted();
            }
        });
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCompleted(null, false);
            }
        });
        return true;
    }
}
