/*
 * Stand-in for the AdColony SDK (stubs/): called members only. An ad is ready when its zone has
 * one (AdColony); show puts a placeholder ad over the activity (a text that names the network and
 * the zone, and a close button) and posts onAdColonyAdStarted to the main Looper; the placeholder
 * video has no length, and the close button removes it and ends the attempt
 * (onAdColonyAdAttemptFinished, shown). Shown when not ready, nothing plays and the attempt
 * finishes unshown for lack of fill (posted).
 */
package com.jirbo.adcolony;

import adnetworks.PlaceholderAd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class AdColonyAd {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mZoneId;
    private AdColonyAdListener mListener;
    private boolean mAttemptFinished;
    private boolean mShown;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    void setListener(AdColonyAdListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return AdColony.isAvailable(mZoneId);
    }

    public void show() {
        Log.d("AdColony", "show " + mZoneId + (isReady() ? "" : ": no fill"));
        if (!isReady()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishAttempt();
                }
            });
            return;
        }
        mShown = true;
        PlaceholderAd.show(AdColony.sActivity, "AdColony video " + mZoneId, null, new Runnable() {
            @Override
            public void run() {
                finishAttempt();
            }
        });
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdColonyAdStarted(AdColonyAd.this);
                }
            }
        });
    }

    private void finishAttempt() {
        mAttemptFinished = true;
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }

    public boolean shown() {
        return mShown;
    }

    /** True once an attempt to show has finished with nothing to show. */
    public boolean noFill() {
        return mAttemptFinished && !mShown;
    }

    /** True once an attempt to show has finished unshown. */
    public boolean notShown() {
        return mAttemptFinished && !mShown;
    }

    /** Always false: the placeholder video has no length, so there is nothing to cancel. */
    public boolean canceled() {
        return false;
    }

    /** Always false: the placeholder video has no length, so there is nothing to skip. */
    public boolean skipped() {
        return false;
    }
}
