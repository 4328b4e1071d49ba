/* Stand-in for the Apptimize SDK (stubs/): called members only; with no experiment service here it only logs. */
package com.apptimize;

import android.content.Context;
import android.util.Log;

public final class Apptimize {
    private static final String TAG = "Apptimize";

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        Log.d(TAG, "setup");
    }

    public static void metricAchieved(String metricName) {
        Log.d(TAG, "metricAchieved " + metricName);
    }
}
