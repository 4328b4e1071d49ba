/*
 * Robolectric tests of the installation flow, launched as the launcher does through AppHost, with
 * an HTTP server bound by AppHost.onApiPort to the port that api_base points at. Each test reads
 * the outcome from the single showing dialog, from notifications by id (2 for completion, 3 for
 * error), from files in the external files directory and from the restart intent the app starts.
 * Every launched controller is kept in launched so tearDown can close any activity the test left
 * open; the backend, when one was started, is stopped there too. The last two tests call the
 * download tasks and InstallationManager directly instead of going through the activity.
 */
package com.prilano.talkingkote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.prilano.talkingkote.install.AnimationsDownloadTask;
import com.prilano.talkingkote.install.DownloadTask;
import com.prilano.talkingkote.install.InstallationManager;
import com.prilano.talkingkote.install.InstallationManager.InstallationState;
import com.prilano.talkingkote.install.JokesDownloadTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.Backend;
import host.HostActivity;

/** The install jobs, through TalkingKoteActivity as the launcher starts it, against the backend stand-in at api_base */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivity.class)
public class TalkingKoteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where installed files land and where the tests look for them.
     */
    private final File dir = app.getExternalFilesDir(null);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Each launch is recorded here so tearDown can destroy it.
     */
    private final List<ActivityController<TalkingKoteActivity>> launched = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Reset before each test; the first tests expect a first run with nothing installed.
        AppHost.reset();
    }

    @After
    public void tearDown() {
        // Null in tests that use only their own HttpServer.
        if (backend != null) {
            backend.stop();
        }
        for (ActivityController<TalkingKoteActivity> activity : launched) {
            // Skips controllers the test already destroyed, such as the one that finished
            // installing in the first test.
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
    }

    /**
     * h640dp at xhdpi, twice the base density, makes the screen 640 × 2 = 1280 px high, which
     * picks the 720x1280 package checked below.
     */
    @Test
    @Config(qualifiers = "h640dp-xhdpi")
    public void firstRunAsksThenInstallsThePackageForTheScreenAndRestartsIntoTheScene() throws Exception {
        // Serves the real packages on the api port.
        backend = AppHost.onApiPort(Backend::start);
        // This first launch is refused; a second launch below takes the agreeing path.
        TalkingKoteActivity refused = launch().get();
        // one question: the install one, not the update one on top of it
        assertEquals(app.getString(R.string.installation_confirmation_message), message(shown()));
        // Refusing the install closes the app.
        press(shown(), BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        ActivityController<TalkingKoteActivity> agreed = launch();
        press(shown(), BUTTON_POSITIVE);
        // Agreeing swaps the question for the progress dialog.
        assertTrue(shown() instanceof ProgressDialog);
        // The activity finishes once the install is done; the looper is driven until then.
        AppHost.waitUntil(agreed.get()::isFinishing);
        // Notification id 2 carries the completion title.
        assertEquals(app.getString(R.string.installation_complete_title), title(2));
        // the 1280 px high screen gets the 720x1280 package of the two (480x800, 720x1280)
        assertTrue(Files.readString(new File(dir, "AnimationSet.xml").toPath()).contains("width=\"720\" height=\"1280\""));
        // Unpacked content must exist and both downloaded archives must be gone afterwards.
        assertTrue(new File(dir, "animations/idle/stand/001.jpg").exists() && new File(dir, "sounds/sounds.json").exists());
        assertFalse(new File(dir, "animations.zip").exists() || new File(dir, "sounds.zip").exists());

        // The app starts a fresh TalkingKoteActivity; launching that intent plays the restart.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(TalkingKoteActivity.class.getName(), restart.getComponent().getClassName());
        TalkingKoteActivity scene = launch(restart).get();
        // The old controller is closed after the restarted one is launched.
        agreed.pause().stop().destroy();
        // The restarted activity shows the scene: splash gone, no dialog.
        assertEquals(View.GONE, scene.findViewById(R.id.installation_splash).getVisibility());
        assertNull(shown());
    }

    @Test
    public void failingBackendShowsTheErrorAndALaterLaunchInstallsWithoutAsking() throws Exception {
        // Every request gets status 500 with no body (length -1).
        HttpServer failing = AppHost.onApiPort(port -> {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            server.start();
            return server;
        });
        TalkingKoteActivity first = launch().get();
        press(shown(), BUTTON_POSITIVE);
        // The error notification has id 3; its appearance marks the end of the failed attempt.
        AppHost.waitUntil(() -> title(3) != null);
        // Frees the api port for the backend started later in the test.
        failing.stop(0);
        assertEquals(app.getString(R.string.installation_error_title), title(3));
        // the error dialog in place of the progress one
        assertEquals(app.getString(R.string.installation_error_message), message(shown()));
        // Closing the error dialog finishes the activity, puts the manager back to IDLE and
        // removes notification 3.
        press(shown(), BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertEquals(InstallationManager.InstallationState.IDLE, InstallationManager.getInstance(app).getInstallationState());
        assertNull(title(3));

        backend = AppHost.onApiPort(Backend::start);
        TalkingKoteActivity later = launch().get();
        // No question this time: the earlier agreement is kept and the install starts at once.
        assertTrue(shown() instanceof ProgressDialog);
        AppHost.waitUntil(later::isFinishing);
        assertTrue(new File(dir, "sounds/sounds.json").exists());
    }

    @Test
    public void missingSoundsAskForTheUpdateAndAgreeingInstallsAgain() throws Exception {
        backend = AppHost.onApiPort(Backend::start);
        // A full install, then the deletion of sounds.json, leaves the package incomplete.
        AppHost.install(backend, "480x800");
        File sounds = new File(dir, "sounds/sounds.json");
        sounds.delete();
        TalkingKoteActivity activity = launch().get();
        // An incomplete package brings the same confirmation message as a first run.
        assertEquals(app.getString(R.string.installation_confirmation_message), message(shown()));
        press(shown(), BUTTON_POSITIVE);
        assertTrue(shown() instanceof ProgressDialog);
        AppHost.waitUntil(activity::isFinishing);
        assertTrue(sounds.exists());
        // The successful reinstall again restarts into the activity.
        assertEquals(TalkingKoteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadsPutAWholeReplyWithoutLengthInPlaceOfThePartFileAndFailOnAnErrorStatus() throws Exception {
        // This backend on its own port only supplies the bytes that the api-port server relays
        // through fetch.
        backend = Backend.start(0);
        // An array so the handler lambda can read the flag the loop changes.
        boolean[] missing = {false};
        // a server that ignores Range and sends no length; the archives 404 once missing
        HttpServer server = AppHost.onApiPort(port -> {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean gone = missing[0] && path.endsWith(".zip");
                // A length of 0 makes HttpServer send the body chunked, with no Content-Length; -1
                // sends no body.
                exchange.sendResponseHeaders(gone ? 404 : 200, gone ? -1 : 0);
                if (!gone) {
                    // Relays the backend's reply for the same path.
                    exchange.getResponseBody().write(fetch(path));
                }
                exchange.close();
            });
            s.start();
            return s;
        });
        File animations = new File(dir, "animations.zip"), sounds = new File(dir, "sounds.zip");
        List<String> calls = new ArrayList<>();
        DownloadTask.OnDownloadProgressListener listener = new DownloadTask.OnDownloadProgressListener() {
            @Override public void onDownloadProgress(int progress) { }
            @Override public void onDownloadError(int code) { calls.add("error"); }
            @Override public void onDownloadFinish(boolean cancelled) { calls.add("finish"); }
        };
        // Round 1 succeeds; round 2 answers 404 for each .zip path.
        for (int round = 1; round <= 2; round++) {
            missing[0] = round == 2;
            // 10-byte files sit at both destinations as leftovers of an earlier part; round 1 must
            // replace them whole, not append to them.
            Files.write(animations.toPath(), new byte[10]);
            Files.write(sounds.toPath(), new byte[10]);
            // With 800 the task ends up with the 480x800 archive after reading animations.xml, as
            // the check below shows.
            new AnimationsDownloadTask(app, 800).startDownload(app.getString(R.string.api_base) + "animations.xml",
                    animations.getPath(), listener);
            new JokesDownloadTask().startDownload(app.getString(R.string.api_base) + "sounds.zip", sounds.getPath(), listener);
            // Each round adds one callback per task: 2 after round 1, 4 after round 2.
            int count = 2 * round;
            AppHost.waitUntil(() -> calls.size() == count);
            if (round == 1) {
                // The files equal what the backend serves, so the 10 leftover bytes were dropped.
                assertArrayEquals(fetch("/animations_480x800.zip"), Files.readAllBytes(animations.toPath()));
                assertArrayEquals(fetch("/sounds.zip"), Files.readAllBytes(sounds.toPath()));
            }
        }
        server.stop(0);
        // Both tasks finish in round 1 and both report an error in round 2.
        assertEquals(List.of("finish", "finish", "error", "error"), calls);
    }

    @Test
    public void cancelDuringTheJokesUnpackStopsItAndTheStateSaysUnpackingJokesTillThen() throws Exception {
        backend = AppHost.onApiPort(Backend::start);
        // Process-wide instance, driven here with no activity.
        InstallationManager manager = InstallationManager.getInstance(app);
        List<Object> seen = new ArrayList<>();
        manager.setInstallationProgressListener(new InstallationManager.InstallationProgressListener() {
            @Override public void onProgress(InstallationState state, int progress) {
                // Acts on the first UNPACKING_JOKES progress only: records the manager's state at
                // that moment and cancels; the isEmpty check keeps later reports of that state
                // from cancelling again.
                if (state == InstallationState.UNPACKING_JOKES && seen.isEmpty()) {
                    seen.add(manager.getInstallationState());
                    manager.cancelInstallation();
                }
            }
            @Override public void onError() { seen.add("error"); }
            // true on success, false on cancel
            @Override public void onFinish(boolean success) { seen.add(success); }
        });
        manager.startInstallation();
        AppHost.waitUntil(() -> seen.size() == 2);
        // The state read mid-unpack, then the cancel's false; onError never fires.
        assertEquals(List.of(InstallationState.UNPACKING_JOKES, false), seen);
        assertEquals(InstallationState.IDLE, manager.getInstallationState());
        // The archive is left in place when the unpack is cancelled.
        assertTrue(new File(dir, "sounds.zip").exists());
    }

    private byte[] fetch(String path) throws IOException {
        // Reads from the backend's own port, whatever server holds the api port.
        try (InputStream in = new URL("http://127.0.0.1:" + backend.getPort() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private ActivityController<TalkingKoteActivity> launch() {
        // The launcher intent for the app's own package.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private ActivityController<TalkingKoteActivity> launch(Intent intent) {
        ActivityController<TalkingKoteActivity> activity = AppHost.launch(intent);
        launched.add(activity);
        return activity;
    }

    /** The one dialog on the screen, or null */
    private static Dialog shown() {
        // Only dialogs still showing count; more than one fails the test, listing them.
        Set<Dialog> shown = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        assertTrue(shown.toString(), shown.size() <= 1);
        return shown.isEmpty() ? null : shown.iterator().next();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** A dialog button pressed; its listener runs from the main looper */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int id) {
        Notification notification = notifications.getNotification(id);
        // Null when no notification with that id is posted.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
