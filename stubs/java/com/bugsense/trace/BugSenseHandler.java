/* Stand-in for the BugSense SDK (stubs/): called members only; with no crash-report service here it only logs. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "initAndStartSession");
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "closeSession");
    }
}
