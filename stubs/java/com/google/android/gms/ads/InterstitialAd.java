/*
 * Stand-in for the AdMob SDK (stubs/): called members only. loadAd posts onAdLoaded to the main
 * Looper; show puts a placeholder ad over the activity (a text that names the network and the ad
 * unit, and a close button) and calls onAdOpened; a tap on the text follows the ad out of the app
 * (onAdLeftApplication); the close button removes it (onAdClosed). A loaded ad is shown once. An
 * ad unit id beginning with "nofill" gets onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing loads.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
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
        final FrameLayout layout = new FrameLayout(mActivity);
        layout.setBackgroundColor(Color.WHITE);
        TextView ad = new TextView(mActivity);
        ad.setText("AdMob interstitial " + mAdUnitId);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdListener.onAdLeftApplication();
            }
        });
        layout.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageButton close = new ImageButton(mActivity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) layout.getParent()).removeView(layout);
                mAdListener.onAdClosed();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        mActivity.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdListener.onAdOpened();
    }
}
