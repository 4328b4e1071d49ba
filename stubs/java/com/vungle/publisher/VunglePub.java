/*
 * Stand-in for the Vungle SDK (stubs/): called members only. init caches an ad for the app at once;
 * playAd puts a placeholder ad over the activity (a text that names the network and the app, and a
 * close button): onAdStart and, the placeholder video having no length, onVideoView of a completed
 * view, each posted to the main Looper; the close button removes it (onAdEnd). An app id beginning
 * with "nofill" gets no ad cached, and playAd then plays nothing and posts onAdEnd.
 */
package com.vungle.publisher;

import adnetworks.PlaceholderAd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class VunglePub {
    private static final String TAG = "VunglePub";

    private static final VunglePub INSTANCE = new VunglePub();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EventListener mEventListener;
    private Activity mActivity;
    private String mAppId;
    private boolean mCached;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /** The context is the activity that ads are played over. */
    public void init(Context context, String appId) {
        mActivity = (Activity) context;
        mAppId = appId;
        mCached = !String.valueOf(appId).startsWith("nofill");
        Log.d(TAG, "init " + appId + (mCached ? "" : ": no fill"));
    }

    public boolean isCachedAdAvailable() {
        return mCached;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /** Plays the cached ad to the listener set at the time. */
    public void playAd() {
        Log.d(TAG, "playAd " + mAppId + (mCached ? "" : ": no ad cached"));
        final EventListener listener = mEventListener;
        if (!mCached) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdEnd();
                    }
                }
            });
            return;
        }
        PlaceholderAd.show(mActivity, "Vungle video " + mAppId, null, new Runnable() {
            @Override
            public void run() {
                listener.onAdEnd();
            }
        });
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdStart();
            }
        });
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoView(true, 0, 0);
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
