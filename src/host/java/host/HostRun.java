/*
 * Runs the app as a device would, under Robolectric: run starts the backend, launches the launcher
 * activity, then hands each tab-separated step from the host.steps property to perform, calling
 * settle and printing the screen after each. manage, called by settle and advance, plays the
 * system: it fires due alarms, moves a finishing activity out, launches started activities, starts
 * and stops services, and keeps surfaces and window focus in step. front, started, focused and
 * screenOn describe the one foreground activity, and launch, hide, leave and manage must change
 * them together. At the end the window's picture and the speaker's sound go to files.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for the app (not a test): starts the backend stand-in (the network), launches the
 * app from its launcher intent, does the steps that Main was given as a user would, and in between
 * does what the system would: starts the activities and services asked for, finishes activities,
 * gives the window focus, makes and drops the drawing surfaces, delivers the screen broadcasts, fires
 * the alarms that are due. Prints the screen after each step, writes its picture and what the speaker
 * played at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {HostSurfaceView.class, HostActivity.class, HostAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    /** Time moves on in ticks of this many ms, the clock of the app and the real one alike */
    private static final long TICK = 20;

    // Given to ShadowAudioRecord as the recording source; the speak step passes the number its say
    // returns to advance, so that many ms pass.
    private final Microphone microphone = new Microphone();
    // Service controllers by class name, from first start until stopService removes them; the
    // insertion order means reboot and manage stop them in start order.
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    // Start id of each service's latest startCommand: manage stops a service only when its
    // stopSelf id equals this, and clock waits while any id is newer than the one before the
    // alarm.
    private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
    private Application app;
    // Null before the first launch, after a reboot, and while a finishing activity started nothing
    // that replaced it.
    private ActivityController<? extends Activity> front;
    // Whether front has been started and resumed; false while the screen is off or after hide.
    private boolean started;
    /** Whether the activity's window has the focus: it is started and no dialog of it is in front */
    private boolean focused;
    // A launch while it is false still sets the activity up but leaves started false; screen-on
    // then restarts it.
    private boolean screenOn = true;
    // Incremented before each startCommand, so ids start at 1 and never repeat in a run, across
    // all services.
    private int startId;
    private Screen screen;
    /** The backend stand-in at api_base, null while offline */
    private Backend backend;

    /** Moves the device's wall clock on (libhostclock, which run.sh preloads) */
    private static native void moveClock(long ms);

    @Test
    public void run() throws Exception {
        // Must load before any moveClock call, which is native.
        System.loadLibrary("hostclock");
        // Boolean.getBoolean reads the system property host.log, which Main sets to true for -v.
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.err;
        }
        app = RuntimeEnvironment.getApplication();
        screen = new Screen(app);
        // Lets ShadowMediaPlayer learn a clip's length from the file itself.
        ShadowMediaPlayer.setMediaInfoProvider(HostRun::mediaInfo);
        ShadowAudioRecord.setSourceProvider(microphone);

        // The finally stops whichever backend is current at the end, since offline and online
        // replace or drop it.
        backend = Backend.start(Backend.DEFAULT_PORT);
        try {
            steps();
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    private void steps() throws Exception {
        System.out.println("> launch " + launcher().getComponent().getClassName());
        launch(launcher());
        settle();
        // front is null when the launch resolved outside the app or nothing is in front.
        screen.print(front == null ? null : front.get(), started);
        // Steps are separated by newlines and a step's name and arguments by tabs, as Main joins
        // them; an empty property yields one empty string, which is skipped.
        for (String step : System.getProperty("host.steps", "").split("\n")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] a = step.split("\t");
            System.out.println("> " + String.join(" ", a));
            perform(a);
            settle();
            screen.print(front == null ? null : front.get(), started);
        }
        File png = new File(System.getProperty("host.png", "target/screen.png"));
        // Only a foreground activity's window can be pictured.
        if (front != null && screen.writePng(front.get(), png)) {
            System.out.println("picture of the window: " + png);
        } else {
            System.out.println("no window to picture");
        }
        File wav = new File(System.getProperty("host.wav", "target/speaker.wav"));
        // writeWav returns false when no track wrote anything.
        if (HostAudioTrack.writeWav(wav)) {
            System.out.println("sound of the speaker: " + wav);
        }
    }

    // a[0] is the step name and the rest its arguments; Main passes only known names with their
    // full argument count.
    private void perform(String[] a) throws Exception {
        switch (a[0]) {
            case "agree":
                // text null makes pressDialogButton use the AlertDialog's own button for which.
                pressDialogButton(DialogInterface.BUTTON_POSITIVE, null);
                break;
            case "disagree":
                pressDialogButton(DialogInterface.BUTTON_NEGATIVE, null);
                break;
            case "press":
                // With text given, the dialog's buttons are searched by label and which is unused.
                pressDialogButton(0, a[1]);
                break;
            case "tap":
                // Start and end at the same point, so all six touch events land there.
                touch(f(a[1]), f(a[2]), f(a[1]), f(a[2]));
                break;
            case "fling":
                touch(f(a[1]), f(a[2]), f(a[3]), f(a[4]));
                break;
            case "click":
                click(a[1]);
                break;
            case "speak":
                advance(microphone.say(new File(a[1])));
                break;
            case "back":
                // Down and up share one event time; the target is looked up again for each, so a
                // dialog closed by the down gets no up.
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
                    Dialog dialog = Screen.topDialog(front == null ? null : front.get());
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(key);
                    } else if (front != null) {
                        front.get().dispatchKeyEvent(key);
                    }
                }
                break;
            case "screen-off":
                screen(false);
                break;
            case "screen-on":
                screen(true);
                break;
            case "launch":
                launch(launcher());
                break;
            case "offline":
                // the network is gone: the backend stand-in can no longer be reached
                if (backend != null) {
                    backend.stop();
                    backend = null;
                }
                break;
            case "online":
                // A second online while one runs is ignored.
                if (backend == null) {
                    backend = Backend.start(Backend.DEFAULT_PORT);
                }
                break;
            case "wait":
                advance(Long.parseLong(a[1]));
                break;
            case "clock":
                clock(a[1]);
                break;
            case "notification":
                tapNotification(Integer.parseInt(a[1]));
                break;
            case "reboot":
                reboot();
                break;
            case "referrer":
                // as the store sends it after the install
                app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", a[1]));
                break;
            default:
                // An unknown name throws, which fails the run.
                throw new IllegalArgumentException(a[0]);
        }
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    // An AlertDialog's own button is used only when no label is given; otherwise every Button in
    // the dialog is compared case-insensitively and the last match in view order wins. A missing
    // or hidden button is reported and nothing is clicked.
    private void pressDialogButton(int which, String text) {
        Dialog dialog = Screen.topDialog(front == null ? null : front.get());
        View button = null;
        if (dialog instanceof AlertDialog && text == null) {
            button = ((AlertDialog) dialog).getButton(which);
        } else if (dialog != null) {
            for (View v : Screen.views(dialog.getWindow().getDecorView())) {
                if (v instanceof Button && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
                    button = v;
                }
            }
        }
        if (button == null || !button.isShown()) {
            System.out.println("  (no such dialog button)");
        } else {
            button.performClick();
        }
    }

    /** A finger down at (x1, y1), moved to (x2, y2) in 50 ms and lifted */
    private void touch(float x1, float y1, float x2, float y2) {
        // Six events, i from 0 to 5, 10 ms apart: down, four moves, up, each placed linearly
        // between the points. For a fling from (100, 200) to (300, 200), the event at i = 2 is at
        // x = 100 + 200 * 2 / 5 = 180.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0);
            // Looked up per event, so a dialog that opens mid-gesture gets the rest of it.
            Dialog dialog = Screen.topDialog(front == null ? null : front.get());
            if (dialog != null) {
                dialog.dispatchTouchEvent(event);
            } else if (front != null) {
                front.get().dispatchTouchEvent(event);
            }
            // Returned to the pool once dispatched, as obtain requires.
            event.recycle();
        }
    }

    private void click(String idName) {
        // getIdentifier returns 0 for an unknown name, which counts as no view.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = Screen.topDialog(front == null ? null : front.get());
        // The top dialog's window takes the click over the activity's.
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : front != null ? front.get().getWindow().getDecorView() : null;
        View view = id == 0 || root == null ? null : root.findViewById(id);
        if (view == null || !view.isShown()) {
            System.out.println("  (no view " + idName + " on the screen)");
        } else {
            view.performClick();
        }
    }

    private void screen(boolean on) {
        screenOn = on;
        // So PowerManager.isInteractive answers as the screen is.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        // Going off: the started activity is hidden before the broadcast goes out.
        if (front != null && !on && started) {
            hide();
        }
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        // Coming on: the broadcast goes first, then a stopped front is restarted and resumed.
        if (front != null && on && !started) {
            front.restart().resume();
            started = true;
        }
    }

    /** The device's clock moves on to the next HH:MM; the alarms due in between fire in order, each at its time */
    private void clock(String time) throws Exception {
        String[] hm = time.split(":");
        Calendar to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        to.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        // A time not after now is taken as tomorrow's: at 10:30, clock 09:00 or 10:30 goes to that
        // time on the next day.
        if (to.getTimeInMillis() <= System.currentTimeMillis()) {
            to.add(Calendar.DAY_OF_MONTH, 1);
        }
        // each alarm once: one that is set again on firing is due next at the end
        List<PendingIntent> fired = new ArrayList<>();
        // Repeats until no unfired wall-clock alarm is due by the target, so alarms set by a fired
        // one within the range are taken too.
        for (ScheduledAlarm alarm; (alarm = next(to.getTimeInMillis(), fired)) != null; ) {
            fired.add(alarm.operation);
            // Jumps the wall clock to the alarm's time; an alarm already past fires without moving
            // it back.
            moveClock(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
            // Ids above this belong to services this alarm started.
            int lastStart = startId;
            alarms().fireAlarm(alarm);
            settle();
            // the services it started do their work (10 s at most)
            for (long ms = 0; ms < 10000 && services.keySet().stream().anyMatch(s -> lastStartIds.get(s) > lastStart);
                    ms += TICK) {
                advance(TICK);
            }
        }
        // Finally the clock reaches the target itself, even with no alarm in between.
        moveClock(Math.max(0, to.getTimeInMillis() - System.currentTimeMillis()));
        System.out.println("  clock: " + to.getTime());
    }

    /** The first alarm by the wall clock until that time that has not fired yet */
    private ScheduledAlarm next(long until, List<PendingIntent> fired) {
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Sorted so the first match in that order is the one returned.
        Collections.sort(scheduled);
        for (ScheduledAlarm alarm : scheduled) {
            // Elapsed-time alarms are left to manage, which fires them by elapsedRealtime.
            if (wallClock(alarm) && alarm.triggerAtTime <= until && !fired.contains(alarm.operation)) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static boolean wallClock(ScheduledAlarm alarm) {
        // Only RTC types are checked against the wall clock; the rest use elapsed time since boot.
        return alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
    }

    /** Taps the notification with that id: its content intent is sent, and an auto-cancel one goes */
    private void tapNotification(int id) throws PendingIntent.CanceledException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : shadowOf(manager).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // A notification with that id but no content intent is passed over.
            if (sbn.getId() == id && n.contentIntent != null) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    // Cancelled before the intent is sent, so the app sees it gone when it handles
                    // the tap.
                    manager.cancel(sbn.getTag(), id);
                }
                n.contentIntent.send();
                return;
            }
        }
        System.out.println("  (no such notification)");
    }

    /** The device restarts: the app's activities and services end, alarms and notifications go; then BOOT_COMPLETED */
    private void reboot() {
        if (front != null) {
            if (started) {
                hide();
            }
            // A front that already finished and was destroyed is not destroyed twice.
            if (!front.get().isDestroyed()) {
                front.destroy();
            }
            front = null;
        }
        // A copy of the keys, since stopService removes from the map while this loops.
        for (String name : services.keySet().toArray(new String[0])) {
            stopService(name);
        }
        // Each is cancelled through AlarmManager by its PendingIntent.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        app.getSystemService(NotificationManager.class).cancelAll();
        screenOn = true;
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // Sent after the reset, to a device whose screen is on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** The activity goes out of sight: paused, unfocused, its surfaces gone, stopped */
    private void hide() {
        // Paused before the focus goes, then stopped after its surfaces are destroyed, the order
        // Android uses.
        front.pause();
        focus(false);
        started = false;
        leave(front, true);
    }

    /** An activity no longer in sight: its surfaces gone, stopped; destroyed when finishing */
    private void leave(ActivityController<? extends Activity> activity, boolean wasStarted) {
        // wasStarted false means it was never started or already stopped, so only a pending
        // destroy remains.
        if (wasStarted) {
            syncSurfaces(activity, false);
            activity.stop();
        }
        if (activity.get().isFinishing()) {
            activity.destroy();
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo activity = info == null ? null : info.activityInfo;
        // An intent that resolves to nothing or to another package opens no activity here.
        if (activity == null || !activity.packageName.equals(app.getPackageName())) {
            System.out.println("  (opens outside the app: " + intent + ")");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity.name);
        // A singleTask activity already in front gets onNewIntent instead of a second instance.
        if (front != null && front.get().getClass() == type && activity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            front.newIntent(intent);
            return;
        }
        // as the system does: the one in front is paused, the new one started, then the old one stopped
        ActivityController<? extends Activity> behind = front;
        boolean wasStarted = started;
        if (behind != null && wasStarted) {
            behind.pause();
            focus(false);
        }
        // setup takes the new activity through create, start and resume.
        front = Robolectric.buildActivity(type, intent).setup();
        started = screenOn;
        // A new window starts unfocused; manage gives it the focus when no dialog covers it.
        focused = false;
        if (behind != null) {
            leave(behind, wasStarted);
        }
    }

    /** Runs what is due now, then does the system's part */
    private void settle() throws Exception {
        // Three rounds of idle and manage, so messages posted by what manage did (a launch, a
        // service start) run and their own requests are handled; anything deeper waits for the
        // next settle or advance.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            manage();
        }
    }

    /** Lets ms pass, for the app's clock and the real one */
    private void advance(long ms) throws Exception {
        // Split into TICK-long steps: 50 ms gives 20, 20 and 10, each moving the looper's clock,
        // sleeping that long for real and doing the system's part. Zero or less does nothing.
        for (long left = ms; left > 0; left -= TICK) {
            long tick = Math.min(TICK, left);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
            Thread.sleep(tick);
            manage();
        }
    }

    /** The system's part: alarms, activities finished and asked for, services, surfaces */
    private void manage() throws Exception {
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        Collections.sort(scheduled);
        for (ScheduledAlarm alarm : scheduled) {
            // Each alarm is compared with its own kind of clock, so elapsed alarms become due as
            // advance moves the looper's time.
            long now = wallClock(alarm) ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms().fireAlarm(alarm);
            }
        }
        ActivityController<? extends Activity> finishing = null;
        boolean wasStarted = started;
        // front is cleared first so the activities it started are launched with nothing behind,
        // then the finishing one is stopped and destroyed after them.
        if (front != null && front.get().isFinishing()) {
            // paused now; stopped and destroyed after an activity it started has come to the front
            if (started) {
                front.pause();
                focus(false);
            }
            finishing = front;
            front = null;
            started = false;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        if (finishing != null) {
            leave(finishing, wasStarted);
        }
        // Stop requests are handled after start requests, so a service started and stopped in one
        // round ends stopped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            // stopSelf with an older start id is ignored while a later start is pending: started
            // with ids 1 and 2, stopSelf(1) leaves it running.
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(name)) {
                stopService(name);
            }
        }
        if (front != null) {
            syncSurfaces(front, started);
        }
        // The window has focus only while started with no dialog on top.
        focus(started && Screen.topDialog(front == null ? null : front.get()) == null);
    }

    /** The window gains or loses the focus, as the window manager tells it */
    private void focus(boolean focus) {
        // windowFocusChanged is called only on an actual change.
        if (front != null && focus != focused) {
            focused = focus;
            front.windowFocusChanged(focus);
        }
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            System.out.println("  (no service for " + intent + ")");
            return;
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> service = services.get(name);
        // One instance per class: the first start creates it, later ones reuse it with the new
        // intent, as Android does.
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            service = Robolectric.buildService(type, intent).create();
            services.put(name, service);
        } else {
            service.withIntent(intent);
        }
        lastStartIds.put(name, ++startId);
        service.startCommand(0, startId);
    }

    private void stopService(String name) {
        // An unknown or already stopped name does nothing.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /** A surface exists while its view is shown in the started activity's window */
    private void syncSurfaces(ActivityController<? extends Activity> activity, boolean visible) {
        for (View v : Screen.views(activity.get().getWindow().getDecorView())) {
            if (v instanceof SurfaceView) {
                HostSurfaceView.Surface surface = (HostSurfaceView.Surface) ((SurfaceView) v).getHolder();
                // A view with zero width or height, hidden, or in an unstarted window has no
                // surface.
                boolean shown = visible && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
                if (shown && !surface.isCreated()) {
                    surface.create(v.getWidth(), v.getHeight());
                } else if (!shown && surface.isCreated()) {
                    surface.destroy();
                }
            }
        }
    }

    /** What the media player needs of a file: a WAV clip's length */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        try {
            javax.sound.sampled.AudioFormat format = AudioSystem.getAudioFileFormat(file).getFormat();
            long frames = AudioSystem.getAudioFileFormat(file).getFrameLength();
            // Duration in ms is frames * 1000 / frame rate: 22050 frames at 44100 Hz give 500 ms.
            // Any file AudioSystem cannot read yields null.
            return new ShadowMediaPlayer.MediaInfo((int) (frames * 1000 / format.getFrameRate()), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
