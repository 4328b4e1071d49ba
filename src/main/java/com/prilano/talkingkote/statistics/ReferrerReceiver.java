/*
 * Receives a broadcast with a "referrer" extra and saves that string through PreferencesHelper;
 * StatisticsManager.startGA later reads it and hands it to the tracker when non-null.
 */
package com.prilano.talkingkote.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prilano.talkingkote.util.PreferencesHelper;

/**
 * Broadcast receiver that stores the received referrer string
 * in the preferences.
 * 
 */
public class ReferrerReceiver extends BroadcastReceiver {
	private static final String EXTRA_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String referrerString = extras.getString(EXTRA_REFERRER);
		// A new helper is made per broadcast, since the receiver keeps no state.
		PreferencesHelper prefs = new PreferencesHelper(context);
		prefs.saveReferrerString(referrerString);
	}
}
