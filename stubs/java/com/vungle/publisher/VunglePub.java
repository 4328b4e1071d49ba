/*
 * Stand-in for the Vungle SDK (stubs/): called members only. With no ad network here it answers
 * as a network with no fill: no ad is ever cached, and playAd plays nothing and posts onAdEnd to
 * the main Looper.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class VunglePub {
    private static final String TAG = "VunglePub";

    private static final VunglePub INSTANCE = new VunglePub();

    private EventListener mEventListener;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        Log.d(TAG, "init " + appId);
    }

    /** Always false: no ad is ever cached. */
    public boolean isCachedAdAvailable() {
        return false;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /** No ad is cached: nothing starts, and the listener set at the time hears onAdEnd. */
    public void playAd() {
        Log.d(TAG, "playAd: no ad cached");
        final EventListener listener = mEventListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdEnd();
                }
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
