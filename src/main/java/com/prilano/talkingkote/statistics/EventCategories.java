/*
 * Holds the category strings passed first to each statistics event; Events reuses them and
 * StatisticsManager.logAnimationStart uses the animations category directly.
 */
package com.prilano.talkingkote.statistics;

public interface EventCategories {

	public static final String CATEGORY_FULLSCREEN = "Fullscreen";
	public static final String CATEGORY_BANNER = "Banner";
	public static final String CATEGORY_SOUND = "Sound";
	public static final String CATEGORY_VOICE = "Voice";
	public static final String CATEGORY_SYSTEM = "System";
	public static final String CATEGORY_PUSH = "Push";
	public static final String CATEGORY_ANIMATIONS = "Animations";
}
