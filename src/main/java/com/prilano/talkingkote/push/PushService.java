/*
 * Keeps a downloaded push file in sync with the server and runs individual pushes, all on the
 * IntentService worker thread. onHandleIntent first builds the shared helpers lazily, then checks
 * that the animation set is installed before it dispatches by action. A fetch compares the
 * server's modification date with the one PushStorage recorded, downloads into a temporary file
 * only when the server copy is newer, and then reloads the storage and the PushManager in that
 * order. Each fetch attempt ends by setting one alarm and storing its time in preferences. Later
 * fetch requests that arrive before the stored time do nothing.
 */
package com.prilano.talkingkote.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.install.InstallationManager;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;
import com.prilano.youtube.util.ApplicationUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Requests are queued and handled one at a time by the IntentService machinery, so the lazily
 * built fields below are never set up concurrently.
 */
public class PushService extends IntentService {
    private static final String TAG = PushService.class.getSimpleName();
    private static final String DOWNLOAD_FILE_FORMAT = "%s.part";
    private static final String PUSH_SERVICE_PREFERENCES_NAME = "push_service_preferences";
    private static final String NEXT_UPDATE_TIME = "next_skill_update_time";

    public static final String DATE_FORMAT = "yyy-MMM-dd hh:mm:ss aa";

    public static final String ACTION_GET_PUSHES = "com.prilano.talkingkote.push.GET_PUSHES";
    public static final String ACTION_RUN_PUSH_PREFIX = "com.prilano.talkingkote.push.RUN_PUSH";

    private ApplicationUtils mApplicationUtils;
    private SharedPreferences mPreferences;
    /**
     * The value -1 means "not yet chosen". setupFieldsIfNeeded replaces it with a real interval in
     * milliseconds.
     */
    private long mPushUpdateInterval = -1;
    private PushStorage mPushStorage;
    private String mPushUrl;
    private PushManager mPushManager;
    /**
     * This is cached so that every alarm is set with the same PendingIntent, and a new alarm
     * therefore replaces the previous one.
     */
    private PendingIntent pendingIntent;
    private StatisticsManager mStatisticsManager;

