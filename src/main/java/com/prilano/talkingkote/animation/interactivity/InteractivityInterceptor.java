/*
 * Lets an outside check veto a newly built interaction before it starts.
 */
package com.prilano.talkingkote.animation.interactivity;

public interface InteractivityInterceptor {

    boolean isIntercepted();
}
