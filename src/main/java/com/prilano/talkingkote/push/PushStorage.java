/*
 * Owns the push XML file in the app's external files directory and the map of pushes parsed from
 * it. Parsing and file replacement are both synchronized on the class object, so a parse never
 * reads a file while it is being swapped. The modification date of the downloaded file is kept in
 * preferences, not read from the file, and PushService uses it to decide when to download again.
 */
package com.prilano.talkingkote.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.util.Log;
import com.prilano.youtube.util.ApplicationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushStorage {
    private static final String TAG = PushStorage.class.getSimpleName();
    private static final String PUSH_STORAGE_PREFERENCES = "push_storage_preferences";
    private static final String TEMP_FILE_NAME_FORMAT = "PushStorage-temp-%s.part";
    private static final String KEY_LAST_MODIFIED = "key_last_modified";
    private File mExternalDir;
    private String mPushFileName;
    private HashMap<String, Push> mPushes;
    private SharedPreferences mPreferences;
    /**
     * This version code is read once in the constructor. Pushes whose version range excludes it
     * are dropped while parsing.
     */
    private final int mAppVersionCode;

    public PushStorage(Context ctx) {
        mExternalDir = ctx.getExternalFilesDir(null);
        mPushFileName = ctx.getString(R.string.pushes_file_name);
        mPushes = new HashMap<>();
        mPreferences = ctx.getSharedPreferences(PUSH_STORAGE_PREFERENCES, Context.MODE_PRIVATE);
        ApplicationUtils applicationUtils = new ApplicationUtils(ctx);
        mAppVersionCode = applicationUtils.getVersionCode();
    }

    /**
     * When the file is missing, the current map is kept. A parse failure is logged and swallowed,
     * and the previously loaded map stays in place.
     */
    public void loadFromFile() {
        Log.v(TAG, "loadFromFile");
        File pushFile = new File(mExternalDir, mPushFileName);
        if (!pushFile.exists()) {
            Log.v(TAG, "loadFromFile: file DOES NOT exists yet");
        } else {
            synchronized (PushStorage.class) {
                try {
                    parsePushes();
                } catch (Exception e) {
                    Log.w(TAG, "loadFromFile: ", e);
                }
            }
        }
    }

    /**
     * The file must have a root "pushes" element that contains only "push" elements. Any other tag
     * throws. The new map replaces mPushes only when the closing "pushes" tag is reached, so an
     * exception part way through leaves the old map untouched.
     */
    private void parsePushes() throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        File pushFile = getPushFile();
        FileInputStream pushFileStream = new FileInputStream(pushFile);
        try {
            xpp.setInput(pushFileStream, "utf-8");
            int eventType = xpp.getEventType();
            HashMap<String, Push> pushes = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String startTagName = xpp.getName();
                        if (startTagName.equalsIgnoreCase("pushes")) {
                            pushes = new HashMap<>();
                        } else if (startTagName.equalsIgnoreCase("push")) {
                            Push push = Push.parseXML(xpp, mAppVersionCode);
                            if (push != null) {
                                // A push is kept only when minVersion <= app version <=
                                // maxVersion. For example, with app version 15, a push with range
                                // 10..20 is kept, and a push with minVersion 16 is skipped.
                                if (push.getMinVersion() > mAppVersionCode || mAppVersionCode > push.getMaxVersion()) {
                                    Log.v(TAG, "parsePushes: skipping push %s, " +
                                                    "minVersion=%d, maxVersion=%d, mAppVersionCode=%d",
                                            push.getId(), push.getMinVersion(), push.getMaxVersion(), mAppVersionCode);
                                } else {
                                    // A later push with the same id replaces an earlier one in the
                                    // map.
                                    pushes.put(push.getId(), push);
                                }
                            } else {
                                // an unparsable push is skipped up to its end tag
                                while (xpp.next() != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("push")) {
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Unexpected start tag " + startTagName);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTagName = xpp.getName();
                        if (endTagName.equalsIgnoreCase("pushes")) {
                            mPushes = pushes;
                        } else if (endTagName.equalsIgnoreCase("push")) {
                            // a single push is already handled when its start tag is read
                        } else {
                            throw new IllegalArgumentException("Unexpected end tag " + endTagName);
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } finally {
            pushFileStream.close();
        }
        if (mPushes == null) {
            mPushes = new HashMap<>();
        }
        Log.v(TAG, "parsePushes: pushes count=%d", mPushes.size());
    }

    public File getPushFile() {
        return new File(mExternalDir, mPushFileName);
    }

    /**
     * The current file is first renamed to a backup and the new file is then renamed into place.
     * If the first rename fails, nothing changes and the method returns false. If the second
     * rename fails, the backup is restored and the method returns false. When the source file does
     * not exist, the old file is renamed back and the method still returns true.
     */
    public boolean updateStorage(File fileToCopyFrom, Calendar availableModifiedDate) {
        Log.v(TAG, "updateStorage");
        boolean result = false;
        synchronized (PushStorage.class) {
            String oldTempFileName = String.format(TEMP_FILE_NAME_FORMAT, mPushFileName);
            File oldTempFile = new File(mExternalDir, oldTempFileName);

            File pushFile = getPushFile();
            if (pushFile.exists() && !pushFile.renameTo(oldTempFile)) {
                Log.w(TAG, "updateStorage: failed renamed current file");
            } else if (fileToCopyFrom.exists() && !fileToCopyFrom.renameTo(pushFile)) {
                Log.w(TAG, "updateStorage: failed renamed temp file to working one");
                oldTempFile.renameTo(pushFile);
            } else {
                Log.v(TAG, "updateStorage: renamed temp file to working one");
                if (pushFile.exists()) {
                    boolean oldFileDeleted = oldTempFile.delete();
                    Log.v(TAG, "updateStorage: oldFileDeleted=%b", oldFileDeleted);
                    Log.v(TAG, "updateStorage: new file modified=%s",
                            DateFormat.format(PushService.DATE_FORMAT, availableModifiedDate));
                    // The file timestamp and the stored preference are both set to the server
                    // date. getPushFileModifiedDate reads only the preference.
                    pushFile.setLastModified(availableModifiedDate.getTimeInMillis());
                    mPreferences.edit().putLong(KEY_LAST_MODIFIED, availableModifiedDate.getTimeInMillis()).commit();
                } else {
                    boolean oldRenamedBack = oldTempFile.renameTo(pushFile);
                    Log.v(TAG, "updateStorage: renaming back the old file=%b", oldRenamedBack);
                }
                result = true;
            }
        }
        return result;
    }

    public Map<String, Push> getPushes() {
        return mPushes;
    }

    /**
     * The method returns null until updateStorage has succeeded once. PushService treats a null
     * date as a reason to download.
     */
    public Calendar getPushFileModifiedDate() {
        long lastModified = mPreferences.getLong(KEY_LAST_MODIFIED, -1);
        Calendar lastModifiedDate;
        if (lastModified == -1) {
            lastModifiedDate = null;
        } else {
            lastModifiedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            lastModifiedDate.setTimeInMillis(lastModified);
        }
        return lastModifiedDate;
    }
}
