package com.ralretix.appcleaner.demo;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts the 15-minute update alarm at process start. The PendingIntent matches the
 * service's, so this replaces that alarm rather than adding another.
 */
public class RALRETIXApplication extends Application {

	
	@Override
	public void onCreate() {
		super.onCreate();

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				new Intent(CONFIG.ACTION_UPDATE).setPackage(getPackageName()), 0);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

	}
}
