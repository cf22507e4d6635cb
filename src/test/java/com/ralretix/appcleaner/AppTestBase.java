/*
 * Shared setup for the Robolectric tests. Before each test it clears the app's static singletons
 * and counters, so no state carries over from the last test. After each test it waits for
 * background loads to end, so they cannot touch counters that the next reset has zeroed. Tests
 * install fake packages with install and record usage with used, then launch or start the launcher
 * activity. waitFor idles the main looper while polling, which lets a test reach a settled list
 * before it reads labels, rows or dialogs.
 */
package com.ralretix.appcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppsManager;
import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.appcleaner.demo.Receiver;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Resets the app's singletons, installs apps with their sizes and starts the main screen as the
 * launcher does.
 */
public abstract class AppTestBase {
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000). Tests subtract multiples of it from the
	 * current time to age usage records.
	 */
	protected static final long DAY = 86400000L;
	protected Application app;
	protected PackageManager pm;
	/**
	 * Set by start and kept so tests can pause and resume the launched activity.
	 */
	protected ActivityController<? extends Activity> controller;

	@Before
	@SuppressWarnings("unchecked")
	public void resetSingletons() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		setStatic(AppsManager.class, "instance", null);
		setStatic(StorageManager.class, "defaultManager", null);
		setStatic(Receiver.class, "pendingIntent", null);
		MainActivity.selectedAppsList.clear();
		CONFIG.reloadSettings = true;
		AppInfo.defaultListener = null;
		// With both counters at zero, a wait on loadedSizes >= totalApps passes only after this
		// test's own loads have counted up.
		AppsManager.totalApps = AppsManager.loadedSizes = 0;
		// the app's own package is listed by the package manager too and needs its sizes
		Field stats = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
		stats.setAccessible(true);
		((Map<String, PackageStats>) stats.get(null)).put(app.getPackageName(), new PackageStats(app.getPackageName()));
	}

	/** Lets the list and size loads of this test end before the next test resets the counters. */
	@After
	public void drainLoads() throws InterruptedException {
		// waitForUpdate covers the list load. The size loads follow it, so the counter wait comes
		// second.
		AppsManager.getInstance(app).waitForUpdate();
		waitFor(() -> AppsManager.loadedSizes >= AppsManager.totalApps);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The app list, whose monitor a load needs for each app: holding it keeps the load running. */
	protected Object appList() throws Exception {
		Field apps = AppsManager.class.getDeclaredField("mApps");
		apps.setAccessible(true);
		return apps.get(AppsManager.getInstance(app));
	}

	protected void install(String packageName, String label, long codeSize, boolean system) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = packageName;
		ai.nonLocalizedLabel = label;
		// FLAG_INSTALLED is always set; FLAG_SYSTEM is set only when system is true.
		ai.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = ai;
		PackageStats stats = new PackageStats(packageName);
		stats.codeSize = codeSize;
		shadowOf(pm).addPackage(pi, stats);
	}

	/** Stores recorded usage as the service does. */
	protected void used(String packageName, int count, long time, String last) {
		StorageManager sm = StorageManager.getDefault(app);
		StorageManager.StorageBundle bundle = new StorageManager.StorageBundle();
		// Writes the same three fields that the update service stores per package: COUNT, TIME as
		// a millisecond timestamp, and LAST as the display date string.
		bundle.write("COUNT", count);
		bundle.write("TIME", time);
		bundle.write("LAST", last);
		sm.write(CONFIG.KEY_PACKAGE_PREFIX + packageName, bundle);
	}

	/** Idles the main looper until cond holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Runs at most 1000 rounds of an idle plus a 10 ms sleep, about ten seconds. A timeout
		// does not fail here; the caller's next assertion reports it.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle after the condition holds runs whatever the last change posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity of the manifest and waits for its list and sizes. */
	protected MainActivity launch() throws Exception {
		MainActivity activity = start();
		waitLoaded(activity);
		return activity;
	}

	protected MainActivity start() throws Exception {
		// Takes the class from the manifest's launcher entry rather than naming MainActivity. The
		// cast below then also checks that the launcher intent leads to that class.
		Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(c, intent).setup();
		return (MainActivity) controller.get();
	}

	protected static void waitLoaded(MainActivity activity) throws InterruptedException {
		// the sizes load after the list is handed to the screen
		waitFor(() -> AppsManager.loadedSizes >= AppsManager.totalApps);
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	protected static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<String>();
		// Reads items through the adapter, so no layout pass is needed, unlike checks that use
		// getChildAt.
		for (int i = 0; i < list(activity).getCount(); i++)
			labels.add(((AppInfo) list(activity).getItemAtPosition(i)).label);
		return labels;
	}

	/** A layout pass, after which the list has its rows. */
	protected static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Exact 480 by 800 specs give the window a fixed size. A ListView creates its child rows
		// only during layout, so getChildAt returns null before this.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The last shown dialog with this title, or null. */
	protected static AlertDialog dialog(String title) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				found = (AlertDialog) d;
		return found;
	}
}
