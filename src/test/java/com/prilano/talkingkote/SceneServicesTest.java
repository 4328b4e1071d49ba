/*
 * Robolectric tests that run the whole activity against a local backend and ad server, a scripted
 * microphone and a capture of every byte written to audio tracks. setUp installs the 480x800
 * package and clears the shared analytics hits, so each test starts at the scene and reads only
 * its own hits. Progress is observed from outside: analytics hits, the surface holder's frame
 * count and the microphone's read count, advanced by waitFor, which moves the main looper and real
 * time together. tearDown closes the activity and its surface in lifecycle order, then waits for
 * the scene's thread to end before the next test starts.
 */
package com.prilano.talkingkote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.webkit.WebView;

import adserver.AdServer;
import backend.Backend;

import com.evvavo.sdk.android.datasource.server.NetworkUtils;
import com.evvavo.sdk.android.view.BannerView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import host.HostSurfaceView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The scene's services through TalkingKoteActivity: voice, ads, pause and back, statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
public class SceneServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with SceneControllerTest; its reads counter shows whether the scene is reading from
     * it, and the voice test sets its speechFrames.
     */
    private final SceneControllerTest.Microphone microphone = new SceneControllerTest.Microphone();
    /**
     * Filled by the AudioTrack listener registered in setUp, from whatever thread writes the
     * audio.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private Backend backend;
    private AdServer adServer;
    private ActivityController<TalkingKoteActivity> controller;
    private TalkingKoteActivity activity;
    private SurfaceView view;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        adServer = new AdServer(0);
        // Both servers get 0 as their port; the ad server's address is then read back with url()
        // and handed to NetworkUtils.
        NetworkUtils.getInstance().setServerUrl(adServer.url());
        // Installs the 480x800 package up front so launching leads to the scene rather than to the
        // install flow.
        AppHost.install(backend, "480x800");
        // The tracker is one instance for the process; without clearing, earlier tests' hits would
        // shift the subList(0, 5) check and satisfy the contains checks too early.
        GoogleAnalyticsTracker.getInstance().clearDispatchedHits();
        ShadowAudioRecord.setSource(microphone);
        // Each chunk written to any AudioTrack is appended, so played.size() is the total number
        // of bytes played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    @After
    public void tearDown() throws InterruptedException {
        // controller stays null when a test fails before launch, and then only the servers are
        // stopped.
        if (controller != null) {
            // Read before teardown, because its handler's thread is joined after the activity is
            // destroyed.
            SceneController scene = ReflectionHelpers.getField(activity, "mSceneController");
            // Pause, loss of focus and stop come in lifecycle order, and the surface is destroyed
            // before the activity itself.
            controller.pause().windowFocusChanged(false).stop();
            ReflectionHelpers.callInstanceMethod(view.getHolder(), "destroy");
            controller.destroy();
            // The recorder's native state is one per process: the next test's may not start
            // before this scene has released it on its own thread.
            Thread thread = ((Handler) ReflectionHelpers.getField(scene, "handler")).getLooper().getThread();
            // Waits at most 10 s; a thread still running then fails the test instead of carrying
            // into the next one.
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
        adServer.stop();
        backend.stop();
    }

    /** Launches the app as the launcher does and gives the scene its surface. */
    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        view = AppHost.createSurface(activity);
    }

    /** Launches and waits until the cat has greeted and listens, idle. */
    private void startScene() {
        launch();
        // An idle_ animation event comes after the greeting; waiting for it and then for fresh
        // microphone reads leaves the scene idle and listening.
        waitFor(() -> hits().stream().anyMatch(hit -> hit.startsWith("event Animations/idle_")));
        waitForRecording();
    }

    private static List<String> hits() {
        return GoogleAnalyticsTracker.getInstance().getDispatchedHits();
    }

    /**
     * Frame count kept by the HostSurfaceView shadow's holder, read reflectively; it grows while
     * the scene draws.
     */
    private int frames() {
        return ReflectionHelpers.callInstanceMethod(view.getHolder(), "getFrames");
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round is 20 ms on the looper clock and 10 ms of real sleep, so 2000 rounds cap the
        // wait at 40 s of app time and 20 s of real time.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        // Checked once more so a timeout fails here with an assertion instead of the test going
        // on.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets ms pass on the app's clock and half of it on the real one (the microphone's). */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms / 2);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
    }

    private void waitForRecording() {
        // Counting from a snapshot, more than 5 new reads show that recording goes on now, not a
        // count left over from earlier.
        int reads = microphone.reads;
        waitFor(() -> microphone.reads > reads + 5);
    }

    @Test
    public void catListensToSpeechAndRepeatsIt() {
        startScene();
        // One playback in five would be a canned response; this test wants the repeated voice.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "mSceneController"), "mRandom",
                new Random() {
                    @Override
                    public int nextInt() {
                        return 1;
                    }
                });
        // Set only once the scene listens; the test then expects both a Voice/Listen and a
        // Voice/Talking hit.
        microphone.speechFrames = 50;
        waitFor(() -> hits().contains("event Voice/Talking//0"));
        assertTrue(hits().contains("event Voice/Listen//0"));
        // The cat listens again once it has said it all.
        waitForRecording();
        // More than 16000 bytes must have been played; the message carries the actual size on
        // failure.
        assertTrue("played " + played.size(), played.size() > 2 * 8000);
    }

    @Test
    @Config(shadows = SceneControllerTest.ShadowBusyAudioRecord.class)
    public void microphoneThatCannotStartShowsTheAudioError() {
        // Only launch(), since this test waits for the error dialog rather than for the idle,
        // listening scene.
        launch();
        // The dialog appears later, so the looper is run until one exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.audio_input_initialization_error), shadowOf(dialog).getMessage());
    }

    @Test
    public void bannerComesFromTheAdServerAndNoAdsOpensThePaidApp() {
        startScene();
        BannerView banner = activity.findViewById(R.id.bottom_banner);
        // Waits until the banner is visible and its Banner/View hit has been dispatched.
        waitFor(() -> banner.isShown() && hits().contains("event Banner/View/Scenario 1/0"));
        // The banner's first child is a WebView; the HTML it was last given must carry the ad
        // server's text.
        assertTrue(shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Fresh fish"));
        // The ad server records each request; one must name placement banner_1.
        assertTrue(adServer.received().stream().anyMatch(r -> "banner_1".equals(r.get("placeId"))));

        activity.findViewById(R.id.button_no_ads).performClick();
        // The shadow records started activities; the no-ads button must have started a market view
        // intent for the paid app.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talkingcat.newjokes.paid", store.getDataString());
    }

    @Test
    public void screenOffPausesScreenOnResumesAndBackGoesToChartboostFirst() {
        startScene();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 200 ms lets the screen-off broadcast reach the scene before the counts are snapshotted.
        idle(200);
        int frames = frames();
        int reads = microphone.reads;
        // Running, the cat would draw 25 frames and read the microphone 50 times meanwhile.
        idle(2000);
        // One frame or read may still be in flight from before the pause.
        assertTrue(frames() <= frames + 1 && microphone.reads <= reads + 1);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // More than 10 new frames show drawing has resumed; recording is then awaited too.
        waitFor(() -> frames() > frames + 10);
        waitForRecording();

        long now = SystemClock.uptimeMillis();
        // Down and up with the same time form one short press of back.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // A log line under this tag starting with onBackPressed shows back went there first, and
        // the activity still finishes.
        assertTrue(ShadowLog.getLogsForTag("Chartboost").stream().anyMatch(log -> log.msg.startsWith("onBackPressed")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void referrerIsStoredAndGoesWithTheNextSessionStart() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        // Runs the main looper so the receiver stores the referrer before the app starts.
        shadowOf(Looper.getMainLooper()).idle();
        startScene();
        // The first five hits, in order: session start with the tracking code, the stored
        // referrer, then page view, open event and the hello animation.
        assertEquals(List.of("session start " + app.getString(R.string.ga_statistics_code), "referrer utm_source=shop",
                "pageview ApplicationUI", "event System/Open_App//0", "event Animations/hello_hello//0"),
                hits().subList(0, 5));
    }
}
