/*
 * Reads the app's debuggable flag, package name and version details; both version getters query
 * the package manager each time they are called.
 */
package com.prilano.youtube.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationUtils {

	private final Context mContext;

	public ApplicationUtils(Context context) {
		mContext = context;
	}

	public boolean isDebuggable() {
		// True when the debuggable bit is set in the application flags.
		return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public String getVersion() {
		PackageInfo info = getPackageInfo();
		// Null when the package manager cannot find this app's own package.
		return info == null ? null : info.versionName;
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// 0 when the package info is unavailable.
		return info == null ? 0 : info.versionCode;
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
