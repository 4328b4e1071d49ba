/*
 * Stand-in for the AdColony SDK (stubs/): called members only. With no ad network here an ad is
 * never ready, and show() ends in onAdColonyAdAttemptFinished (posted to the main Looper) with an
 * ad that was not shown for lack of fill.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class AdColonyAd {
    private final String mZoneId;
    private AdColonyAdListener mListener;
    private boolean mAttemptFinished;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    void setListener(AdColonyAdListener listener) {
        mListener = listener;
    }

    /** Always false: no zone has an ad. */
    public boolean isReady() {
        return false;
    }

    /** No fill: nothing plays; the listener hears that the attempt finished unshown. */
    public void show() {
        Log.d("AdColony", "show " + mZoneId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAttemptFinished = true;
                if (mListener != null) {
                    mListener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                }
            }
        });
    }

    /** Always false: no ad has ever played. */
    public boolean shown() {
        return false;
    }

    /** True once an attempt to show has finished, since every attempt finds no ad. */
    public boolean noFill() {
        return mAttemptFinished;
    }

    /** True once an attempt to show has finished, since every attempt ends unshown. */
    public boolean notShown() {
        return mAttemptFinished;
    }

    /** Always false: nothing plays, so nothing can be canceled. */
    public boolean canceled() {
        return false;
    }

    /** Always false: nothing plays, so nothing can be skipped. */
    public boolean skipped() {
        return false;
    }
}
