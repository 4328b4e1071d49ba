/*
 * Base for one interaction run by InteractivityListener. A subclass decides in its constructor
 * whether it is active, start plays its animation and reports completion through the listener's
 * onStop, and processEvent receives touches while the controller is held. The helpers resolve what
 * to play: a grid cell number picks a Region from the engine, then the region name and the
 * subclass's gesture type pick a Gesture entry. The result is kept only if the engine can play it,
 * otherwise null is returned.
 */
package com.prilano.talkingkote.animation.interactivity.controllers;

import android.view.MotionEvent;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.interactivity.screen.Gesture;
import com.prilano.talkingkote.animation.interactivity.screen.Region;
import com.prilano.talkingkote.util.Log;

import java.util.Map;

public abstract class InteractivityController {

    private final static String TAG = InteractivityController.class.getSimpleName();

    public interface InteractivityControllerEventsListener {

        /**
         * Tells the owner the interaction has finished so it can stop routing touches to the
         * controller.
         */
        void onStop();
    }

    protected final AnimationEngine engine;
    protected InteractivityControllerEventsListener interactivityControllerEventsListener;
    /**
     * Starts true; subclasses clear it in their constructor when nothing can be played, and the
     * owner then discards the controller.
     */
    protected boolean isActive;

    public InteractivityController(AnimationEngine engine) {
        this.engine = engine;
        isActive = true;
    }

    public abstract void start();

    public abstract Gesture.Type getType();

    public abstract void processEvent(MotionEvent ev);

    public void setInteractivityControllerEventsListener(InteractivityControllerEventsListener listener) {
        this.interactivityControllerEventsListener = listener;
    }

    /**
     * Empty defaults; subclasses override them only if needed.
     */
    public void pause() {
    }

    public void resume() {
    }

    public boolean isActive() {
        return isActive;
    }

    protected String getAnimationCode() {
        // Looks up the entry stored under the region name "all" instead of a cell's region.
        return getAnimationCode("all");
    }

    protected String getAnimationCode(int x, int y) {
        String animationCode = null;
        Map<Integer, Region> regions = engine.getRegions();
        if (regions != null) {
            // Cells are numbered row by row over 10 columns; e.g. column 1, row 3 gives 31. A
            // missing map or region yields null.
            int cellnumber = y * 10 + x;
            Region region = regions.get(cellnumber);
            if (region != null) {
                animationCode = getAnimationCode(region.getName());
            }
        }
        return animationCode;
    }

    protected String getAnimationCode(String regionName) {
        String animationCode = null;
        Map<Gesture.Type, Gesture> gestures = engine.getGestures();
        if (gestures != null) {
            Gesture gesture = gestures.get(getType());
            if (gesture != null) {
                //look up the animation code for the region
                animationCode = gesture.getAnimationCode(regionName);

                //check if animation engine have such animation
                if (animationCode == null || !engine.hasAnimationToPlay(animationCode)) {
                    Log.w(TAG, "animation engine has no animation code -  " + animationCode);
                    animationCode = null;
                }
            }
        }
        return animationCode;
    }

    protected String getAnimationSequence() {
        String animationSequence = null;
        Map<Gesture.Type, Gesture> gestures = engine.getGestures();
        Map<Integer, Region> regions = engine.getRegions();
        if (gestures != null && regions != null) {
            Gesture gesture = gestures.get(getType());
            if (gesture != null) {
                // Sequences are looked up only under "all", yet the regions map must still be
                // present or null is returned.
                animationSequence = gesture.getAnimationSequence("all");
                if (animationSequence == null || !engine.hasAnimationSequenceToPlay(animationSequence)) {
                    Log.w(TAG, "animation engine has no animation sequence -  " + animationSequence);
                    animationSequence = null;
                }
            }
        }
        return animationSequence;
    }
}
