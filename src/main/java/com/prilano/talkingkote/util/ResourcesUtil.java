/*
 * Resolves a reference such as "@string/name" to a resource id: it strips the "@type/" prefix and
 * looks the name up under a fixed package, and getIdentifier yields 0 when nothing matches.
 */
package com.prilano.talkingkote.util;

import android.content.Context;

public class ResourcesUtil {
	public static final String STRING_TYPE = "string";

	private static final String AT_SYMBOL = "@";

	public static int getResourceId(Context context, String resType, String value) {

		String resname = value.replace(AT_SYMBOL + resType + "/", "");
		
		String fullResname = "com.talkingcat.newjokes:" + resType + "/" + resname;
		
		return context.getResources().getIdentifier(fullResname, null, null);
	}
}
