/*
 * Turns raw touch events on a view into character interactions. While no controller is held,
 * events feed a GestureDetector whose tap, fling and slow-drag callbacks classify the gesture and
 * call createInteractivityController. That method maps the touch point to a cell of a 10-column by
 * 15-row grid, builds a tap or tickle controller, lets the interceptor veto it, notifies the event
 * listener and starts it. While a controller is held, events go to it instead, until its onStop
 * callback clears the field and gesture detection resumes.
 */
package com.prilano.talkingkote.animation.interactivity;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.interactivity.controllers.InteractivityController;
import com.prilano.talkingkote.animation.interactivity.controllers.TapController;
import com.prilano.talkingkote.animation.interactivity.controllers.TickleController;
import com.prilano.talkingkote.util.Log;

public class InteractivityListener implements View.OnTouchListener,
        InteractivityController.InteractivityControllerEventsListener {
    private static final String TAG = InteractivityListener.class.getSimpleName();

    /**
     * Milliseconds since the down event that separate quick flings from slow drags; flings must be
     * faster than this and scroll-based swipes slower.
     */
    private static final long FLING_THRESHOLD_TIME = 250;

    private final AnimationEngine engine;
    private InteractivityEventListener mEventListener;

    private boolean mEnabled = true;

    private final int width;
    private final int height;
    /**
     * Volatile because onTouch reads it without a lock; while non-null, touches bypass gesture
     * detection and go to this controller.
     */
    private volatile InteractivityController controller;
    private TouchEventDetector touchEventDetector;
    private InteractivityInterceptor mInterceptor;
    // Horizontal padding added on each side of the device screen.
    private final int offsetX;

    //Cell size depends on device screen size
    private final int cellHeight;
    private final int cellWidth;

    public InteractivityListener(Context context,
                                 View rootView,
                                 AnimationEngine engine,
                                 int width, int height,
                                 int deviceWidth,
                                 InteractivityEventListener eventListener) {
        this.engine = engine;
        this.width = width;
        this.height = height;
        // Content wider than the device is centred, so half the excess is added to screen x; e.g.
        // width 800 and deviceWidth 720 give 40.
        this.offsetX = (width - deviceWidth) / 2;
        // The grid has 15 rows and 10 columns; e.g. height 1200 and width 800 give 80-pixel cells,
        // with remainders dropped by integer division.
        this.cellHeight = height / 15;
        this.cellWidth = width / 10;
        touchEventDetector = new TouchEventDetector(context);

        this.mEventListener = eventListener;
    }

    @Override
    public void onStop() {
        // Called by the controller when it finishes; clearing the field makes the next touches
        // reach the gesture detector again.
        controller = null;
    }

    public void setInterceptor(InteractivityInterceptor interceptor) {
        mInterceptor = interceptor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mEnabled) {
            if (controller != null) {
                synchronized (InteractivityListener.class) {
                    // The field is read again after taking the lock, so dispatch is skipped if it
                    // was cleared after the first check.
                    if (controller != null) {
                        controller.processEvent(event);
                    }
                }
            } else {
                touchEventDetector.onTouchEvent(event);
            }
        }

        return true;
    }

    /**
     * Does nothing while the engine is splashing. Swipe types have no case in the switch, so they
     * only log and build no controller. A controller reporting isActive false, for example one
     * whose cell has no playable animation, is dropped without notifying anyone.
     */
    private synchronized void createInteractivityController(
            InteractivityType gestureType, MotionEvent dataEvent, MotionEvent startEvent) {

        Log.d(TAG, "Starting interactivity: %s", gestureType);
        int x = 0;
        int y = 0;

        if (!engine.isSplashing()) {

            if (dataEvent != null) {
                // Cell coordinates from the touch point; e.g. with offsetX 40 and 80-pixel cells,
                // a touch at (100, 250) gives column floor(140/80)=1 and row floor(250/80)=3.
                // Calls without a data event keep cell (0, 0).
                x = (int) FloatMath.floor((dataEvent.getX() + offsetX) / cellWidth);
                y = (int) FloatMath.floor(dataEvent.getY() / cellHeight);
            }
            if (controller == null) {
                switch (gestureType) {
                    case TICKLE:
                        controller = new TickleController(engine, x, y);
                        break;
                    case TAP:
                        controller = new TapController(engine, x, y);
                        break;
                    default:
                        break;
                }
            }
            // The veto runs after the controller is built, so its constructor lookups still
            // happen, but a vetoed controller is never started.
            if (mInterceptor != null && mInterceptor.isIntercepted()) {
                controller = null;
            } else if (controller != null) {
                controller.setInteractivityControllerEventsListener(this);
                if (controller.isActive()) {
                    if (mEventListener != null) {
                        mEventListener.onInteractivityEvent(gestureType);
                    }
                    // Both shown controllers call onStop from start, so the field may already be
                    // null once start returns.
                    controller.start();
                    if (startEvent != null) {
                        controller.processEvent(startEvent);
                    }
                } else {
                    controller = null;
                }
            }
        }
    }

    public void onActivityDestroy() {
        // Later interactions still run but no longer notify the destroyed activity's listener.
        mEventListener = null;

    }

    public void setEnabled(boolean enabled) {
        // While disabled, onTouch consumes events without handling them.
        this.mEnabled = enabled;

    }

    /**
     * Classifies gestures only while no controller is held; its timing state resets on each down
     * event it sees.
     */
    private class TouchEventDetector {
        private GestureDetector gestureDetector;


        public TouchEventDetector(Context context) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                private long gestureStartTime;

                @Override
                public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                    if (event1 != null && event2 != null) {
                        // onScroll fires repeatedly during a drag, so once a slow drag passes the
                        // distance threshold this may fire again on each further move.
                        long delay = getDelay();
                        if (delay > FLING_THRESHOLD_TIME) {
                            // A downward drag longer than a fifth of the height, e.g. 240 pixels
                            // for height 1200, counts; upward drags never do.
                            if ((event2.getY() - event1.getY()) > (height / 5)) {
                                createInteractivityController(InteractivityType.SWIPE_DOWN_FREEZED, null, null);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    createInteractivityController(InteractivityType.TAP, event, null);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                    // Only gestures shorter than the threshold time count as flings
                    if (getDelay() < FLING_THRESHOLD_TIME) {
                        // Horizontal travel beyond a third of the width takes priority over
                        // vertical travel; only leftward flings act here, rightward ones do
                        // nothing.
                        if (Math.abs(event2.getX() - event1.getX()) > (width / 3)) {
                            //Swipe left
                            if (!(event1.getX() < event2.getX())) {
                                createInteractivityController(InteractivityType.SWIPE_LEFT, null, null);
                            }
                        } else if ((event2.getY() - event1.getY()) > (height / 5)) {
                            //Swipe Down
                            if (event1.getY() < event2.getY()) {
                                createInteractivityController(InteractivityType.SWIPE_DOWN, null, null);
                            }
                        } else if (Math.abs(event2.getY() - event1.getY()) < (width / 3) ||
                                Math.abs(event2.getX() - event1.getX()) < (width / 3)) {
                            // Reaching this branch means horizontal travel is at most width/3, so
                            // the test fails only when it equals width/3 exactly and vertical
                            // travel is at least width/3; the tickle cell is taken from the
                            // fling's start point.
                            createInteractivityController(InteractivityType.TICKLE, event1, null);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent event) {
                    // Start time that getDelay uses to tell quick flings from slow drags.
                    gestureStartTime = System.currentTimeMillis();
                    return true;
                }

                private long getDelay() {
                    return System.currentTimeMillis() - gestureStartTime;
                }
            });

        }

        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
        }
    }
}
