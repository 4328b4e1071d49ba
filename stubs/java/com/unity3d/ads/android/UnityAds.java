/*
 * Stand-in for the Unity Ads SDK (stubs/): called members only. init fetches an ad for the game
 * (posts onFetchCompleted to the main Looper); show puts a placeholder ad over the activity (a
 * text that names the network and the game, and a close button): onShow, onVideoStarted and, the
 * placeholder video having no length, onVideoCompleted (no reward item is set up here), each
 * posted; the close button removes it (onHide). A fetched ad is shown once. A game id beginning
 * with "nofill" gets onFetchFailed and nothing to show.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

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
        final FrameLayout layout = new FrameLayout(sActivity);
        layout.setBackgroundColor(Color.WHITE);
        TextView ad = new TextView(sActivity);
        ad.setText("Unity Ads video " + sGameId);
        layout.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageButton close = new ImageButton(sActivity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) layout.getParent()).removeView(layout);
                listener.onHide();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        sActivity.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
