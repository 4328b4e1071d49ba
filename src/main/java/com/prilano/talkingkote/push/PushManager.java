/*
 * Turns stored pushes into alarms and notifications. reload walks PushStorage and sets an
 * RTC_WAKEUP alarm for each pending push, aimed at PushService with an action that carries the
 * push id. When that intent reaches setPushTriggered, the id is read back from the action and the
 * push is marked triggered in private SharedPreferences. Its pushlet then runs and its
 * notification is posted. The triggered flags are the only state kept across calls, and both
 * methods check them along with the push's active window.
 */
package com.prilano.talkingkote.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.TalkingKoteActivity;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;

import java.util.Calendar;

/**
 * Schedules the stored pushes and shows their notifications. A push is shown once: its id is
 * then kept as triggered and reload() no longer schedules it.
 */
public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();
    private static final String PUSH_MANAGER_PREFERENCES = "push_manager_preferences";
    /**
     * Triggered flags are booleans stored under this prefix plus the push id; this class only ever
     * sets them to true.
     */
    private static final String KEY_TRIGGERED_PREFIX = "key_triggered_";

    public static final String CATEGORY_NOTIFICATION = "com.prilano.talkingkote.push.NOTIFICATION";
    public static final String EXTRA_PUSH_ID = "extra_push_id";

    private final PushStorage mPushStorage;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    public PushManager(PushStorage pushStorage, Context context) {
        mPushStorage = pushStorage;
        mContext = context;
        mPreferences = context.getSharedPreferences(PUSH_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sets an alarm at the next show time (today, or tomorrow once today's has passed) for each
     * push that is active now and not yet triggered. The alarm of a push is replaced, not added.
     */
    public void reload() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (Push push : mPushStorage.getPushes().values()) {
            if (isActive(push, now) && !isTriggered(push.getId())) {
                // Starts from the current date and time, then overwrites the clock fields;
                // getShowTime holds the hour at index 0 and the minute at index 1.
                Calendar showTime = Calendar.getInstance();
                showTime.set(Calendar.HOUR_OF_DAY, push.getShowTime()[0]);
                showTime.set(Calendar.MINUTE, push.getShowTime()[1]);
                showTime.set(Calendar.SECOND, 0);
                showTime.set(Calendar.MILLISECOND, 0);
                // Example: a show time of 9:30 and a now of 10:00 give today 9:30, which is not
                // after now, so the alarm moves to tomorrow 9:30. A time equal to now also moves.
                if (showTime.getTimeInMillis() <= now) {
                    showTime.add(Calendar.DAY_OF_MONTH, 1);
                }
                Log.v(TAG, "reload: push %s at %tc", push.getId(), showTime);
                alarmManager.set(AlarmManager.RTC_WAKEUP, showTime.getTimeInMillis(), getRunPushIntent(push.getId()));
            }
        }
    }

    /**
     * Handles the alarm intent of reload(): runs the push's pushlet and shows its notification,
     * unless the push is gone, no longer active or already triggered.
     */
    public void setPushTriggered(Intent intent, StatisticsManager statisticsManager) {
        // Example: the prefix followed by 42 gives the id 42, the reverse of getRunPushIntent.
        String pushId = intent.getAction().substring(PushService.ACTION_RUN_PUSH_PREFIX.length());
        Push push = mPushStorage.getPushes().get(pushId);
        // The push may have expired, been removed or fired between scheduling and the alarm.
        if (push == null || !isActive(push, System.currentTimeMillis()) || isTriggered(pushId)) {
            Log.w(TAG, "setPushTriggered: push %s is not active or already triggered", pushId);
            return;
        }
        // Marked triggered, with a synchronous commit, before the pushlet and notification run, so
        // a later reload skips it even if either of them throws.
        mPreferences.edit().putBoolean(KEY_TRIGGERED_PREFIX + pushId, true).commit();
        if (push.getPushlet() != null) {
            push.getPushlet().run(mContext);
        }
        PushNotification pushNotification = push.getNotification();
        if (pushNotification != null) {
            // The id's hashCode serves as both request code and notification id, so a push's
            // pending intent and notification are keyed by its id. FLAG_UPDATE_CURRENT refreshes
            // the extras of a matching pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, pushId.hashCode(),
                    getTapIntent(pushNotification), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification(R.drawable.notification_icon,
                    pushNotification.getTitle(), System.currentTimeMillis());
            notification.setLatestEventInfo(mContext, pushNotification.getTitle(),
                    pushNotification.getMessage(), contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(pushId.hashCode(), notification);
        }
    }

    private static boolean isActive(Push push, long time) {
        // Half-open window: active from the activation time up to, but not including, the
        // deactivation time.
        return push.getActivationDate() <= time && time < push.getDeactivationDate();
    }

    private boolean isTriggered(String pushId) {
        return mPreferences.getBoolean(KEY_TRIGGERED_PREFIX + pushId, false);
    }

    private PendingIntent getRunPushIntent(String pushId) {
        Intent intent = new Intent(PushService.ACTION_RUN_PUSH_PREFIX + pushId);
        intent.setClass(mContext, PushService.class);
        // Request code 0 is shared, but the action differs per push, so each push gets its own
        // PendingIntent and setting it again replaces only that push's alarm.
        return PendingIntent.getService(mContext, 0, intent, 0);
    }

    /**
     * OPEN_APP opens TalkingKoteActivity with the push's action, id and extras; START_ACTIVITY
     * starts the action (on the url, if given) with the extras.
     */
    private Intent getTapIntent(PushNotification pushNotification) {
        Bundle params = pushNotification.getIntentParams();
        Intent intent = new Intent(params.getString(IntentParams.KEY_ACTION));
        String url = params.getString(IntentParams.KEY_URL);
        // Any type other than START_ACTIVITY, including the OPEN_APP default set by parsing, takes
        // the else branch.
        if (IntentType.fromString(params.getString(IntentParams.KEY_TYPE)) == IntentType.START_ACTIVITY) {
            if (url != null) {
                intent.setData(Uri.parse(url));
            }
        } else {
            intent.setClass(mContext, TalkingKoteActivity.class);
            intent.addCategory(CATEGORY_NOTIFICATION);
            intent.putExtra(EXTRA_PUSH_ID, pushNotification.getPushId());
        }
        // Type names match case-insensitively. An int value goes through Integer.parseInt, which
        // throws on non-numeric text, and a boolean value is false unless it reads true. Other
        // types stay strings.
        for (Bundle extra : params.<Bundle>getParcelableArrayList(IntentParams.KEY_EXTRAS)) {
            String key = extra.getString(IntentParams.KEY_KEY);
            String value = extra.getString(IntentParams.KEY_VALUE);
            String type = extra.getString(IntentParams.KEY_TYPE);
            if ("int".equalsIgnoreCase(type)) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if ("boolean".equalsIgnoreCase(type)) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
