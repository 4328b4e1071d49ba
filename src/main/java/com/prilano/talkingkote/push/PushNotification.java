package com.prilano.talkingkote.push;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The notification of a push: its title, message and the intent its tap sends. The intent is
 * kept as a Bundle under the IntentParams keys; KEY_EXTRAS holds one Bundle per <extra> with
 * KEY_TYPE, KEY_KEY and KEY_VALUE.
 */
public class PushNotification {

	private final String mPushId;
	private final String mTitle;
	private final String mMessage;
	private final Bundle mIntentParams;

	private PushNotification(String pushId, String title, String message, Bundle intentParams) {
		mPushId = pushId;
		mTitle = title;
		mMessage = message;
		mIntentParams = intentParams;
	}

	/**
	 * The parser must sit on the <notification> start tag and is left on its end tag. Title and
	 * message may be "@string/name" references into the push's locales. An <intent> without a
	 * type opens the app.
	 */
	public static PushNotification parseXML(XmlPullParser pullParser, String pushId, PushLocales pushLocales)
			throws IOException, XmlPullParserException {
		if (pushLocales == null) {
			pushLocales = new PushLocales();
		}
		final String title = getText(pullParser, PushConstants.Push.Notification.ATTRIBUTE_TITLE, pushLocales);
		final String message = getText(pullParser, PushConstants.Push.Notification.ATTRIBUTE_MESSAGE, pushLocales);
		final Bundle intentParams = new Bundle();
		final ArrayList<Bundle> extras = new ArrayList<Bundle>();
		intentParams.putString(IntentParams.KEY_TYPE, IntentType.OPEN_APP.getValue());
		intentParams.putParcelableArrayList(IntentParams.KEY_EXTRAS, extras);
		boolean isParsed = false;
		while (!isParsed) {
			int eventType = pullParser.next();
			if (eventType == XmlPullParser.START_TAG) {
				final String tagName = pullParser.getName();
				if (tagName.equalsIgnoreCase(PushConstants.Push.Notification.Intent.TAG)) {
					String type = pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.ATTRIBUTE_TYPE);
					if (type != null) {
						intentParams.putString(IntentParams.KEY_TYPE, IntentType.fromString(type).getValue());
					}
					intentParams.putString(IntentParams.KEY_ACTION,
							pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.ATTRIBUTE_ACTION));
					intentParams.putString(IntentParams.KEY_URL,
							pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.ATTRIBUTE_URL));
				} else if (tagName.equalsIgnoreCase(PushConstants.Push.Notification.Intent.Extras.TAG_EXTRA)) {
					Bundle extra = new Bundle();
					extra.putString(IntentParams.KEY_TYPE,
							pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.Extras.ATTRIBUTE_TYPE));
					extra.putString(IntentParams.KEY_KEY,
							pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.Extras.ATTRIBUTE_KEY));
					extra.putString(IntentParams.KEY_VALUE,
							pullParser.getAttributeValue(null, PushConstants.Push.Notification.Intent.Extras.ATTRIBUTE_VALUE));
					extras.add(extra);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				isParsed = pullParser.getName().equalsIgnoreCase(PushConstants.Push.Notification.TAG);
			}
		}
		return new PushNotification(pushId, title, message, intentParams);
	}

	private static String getText(XmlPullParser pullParser, String attribute, PushLocales pushLocales) {
		String value = pullParser.getAttributeValue(null, attribute);
		return value == null ? null : pushLocales.getString(value);
	}

	public String getPushId() {
		return mPushId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public Bundle getIntentParams() {
		return mIntentParams;
	}
}
