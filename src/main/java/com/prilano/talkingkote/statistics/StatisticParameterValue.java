package com.prilano.talkingkote.statistics;

/**
 * This enum is build to emulate constant parameter values
 *
 */
public enum StatisticParameterValue {
	
	OK("OK"),
	CANCEL("Cancel"),
	ERROR("Error");
	
	private String mValue;

	private StatisticParameterValue(String value) {
		mValue=value;
	}

	/**
	 * logDownloadAnimations sends this string as the label, e.g. ERROR gives "Error".
	 */
	public String getValue() {
		return mValue;
	}
	
}
