/*
 * Holds one push message read from XML: its id, type, daily show time, active period, app version
 * range, and an optional notification and pushlet. parseXML reads the attributes of the <push>
 * element first. It then walks the child elements, hands each known one to its own parser, and
 * builds the value once the matching end tag is read. The child parsers for locales, notification
 * and pushlet share the same XmlPullParser, so the loop resumes wherever each one leaves it.
 */
package com.prilano.talkingkote.push;

import com.prilano.talkingkote.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Push {

	private PushNotification mPushNotification;
	/**
	 * Activation and deactivation instants, stored as epoch milliseconds.
	 */
	private final long mActivationTime;
	private final long mDeactivationDateTime;
	/**
	 * Daily show time as {hour, minute}.
	 */
	private final int[] mShowTime;
	private final String mId;
	private final PushType mPushType;
	/**
	 * Version code bounds, filled with defaults when the attributes are empty or absent.
	 */
	private final int mMinVersion;
	private final int mMaxVersion;
	private final Pushlet mPushlet;

	
	private Push(String id, PushType pushType, int[] showTime, long activationTime, long deactivationDateTime, 
			PushNotification notification, PushLocales pushLocales, int minVersion, int maxVersion, Pushlet pushlet) {
		mId = id;
		mPushType = pushType;
		mShowTime = showTime;
		mActivationTime = activationTime;
		mDeactivationDateTime = deactivationDateTime;
		mPushNotification = notification;
		mMinVersion = minVersion;
		mMaxVersion = maxVersion;
		mPushlet = pushlet;
	}

	/**
	 * The parser must sit on the <push> start tag and is left on its end tag. Returns null for an
	 * unparsable show time, date or version, with the parser still on the start tag.
	 */
	public static Push parseXML (XmlPullParser pullParser, int appVersionCode) 
												throws IOException, XmlPullParserException {
		final String idValue = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_ID);
		String typeValue = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_TYPE);
		PushType pushType; 
		if (typeValue == null) {
			pushType = PushType.UNKNOWN;
		} else {
			// A missing type attribute maps to UNKNOWN. Present values go through
			// PushType.fromString.
			pushType = PushType.fromString(typeValue);
		}
		
		final String timeString = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_SHOW_TIME);
		// "10:30" splits into {10, 30}, and any part after the second is ignored. Text with no
		// colon returns null.
		final String[] showTime = timeString.split(":");
		final int[] showTimeInt;
		
		if (showTime.length < 2) return null;
		
		try {
			showTimeInt = new int[]{
					Integer.parseInt(showTime[0]),
					Integer.parseInt(showTime[1]),
			};
		} catch (NumberFormatException e) {
			return null;
		}
		// The date pattern has no zone, so SimpleDateFormat reads these dates in the device's
		// default time zone.
		final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(PushConstants.ACTIVATE_DATE_FORMAT);
		final String activationDateString = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_ACTIVATION_DATE);
		final String deactivationDateString = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_DEACTIVATION_DATE);
		Date activationDate;
		Date deactivationDate;
		try {
			activationDate = dateTimeFormat.parse(activationDateString);
			deactivationDate = dateTimeFormat.parse(deactivationDateString);
		} catch (ParseException e) {
			return null;
		}
		String minVersionString = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_MIN_VERSION);
		String maxVersionString = pullParser.getAttributeValue(null, PushConstants.Push.ATTRIBUTE_MAX_VERSION);
		int minVersion;
		int maxVersion;
		try {
			// A missing or empty minVersion becomes 0.
			minVersion = StringUtils.isEmpty(minVersionString) ? 0 : Integer.parseInt(minVersionString);
		} catch (NumberFormatException e) {
			return null;
		}
		try {
			// A missing or empty maxVersion becomes one more than the running app's code, so code
			// 12 gives 13.
			maxVersion = StringUtils.isEmpty(maxVersionString) ? appVersionCode + 1 : Integer.parseInt(maxVersionString);
		} catch (NumberFormatException e) {
			return null;
		}
		
		PushNotification notification = null;
		PushLocales pushLocales = null;
		Pushlet pushlet = null;
		boolean isParsed = false;
		outer:
		while (!isParsed) {
			// Each next() moves by one event. Text, and start tags with other names, pass through
			// without effect.
			int eventType = pullParser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String tagName = pullParser.getName();
				if (tagName.equalsIgnoreCase(PushConstants.Push.Notification.TAG)) {
					// The notification gets the locales parsed so far, so it receives null if
					// <locales> comes after <notification>.
					notification = PushNotification.parseXML(pullParser, idValue, pushLocales);
				} else if (tagName.equalsIgnoreCase(PushConstants.Push.Pushlet.TAG)) {
					pushlet = Pushlet.parseXML(pullParser);
				} else if (tagName.equalsIgnoreCase(PushConstants.Push.TAG_LOCALES)) {
					pushLocales = PushLocales.parseXML(pullParser);
				}
				break;
			// End tags with other names are skipped. Only </push> ends the loop, and the parser is
			// left on it.
			case XmlPullParser.END_TAG:
				final String endTagName = pullParser.getName();
				if (endTagName.equalsIgnoreCase(PushConstants.Push.TAG)) {
					isParsed = true;
					break outer;
				}
			}
		}
        return new Push(idValue, pushType, showTimeInt, activationDate.getTime(), 
        		deactivationDate.getTime(), notification, pushLocales, minVersion, 
        		maxVersion, pushlet);
	}
	
	public String getId() {
		return mId;
	}

	public int[] getShowTime() {
		return mShowTime;
	}

	public long getActivationDate() {
		return mActivationTime;
	}
	
	public long getDeactivationDate() {
		return mDeactivationDateTime;
	}
	
	public PushNotification getNotification() {
		return mPushNotification;
	}

	public int getMinVersion() {
		return mMinVersion;
	}
	
	public int getMaxVersion() {
		return mMaxVersion;
	}

	public Pushlet getPushlet() {
		return mPushlet;
	}
	
}
