/*
 * Callbacks reporting frame numbers, separately for regular and cyclic animation frames.
 */
package com.prilano.talkingkote.animation;

public interface OnFrameChangedListener {
    void onFrameChanged(AnimationList animation, int fNumber);
    void onCyclicAnimationFrameChanged(AnimationList animation, int fNumber);
}
