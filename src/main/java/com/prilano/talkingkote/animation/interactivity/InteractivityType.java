package com.prilano.talkingkote.animation.interactivity;

/**
 * Gesture kinds detected on screen. Only TAP and TICKLE lead to a controller.
 */
public enum InteractivityType {
    TAP, TICKLE, SWIPE_LEFT, SWIPE_DOWN, SWIPE_DOWN_FREEZED, SWIPE_RIGHT
}
