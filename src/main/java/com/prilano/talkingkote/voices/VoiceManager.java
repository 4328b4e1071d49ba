/*
 * Builds the voice table once, in the constructor, from the voices XML resource, remembering the
 * default id from the root tag. getCurrentVoice then looks up the id stored in the preferences and
 * falls back to that default.
 */
package com.prilano.talkingkote.voices;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the voices of res/xml/voices.xml; the current voice is the one whose id is stored in the
 * preferences, or the file's default voice when none (or an unknown one) is stored.
 */
public class VoiceManager {

	private static final String TAG = VoiceManager.class.getSimpleName();

	private final PreferencesHelper mPreferences;
	private final Map<String, Voice> mVoices = new HashMap<String, Voice>();
	/**
	 * Stays null when the XML has no voices tag carrying a default attribute.
	 */
	private String mDefaultId;

	public VoiceManager(Context context, PreferencesHelper preferences) {
		mPreferences = preferences;
		XmlResourceParser parser = context.getResources().getXml(R.xml.voices);
		try {
			// Walks every parser event to the end of the document; only start tags are acted on.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("voices".equals(parser.getName())) {
					mDefaultId = parser.getAttributeValue(null, "default");
				} else if ("voice".equals(parser.getName())) {
					// Each voice tag must carry all four numeric attributes. A later tag with the
					// same id replaces the earlier one.
					mVoices.put(parser.getAttributeValue(null, "id"), new Voice(
							Float.parseFloat(parser.getAttributeValue(null, "pitch")),
							Float.parseFloat(parser.getAttributeValue(null, "rate")),
							Float.parseFloat(parser.getAttributeValue(null, "tempo")),
							Float.parseFloat(parser.getAttributeValue(null, "levelMagnifier"))));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// Voices read before the error stay in the map, so the manager can still work with a
			// partial list.
			Log.e(TAG, "voices.xml unreadable", e);
		} finally {
			// Closed in every case, including after a parse error.
			parser.close();
		}
	}

	public Voice getCurrentVoice() {
		Voice voice = mVoices.get(mPreferences.getCurrentVoice());
		// Returns null when neither the stored id nor the default id names a voice that was read.
		return voice != null ? voice : mVoices.get(mDefaultId);
	}
}
