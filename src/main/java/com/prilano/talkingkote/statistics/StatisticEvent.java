/*
 * Immutable value holding the category, action, label and non-negative integer that
 * StatisticsManager.logGA passes straight to GoogleAnalyticsTracker.trackEvent. Instances are
 * built on the caller's thread and read on the handler thread, and their final fields ensure they
 * are seen fully set.
 */
package com.prilano.talkingkote.statistics;

import com.prilano.talkingkote.util.StringUtils;

/**
 * Class compose statistics events.
 * @see GoogleAnalyticsTracker
 * 
 */
final class StatisticEvent {

	private final String mCategory;
	private final String mAction;
	private final String mLabel;
	private final int mOptValue;

	/**
	 * Category must be non-empty and the value non-negative, but action may be empty and label may
	 * be null.
	 */
	public StatisticEvent(String category, String action, String label,
			int optValue) {
		if (StringUtils.isEmpty(category))
			throw new IllegalArgumentException("category can't be empty or null");
		if (action == null)
			throw new IllegalArgumentException("action can't be null");
		if (optValue < 0)
			throw new IllegalArgumentException("opt value can't be less than zero");

		mCategory = category;
		mAction = action;
		mLabel = label;
		mOptValue = optValue;
	}

	/**
	 * handleMessage logs this form for msg.obj, for example "cat=System, action=Open_App, label=,
	 * int=0".
	 */
	private static final String TO_STRING_FORMAT = "cat=%s, action=%s, label=%s, int=%d";

	public String toString() {
		return String.format(TO_STRING_FORMAT, mCategory, mAction, mLabel,
				mOptValue);
	}

	public String getCategory() {
		return mCategory;
	}

	public String getAction() {
		return mAction;
	}

	public String getLabel() {
		return mLabel;
	}

	public int getOptValue() {
		return mOptValue;
	}
}
