/*
 * Draws bitmaps onto the canvas of a SurfaceHolder from its own looper thread, which it inherits
 * from SerialExecutor. Callers post requests to draw a frame, the splash image or the listening
 * image, and DrawHandler handles them one after another. The constructor decodes the listening and
 * splash images and builds one scaling matrix from the source size to the surface frame size.
 * Posted frames are recycled after they are handled. The splash bitmap is freed once a frame or
 * the listening image is shown, and decoded again when it is asked for. Posts do nothing until
 * init() has set handler.
 */
package com.prilano.talkingkote.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Class that draws bitmaps on canvas for the given surface.
 */

public class DrawExecutor extends SerialExecutor {
    private final SurfaceHolder holder;
    private final int mWidth;
    private final int mHeight;
    private final int mDstHeight;
    /**
     * Built once in the constructor from the surface frame size read at that time.
     */
    private final Matrix mMatrix;
    private final String mSplashPath;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Bitmap mListeningBitmap;
    /**
     * Not final because the handler thread frees it and later decodes it again from mSplashPath.
     */
    private Bitmap mSplashBitmap;
    final int mDstWidth;

    private final static String TAG = DrawExecutor.class.getSimpleName();
    private final static int DRAW_MSG = 1;
    private static final int DRAW_LISTENING_MSG = 2;
    private static final int DRAW_SPLASH_MSG = 3;

    public DrawExecutor(SurfaceHolder holder, Context context, int width, int height, String listeningPath, String splashPath) {
        super(TAG);
        this.holder = holder;
        mSplashPath = splashPath;
        mListeningBitmap = BitmapFactory.decodeFile(listeningPath);
        mSplashBitmap = BitmapFactory.decodeFile(splashPath);
        mWidth = width;
        mHeight = height;
        final Rect frame = this.holder.getSurfaceFrame();
        // The destination size is the surface frame rectangle as it is when the executor is
        // constructed.
        mDstHeight = frame.bottom - frame.top;
        mDstWidth = frame.right - frame.left;
        mMatrix = buildMatrix(mWidth, mHeight, mDstWidth, mDstHeight, false);
    }

    /**
     * Uses the width-fit matrix only when the source is narrower than the destination but at least
     * as tall. Otherwise it uses the cover matrix. For example, source 480x800 and destination
     * 720x800 takes the width-fit branch with scale 1.5.
     */
    public static Matrix buildMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean align_bottom) {
        boolean smallerWidth = srcWidth < dstWidth;
        boolean smallerHeight = srcHeight < dstHeight;
        Matrix result;
        if (smallerWidth && !smallerHeight)  {
            result = getMatrix(srcWidth, dstWidth);
        } else {
            result = getMatrix(srcWidth, srcHeight, dstWidth, dstHeight, align_bottom);
        }
        return result;
    }

    public void postDrawBitmap(Bitmap bitmap) {
        if (handler != null) {
            // The bitmap travels as msg.obj and the handler thread recycles it, whether it is
            // drawn or skipped. If handler is still null, the post is dropped and the bitmap is
            // never recycled here.
            Message msg = handler.obtainMessage(DRAW_MSG, bitmap);
            handler.sendMessage(msg);
        }
    }

    public void postDrawSplash() {
        if (handler != null) {
            Message msg = handler.obtainMessage(DRAW_SPLASH_MSG);
            handler.sendMessage(msg);
        }
    }

    public void postDrawListening() {
        if (handler != null) {
            Message msg = handler.obtainMessage(DRAW_LISTENING_MSG);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected Handler createHandler() {
        return new DrawHandler();
    }

    /**
     * lockCanvas can return null when the surface is not ready. In that case nothing is drawn and
     * unlockCanvasAndPost is not called, because it must only follow a successful lock.
     */
    private void drawBitmap(Bitmap bitmap) {
        final Canvas canvas = holder.lockCanvas();
        synchronized (holder) {
            if (canvas != null && bitmap != null) {
                if (mMatrix == null) {
                    canvas.drawBitmap(bitmap, (mDstWidth - mWidth) / 2, 0, paint);
                } else {
                    canvas.drawBitmap(bitmap, mMatrix, paint);
                }
            }
        }
        if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private static Matrix getMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean align_bottom) {
        Matrix matrix = new Matrix();
        // Takes the larger of the height and width ratios so the scaled image covers the whole
        // destination, then centres it horizontally with the top aligned. For example, source
        // 480x800 into 1080x1920 gives ratios 2.4 and 2.25, so the scale is 2.4, the scaled width
        // is 1152 and tx is -36, which crops 36 px on each side.
        float scale = ((float) dstHeight) / srcHeight;
        float scaleDst = ((float) dstWidth) / srcWidth;
        // use the bigger of the two scales
        if (scaleDst > scale) {
            scale = scaleDst;
        }
        matrix.setScale(scale, scale);

        Matrix postT = new Matrix();
        float scaleWidth = scale * srcWidth;
        float tx = (dstWidth - scaleWidth) / 2;
        float ty = 0;
        postT.preTranslate(tx, ty);

        Matrix result = new Matrix();
        // setConcat(postT, matrix) applies the scale first and the translation second, so tx is in
        // destination pixels.
        result.setConcat(postT, matrix);
        return result;
    }

    /**
     * Scales by the width ratio alone. preTranslate followed by preScale means the scale is
     * applied before the shift. The shift is half of any positive rounding gap, using integer
     * division, and is zero otherwise.
     */
    public static Matrix getMatrix(int srcWidth, int dstWidth) {
        Matrix matrix = new Matrix();
        float scale = ((float) dstWidth) / srcWidth;
        int scaledWidth = Math.round(srcWidth * scale);
        int diff = dstWidth - scaledWidth;
        matrix.preTranslate(diff > 0 ? diff / 2 : 0, 0);
        matrix.preScale(scale, scale);
        return matrix;
    }

    private class DrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DRAW_MSG) {
                // The first frame replaces the splash, so the splash memory is released.
                if (mSplashBitmap != null) {
                    mSplashBitmap.recycle();
                    mSplashBitmap = null;
                }
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    // If a newer frame is already queued, this one is not drawn so the display
                    // catches up. The bitmap is still recycled below.
                    if (!hasMessages(DRAW_MSG)) {
                        drawBitmap(bitmap);
                    } else {
                        Log.w(TAG, "skip");
                    }
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } else if (msg.what == DRAW_LISTENING_MSG) {
                if (mSplashBitmap != null) {
                    mSplashBitmap.recycle();
                    mSplashBitmap = null;
                }
                if (mListeningBitmap != null) {
                    drawBitmap(mListeningBitmap);
                }
            } else if (msg.what == DRAW_SPLASH_MSG) {
                // Decodes the splash again if an earlier frame or listening message freed it.
                if (mSplashBitmap == null) {
                    mSplashBitmap = BitmapFactory.decodeFile(mSplashPath);
                }
                if (mSplashBitmap != null) {
                    drawBitmap(mSplashBitmap);
                }
            }

            super.handleMessage(msg);
        }
    }
}
