package com.prilano.talkingkote.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale defaultLocale = Locale.getDefault();
    private HttpServer server;
    private volatile String body;
    private volatile long lastModified = 1_700_000_000_000L;
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pushes.xml", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Last-Modified", String.format(Locale.US,
                    "%1$ta, %1$td %1$tb %1$tY %1$tT GMT", gmt(lastModified)));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head || status != 200 ? -1 : bytes.length);
            if (!head && status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // PushService handles intents only once the animations are installed
        new File(app.getExternalFilesDir(null), "AnimationSet.xml").createNewFile();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void fetchDownloadsOnlyNewerFileKeepsItOnErrorAndSchedulesNextUpdate() throws Exception {
        body = pushes("");
        handle(newService(), PushService.getStartUpdateIntent(app));
        File pushFile = new File(app.getExternalFilesDir(null), "pushes.xml");
        assertEquals(body, read(pushFile));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(PushService.ACTION_GET_PUSHES, actions(alarms).get(0));
        assertTrue(alarms.getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis());

        String first = body;
        body = pushes("<!-- same date -->");
        fetchAgain();
        assertEquals(first, read(pushFile));

        lastModified += 60_000;
        fetchAgain();
        assertEquals(body, read(pushFile));

        status = 500;
        String second = body;
        body = pushes("<!-- broken -->");
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(
                alarms.getScheduledAlarms().get(0).operation);
        fetchAgain();
        assertEquals(second, read(pushFile));
        assertEquals(List.of(PushService.ACTION_GET_PUSHES), actions(alarms));
    }

    @Test
    public void activePushGetsAlarmAndLocalizedNotification() throws Exception {
        body = pushes(push("now", -DAY, DAY, "")
                + push("old", -3 * DAY, -DAY, "")
                + push("later", DAY, 3 * DAY, "")
                + push("newer", -DAY, DAY, "minVersion=\"2\""));
        Locale.setDefault(Locale.FRENCH);
        handle(newService(), PushService.getStartUpdateIntent(app));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(List.of(PushService.ACTION_GET_PUSHES, PushService.ACTION_RUN_PUSH_PREFIX + "now"),
                actions(alarms));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        Calendar showTime = Calendar.getInstance();
        showTime.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, showTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, showTime.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        alarms.fireAlarm(alarm);
        Intent runPush = shadowOf(app).getNextStartedService();
        handle(newService(), runPush);
        Notification notification = onlyNotification();
        assertEquals("Titre", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Une blague", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.talkingcat.newjokes.ACTION_PLAY_JOKE", tap.getAction());
        assertTrue(tap.hasCategory(PushManager.CATEGORY_NOTIFICATION));
        assertEquals("now", tap.getStringExtra("extra_push_id"));
        assertEquals("joke_1.mp3", tap.getStringExtra("extra_joke_name"));
        assertEquals("com.prilano.talkingkote.TalkingKoteActivity", tap.getComponent().getClassName());

        // Another language falls back to the default locale; a push outside its dates shows nothing
        Locale.setDefault(Locale.GERMAN);
        PushService service = newService();
        handle(service, runPush);
        handle(service, new Intent(PushService.ACTION_RUN_PUSH_PREFIX + "old"));
        notification = onlyNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A joke", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootStartsServiceAndOtherActionIsRefused() {
        PushServiceReceiver receiver = new PushServiceReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());

        body = pushes("");
        handle(newService(), started);
        assertTrue(new File(app.getExternalFilesDir(null), "pushes.xml").exists());

        try {
            receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
            throw new AssertionError("accepted " + Intent.ACTION_SCREEN_ON);
        } catch (IllegalArgumentException expected) {
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    private PushService newService() {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        try {
            Field url = PushService.class.getDeclaredField("mPushUrl");
            url.setAccessible(true);
            url.set(service, "http://127.0.0.1:" + server.getAddress().getPort() + "/pushes.xml");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return service;
    }

    private void handle(PushService service, Intent intent) {
        service.onHandleIntent(intent);
    }

    /** The next update is due only later: a new fetch needs that time cleared */
    private void fetchAgain() {
        app.getSharedPreferences("push_service_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        handle(newService(), PushService.getStartUpdateIntent(app));
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static List<String> actions(ShadowAlarmManager alarms) {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        actions.sort(null);
        return actions;
    }

    private static String push(String id, long from, long to, String attributes) {
        SimpleDateFormat format = new SimpleDateFormat(PushConstants.ACTIVATE_DATE_FORMAT);
        long now = System.currentTimeMillis();
        return "<push id=\"" + id + "\" type=\"OPEN_APP\" showTime=\"10:30\" activationDate=\""
                + format.format(new Date(now + from)) + "\" deactivationDate=\""
                + format.format(new Date(now + to)) + "\" " + attributes + ">"
                + "<locales default=\"en\">"
                + "<locale id=\"en\"><string name=\"title\">Title</string><string name=\"text\">A joke</string></locale>"
                + "<locale id=\"fr\"><string name=\"title\">Titre</string><string name=\"text\">Une blague</string></locale>"
                + "</locales>"
                + "<notification title=\"@string/title\" message=\"@string/text\">"
                + "<intent action=\"com.talkingcat.newjokes.ACTION_PLAY_JOKE\" type=\"OPEN_APP\"/>"
                + "<extras><extra type=\"string\" key=\"extra_joke_name\" value=\"joke_1.mp3\"/></extras>"
                + "</notification></push>";
    }

    private static String pushes(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<pushes>" + content + "</pushes>\n";
    }

    private static Calendar gmt(long time) {
        Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"), Locale.US);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
