/*
 * Replaces Robolectric's SurfaceView holder with one backed by a bitmap: the app locks a canvas,
 * draws into the bitmap, and posts, which only counts frames. HostRun creates and destroys the
 * surface as its view is shown or hidden, and the view paints the bitmap in both draw and
 * dispatchDraw.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for a SurfaceView: a bitmap the app draws into through its holder (Robolectric's
 * own holder gives no canvas). The view draws that bitmap, so the window's picture shows it.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    /**
     * One holder per view, so getHolder and getFakeSurfaceHolder return the same object.
     */
    private final Surface surface = new Surface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return surface;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        surface.drawOn(canvas);
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        surface.drawOn(canvas);
    }

    /** Created while its view is shown in a started window, as the window manager does */
    public static class Surface extends FakeSurfaceHolder {

        private Bitmap bitmap;
        /**
         * Counts posts of drawn frames.
         */
        private int frames;

        boolean isCreated() {
            return bitmap != null;
        }

        int getFrames() {
            return frames;
        }

        public void create(int width, int height) {
            synchronized (this) {
                // Set under the lock before callbacks run, so lockCanvas in surfaceCreated already
                // gets a canvas.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // A copy of the callbacks, so one may remove itself while they are called.
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        void destroy() {
            // Callbacks are told before the bitmap goes, so they can still draw while handling
            // surfaceDestroyed.
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceDestroyed(this);
            }
            synchronized (this) {
                bitmap = null;
            }
        }

        synchronized void drawOn(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // A new canvas on each lock draws straight into the bitmap; null while there is no
            // surface.
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty area is ignored; the whole bitmap is drawable.
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Drawing already landed in the bitmap; posting only counts the frame.
            frames++;
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
