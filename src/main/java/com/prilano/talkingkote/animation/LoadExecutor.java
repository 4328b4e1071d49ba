/*
 * Decodes animation frames on its own looper thread. postLoadBitmap queues an AnimationList with a
 * frame index. LoadHandler calls loadBitmap with shared options and passes any non-null bitmap to
 * the listener on the loader thread. A request is dropped when a newer load is already queued.
 */
package com.prilano.talkingkote.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.prilano.talkingkote.util.Log;

public class LoadExecutor extends SerialExecutor {
    private final static int LOAD_MSG = 1;
    private final static String TAG = LoadExecutor.class.getSimpleName();

    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private Context context;
    private OnBitmapLoadedListener listener;
    private BitmapFactory.Options options;

    public LoadExecutor(Context context, OnBitmapLoadedListener listener) {
        super(TAG);
        this.listener = listener;
        this.context = context;
        options = new BitmapFactory.Options();
        // A 16 KB decode buffer reused by every decode, all of which run on the single handler
        // thread.
        options.inTempStorage = new byte[16 * 1024];
    }

    public void postLoadBitmap(AnimationList animation, int frameIndex) {
        if (handler != null) {
            // The frame index goes in arg1 and the animation in obj; arg2 is unused.
            handler.sendMessage(handler.obtainMessage(LOAD_MSG, frameIndex,
                    -1, animation));
        }
    }

    @Override
    protected Handler createHandler() {
        return new LoadHandler();
    }

    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only the newest pending load is decoded. If loads for frames 3, 4 and 5 are queued,
            // 3 and 4 each see a later LOAD_MSG and log "skip", and only 5 is decoded.
            if (msg.what == LOAD_MSG && !hasMessages(LOAD_MSG)) {
                AnimationList animation = (AnimationList)msg.obj;
                int frameIndex = msg.arg1;
                Bitmap bitmap = animation.loadBitmap(context, frameIndex, options);
                if (bitmap == null) {
                    Log.w(TAG, "handleMessage: bitmap null for index=%d", frameIndex);
                }
                if ((bitmap != null) && (listener != null)) {
                    listener.onBitmapLoaded(bitmap);
                }
            } else if (msg.what == LOAD_MSG) {
                Log.w(TAG, "skip");
            }
            super.handleMessage(msg);
        }
    }

}
