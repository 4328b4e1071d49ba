/*
 * Wraps one private SharedPreferences file that holds the app's stored flags and values: the
 * referrer string, the old-user marker, the selected voice, the download and update attempts,
 * feedback cancellation and the count of jokes waiting to be unlocked. Each setter writes through
 * its own editor and commits synchronously, so the value is on disk before the call returns.
 * Getters fall back to null, false or 0 when the key was never written.
 */
package com.prilano.talkingkote.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

	private static final String TAG = PreferencesHelper.class.getSimpleName();

	private SharedPreferences prefs;

	private static final String PREFS_POSTFIX = "talking_kote_preferences";

	private static final String KEY_REFERRER_STRING = "referrer_string";
	private static final String KEY_REFERRER_STRING_SENT = "referrer_string_sent";
	private static final String KEY_IS_OLD_USER = "KEY_IS_OLD_USER";
	private static final String KEY_CURRENT_VOICE = "key_current_voice";
	private static final String KEY_TRIED_TO_UPDATE_BEFORE = "triedToUpdateBefore";
	private static final String KEY_TRIED_TO_DOWNLOAD_BEFORE = "triedToDownloadBefore";
	private static final String FEEDBACK_CANCELLED = "feedbackCancelled";
	private static final String NEW_JOKES = "newJokes";

	/**
	 * Throws IllegalArgumentException for a null context before any preference access is
	 * attempted.
	 */
	public PreferencesHelper(Context ctx) {

		if (ctx == null) {
			throw new IllegalArgumentException("Context is null");
		}

		// The file name is the package name followed directly by the postfix, with no separator,
		// so every instance for the same package opens the same file.
		prefs = ctx.getSharedPreferences(ctx.getPackageName()
				+ PREFS_POSTFIX, Context.MODE_PRIVATE);
	}

	public void saveReferrerString(String referrerString) {
		Log.v(TAG, "saveReferrerString: %s", referrerString);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString(KEY_REFERRER_STRING, referrerString);

		prefsEditor.commit();
	}

	public String getReferrerString() {
		return prefs.getString(KEY_REFERRER_STRING, null);
	}

	public void setReferrersSent() {
		Log.v(TAG, "setReferrersSent");
		
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putBoolean(KEY_REFERRER_STRING_SENT, true);

		prefsEditor.commit();
	}

	/**
	 * Tests only whether the key is present, so it returns true after setOldUser has been called
	 * with either true or false.
	 */
	public boolean isOldUser() {
		return prefs.contains(KEY_IS_OLD_USER);
	}

	public void setOldUser(boolean value) {

		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putBoolean(KEY_IS_OLD_USER, value);

		prefsEditor.commit();
	}

	public String getCurrentVoice() {
		return prefs.getString(KEY_CURRENT_VOICE, null);
	}

	public void setCurrentVoice(String voiceId) {
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString(KEY_CURRENT_VOICE, voiceId);

		prefsEditor.commit();
	}

	public void setTriedToDownloadBefore() {
		prefs.edit().putBoolean(KEY_TRIED_TO_DOWNLOAD_BEFORE, true).commit();
	}

	public boolean didTryToDownloadBefore() {
		return prefs.getBoolean(KEY_TRIED_TO_DOWNLOAD_BEFORE, false);
	}

	public void setTriedToUpdateBefore() {
		prefs.edit().putBoolean(KEY_TRIED_TO_UPDATE_BEFORE, true).commit();
	}

	public boolean didTryToUpdateBefore() {
		return prefs.getBoolean(KEY_TRIED_TO_UPDATE_BEFORE, false);
	}

	public void setFeedbackCancelled(boolean isCancelled) {
		prefs.edit().putBoolean(FEEDBACK_CANCELLED, isCancelled).commit();
	}

	public boolean isFeedbackCancelled() {
		return prefs.getBoolean(FEEDBACK_CANCELLED, false);
	}

	/**
	 * BottomButtonsContainer raises this count from the unlock button and lowers it by one for
	 * each joke it opens, and it shows its badge while the count is above zero.
	 */
	public void setNewJokes(int newJokes) {
		prefs.edit().putInt(NEW_JOKES, newJokes).commit();
	}

	public int getNewJokes() {
		return prefs.getInt(NEW_JOKES, 0);
	}

	private boolean putString(String key, String value) {
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString(key, value);
		return prefsEditor.commit();
	}

	private String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
}
