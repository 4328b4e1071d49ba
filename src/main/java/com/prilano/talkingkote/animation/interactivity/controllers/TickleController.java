/*
 * Plays the tickle animation mapped to a grid cell, finishing inside start as the tap case does.
 * Besides requiring a playable code, the constructor marks the controller inactive when the
 * engine's current animation type name equals that code, so tickling the same spot during that
 * animation does not restart it.
 */
package com.prilano.talkingkote.animation.interactivity.controllers;

import android.view.MotionEvent;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.interactivity.screen.Gesture;
import com.prilano.talkingkote.util.StringUtils;

public class TickleController extends InteractivityController {

    private String code;

    public TickleController(AnimationEngine engine, int x, int y) {
        super(engine);
        String currentCode;
        code = getAnimationCode(x, y);
        currentCode = engine.getCurrentAnimationTypeName();
        if (StringUtils.isEmpty(code)) {
            isActive = false;
        }
        // A null current name skips this check, leaving only the empty-code rule.
        if (isActive && currentCode != null) {
            if (currentCode.equals(code)) {
                isActive = false;
            }
        }
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.TICKLE;
    }

    @Override
    public void start() {
        if (!StringUtils.isEmpty(code)) {
            engine.interrupt(code);
        }
        // Reporting completion right after interrupt hands touch handling back to gesture
        // detection.
        if (interactivityControllerEventsListener != null) {
            interactivityControllerEventsListener.onStop();
        }
    }

    @Override
    public void processEvent(MotionEvent ev) {
        //TickleController is trivial case so do nothing
    }

}