    public PushService() {
        super("PushService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Each field is built only when it is still null, so the method is cheap on later intents. The
     * storage must be loaded before the PushManager is created and reloaded, because the manager
     * is constructed from that storage. The statistics manager is started here once per service
     * instance.
     */
    private void setupFieldsIfNeeded() {
        if (mApplicationUtils == null) {
            mApplicationUtils = new ApplicationUtils(getApplicationContext());
        }
        if (mPreferences == null) {
            mPreferences = getSharedPreferences(PUSH_SERVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        if (mPushStorage == null) {
            PushStorage pushStorage = new PushStorage(getApplicationContext());
            pushStorage.loadFromFile();
            mPushStorage = pushStorage;
        }

        if (mPushManager == null) {
            mPushManager = new PushManager(mPushStorage, getApplicationContext());
            mPushManager.reload();
        }

        // Debuggable builds poll every 30 minutes. Other builds poll every 3 hours, which is
        // 10,800,000 ms.
        if (mPushUpdateInterval == -1) {
            mPushUpdateInterval = mApplicationUtils.isDebuggable() ?
                    AlarmManager.INTERVAL_HALF_HOUR : AlarmManager.INTERVAL_HOUR * 3;
        }
        if (mPushUrl == null) {
            mPushUrl = getString(R.string.api_base) + getString(R.string.api_pushes);
        }
        if(mStatisticsManager == null){
            PreferencesHelper preferencesHelper = new PreferencesHelper(this);
            mStatisticsManager = new StatisticsManager(this, preferencesHelper);
            mStatisticsManager.start();
        }
    }

    /**
     * Intents with a null action are ignored. A known action is only acted on when the animation
     * set XML exists in external files and no installation is pending; otherwise the intent is
     * logged and dropped. An action that matches none of the branches throws an
     * IllegalArgumentException.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent: %s", intent);
        setupFieldsIfNeeded();
        if (intent.getAction() != null) {
            File externalDir = getExternalFilesDir(null);
            File animationSetFile = new File(externalDir, getString(R.string.animation_set_xml_path));
            InstallationManager installationManager = InstallationManager.getInstance(this);
            if (animationSetFile.exists() && !installationManager.hasToInstall()) {
                String intentAction = intent.getAction();
                if (intentAction.equalsIgnoreCase(ACTION_GET_PUSHES)) {
                    handleGetPushes();
                } else if (intentAction.startsWith(ACTION_RUN_PUSH_PREFIX)) {
                    handleRunPush(intent);
                } else if (intentAction.startsWith(Intent.ACTION_BOOT_COMPLETED)) {
                    handleBootCompleted();
                } else if (intentAction.startsWith(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    handleBootCompleted();
                } else {
                    throw new IllegalArgumentException("Unknown action " + intentAction);
                }
            } else {
                Log.w(TAG, "onHandleIntent: animations not installed");
            }
        }
    }

    private void handleBootCompleted() {
        handleGetPushes();
    }

    private void handleTimezoneChange() {
    }

    /**
     * The method returns without doing anything, and without scheduling a new alarm, while the
     * stored next-update time is still in the future.
     */
    private void handleGetPushes() {
        Log.v(TAG, "handleGetPushes: url=%s", mPushUrl);
        boolean isScheduledForUpdateLater = isScheduledForUpdateLater();
        Log.v(TAG, "handleGetPushes: isScheduledForUpdateLater=%b", isScheduledForUpdateLater);
        if (!isScheduledForUpdateLater) {
            boolean isUpdateSuccessful = false;
            boolean needUpdate = false;
            try {
                // Both flags start as true. The checks below only clear isUpdateSuccessful when
                // the server date is missing, or overwrite needUpdate when both dates are known.
                isUpdateSuccessful = true;
                needUpdate = true;
                Calendar availableModifiedDate = Downloader.getAvailableModifiedDate(mPushUrl);
                if (availableModifiedDate == null) {
                    Log.v(TAG, "handleGetPushes: unable to get file info from server");
                    isUpdateSuccessful = false;
                } else if (!mPushStorage.getPushFile().exists()) {
                    Log.v(TAG, "handleGetPushes: file was NOT downloaded yet");
                    needUpdate = true;
                } else {
                    Calendar downloadedModifiedDate = mPushStorage.getPushFileModifiedDate();
                    if (downloadedModifiedDate == null) {
                        Log.w(TAG, "handleGetPushes: downloaded date is NOT available");
                        needUpdate = true;
                    } else {
                        Log.v(TAG, "handleGetPushes: available date is %s",
                                DateFormat.format(DATE_FORMAT, availableModifiedDate));
                        Log.v(TAG, "handleGetPushes: downloaded date is %s",
                                DateFormat.format(DATE_FORMAT, downloadedModifiedDate));
                        // The update is needed only when the server copy is strictly newer. Equal
                        // timestamps skip the download.
                        needUpdate = availableModifiedDate.getTimeInMillis() > downloadedModifiedDate.getTimeInMillis();
                    }
                }
                Log.v(TAG, "handleGetPushes: needUpdate=%b", needUpdate);
                if (isUpdateSuccessful && needUpdate) {
                    isUpdateSuccessful = updatePushFile(availableModifiedDate);
                }
            } catch (Exception e) {
                Log.w(TAG, "handleGetPushes: ", e);
                isUpdateSuccessful = false;
            }
            Log.v(TAG, "handleGetPushes: isUpdateSuccessful=%b", isUpdateSuccessful);
            // An alarm is set whether or not the update succeeded.
            scheduleUpdate(isUpdateSuccessful);
        }
    }

    /**
     * The download goes to "<push file name>.part" in the external files directory; for example, a
     * push file named a.xml is downloaded to a.xml.part. A stale partial file is deleted first.
     * After a successful swap, the storage is re-parsed before the manager reloads, so the manager
     * sees the new pushes.
     */
    private boolean updatePushFile(Calendar availableModifiedDate) {
        Log.v(TAG, "updatePushFile");
        File pushFile = mPushStorage.getPushFile();
        String downloadFileName = String.format(DOWNLOAD_FILE_FORMAT, pushFile.getName());
        File externalDir = getExternalFilesDir(null);
        File tempFile = new File(externalDir, downloadFileName);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        boolean isDownloaded = Downloader.downloadFile(mPushUrl, tempFile.getAbsolutePath());
        Log.v(TAG, "updatePushFile: isDownloaded=%b", isDownloaded);
        boolean isUpdated = false;
        if (isDownloaded) {
            isUpdated = mPushStorage.updateStorage(tempFile, availableModifiedDate);
            if (isUpdated) {
                mPushStorage.loadFromFile();
                mPushManager.reload();
            }
        }
        Log.v(TAG, "updatePushFile: storage updated=%b", isUpdated);
        // After a successful swap the temporary file has already been renamed away. The file is
        // deleted here only when the download or the swap left it behind.
        File downloadedTempFile = new File(externalDir, downloadFileName);
        if (downloadedTempFile.exists()) {
            downloadedTempFile.delete();
        }
        return isUpdated;
    }

    /**
     * The interval is converted to whole seconds and added to the current time. For example, the
     * 3-hour interval gives 10,800 seconds. The isUpdateSuccessful flag is only logged and does
     * not change the delay.
     */
    private void scheduleUpdate(boolean isUpdateSuccessful) {
        Log.v(TAG, "scheduleUpdate: %b", isUpdateSuccessful);
        Calendar nextUpdateTime = Calendar.getInstance(Locale.getDefault());
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        int secondsToAdd = (int) (mPushUpdateInterval / 1000);
        nextUpdateTime.add(Calendar.SECOND, secondsToAdd);
        Log.v(TAG,  "scheduleUpdate: current time is %s",
                DateFormat.format(DATE_FORMAT, Calendar.getInstance()));
        Log.v(TAG,  "scheduleUpdate: next retry will be triggered at %s",
                DateFormat.format(DATE_FORMAT, nextUpdateTime));

        // An RTC alarm does not wake the device, so it fires at the next wake after the time
        // passes. The same time is saved so that isScheduledForUpdateLater can block earlier
        // fetches.
        alarmManager.set(AlarmManager.RTC, nextUpdateTime.getTimeInMillis(), getPendingIntent());
        mPreferences.edit().putLong(NEXT_UPDATE_TIME, nextUpdateTime.getTimeInMillis()).commit();
    }

    private PendingIntent getPendingIntent() {
        // The request code is 0 and FLAG_UPDATE_CURRENT is used, so repeated calls resolve to one
        // PendingIntent that targets this service with ACTION_GET_PUSHES.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(this, 0,
                    getStartUpdateIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    public static Intent getStartUpdateIntent(Context context) {
        Intent serviceIntent = new Intent(ACTION_GET_PUSHES);
        serviceIntent.setClass(context, PushService.class);
        return serviceIntent;
    }

    /**
     * Only the action of the incoming broadcast is copied onto the explicit service intent, so
     * onHandleIntent sees, for example, the boot-completed action.
     */
    public static Intent getStartUpdateIntent(Context context, Intent intent) {
        Intent result = getStartUpdateIntent(context);
        result.setAction(intent.getAction());
        return result;
    }

    /**
     * The method returns false when no time has been stored yet (-1) or when the stored time has
     * already passed.
     */
    private boolean isScheduledForUpdateLater() {
        boolean isScheduled = false;
        long nextUpdateTime = mPreferences.getLong(NEXT_UPDATE_TIME, -1);
        if (nextUpdateTime != -1) {
            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
            if (calendar.getTimeInMillis() < nextUpdateTime) {
                calendar.setTimeInMillis(nextUpdateTime);
                Log.v(TAG, "isScheduledForUpdateLater:will be updated at %s",
                        DateFormat.format(DATE_FORMAT, calendar));
                isScheduled = true;
            }
        }
        return isScheduled;
    }

    /**
     * The whole intent is passed on, so the PushManager can identify the push from it and report
     * to the statistics manager.
     */
    private void handleRunPush(Intent intent) {
        Log.v(TAG, "handleRunPush: %s", intent);
        mPushManager.setPushTriggered(intent, mStatisticsManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
