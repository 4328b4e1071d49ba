/*
 * Stand-in for the AdColony SDK (stubs/): called members only. With no ad network here it answers
 * as a network with no fill: once configured, each availability listener is told (posted to the
 * main Looper) that every configured zone has no ad, and no ad is ever ready.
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

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId,
            String... zoneIds) {
        Log.d(TAG, "configure " + appId + " " + Arrays.toString(zoneIds));
        sZoneIds.clear();
        sZoneIds.addAll(Arrays.asList(zoneIds));
        sConfigured = true;
        for (AdColonyAdAvailabilityListener listener : sListeners) {
            postNoFill(listener);
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sListeners.add(listener);
        if (sConfigured) {
            postNoFill(listener);
        }
    }

    /** Always false: no zone settings are ever fetched here. */
    public static boolean isZoneV4VC(String zoneId) {
        return false;
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    private static void postNoFill(final AdColonyAdAvailabilityListener listener) {
        final List<String> zoneIds = new ArrayList<String>(sZoneIds);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zoneId : zoneIds) {
                    listener.onAdColonyAdAvailabilityChange(false, zoneId);
                }
            }
        });
    }
}
