/*
 * Names the kinds of intent a push can carry, each tied to the text that stands for it.
 */
package com.prilano.talkingkote.push;

public enum IntentType {

	OPEN_APP("OPEN_APP"),
	START_ACTIVITY("START_ACTIVITY");

	private String mValue;
	
	IntentType (String value) {
		mValue = value;
	}
	
	/**
	 * Matches ignoring case, so "open_app" gives OPEN_APP. Unknown text, or null, throws
	 * IllegalArgumentException.
	 */
	public static final IntentType fromString (String value) {
		IntentType[] types = values();
		for (IntentType type : types) {
			if (type.mValue.equalsIgnoreCase(value)) return type;
		}
		throw new IllegalArgumentException("unknown value "+value);
	}
	
	public String getValue () {
		return mValue;
	}
	
}
