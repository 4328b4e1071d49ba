package com.prilano.talkingkote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prilano.talkingkote.install.InstallationManager;
import com.prilano.talkingkote.sounds.InternalSoundPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;
import host.HostSurfaceView;

/** The host's part for tests that start TalkingKoteActivity as the launcher does */
final class AppHost {

    interface Server<T> {
        T start(int port) throws IOException;
    }

    private AppHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the app's singletons start again, no statistics yet; a quiet microphone; media files play 0.5 s */
    static void reset() throws ReflectiveOperationException {
        for (String[] f : new String[][] {{InstallationManager.class.getName(), "sInstance"},
                {InternalSoundPlayer.class.getName(), "mInstance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i * 7919 % 60 - 30);
                }
                sleep(size / 8);
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GoogleAnalyticsTracker.getInstance().clearDispatchedHits();
    }

    /** A server on the port of api_base, once another run there has let it go */
    static <T> T onApiPort(Server<T> server) throws IOException {
        int port = URI.create(app().getString(R.string.api_base)).getPort();
        for (int tries = 0; ; tries++) {
            try {
                return server.start(port);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                sleep(500);
            }
        }
    }

    /** The backend's package of that size and its sounds, unpacked as the install does */
    static void install(Backend backend, String size) throws IOException {
        for (String name : new String[] {"animations_" + size + ".zip", "sounds.zip"}) {
            try (ZipInputStream zip = new ZipInputStream(
                    new URL("http://127.0.0.1:" + backend.getPort() + "/" + name).openStream())) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    File file = new File(app().getExternalFilesDir(null), e.getName());
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath());
                }
            }
        }
    }

    /** Started from the launcher intent, its window focused */
    static ActivityController<TalkingKoteActivity> launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static ActivityController<TalkingKoteActivity> launch(Intent intent) {
        return Robolectric.buildActivity(TalkingKoteActivity.class, intent).setup().windowFocusChanged(true);
    }

    /** The character view's surface comes into being, as when the window is shown */
    static SurfaceView createSurface(TalkingKoteActivity activity) {
        SurfaceView view = activity.findViewById(R.id.view_character);
        ((HostSurfaceView.Surface) view.getHolder()).create(view.getWidth(), view.getHeight());
        return view;
    }

    /** The colour in the middle of the surface */
    static int colour(SurfaceView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xffffff;
    }

    /** Close to a colour of the backend's frames (they are JPEG) */
    static boolean near(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (expected >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** The statistics hits since reset(), in order */
    static String hits() {
        return GoogleAnalyticsTracker.getInstance().getDispatchedHits().toString();
    }

    /** Time passes, for the main looper and the real clock, until the condition holds */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1500) {
                throw new AssertionError("waited 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
