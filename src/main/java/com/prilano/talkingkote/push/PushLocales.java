/*
 * Holds translated strings from a push's <locales> element as a map from locale id to a map of
 * string names to text. getString resolves "@string/name" references, trying the device language
 * first and then the default locale id. parseXML builds an instance from the XML, and the public
 * no-argument constructor gives one with no strings.
 */
package com.prilano.talkingkote.push;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushLocales {
	
	private static final String STRING_VALUE_REFERENCE = "@string/";
	/**
	 * The outer key is a locale id; the inner map goes from string name to text.
	 */
	private final HashMap<String, HashMap<String, String>> mLocalesMap;
	private final Locale mCurrentLocale;
	/**
	 * Locale id used when the device language has no entry for a name.
	 */
	private String mDefaultLocaleId;
	
	/*
	 * empty constructor
	 */
	public PushLocales() {
		// With an empty map, getString returns every key unchanged.
		this("en", new HashMap<String, HashMap<String,String>>());
	}
	
	private PushLocales(HashMap<String, HashMap<String, String>> localesMap) {
		// The device locale is read once here, so a later language change is not seen by this
		// instance.
		mCurrentLocale = Locale.getDefault();
		if (localesMap == null) throw new IllegalArgumentException("arg null");
		mLocalesMap = localesMap;
	}
	
	public PushLocales(String defaultId, HashMap<String, HashMap<String, String>> localesMap) {
		this(localesMap);
		mDefaultLocaleId = defaultId;
	}
	
	public static PushLocales parseXML (XmlPullParser pullParser) 
			throws XmlPullParserException, IOException {
		HashMap<String, HashMap<String, String>> localesMap = null;
		// Starts from the current event, so the parser must sit on the <locales> start tag for its
		// default attribute to be read.
		int eventType = pullParser.getEventType();
		String tag = null;
		String key = null;
		String value = null;
		String localeId = null;
		String defaultLocaleId = null;
		boolean isFinished = false;
		while (!isFinished) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String startTag = pullParser.getName();
				tag = startTag;
				if (startTag.equalsIgnoreCase(PushConstants.Push.TAG_LOCALES)) {
					localesMap = new HashMap<String, HashMap<String,String>>();
					defaultLocaleId = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_DEFAULT);
				} else if (startTag.equalsIgnoreCase(PushConstants.Push.Locale.TAG)) {
					localeId = pullParser.getAttributeValue(null, PushConstants.Push.Locale.ATTRIBUTE_ID);
					// A repeated locale id replaces the earlier map and drops its strings.
					localesMap.put(localeId, new HashMap<String, String>());
				} else if (startTag.equalsIgnoreCase(PushConstants.Push.Locale.TAG_STRING)) {
					// Reset for each <string> so text from the previous string does not carry
					// over. Several TEXT events inside one string are concatenated.
					value = "";
					key = pullParser.getAttributeValue(null, PushConstants.Push.Locale.ATTRIBUTE_NAME);
				}
				break;
			case XmlPullParser.TEXT:
				if (PushConstants.Push.Locale.TAG_STRING.equalsIgnoreCase(tag)) {
					value += pullParser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				final String endTag = pullParser.getName();
				if (endTag.equalsIgnoreCase(PushConstants.Push.TAG_LOCALES)) {
					isFinished = true;
				} else if (endTag.equalsIgnoreCase(PushConstants.Push.Locale.TAG_STRING)) {
					// Stores under the locale opened most recently. A repeated name overwrites the
					// earlier text.
					localesMap.get(localeId).put(key, value);
					tag = null;
				}
				break;
			}
			// Stops on </locales>, so the caller's next() reads the element after it.
			if (!isFinished) eventType = pullParser.next();
		}
		
		return new PushLocales(defaultLocaleId, localesMap);
	}
	
	public String getString(String key) {
		if (mLocalesMap.isEmpty()) return key;
		if (!key.startsWith(STRING_VALUE_REFERENCE)) return key;
		// replace removes every "@string/" occurrence, not only the leading one.
		String res = key.replace(STRING_VALUE_REFERENCE, "");
		if (res.length() == 0) return key;
		String currentId = mCurrentLocale.getLanguage();
		if (mLocalesMap.containsKey(currentId) && mLocalesMap.get(currentId).containsKey(res)) {
			return mLocalesMap.get(currentId).get(res);
		} else if (mLocalesMap.containsKey(mDefaultLocaleId) && mLocalesMap.get(mDefaultLocaleId).containsKey(res)) {
			return mLocalesMap.get(mDefaultLocaleId).get(res);
		} else {
			return key;
		}
	}
	
}
