/*
 * Stores typed key/value settings in one private SharedPreferences file through static methods,
 * committing each write at once and falling back to a given default on reads. init must run before
 * the other methods, which use the prefs and edit fields it fills; calling it again once both are
 * set does nothing.
 */
package com.ralretix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {


	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor edit = null;

	/**
	 * The flag alone is not relied on, as init also reopens the file when prefs or edit is null.
	 */
	protected static Boolean isInit = false;

	public static void init(Context context) {
		if (!isInit || SettingsManager.prefs == null
				|| SettingsManager.edit == null) {
			isInit = true;
			SettingsManager.prefs = context
					.getSharedPreferences("SettingsMangerSaveFile",
							Context.MODE_PRIVATE);
			SettingsManager.edit = prefs.edit();
		}
	}

	public static void clear() {
		// The clear is only applied by the commit, which removes every key in the file.
		edit.clear();
		edit.commit();
	}

	public static boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public static void save(String key, String value) {
		// Any exception from the put or commit, including the one thrown before init, is swallowed
		// here.
		try {
			edit.putString(key, value);
			edit.commit();
		} catch (Exception e) {
		}
	}

	public static void save(String key, Boolean value) {
		try {
			edit.putBoolean(key, value);
			edit.commit();
		} catch (Exception e) {
		}
	}

	public static void save(String key, float value) {
		try {
			edit.putFloat(key, value);
			edit.commit();
		} catch (Exception e) {
		}
	}

	public static void save(String key, int value) {
		try {
			edit.putInt(key, value);
			edit.commit();
		} catch (Exception e) {
		}
	}

	public static void save(String key, long value) {
		try {
			edit.putLong(key, value);
			edit.commit();
		} catch (Exception e) {
		}
	}

	public static String getString(String key, String defValue) {
		try {
			return prefs.getString(key, defValue);
		} catch (Exception e) {
		}
		// A read of a key stored under another type throws inside getString, so the default is
		// returned instead.
		return defValue;

	}

	public static boolean getBool(String key, Boolean defValue) {
		try {
			return prefs.getBoolean(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public static float getFloat(String key, float defValue) {
		try {
			return prefs.getFloat(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public static int getInt(String key, int defValue) {
		try {
			return prefs.getInt(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

	public static long getLong(String key, long defValue) {
		try {
			return prefs.getLong(key, defValue);
		} catch (Exception e) {
		}
		return defValue;
	}

}
