/*
 * Drives the background side of the app. It builds AppService, feeds it fake recent-task lists
 * through the shadow ActivityManager and sends the update action. It then reads back what was
 * stored, which notification was posted, how the repeating alarm follows screen on and off, and
 * how package broadcasts change the loaded list. An update counts as finished once a new line
 * appears under the "APP CLEANER" log tag, so every pass goes through update.
 */
package com.ralretix.appcleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateFormat;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppsManager;
import com.ralretix.appcleaner.demo.AppService;
import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.helpers.SortObject;
import com.ralretix.helpers.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {
	/**
	 * The base intent names packageName's Main activity with the given action. Only ACTION_MAIN
	 * tasks are expected to count as uses.
	 */
	private static ActivityManager.RecentTaskInfo task(String packageName, String action) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent(action).setComponent(new ComponentName(packageName, packageName + ".Main"));
		return task;
	}

	private void recent(ActivityManager.RecentTaskInfo... tasks) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The first task is the most recent. The service compares this order between updates.
		shadowOf(am).setRecentTasks(new ArrayList<ActivityManager.RecentTaskInfo>(Arrays.asList(tasks)));
	}

	/** Delivers the UPDATE intent to the service and waits for the update to end. */
	private void update(ServiceController<AppService> service) throws InterruptedException {
		// The log count before the start is the baseline. The wait below ends once the service has
		// logged at least one more line under that tag.
		int done = ShadowLog.getLogsForTag("APP CLEANER").size();
		service.withIntent(new Intent(CONFIG.ACTION_UPDATE).setPackage(app.getPackageName())).startCommand(0, done + 1);
		waitFor(() -> ShadowLog.getLogsForTag("APP CLEANER").size() > done);
	}

	private ServiceController<AppService> service() {
		return Robolectric.buildService(AppService.class).create();
	}

	private List<Notification> notificationsAfterUpdate() throws InterruptedException {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<AppService> service = service();
		update(service);
		// Waits separately until at least one notification has been posted.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void updateRecordsLauncherTasks() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		install("com.example.beta", "Beta", 1000, false);
		recent(task("com.example.alpha", Intent.ACTION_MAIN), task("com.example.beta", Intent.ACTION_MAIN));
		long before = System.currentTimeMillis();
		update(service());

		// Opening the store by its file name checks what the service wrote under that name.
		StorageManager stored = new StorageManager(app, "DEFLAUTSM001");
		StorageManager.StorageBundle alpha = stored.readBundle("PACKAGE:com.example.alpha", null);
		// The pattern "E, MMM dd" gives strings such as "Mon, Dec 14", the same form as the LAST
		// values used elsewhere.
		String today = DateFormat.format("E, MMM dd", System.currentTimeMillis()).toString();
		assertEquals(1, alpha.readInt("COUNT", 0));
		assertEquals(today, alpha.readString("LAST", null));
		assertTrue(alpha.readLong("TIME", 0) >= before);
		assertEquals(today, stored.readString("FIRSTCHECK", null));
		assertTrue(stored.readLong("FIRST", 0) >= before);
		// Stores this update's recent order, alpha then beta, for comparison with the next update.
		assertArrayEquals(new String[] { "com.example.alpha", "com.example.beta" },
				stored.readStringArray("OLDRECENT", null, ""));
		// The in-memory list is refreshed as well, so beta's row text already shows one use.
		assertTrue(AppsManager.getInstance(app).getApp("com.example.beta").secondLine.startsWith("Used 1 time, last: "));

		// a wait that starts as the load ends, after the list is valid and before the flag clears
		AppsManager am = AppsManager.getInstance(app);
		Field updating = AppsManager.class.getDeclaredField("mIsUpdating");
		updating.setAccessible(true);
		// Forces the updating flag on by reflection, so waitForUpdate sees an update still running
		// while the list is already complete.
		updating.set(am, true);
		Thread waiter = new Thread(am::waitForUpdate);
		waiter.start();
		// join waits at most two seconds. A waiter that blocks on the flag alone would still be
		// alive, and the assertion would fail.
		waiter.join(2000);
		// The flag is cleared before asserting, so the After hook's own waitForUpdate does not
		// wait on this forced state.
		updating.set(am, false);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void onlyLauncherTasksThatMovedUpCount() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		install("com.example.beta", "Beta", 1000, false);
		install("com.example.view", "View", 1000, false);
		// Created once and started three times, as a single running service would be.
		ServiceController<AppService> service = service();
		recent(task("com.example.alpha", Intent.ACTION_MAIN), task("com.example.beta", Intent.ACTION_MAIN),
				task("com.example.view", Intent.ACTION_VIEW));
		// First pass: alpha and beta each count once. The ACTION_VIEW task is not a launcher task
		// and gets no record.
		update(service);
		// beta moved up, alpha moved down, and a second update with the same order counts nothing
		recent(task("com.example.beta", Intent.ACTION_MAIN), task("com.example.alpha", Intent.ACTION_MAIN));
		update(service);
		update(service);

		StorageManager sm = StorageManager.getDefault(app);
		assertEquals(1, sm.readBundle("PACKAGE:com.example.alpha", null).readInt("COUNT", 0));
		assertEquals(2, sm.readBundle("PACKAGE:com.example.beta", null).readInt("COUNT", 0));
		assertNull(sm.readBundle("PACKAGE:com.example.view", null));
	}

	private void storeFirstCheck(long first) {
		StorageManager sm = StorageManager.getDefault(app);
		// FIRSTCHECK is a display date and FIRST the millisecond time of the first check. Moving
		// FIRST back lets installed apps count as unused for long enough to be reported.
		sm.write("FIRSTCHECK", "Sat, Sep 07");
		sm.write("FIRST", first);
	}

	@Test
	public void notificationCountsUnusedAppsAndOpensMainScreen() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		install("com.example.beta", "Beta", 1000, false);
		// 100 days is 100 × 86400000 = 8640000000 ms, past the 90-day default that the settings
		// screen shows.
		storeFirstCheck(System.currentTimeMillis() - 100 * DAY);

		List<Notification> shown = notificationsAfterUpdate();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		// Both fake packages are unused, so number and the ticker text both say 2, with the plural
		// "apps".
		assertEquals(2, notification.number);
		assertEquals("App Cleaner detected 2 unused apps", notification.tickerText.toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void unusedDaysThresholdAndHideFlags() throws Exception {
		long now = System.currentTimeMillis();
		install("com.example.alpha", "Alpha", 1000, false);
		install("com.example.beta", "Beta", 1000, false);
		install("com.android.system", "System", 1000, true);
		install("com.google.maps", "Maps", 1000, false);
		storeFirstCheck(now - 100 * DAY);
		StorageManager sm = StorageManager.getDefault(app);
		// With a 30-day threshold, alpha (last used 31 days ago) counts and beta (29 days) does
		// not. That gives a count of 1 and the singular "app".
		sm.write("NOTIFAFTER", 30);
		// The hide flags keep the system-flagged package and com.google.maps out of both the count
		// and the list, so only Alpha and Beta remain.
		sm.write("HIDE_ANDROID", true);
		sm.write("HIDE_GOOGLE", true);
		used("com.example.alpha", 1, now - 31 * DAY, "Fri, Nov 15");
		used("com.example.beta", 1, now - 29 * DAY, "Sun, Nov 17");

		Notification notification = notificationsAfterUpdate().get(0);
		assertEquals(1, notification.number);
		assertEquals("App Cleaner detected 1 unused app", notification.tickerText.toString());
		List<String> listed = new ArrayList<String>();
		for (AppInfo info : AppsManager.getInstance(app).getApps(null,
				SortObject.Order.ALPHABETICAL, false))
			listed.add(info.label);
		assertEquals(Arrays.asList("Alpha", "Beta"), listed);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void updateAlarmIsSetAtStartFollowsTheScreenAndStartsTheService() throws Exception {
		// the process start has set it
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// 900000 ms is 15 minutes between update runs, timed on the ELAPSED_REALTIME clock, which
		// does not wake the device.
		assertEquals(900000, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());

		service();
		// Creating the service must not schedule a second alarm on top of the one from process
		// start.
		assertEquals(1, alarms().getScheduledAlarms().size());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Screen off cancels the alarm and screen on sets it again with the same interval. Both
		// broadcasts are handled while the looper idles, hence the waits.
		waitFor(() -> alarms().getScheduledAlarms().isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> !alarms().getScheduledAlarms().isEmpty());
		alarm = alarms().peekNextScheduledAlarm();
		assertEquals(900000, alarm.getIntervalMs());

		// Empties the queue of started services, so the next read returns only the start caused by
		// firing the alarm.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services that the broadcasts started
		}
		alarm.operation.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CONFIG.ACTION_UPDATE, started.getAction());
		assertEquals(AppService.class.getName(), pm.resolveService(started, 0).serviceInfo.name);
	}

	/** Hands a package broadcast to the receivers that the manifest names for it, as the host does. */
	private void deliver(Intent intent) throws Exception {
		// Receivers are looked up in the manifest and their onReceive is called directly on this
		// thread. Each receiver class therefore needs a public no-argument constructor.
		for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
	}

	@Test
	public void packageBroadcastsAddAndRemoveApps() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		MainActivity activity = launch();
		install("com.example.beta", "Beta", 1000, false);
		// beta is added to the package manager first, so the receiver can find it when the ADDED
		// broadcast arrives.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
		waitFor(() -> AppsManager.getInstance(app).getApp("com.example.beta") != null);
		assertNotNull(AppsManager.getInstance(app).getApp("com.example.beta"));

		// alpha leaves the package manager before its REMOVED broadcast, and the screen's list
		// must then drop it.
		shadowOf(pm).removePackage("com.example.alpha");
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
		waitFor(() -> labels(activity).equals(Arrays.asList("Beta")));
		assertEquals(Arrays.asList("Beta"), labels(activity));
		assertNull(AppsManager.getInstance(app).getApp("com.example.alpha"));
	}
}
