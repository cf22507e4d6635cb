/*
 * Moves settings from SharedPreferences into a StorageManager on a background thread while a
 * spinner dialog is shown. Listed booleans and ints are copied only when present, then per-app
 * usage figures are merged into each installed app's bundle. Afterwards the preferences are wiped
 * except for a FIRSTRUN flag, the store is flushed, and the listener is called.
 */
package com.ralretix.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralretix.appcleaner.demo.CONFIG;

import java.util.List;

public class DataTransferHelper {
	/**
	 * Copied under the same key name; absent keys are skipped rather than written with a default.
	 */
	private static final String[] transfer_bools = { 
		"HIDE_ANDROID",
		"HIDE_GOOGLE",
		"HIDE_HTC",
		"NOTIFENABLED",
	};
	private static final String[] transfer_ints = { 
		"NOTIFAFTER",
	};
	
	public interface OnTransferFinishedListener {
		public void onTransferComplete();
	}
	
	public static void transfer(final Context context, final StorageManager manager, final SharedPreferences prefs, final OnTransferFinishedListener listener) {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage("Migrating data please wait a few seconds");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.show();
		
		new Thread() {
			public void run() {
				SharedPreferences.Editor editor = prefs.edit();
				String key;
				for (String key_ : transfer_bools) {
					if (prefs.contains(key_)) {
						manager.write(key_, prefs.getBoolean(key_, false));
					}
				}
				for (String key_ : transfer_ints) {
					if (prefs.contains(key_)) {
						manager.write(key_, prefs.getInt(key_, -1));
					}
				}
				PackageManager pm = context.getPackageManager();
				List<ApplicationInfo> apps = pm.getInstalledApplications(0);
				for (ApplicationInfo app : apps) {
					String packageName = app.packageName;
					// An app is migrated only when its ".LAST" entry exists; its COUNT and TIME
					// fall back to 0 if missing.
					key = packageName + ".LAST";
					if (prefs.contains(key)) {
						// Starts from any bundle already stored for the package, so fields other
						// than COUNT, LAST and TIME are kept.
						StorageManager.StorageBundle bundle = manager.readBundle(CONFIG.KEY_PACKAGE_PREFIX + packageName, new StorageManager.StorageBundle());
						bundle.write("COUNT", prefs.getInt(packageName + ".COUNT", 0));
						bundle.write("LAST", prefs.getString(packageName + ".LAST", null));
						bundle.write("TIME", prefs.getLong(packageName + ".TIME", 0));
						manager.write(CONFIG.KEY_PACKAGE_PREFIX + packageName, bundle);
					}
				}
				// The preferences are cleared only after every value has been written to the
				// manager, so a failure earlier leaves them unchanged.
				editor.clear();
				editor.putBoolean("FIRSTRUN", true);
				editor.commit();
				manager.flush();
				// Dialog dismissal and the listener callback both run on this worker thread, not
				// the caller's thread.
				pd.dismiss();
				listener.onTransferComplete();
			}
		}.start();
	}
}
