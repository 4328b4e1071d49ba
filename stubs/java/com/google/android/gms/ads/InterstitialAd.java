/*
 * Stand-in for the AdMob SDK (stubs/): called members only. loadAd posts onAdLoaded to the main
 * Looper; show puts a placeholder ad over the activity (a text that names the network and the ad
 * unit, and a close button) and calls onAdOpened; a tap on the text follows the ad out of the app
 * (onAdLeftApplication); the close button removes it (onAdClosed). A loaded ad is shown once. An
 * ad unit id beginning with "nofill" gets onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing loads.
 */
package com.google.android.gms.ads;

import adnetworks.PlaceholderAd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    /** The context is the activity the ad is shown over. */
    public InterstitialAd(Context context) {
        mActivity = (Activity) context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean fill = !String.valueOf(mAdUnitId).startsWith("nofill");
        Log.d(TAG, "loadAd " + mAdUnitId + (fill ? "" : ": no fill"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = fill;
                if (mAdListener == null) {
                    return;
                }
                if (fill) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        Log.d(TAG, "show " + mAdUnitId + (mLoaded ? "" : ": nothing loaded"));
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        PlaceholderAd.show(mActivity, "AdMob interstitial " + mAdUnitId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdListener.onAdLeftApplication();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdClosed();
            }
        });
        mAdListener.onAdOpened();
    }
}
