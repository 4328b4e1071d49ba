/*
 * Callback notified with the kind of interaction that has just started.
 */
package com.prilano.talkingkote.animation.interactivity;

public interface InteractivityEventListener {

    void onInteractivityEvent(InteractivityType eventType);
}
