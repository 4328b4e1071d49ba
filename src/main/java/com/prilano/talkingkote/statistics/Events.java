/*
 * Defines each tracked action's category and action strings, which StatisticsManager copies into a
 * StatisticEvent and posts to its handler thread for the Google Analytics tracker. Categories come
 * from EventCategories and parameter names from EventParameters. Fields in these nested interfaces
 * are implicitly public static final, so each is a compile-time string.
 */
package com.prilano.talkingkote.statistics;

/** 
 * This interface is containing a list of full set interfaces which describe events available
 *To send to GA we put them to the corresponding Message
 * */
interface Events {
	
	interface AppStarted {
		final String ACTION = "Open_App";
		final String CATEGORY = EventCategories.CATEGORY_SYSTEM;
		final String NAME = ACTION;
	}

	/**
	 * The outcome travels as the event label, for example "OK" from a StatisticParameterValue in
	 * logDownloadAnimations.
	 */
	interface DownloadAnimations {
		final String PARAMETER_RESULT = EventParameters.RESULT;
		final String ACTION = "Download_Animations";
		final String CATEGORY = EventCategories.CATEGORY_SYSTEM;
		final String NAME = ACTION;
	}
	
	interface Listening {
		final String ACTION = "Listen";
		final String CATEGORY = EventCategories.CATEGORY_VOICE;
		final String NAME = ACTION;
	}
	
	interface Talking {
		final String ACTION = "Talking";
		final String CATEGORY = EventCategories.CATEGORY_VOICE;
		final String NAME = ACTION;
	}

	interface Sound {
		final String ACTION = "SoundPlayed";
		final String CATEGORY = EventCategories.CATEGORY_SOUND;
		final String NAME = ACTION;
	}

	interface SoundUnlock {
		final String ACTION = "SoundUnlocked";
		final String CATEGORY = EventCategories.CATEGORY_SOUND;
		final String NAME = ACTION;
	}	
	
	/**
	 * Shares the action "View" with FullscreenView, so the two are told apart by category.
	 */
	interface BannerView {
		final String ACTION = "View";
		final String CATEGORY = EventCategories.CATEGORY_BANNER;
	}
	
	/**
	 * Shares the action "Click" with FullscreenClick, likewise separated by category.
	 */
	interface BannerClick {
		final String ACTION = "Click";
		final String CATEGORY = EventCategories.CATEGORY_BANNER;
	}
	
	interface FullscreenView {
		final String ACTION = "View";
		final String CATEGORY = EventCategories.CATEGORY_FULLSCREEN;
	}
	
	interface FullscreenClick {
		final String ACTION = "Click";
		final String CATEGORY = EventCategories.CATEGORY_FULLSCREEN;
	}
	
	/**
	 * logPushTap sends the push id as the label, with the lowercase action "tap".
	 */
	interface PushTap {
		final String ACTION = "tap";
		final String CATEGORY = EventCategories.CATEGORY_PUSH;
		final String PARAMETER_PUSH_ID = EventParameters.PARAMETER_PUSH_ID;
		final String NAME = "Push_tap"; 
	}
}
