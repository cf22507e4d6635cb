/*
 * Reacts to screen and package broadcasts, and every broadcast starts AppService. Screen-off
 * cancels the 15-minute update alarm and screen-on restarts it, while package add or remove keeps
 * AppsManager's list current.
 */
package com.ralretix.appcleaner.demo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.ralretix.appcleaner.app.AppsManager;

public class Receiver extends BroadcastReceiver {

	/**
	 * Built once and cached; it equals the PendingIntent the service and application use, so
	 * cancel removes their alarm too.
	 */
	private static PendingIntent pendingIntent = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// For package broadcasts the data is a package: URI whose scheme-specific part is the
		// package name; screen broadcasts carry none, so the name stays null.
		Uri data = intent.getData();
		String packageName = null;
		if (data != null)
			packageName = data.getSchemeSpecificPart();

		context.startService(new Intent(context, AppService.class));

		String action = intent.getAction();

		AppsManager appsManager = AppsManager.getInstance(context);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getService(context, 0, new Intent(
					CONFIG.ACTION_UPDATE).setPackage(context.getPackageName()), 0);
		}

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			am.cancel(pendingIntent);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
			appsManager.removeApp(packageName);
		else if (action.equals(Intent.ACTION_PACKAGE_ADDED))
			appsManager.addApp(packageName);

	}

}
