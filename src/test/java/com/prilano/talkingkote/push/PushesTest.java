/*
 * Robolectric tests of push handling: PushService downloads pushes.xml from a local HttpServer,
 * stores it and schedules alarms for the next update and for each push active now; running a push
 * makes the service post a notification in the device's language, and tapping it opens
 * TalkingKoteActivity. The server's body, Last-Modified time and status are volatile fields the
 * tests change between fetches. Each service is built by newService, which points its URL at the
 * server, and fetch clears the stored update time first. Alarms, notifications, started services
 * and analytics hits are read back through Robolectric shadows.
 */
package com.prilano.talkingkote.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prilano.talkingkote.R;
import com.prilano.talkingkote.TalkingKoteActivity;
import com.sun.net.httpserver.HttpServer;

import host.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivity.class)
public class PushesTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir(null);
    /**
     * Captured at construction so tearDown can undo the setDefault calls in the tests.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them.
     */
    private volatile String body = pushes("");
    /**
     * Fixed epoch-milliseconds value sent as Last-Modified; tests move it forward to mark a newer
     * file.
     */
    private volatile long lastModified = 1_700_000_000_000L;
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pushes.xml", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Every reply carries Last-Modified, formatted per RFC 1123 in UTC.
            exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
            // Only a 200 GET gets the body; a HEAD request or an error status gets headers with no
            // body (-1).
            boolean get = exchange.getRequestMethod().equals("GET") && status == 200;
            exchange.sendResponseHeaders(status, get ? bytes.length : -1);
            if (get) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // PushService handles intents only once the animations are installed
        new File(dir, "AnimationSet.xml").createNewFile();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Restores the locale changed by the language test.
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void fetchDownloadsOnlyNewerFileKeepsItOnErrorAndSchedulesNextUpdate() throws Exception {
        // A release build checks again in three hours
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The first fetch stores the file and schedules only the next update.
        fetch();
        File pushFile = new File(dir, "pushes.xml");
        assertEquals(body, Files.readString(pushFile.toPath()));
        assertEquals(List.of(PushService.ACTION_GET_PUSHES), actions());
        // Epoch-ms trigger minus now gives the delay until the next update.
        long next = alarms.getScheduledAlarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        // 3 h is 10,800,000 ms; the window allows up to a minute for the time spent since
        // scheduling.
        assertTrue(next > 3 * AlarmManager.INTERVAL_HOUR - 60_000 && next <= 3 * AlarmManager.INTERVAL_HOUR);

        String first = body;
        // Same Last-Modified, new body: the stored file must stay as it was.
        body = pushes("<!-- same date -->");
        fetch();
        assertEquals(first, Files.readString(pushFile.toPath()));

        // One minute newer: the new body must replace the file.
        lastModified += 60_000;
        fetch();
        assertEquals(body, Files.readString(pushFile.toPath()));

        String second = body;
        body = pushes("<!-- server fails -->");
        // With a failing server the stored file must be kept.
        status = 500;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.getScheduledAlarms().get(0).operation);
        fetch();
        assertEquals(second, Files.readString(pushFile.toPath()));
        assertEquals(List.of(PushService.ACTION_GET_PUSHES), actions());
    }

    @Test
    public void activePushGetsAlarmAndNotificationInDeviceLanguage() throws Exception {
        String joke = TalkingKoteActivity.ACTION_PLAY_JOKE;
        // A show time without minutes drops only its own push
        body = pushes(push("hour", joke, 0, "").replace("10:30", "10") + push("now", joke, 0, "")
                + push("old", joke, -2 * DAY, "") + push("other", joke, 0, "")
                + push("later", joke, 2 * DAY, "") + push("newer", joke, 0, "minVersion=\"2\""));
        // French device locale, so the notification should use the fr texts.
        Locale.setDefault(Locale.FRENCH);
        fetch();
        // Only now and other get alarms: old ended a day ago, later starts a day from now, and
        // newer, with minVersion 2, is left out too.
        assertEquals(List.of(PushService.ACTION_GET_PUSHES, PushService.ACTION_RUN_PUSH_PREFIX + "now",
                PushService.ACTION_RUN_PUSH_PREFIX + "other"), actions());
        // Picks the alarm whose saved intent runs push "now".
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation)
                .getSavedIntent().getAction().equals(PushService.ACTION_RUN_PUSH_PREFIX + "now")).findFirst().get();
        Calendar showTime = Calendar.getInstance();
        showTime.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger falls at the push's showTime in local time.
        assertEquals("10:30", showTime.get(Calendar.HOUR_OF_DAY) + ":" + showTime.get(Calendar.MINUTE));
        // It must lie ahead of now.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Firing starts the service with the alarm's saved intent, which is then handed to a fresh
        // service.
        alarms.fireAlarm(alarm);
        Intent runPush = shadowOf(app).getNextStartedService();
        newService().onHandleIntent(runPush);
        // Title and text come from the fr locale.
        assertEquals(List.of("Titre: Une blague"), notifications());

        // The alarm that the service's reload set again for the next day shows nothing: a push is shown once
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        newService().onHandleIntent(runPush);
        // The repeat posts nothing.
        assertEquals(List.of(), notifications());

        // Another language gets the default locale's texts; a push past its dates shows nothing
        Locale.setDefault(Locale.GERMAN);
        PushService service = newService();
        // other falls back to the en texts for German; old is past its deactivation date.
        service.onHandleIntent(new Intent(PushService.ACTION_RUN_PUSH_PREFIX + "other"));
        service.onHandleIntent(new Intent(PushService.ACTION_RUN_PUSH_PREFIX + "old"));
        assertEquals(List.of("Title: A joke"), notifications());
    }

    @Test
    public void tapOpensActivityWhichLogsItAndShowsStoryOrPlaysJoke() throws Exception {
        // A type with one list of two frames, repeated for each name the scene needs.
        String type = "<AnimationType name='%s' primaryList='a'><AnimationList name='a' count='2'/></AnimationType>";
        Files.writeString(new File(dir, "AnimationSet.xml").toPath(), "<AnimationSet><AnimationAttributes"
                + " width='320' height='480' listening='l.jpg' splash='s.jpg' videoSplash='v.mp4'/><AnimationTypes>"
                + String.format(type + type + type + type, "hello", "idle", "speaking", "talk")
                + "</AnimationTypes><AnimationSequences><AnimationSequence name='talking'><Animation type='talk'/>"
                + "</AnimationSequence></AnimationSequences></AnimationSet>");
        File jokeFile = new File(dir, "sounds/joke_1.mp3");
        jokeFile.getParentFile().mkdirs();
        // An empty file is enough: the duration below is registered for its data source.
        jokeFile.createNewFile();
        Files.writeString(new File(dir, "sounds/sounds.json").toPath(),
                "{\"base\": [{\"name\": \"joke_1.mp3\", \"opened\": true}], \"paid\": [], \"thanks1\": [], \"thanks2\": []}");
        // The media shadow reports a 2000 ms duration for this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(jokeFile)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A quiet microphone in real time: the scene starts once its noise is measured
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Values run from -100 to 99: i * 7919 % 200 is 0 to 199 for non-negative i,
                    // then 100 is taken off.
                    data[offset + i] = (short) (i * 7919 % 200 - 100);
                }
                // Paces reads at 8 samples per ms: 1600 samples sleep 200 ms.
                sleep(size / 8);
                return size;
            }
        });
        // Written straight to disk and loaded by PushStorage, without the service.
        Files.writeString(new File(dir, "pushes.xml").toPath(), pushes(push("story", TalkingKoteActivity.ACTION_SHOW_STORY, 0, "")
                + push("joke", TalkingKoteActivity.ACTION_PLAY_JOKE, 0, "")));
        PushStorage storage = new PushStorage(app);
        storage.loadFromFile();
        PushManager pushManager = new PushManager(storage, app);

        ActivityController<TalkingKoteActivity> activity =
                Robolectric.buildActivity(TalkingKoteActivity.class, tap(pushManager, "story")).setup();
        // The story tap is logged and shows a dialog with an ok view.
        waitUntil(() -> hits().contains("event Push/tap/story/0") && ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);

        // A second tap arrives as a new intent to the running activity.
        activity.newIntent(tap(pushManager, "joke"));
        // The joke tap is logged, the joke named in the push's extra is played and the joke player
        // reports playing.
        waitUntil(() -> hits().contains("event Push/tap/joke/0") && hits().contains("event Sound/SoundPlayed/joke_1.mp3/0")
                && ShadowLog.getLogsForTag("JokePlayerController").stream()
                        .anyMatch(log -> log.msg.startsWith("onPlaybackStatus: status=playing")));
        activity.pause().stop().destroy();
    }

    @Test
    public void bootStartsServiceAndOtherActionIsRefused() throws Exception {
        PushServiceReceiver receiver = new PushServiceReceiver();
        // Boot completion starts PushService; handling its intent downloads pushes.xml.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        newService().onHandleIntent(started);
        assertTrue(new File(dir, "pushes.xml").exists());
        // Any other action makes onReceive throw IllegalArgumentException and start nothing.
        try {
            receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
            throw new AssertionError("accepted " + Intent.ACTION_SCREEN_ON);
        } catch (IllegalArgumentException expected) {
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    private PushService newService() throws Exception {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // mPushUrl is set reflectively so the service fetches from the local server's port.
        Field url = PushService.class.getDeclaredField("mPushUrl");
        url.setAccessible(true);
        url.set(service, "http://127.0.0.1:" + server.getAddress().getPort() + "/pushes.xml");
        return service;
    }

    /** A fetch now: the stored next update time is cleared first */
    private void fetch() throws Exception {
        // commit() writes synchronously, so the service created next reads the emptied
        // preferences.
        app.getSharedPreferences("push_service_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        newService().onHandleIntent(PushService.getStartUpdateIntent(app));
    }

    private Intent tap(PushManager pushManager, String pushId) {
        // Marks the push as triggered; its notification is then read back under id
        // pushId.hashCode().
        pushManager.setPushTriggered(new Intent(PushService.ACTION_RUN_PUSH_PREFIX + pushId), null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent inside the notification's content PendingIntent is what a tap would
        // start.
        return shadowOf(shadowOf(manager).getNotification(pushId.hashCode()).contentIntent).getSavedIntent();
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // Each notification as "title: text".
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Sorted so the checks do not depend on the order the alarms were set in.
        actions.sort(null);
        return actions;
    }

    private static String hits() {
        // One string of all hits, so contains matches a hit as a substring.
        return GoogleAnalyticsTracker.getInstance().getDispatchedHits().toString();
    }

    /** A push shown at 10:30 with texts in two locales and a joke extra, active a day either side of now + shift */
    private static String push(String id, String action, long shift, String attributes) {
        SimpleDateFormat format = new SimpleDateFormat(PushConstants.ACTIVATE_DATE_FORMAT);
        long now = System.currentTimeMillis() + shift;
        // Activation one day before and deactivation one day after now + shift; with shift 0 the
        // push is active now.
        return "<push id='" + id + "' type='OPEN_APP' showTime='10:30' activationDate='" + format.format(new Date(now - DAY))
                + "' deactivationDate='" + format.format(new Date(now + DAY)) + "' " + attributes + "><locales default='en'>"
                + "<locale id='en'><string name='title'>Title</string><string name='text'>A joke</string></locale>"
                + "<locale id='fr'><string name='title'>Titre</string><string name='text'>Une blague</string></locale>"
                + "</locales><notification title='@string/title' message='@string/text'><intent action='" + action
                + "' type='OPEN_APP'/><extras><extra type='string' key='extra_joke_name' value='joke_1.mp3'/></extras>"
                + "</notification></push>";
    }

    private static String pushes(String content) {
        return "<?xml version='1.0' encoding='utf-8'?>\n<pushes>" + content + "</pushes>\n";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Each round is 40 ms on the looper and 10 ms of real sleep: at most 60 s of app time and
        // 15 s of real time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
