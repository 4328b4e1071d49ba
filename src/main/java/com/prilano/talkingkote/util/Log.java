/*
 * Each level method checks the shared enabled flag first, so setEnabled(false) silences every
 * later call at once; the format helper runs String.format only when arguments are passed.
 */
package com.prilano.talkingkote.util;

/**
 * Log wrapper: formats the message with String.format when arguments are given and writes it to
 * android.util.Log while logging is enabled.
 */
public class Log {

	/**
	 * Starts enabled, so logging works until setEnabled(false) is called.
	 */
	private static boolean sEnabled = true;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void v(String tag, String format, Object... args) {
		if (sEnabled) android.util.Log.v(tag, format(format, args));
	}

	public static void d(String tag, String format, Object... args) {
		if (sEnabled) android.util.Log.d(tag, format(format, args));
	}

	public static void i(String tag, String format, Object... args) {
		if (sEnabled) android.util.Log.i(tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		if (sEnabled) android.util.Log.w(tag, format(format, args));
	}

	public static void w(String tag, String message, Throwable tr) {
		if (sEnabled) android.util.Log.w(tag, message, tr);
	}

	public static void e(String tag, String format, Object... args) {
		if (sEnabled) android.util.Log.e(tag, format(format, args));
	}

	public static void e(String tag, String message, Throwable tr) {
		if (sEnabled) android.util.Log.e(tag, message, tr);
	}

	private static String format(String format, Object... args) {
		// Without arguments the text goes out unchanged, so a message such as "100%" is not parsed
		// as a format string; String.valueOf turns a null message into "null".
		return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
	}
}
