/*
 * Sets up the application process: it reseeds a shared random generator, starts experiment
 * tooling, opens a BugSense crash-reporting session outside debuggable builds, and enables logging
 * only in debuggable ones. onTerminate closes that session only if onCreate opened it.
 */
package com.prilano.talkingkote;

import android.app.Application;

import com.apptimize.Apptimize;
import com.bugsense.trace.BugSenseHandler;
import com.prilano.talkingkote.util.Log;
import com.prilano.youtube.util.ApplicationUtils;

import java.util.Random;

public class TalkingKoteApplication extends Application {

    private static final String TAG = TalkingKoteApplication.class.getSimpleName();
    /**
     * The static block reseeds this generator with the start time, so each run yields its own
     * sequence.
     */
    public static final Random sRandom = new Random(100);

    static {
        sRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * True only when onCreate opened a crash-reporting session, so onTerminate closes only what
     * was actually opened.
     */
    private boolean isBugsenseInitialized = false;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");

        Apptimize.setup(this, getString(R.string.apptimize_key));

        ApplicationUtils utils = new ApplicationUtils(this);

        // Crash reporting runs only in non-debuggable builds, while verbose logging below is
        // enabled only in debuggable ones.
        if (!utils.isDebuggable()) {
            String apiKey = getString(R.string.bugsense_key);
            BugSenseHandler.initAndStartSession(this, apiKey);
            isBugsenseInitialized = true;
        }

        Log.setEnabled(utils.isDebuggable());
        // The audio-advertisements library has its own logger, so it is switched to match the
        // app's log setting.
        com.bridetro.audioadvertisements.utils.Log.setEnabled(utils.isDebuggable());
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Log.v(TAG, "onTerminate");

        if (isBugsenseInitialized) {
            BugSenseHandler.closeSession(this);
        }

        super.onTerminate();
    }
}
