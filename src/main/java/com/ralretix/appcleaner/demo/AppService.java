/*
 * Keeps a per-app record of when each app was last brought to the front, and warns when apps go
 * unused. An inexact 15-minute alarm sends ACTION_UPDATE to this service. update() compares the
 * current recent-task list with the one saved last time and stamps the apps that moved forward. It
 * saves everything through the shared StorageManager, then controlOld() counts stale apps and
 * posts a notification. The screen receiver registered here cancels the alarm while the screen is
 * off and restarts it when the screen is on.
 */
package com.ralretix.appcleaner.demo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppsManager;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.StorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AppService extends Service {

	private StorageManager sm;
	private Receiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// update() waits for this refresh through waitForUpdate() before it looks up apps.
		AppsManager.getInstance(this).updateApps();
		sm = StorageManager.getDefault(this);
		// Loads the task order saved by the previous update, so the first update after a restart
		// can still compare against it.
		restoreOldRecent();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		mReceiver = new Receiver();

		registerReceiver(mReceiver, filter);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				new Intent(CONFIG.ACTION_UPDATE).setPackage(getPackageName()), 0);
		// The first run is at once; this PendingIntent matches the one
		// in Receiver and RALRETIXApplication, so each call replaces that alarm instead of adding
		// one.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

	}

	/**
	 * Only intents carrying ACTION_UPDATE run an update; the start without an action sent by
	 * Receiver just keeps the service running.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals(CONFIG.ACTION_UPDATE))
					update();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; the receiver must be unregistered before the
		// service goes away.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Runs on its own thread. An app counts as old when its stored TIME is more than NOTIFAFTER
	 * days behind now. Apps never stamped fall back to FIRST, the time of the first update. With
	 * the default 90 days the limit is 90 × 86,400,000 = 7,776,000,000 ms.
	 */
	private void controlOld() {
		new Thread() {
			public void run() {
				if (sm.readBool("NOTIFENABLED", true)) {
					ArrayList<AppInfo> allApps = AppsManager.getInstance(
							AppService.this).getApps();
					long first = sm.readLong("FIRST", new Date().getTime());
					long days = sm.readInt("NOTIFAFTER", 90);
					long maxDifference = days * DateUtils.DAY_IN_MILLIS;
					long now = new Date().getTime();
					int numOld = 0;

					for (int i = 0, length = allApps.size(); i < length; i++) {
						AppInfo app = allApps.get(i);
						if (CONFIG.checkPackage(AppService.this, app)) {
							StorageManager.StorageBundle bundle = sm.readBundle(
									CONFIG.KEY_PACKAGE_PREFIX + app.packageName,
									new StorageManager.StorageBundle());
							long last = bundle.readLong("TIME", first);

							if (now - last > maxDifference)
								numOld++;

						}

					}
					if (numOld > 0) {
						String text = getString(R.string.app_name) + " "
								+ getString(R.string.detected) + " " + numOld
								+ " " + getString(R.string.unused) + " app";

						// Pluralises the message: a count of 1 gives "... app", a count of 3 gives
						// "... apps".
						if (numOld > 1)
							text += "s";

						Notification notif = new Notification(R.drawable.icon,
								text, System.currentTimeMillis());
						notif.setLatestEventInfo(AppService.this,
								getString(R.string.app_name), text,
								PendingIntent.getActivity(AppService.this, 0,
										new Intent(
												getApplicationContext(),
												MainActivity.class), 0));

						notif.number = numOld;
						notif.flags = Notification.FLAG_AUTO_CANCEL;
						NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// The fixed id 15499 means the old notification is removed and replaced,
						// so only the latest count is shown.
						m.cancel(15499);
						m.notify(15499, notif);
					}
				}

			}

		}.start();
	}

	/**
	 * Package names of the last-read recent tasks, most recent first; null until a list has been
	 * saved.
	 */
	String[] oldRecent = null;

	private void saveOldRecent() {
		if (oldRecent != null)
			sm.write("OLDRECENT", oldRecent);

	}

	private void restoreOldRecent() {
		oldRecent = sm.readStringArray("OLDRECENT", null, "");
	}

	private void update() {
		new Thread() {

			@Override
			public void run() {

				AppsManager.getInstance(getApplicationContext())
						.waitForUpdate();
				long oldTime = SystemClock.elapsedRealtime();

				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RecentTaskInfo> recent = am
						.getRecentTasks(20, 0);
				// A task is marked changed when its package was not in the previous list or sat
				// further down it. For example, with previous [a, b, c] and now [c, a, b], c was
				// at 2 > 0 so it changed, while a and b moved down and stay unchanged. Packages
				// are matched by hash code. With no saved list every task counts as changed; with
				// an empty list none does.
				boolean[] recentChanged = new boolean[recent.size()];

				for (int i = 0; i < recent.size(); i++) {
					if (oldRecent != null) {
						int packageHash = recent.get(i).baseIntent
								.getComponent().getPackageName().hashCode();
						for (int j = 0; j < oldRecent.length; j++) {
							recentChanged[i] = true;
							if (packageHash == oldRecent[j].hashCode()) {
								if (j > i) {
									recentChanged[i] = true;
									break;
								} else {
									recentChanged[i] = false;
									break;
								}
							}
						}
					} else
						recentChanged[i] = true;

				}

				// The new order replaces the old one only after the comparison, and is saved at
				// once for the next run.
				oldRecent = new String[recent.size()];
				for (int i = 0; i < recent.size(); i++) {
					oldRecent[i] = recent.get(i).baseIntent.getComponent()
							.getPackageName();
				}
				saveOldRecent();

				GregorianCalendar now = new GregorianCalendar();
				String dateString = DateFormat.format("E, MMM dd", now)
						.toString();
				// Records the date and time of the first update; controlOld uses FIRST for apps
				// that were never stamped.
				if (sm.readString("FIRSTCHECK", "NOTSET") == "NOTSET") {
					sm.write("FIRSTCHECK", dateString);
					sm.write("FIRST", new Date().getTime());
				}
				StringBuilder sb = new StringBuilder(
						CONFIG.KEY_PACKAGE_PREFIX);
				ActivityManager.RecentTaskInfo runningTask;
				for (int i = 0; i < recent.size(); i++) {
					runningTask = recent.get(i);
					// Only launcher tasks (ACTION_MAIN) that have a package name and were flagged
					// above get a new usage stamp.
					if (runningTask.baseIntent.getAction() != null
							&& runningTask.baseIntent.getAction().equals(
									Intent.ACTION_MAIN)
							&& runningTask.baseIntent.getComponent() != null
							&& runningTask.baseIntent.getComponent()
									.getPackageName() != null
							&& recentChanged[i]) {
						// Get the package name of the running task
						String pName = runningTask.baseIntent.getComponent()
								.getPackageName();
						
						StorageManager.StorageBundle bundle = sm.readBundle(CONFIG.KEY_PACKAGE_PREFIX + pName,
								new StorageManager.StorageBundle());
							AppInfo app = AppsManager.getInstance(AppService.this)
									.getApp(pName);
							if (app != null) {
								app.update(AppService.this, bundle, now
										.getTime().getTime(), dateString);

								// append the package name to the key
								sb.append(pName);
								sm.write(sb.toString(), bundle);
								// Cuts the builder back to the bare prefix so the next key is
								// built fresh.
								sb.setLength(CONFIG.KEY_PACKAGE_PREFIX.length());
							}
						

					}
				}
				// Starts the stale-app check on a separate thread, after this pass has written all
				// its stamps.
				controlOld();
				sm.flush();
				System.gc();

				Log.i("APP CLEANER", "UPDATE DONE IN "
						+ (SystemClock.elapsedRealtime() - oldTime) + "ms");

			}

		}.start();
	}

}
