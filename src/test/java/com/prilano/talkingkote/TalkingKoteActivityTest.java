package com.prilano.talkingkote;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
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

import com.prilano.talkingkote.install.InstallationManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

/** The install jobs, through TalkingKoteActivity as the launcher starts it, against the backend stand-in at api_base */
@RunWith(RobolectricTestRunner.class)
public class TalkingKoteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir(null);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final List<ActivityController<TalkingKoteActivity>> launched = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<TalkingKoteActivity> activity : launched) {
            activity.pause().stop().destroy();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    @Config(qualifiers = "h640dp-xhdpi")
    public void firstRunAsksThenInstallsThePackageForTheScreenAndRestartsIntoTheScene() throws Exception {
        backend = AppHost.onApiPort(Backend::start);
        TalkingKoteActivity refused = launch();
        // one question: the install one, not the update one on top of it
        assertTrue(shadowOf(refused).getDialogById(1).isShowing());
        assertNull(shadowOf(refused).getDialogById(5));
        press(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        TalkingKoteActivity agreed = launch();
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppHost.waitUntil(agreed::isFinishing);
        assertEquals(app.getString(R.string.installation_complete_title), title(2));
        // the 1280 px high screen gets the 640x960 package of the two (320x480, 640x960)
        assertTrue(Files.readString(new File(dir, "AnimationSet.xml").toPath()).contains("width=\"640\" height=\"960\""));
        assertTrue(new File(dir, "animations/idle/stand/001.jpg").exists() && new File(dir, "sounds/sounds.json").exists());
        assertFalse(new File(dir, "animations.zip").exists() || new File(dir, "sounds.zip").exists());

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(TalkingKoteActivity.class.getName(), restart.getComponent().getClassName());
        TalkingKoteActivity scene = launch(restart);
        assertEquals(View.GONE, scene.findViewById(R.id.installation_splash).getVisibility());
        assertNull(shadowOf(scene).getDialogById(1));
    }

    @Test
    public void failingBackendShowsTheErrorAndALaterLaunchInstallsWithoutAsking() throws Exception {
        HttpServer failing = AppHost.onApiPort(port -> {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            server.start();
            return server;
        });
        TalkingKoteActivity first = launch();
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        AppHost.waitUntil(() -> shadowOf(first).getDialogById(3) != null);
        failing.stop(0);
        AlertDialog error = (AlertDialog) shadowOf(first).getDialogById(3);
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.installation_error_title), title(3));
        press(error, BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertEquals(InstallationManager.InstallationState.IDLE, InstallationManager.getInstance(app).getInstallationState());
        assertNull(notifications.getNotification(3));

        backend = AppHost.onApiPort(Backend::start);
        TalkingKoteActivity later = launch();
        assertNull(shadowOf(later).getDialogById(1));
        Dialog progress = shadowOf(later).getDialogById(2);
        assertTrue(progress.isShowing());
        AppHost.waitUntil(later::isFinishing);
        assertTrue(new File(dir, "sounds/sounds.json").exists());
    }

    @Test
    public void missingSoundsAskForTheUpdateAndAgreeingInstallsAgain() throws Exception {
        backend = AppHost.onApiPort(Backend::start);
        AppHost.install(backend, "320x480");
        File sounds = new File(dir, "sounds/sounds.json");
        sounds.delete();
        TalkingKoteActivity activity = launch();
        AlertDialog update = (AlertDialog) shadowOf(activity).getDialogById(5);
        assertTrue(update.isShowing());
        press(update, BUTTON_POSITIVE);
        AppHost.waitUntil(activity::isFinishing);
        assertTrue(sounds.exists());
        assertEquals(TalkingKoteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private TalkingKoteActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private TalkingKoteActivity launch(Intent intent) {
        ActivityController<TalkingKoteActivity> activity = AppHost.launch(intent);
        launched.add(activity);
        return activity.get();
    }

    /** A dialog button pressed; its listener runs from the main looper */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
