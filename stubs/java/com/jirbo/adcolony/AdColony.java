/*
 * Stand-in for the AdColony SDK (stubs/): called members only. Once configured, each availability
 * listener is told (posted to the main Looper) that every configured zone has an ad, except a zone
 * whose id begins with "nofill". A zone whose id begins with "v4vc" is a rewarded (V4VC) zone. The
 * ads are shown over the activity of the last configure or resume (AdColonyAd).
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdColony {
    private static final String TAG = "AdColony";

    private static final List<String> sZoneIds = new ArrayList<String>();
    private static final List<AdColonyAdAvailabilityListener> sListeners =
            new ArrayList<AdColonyAdAvailabilityListener>();
    private static boolean sConfigured;
    static Activity sActivity;

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId,
            String... zoneIds) {
        Log.d(TAG, "configure " + appId + " " + Arrays.toString(zoneIds));
        sZoneIds.clear();
        sZoneIds.addAll(Arrays.asList(zoneIds));
        sConfigured = true;
        sActivity = activity;
        for (AdColonyAdAvailabilityListener listener : sListeners) {
            postAvailability(listener);
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sListeners.add(listener);
        if (sConfigured) {
            postAvailability(listener);
        }
    }

    public static boolean isZoneV4VC(String zoneId) {
        return zoneId.startsWith("v4vc");
    }

    static boolean isAvailable(String zoneId) {
        return sConfigured && sZoneIds.contains(zoneId) && !zoneId.startsWith("nofill");
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
        sActivity = activity;
    }

    private static void postAvailability(final AdColonyAdAvailabilityListener listener) {
        final List<String> zoneIds = new ArrayList<String>(sZoneIds);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zoneId : zoneIds) {
                    listener.onAdColonyAdAvailabilityChange(isAvailable(zoneId), zoneId);
                }
            }
        });
    }
}
