/*
 * Stand-in for the AdMob SDK (stubs/): called members only. loadAd fills this view with a
 * placeholder ad, a text that names the network and the ad unit, and posts onAdLoaded to the main
 * Looper; a tap on it opens the ad and follows it out of the app (onAdOpened,
 * onAdLeftApplication). An ad unit id beginning with "nofill" gets onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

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
        final boolean fill = !String.valueOf(mAdUnitId).startsWith("nofill");
        Log.d(TAG, "loadAd " + mAdUnitId + " " + mAdSize + (fill ? "" : ": no fill"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mAdListener == null) {
                    return;
                }
                if (!fill) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                TextView ad = new TextView(getContext());
                ad.setText("AdMob ad " + mAdUnitId);
                ad.setBackgroundColor(Color.WHITE);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdListener.onAdOpened();
                        mAdListener.onAdLeftApplication();
                    }
                });
                removeAllViews();
                addView(ad);
                mAdListener.onAdLoaded();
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
