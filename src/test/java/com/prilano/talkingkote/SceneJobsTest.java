package com.prilano.talkingkote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvavo.sdk.android.datasource.server.NetworkUtils;
import com.prilano.talkingkote.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServer;
import backend.Backend;
import host.HostActivity;
import host.HostSurfaceView;

/** The scene with the backend's 480x800 package installed: drawing, touch, jokes, the fullscreen ad */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurfaceView.class, HostActivity.class})
public class SceneJobsTest {

    private Backend backend;
    private AdServer adServer;
    private ActivityController<TalkingKoteActivity> controller;
    private TalkingKoteActivity activity;
    private SurfaceView view;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        backend = Backend.start(0);
        AppHost.install(backend, "480x800");
        adServer = new AdServer(0);
        NetworkUtils.getInstance().setServerUrl(adServer.url());
        controller = AppHost.launch();
        activity = controller.get();
        view = AppHost.createSurface(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        NetworkUtils.getInstance().setServerUrl(System.getProperty("ads.server", "http://127.0.0.1:8766/"));
        adServer.stop();
        backend.stop();
    }

    @Test
    public void splashThenHelloThenIdleFromTheInstalledFramesAndTheButtonsWithTheFirstAnimation() {
        View buttons = activity.findViewById(R.id.bottom_container);
        // the splash while the microphone measures the room's noise
        AppHost.waitUntil(() -> AppHost.near(AppHost.colour(view), 0x303848));
        assertEquals(View.GONE, buttons.getVisibility());
        AppHost.waitUntil(() -> AppHost.hits().contains("Animations/idle_"));
        assertTrue(AppHost.hits(), AppHost.hits().matches(".*Animations/hello_hello/.*Animations/idle_(stand|blink|look|yawn)/.*"));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        AppHost.waitUntil(() -> AppHost.near(AppHost.colour(view), 0x8090a0));
    }

    @Test
    public void tapPlaysTheTouchedRegionsAnimationAndAQuickFlingTickles() {
        idle();
        // cells of 48 x 53 px on the 480x800 frames: the head is rows 1-5, the belly rows 6-10
        touch(160, 100, 160, 100);
        AppHost.waitUntil(() -> AppHost.hits().matches(".*Animations/touch_head_touch_head/.*Animations/idle_.*"));
        touch(160, 250, 200, 270);
        AppHost.waitUntil(() -> AppHost.hits().contains("Animations/tickle_tickle/"));
        assertTrue(AppHost.hits(), !AppHost.hits().contains("touch_belly"));
    }

    @Test
    public void jokesOpenedFirstUnlockingOpensClosedOnesAndTheFeedbackVoteOpensTheStore() {
        idle();
        View badge = activity.findViewById(R.id.badge_new);
        activity.findViewById(R.id.button_joke).performClick();
        AppHost.waitUntil(() -> AppHost.hits().contains("Animations/talking_end_talking_end/"));
        assertTrue(AppHost.hits(), AppHost.hits().matches(".*SoundPlayed/joke_[12].wav/.*Animations/talking_start_talking_start/"
                + ".*Animations/talking_talking(_2)?/.*"));
        assertEquals(View.GONE, badge.getVisibility());

        View unlock = activity.findViewById(R.id.button_unlock);
        unlock.performClick();
        PreferencesHelper preferences = new PreferencesHelper(activity);
        // the two closed jokes of the backend's four
        assertEquals(2, preferences.getNewJokes());
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.findViewById(R.id.button_joke).performClick();
        AppHost.waitUntil(() -> AppHost.hits().matches(".*SoundPlayed/joke_[34].wav/.*"));
        assertEquals(1, preferences.getNewJokes());

        // clicks_until_feedback = 5: the sixth unlock click asks for the vote
        for (int click = 2; click <= 6; click++) {
            assertTrue(ShadowDialog.getLatestDialog() == null);
            unlock.performClick();
        }
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.feedback_message), shadowOf(feedback).getMessage().toString());
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.talkingcat.newjokes.paid",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unlockShowsTheLoadedFullscreenAdClosingItPlaysThanksAndUnloadedGivesAToast() {
        idle();
        View unlock = activity.findViewById(R.id.button_unlock);
        unlock.performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        AppHost.waitUntil(() -> AppHost.hits().contains("Fullscreen/View/Scenario 1, Evvavo/"));
        ImageButton close = (ImageButton) ad.getChildAt(1);
        close.performClick();
        assertEquals(null, ad.getParent());
        // closing loads the next ad: until it is there, unlocking tells so
        unlock.performClick();
        assertEquals(activity.getString(R.string.banner_fullscreen_error), ShadowToast.getTextOfLatestToast());
        AppHost.waitUntil(() -> AppHost.hits().contains("SoundPlayed/thanks_1.wav/"));
    }

    /** The scene runs: the buttons are there and the cat idles */
    private void idle() {
        AppHost.waitUntil(() -> AppHost.hits().contains("Animations/idle_")
                && activity.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE);
    }

    /** A finger down at (x1, y1), moved to (x2, y2) in 50 ms and lifted */
    private void touch(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
    }
}
