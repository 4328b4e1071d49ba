/*
 * Stand-in for the AdMob SDK (stubs/): called members only; an empty view that can sit in a
 * layout. With no ad network here it answers as a network with no fill: loadAd posts
 * onAdFailedToLoad(ERROR_CODE_NO_FILL) to the main Looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd " + mAdUnitId + " " + mAdSize + ": no fill");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** No callback is delivered after this. */
    public void destroy() {
        mDestroyed = true;
    }
}
