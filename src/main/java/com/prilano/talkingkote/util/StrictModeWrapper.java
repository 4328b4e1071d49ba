package com.prilano.talkingkote.util;

import android.os.StrictMode;

/**
 * Keeps StrictMode out of the callers' class loading: checkAvailable throws where the platform
 * has no StrictMode.
 */
public class StrictModeWrapper {

	public static void checkAvailable() {
		try {
			Class.forName("android.os.StrictMode");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static void enableDefaults() {
		StrictMode.enableDefaults();
	}
}
