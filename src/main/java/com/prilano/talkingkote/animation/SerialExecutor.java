package com.prilano.talkingkote.animation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Basis class for executing all jobs in one thread with easy synchronization
 * so all jobs execute one after another.
 */

public class SerialExecutor extends Thread {
    protected Handler handler;
    private String TAG = SerialExecutor.class.getSimpleName();

    public SerialExecutor(String name) {
        super(name);
    }

    /**
     * Blocks the caller until run() has created the handler, so the post methods called after
     * init() see it.
     */
    public void init() {
        start();
        synchronized (this) {
            try {
                // run() may notify before this wait starts; the handler tells that it has.
                while (handler == null) {
                    wait();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "unable to wait looper");
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = createHandler();
        synchronized (this) {
            notify();
        }
        Looper.loop();
    }

    /**
     * Posted at the front of the queue, so pending jobs are discarded. Does nothing before init().
     */
    public void quit() {
        if (handler != null) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    /**
     * Called on the executor thread after Looper.prepare(), so the handler is bound to this
     * thread's looper.
     */
    protected Handler createHandler() {
        return new Handler();
    }
}
