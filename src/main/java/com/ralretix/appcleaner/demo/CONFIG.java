/*
 * Holds shared constants and decides which packages count toward the unused-app check.
 */
package com.ralretix.appcleaner.demo;

import android.content.Context;

import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.helpers.StorageManager;

public class CONFIG {

	public static boolean reloadSettings = true;
	public final static boolean showADS = true;
	public final static String INTENT_PREFIX = "com.ralretix.appcleaner.demo";
	public final static String ACTION_UPDATE = INTENT_PREFIX + ".UPDATE";
	public final static String KEY_PACKAGE_PREFIX = "PACKAGE:";

	private static boolean hideSystem;
	private static boolean hideGoogle;

	/**
	 * The hide settings are read once and cached in static fields until reloadSettings is set true
	 * again. Returns false for system apps when HIDE_ANDROID is on, for any package containing
	 * "com.google" when HIDE_GOOGLE is on, and for this app itself.
	 */
	public static boolean checkPackage(Context context, AppInfo app) {

		StorageManager sm = StorageManager.getDefault(context);
		if (reloadSettings) {
			CONFIG.hideSystem = sm.readBool("HIDE_ANDROID", false);
			CONFIG.hideGoogle = sm.readBool("HIDE_GOOGLE", false);
			reloadSettings = false;
		}
		if (CONFIG.hideSystem && app.systemApp)
			return false;
		if (CONFIG.hideGoogle && app.packageName.indexOf("com.google") != -1)
			return false;
		return !app.packageName.equals(context.getPackageName());

	}
}
