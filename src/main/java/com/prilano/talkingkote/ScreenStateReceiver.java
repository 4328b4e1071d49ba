/*
 * Pauses and resumes a SceneController when the screen turns off or on, using a receiver
 * registered on the given activity for those two intents. The controller and the scene-started
 * flag come in through setters and may be missing; a null controller just logs a warning. The
 * activity must call register and later unRegister to pair the receiver's lifetime with its own.
 */
package com.prilano.talkingkote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prilano.talkingkote.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String TAG = ScreenStateReceiver.class.getSimpleName();
    private final Activity mActivity;
    private final IntentFilter mIntentFilter;
    /**
     * Null until setSceneController is called; both handlers then only log a warning.
     */
    private SceneController mSceneController;
    /**
     * Lets handleScreenOn pause a scene that has started when the activity lacks window focus, as
     * when the screen comes on behind a lock screen.
     */
    private boolean mSceneStarted;

    public ScreenStateReceiver(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("acivity can't be null");
        }
        mActivity = activity;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive: intent=%s", intent);
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            handleScreenOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            handleScreenOn();
        }
    }

    private void handleScreenOn() {
        Log.v(TAG, "handleScreenOn");
        if (mSceneController == null) {
            Log.w(TAG, "handleScreenOn: mSceneController null!!!");
        } else {
            // Resumes only when the activity has focus, so turning the screen on does not restart
            // audio under another window.
            if (mActivity.hasWindowFocus()) {
                mSceneController.resume();
            } else if (mSceneStarted) {
                mSceneController.pause();
            }
        }
    }

    private void handleScreenOff() {
        Log.v(TAG, "handleScreenOff");
        if (mSceneController == null) {
            Log.w(TAG, "handleScreenOff: mSceneController null!!!");
        } else {
            mSceneController.pause();
        }
    }

    public void register() {
        Log.v(TAG, "register");
        mActivity.registerReceiver(this, mIntentFilter);
    }

    public void unRegister() {
        Log.v(TAG, "unRegister");
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so a second or unpaired call is only logged.
        try {
            mActivity.unregisterReceiver(this);
        } catch (Exception e) {
            Log.w(TAG, "unRegister", e);
        }
    }

    public void setSceneController(SceneController sceneController) {
        mSceneController = sceneController;
    }

    public void setSceneStarted(boolean sceneStarted) {
        mSceneStarted = sceneStarted;
    }
}
