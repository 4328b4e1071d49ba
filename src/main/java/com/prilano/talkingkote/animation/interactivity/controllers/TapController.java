/*
 * Plays the touch animation mapped to the tapped grid cell, doing all of its work in start. The
 * constructor resolves the code and marks the controller inactive if none exists, so the owner
 * discards it. start interrupts the engine with the code and immediately reports completion,
 * leaving nothing for processEvent to do.
 */
package com.prilano.talkingkote.animation.interactivity.controllers;

import android.util.Log;
import android.view.MotionEvent;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.interactivity.screen.Gesture;
import com.prilano.talkingkote.util.StringUtils;

public class TapController extends InteractivityController {

    private final static String TAG = TapController.class.getSimpleName();
    private String code;

    public TapController(AnimationEngine engine, int x, int y) {
        super(engine);
        Log.d(TAG, "Gesture = " + Gesture.Type.TOUCH + ", x = " + x + ", y = " + y);
        code = getAnimationCode(x, y);
        if (StringUtils.isEmpty(code)) {
            isActive = false;
        }
    }

    @Override
    public void processEvent(MotionEvent ev) {
        // do nothing, TapController is trivial case
    }

    @Override
    public void start() {
        if (!StringUtils.isEmpty(code)) {
            engine.interrupt(code);
        }
        if (interactivityControllerEventsListener != null) {
            // Called synchronously, so the owner clears its controller before start returns.
            interactivityControllerEventsListener.onStop();
        }
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.TOUCH;
    }
}
