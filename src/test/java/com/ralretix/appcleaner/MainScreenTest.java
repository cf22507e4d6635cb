/*
 * Exercises the main screen after launch. It covers spinner sorting, the search bar, the row
 * action dialog and its fallbacks, batch uninstall, the clear-data, refresh and settings menu
 * items, the first-run Info dialog, moving old shared preferences into the store, and the ad
 * banner. Most tests install packages and usage records, launch, and act through widgets or shadow
 * menu clicks. They then wait on the main looper for the list to settle before asserting.
 */
package com.ralretix.appcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appcleaner.activities.PreferenceActivity;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppView;
import com.ralretix.appcleaner.demo.AppService;
import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.AdsView;
import com.ralretix.helpers.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
	private void installThree() {
		// The three apps differ in every sort key: sizes are 5500000, 500000 and 2000000 bytes;
		// alpha was used once 30 days ago, beta five times now, gamma never. beta is lowercase, so
		// A-Z order Alpha, beta, Gamma shows that sorting ignores case. A plain String compare
		// would put beta last.
		long now = System.currentTimeMillis();
		install("com.example.alpha", "Alpha", 5500000, false);
		install("com.example.beta", "beta", 500000, false);
		install("com.example.gamma", "Gamma", 2000000, false);
		used("com.example.alpha", 1, now - 30 * DAY, "Sat, Nov 16");
		used("com.example.beta", 5, now, "Wed, Dec 16");
	}

	@Test
	public void sortSpinnerOrdersTheListEightWays() throws Exception {
		installThree();
		MainActivity activity = launch();
		Spinner spinner = (Spinner) activity.findViewById(R.id.sortSpinner);
		// Orders follow spinner position. Last used puts never-used Gamma first, then Alpha at 30
		// days, then beta used now. Least used runs 0, 1, 5 uses; smallest runs 500000, 2000000,
		// 5500000 bytes.
		String[][] expected = {
				{ "Alpha", "beta", "Gamma" }, { "Gamma", "beta", "Alpha" }, // A-Z, Z-A
				{ "Gamma", "Alpha", "beta" }, { "beta", "Alpha", "Gamma" }, // last used
				{ "Gamma", "Alpha", "beta" }, { "beta", "Alpha", "Gamma" }, // least, most used
				{ "beta", "Gamma", "Alpha" }, { "Alpha", "Gamma", "beta" } }; // smallest, biggest
		assertEquals(8, spinner.getCount());
		// Walks from 7 down to 0, so each pick differs from the one before, including the final
		// return to position 0.
		for (int i = 7; i >= 0; i--) {
			spinner.setSelection(i, false);
			String[] order = expected[i];
			// order is copied into an effectively final local so the lambda can capture it.
			waitFor(() -> labels(activity).equals(Arrays.asList(order)));
			assertEquals("order " + i, Arrays.asList(order), labels(activity));
		}

		// an order picked while a reload runs is applied when the reload ends
		synchronized (appList()) {
			// Menu item 2 is the refresh, which starts a reload. With the list monitor held, that
			// reload cannot finish while Z-A is picked.
			shadowOf(activity).clickMenuItem(2);
			spinner.setSelection(1, false);
			// Idling runs the spinner's selection callback while the reload is still stalled.
			waitForIdle();
		}
		waitFor(() -> labels(activity).equals(Arrays.asList(expected[1])));
		assertEquals(Arrays.asList(expected[1]), labels(activity));
	}

	@Test
	public void searchFiltersLabelsAndBackClosesIt() throws Exception {
		installThree();
		MainActivity activity = launch();
		View holder = activity.findViewById(R.id.SearchHolder);
		EditText search = (EditText) activity.findViewById(R.id.searchTextView);
		assertEquals(View.GONE, holder.getVisibility());

		activity.onSearchRequested();
		assertEquals(View.VISIBLE, holder.getVisibility());
		// Matching ignores case: "BET" finds beta, "al" below finds only Alpha, and empty text
		// restores all three.
		search.setText("BET");
		waitFor(() -> labels(activity).size() == 1);
		assertEquals(Arrays.asList("beta"), labels(activity));
		search.setText("");
		waitFor(() -> labels(activity).size() == 3);
		assertEquals(3, labels(activity).size());

		search.setText("al");
		waitFor(() -> labels(activity).size() == 1);
		assertEquals(Arrays.asList("Alpha"), labels(activity));
		// Back returns true, so the key was consumed. Closing the bar also clears its text and
		// restores the full list.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor(() -> labels(activity).size() == 3);
		assertEquals(View.GONE, holder.getVisibility());
		assertEquals("", search.getText().toString());
		assertEquals(3, labels(activity).size());

		// the search key toggles the bar
		activity.onSearchRequested();
		activity.onSearchRequested();
		assertEquals(View.GONE, holder.getVisibility());
	}

	private AlertDialog openActions(MainActivity activity, int row) {
		layout(activity);
		// The position doubles as the item id, matching AppAdapter.getItemId.
		list(activity).performItemClick(list(activity).getChildAt(row), row, row);
		waitForIdle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForIdle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void rowActionsUninstallLaunchAndShowDetails() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		ComponentName main = new ComponentName("com.example.alpha", "com.example.alpha.Main");
		// A Main activity with a MAIN/LAUNCHER filter gives the launch option an intent to start
		// for alpha.
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		MainActivity activity = launch();

		AlertDialog actions = openActions(activity, 0);
		assertEquals("Select an option", shadowOf(actions).getTitle());
		// Three options, in order: uninstall, launch, app details.
		assertEquals(3, actions.getListView().getAdapter().getCount());
		shadowOf(actions).clickOnItem(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.example.alpha", started.getDataString());

		shadowOf(openActions(activity, 0)).clickOnItem(1);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

		shadowOf(openActions(activity, 0)).clickOnItem(2);
		started = shadowOf(activity).getNextStartedActivity();
		// The first details attempt names the settings app's InstalledAppDetails class and passes
		// the package both as the "pkg" extra and as a package: URI.
		assertEquals("com.android.settings.InstalledAppDetails", started.getComponent().getClassName());
		assertEquals("com.example.alpha", started.getStringExtra("pkg"));
		assertEquals("package:com.example.alpha", started.getDataString());
	}

	@Test
	public void noLaunchIntentToastsAndDetailsFallBack() throws Exception {
		install("com.example.beta", "beta", 1000, false);
		MainActivity activity = launch();
		shadowOf(openActions(activity, 0)).clickOnItem(1);
		// beta has no launcher activity, so nothing starts and a toast is shown instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("This app cannot be launched.", ShadowToast.getTextOfLatestToast());

		// no settings screen at all: the toast
		shadowOf(app).checkActivities(true);
		shadowOf(openActions(activity, 0)).clickOnItem(2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The app details cannot be opened.", ShadowToast.getTextOfLatestToast());

		// only the standard details screen: the fallback reaches it
		ComponentName details = new ComponentName("com.android.settings", "com.android.settings.Details");
		shadowOf(pm).addActivityIfNotPresent(details);
		IntentFilter filter = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		// Now only the APPLICATION_DETAILS_SETTINGS action with a package: URI resolves, so the
		// second attempt succeeds after the first throws.
		shadowOf(pm).addIntentFilterForActivity(details, filter);
		shadowOf(openActions(activity, 0)).clickOnItem(2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
		assertEquals("package:com.example.beta", started.getDataString());
	}

	@Test
	public void checkedAppsAreUninstalledInTurnThenTheListReloads() throws Exception {
		installThree();
		MainActivity activity = launch();
		Button button = (Button) activity.findViewById(R.id.uninstallBtn);
		assertFalse(button.isEnabled());
		layout(activity);
		((AppView) list(activity).getChildAt(0)).checkbox.performClick();
		((AppView) list(activity).getChildAt(2)).checkbox.performClick();
		// In A-Z order, rows 0 and 2 are Alpha and Gamma. The button turns on and its label shows
		// the count.
		assertTrue(button.isEnabled());
		assertEquals("Uninstall selected (2)", button.getText().toString());

		// Uninstall screens start one at a time in list order. Alpha starts now and Gamma after
		// the pause and resume that marks the return from the first; nothing starts after the
		// last.
		button.performClick();
		assertEquals("package:com.example.alpha", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause().resume();
		assertEquals("package:com.example.gamma", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// After the last one, the selection is cleared and the list reloads. Idling and a new
		// layout give fresh rows whose checkboxes are unchecked.
		waitForIdle();
		layout(activity);
		assertTrue(MainActivity.selectedAppsList.isEmpty());
		assertFalse(((AppView) list(activity).getChildAt(0)).checkbox.isChecked());
		assertFalse(button.isEnabled());
		assertEquals("Uninstall selected", button.getText().toString());
	}

	@Test
	public void clearDataDeletesUsageAndReloads() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		used("com.example.alpha", 3, System.currentTimeMillis(), "Mon, Dec 14");
		MainActivity activity = launch();
		AppInfo before = (AppInfo) list(activity).getItemAtPosition(0);
		assertEquals(3, before.timesUsed);

		// Menu item 1 is clear data, which first asks for confirmation in the "Are you sure?"
		// dialog.
		shadowOf(activity).clickMenuItem(1);
		AlertDialog confirm = dialog("Are you sure?");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A reload puts new AppInfo objects in the list, so a different object at position 0 shows
		// the reload has happened. Sizes load after that, hence waitLoaded.
		waitFor(() -> list(activity).getItemAtPosition(0) != before);
		waitLoaded(activity);
		AppInfo after = (AppInfo) list(activity).getItemAtPosition(0);
		// With its stored usage deleted, alpha reports -1 times used and a "Never used since"
		// line.
		assertEquals(-1, after.timesUsed);
		assertTrue(after.secondLine.startsWith("Never used since "));
		assertNull(StorageManager.getDefault(app).readBundle("PACKAGE:com.example.alpha", null));
	}

	@Test
	public void refreshMenuStartsTheUpdateServiceAndReloads() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		MainActivity activity = launch();
		// beta is installed after launch, so it appears only once the refresh reloads the list.
		install("com.example.beta", "beta", 1000, false);

		shadowOf(activity).clickMenuItem(2);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CONFIG.ACTION_UPDATE, service.getAction());
		assertEquals(AppService.class.getName(), pm.resolveService(service, 0).serviceInfo.name);
		waitFor(() -> labels(activity).size() == 2);
		assertEquals(Arrays.asList("Alpha", "beta"), labels(activity));
	}

	@Test
	public void settingsScreenStoresItsValuesWhenPaused() throws Exception {
		MainActivity activity = launch();
		// Menu item 3 opens PreferenceActivity. The captured intent is used to build that activity
		// directly, because a started intent is only recorded here.
		shadowOf(activity).clickMenuItem(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PreferenceActivity> prefs = Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
		PreferenceActivity screen = prefs.get();
		CheckBox enabled = (CheckBox) screen.findViewById(R.id.enabledCheck);
		SeekBar days = (SeekBar) screen.findViewById(R.id.daysSlider);
		TextView daysText = (TextView) screen.findViewById(R.id.daysTextView);
		CheckBox hideSystem = (CheckBox) screen.findViewById(R.id.hideSystem);
		CheckBox hideGoogle = (CheckBox) screen.findViewById(R.id.hideGoogle);
		// Defaults with an empty store: notifications on, 90 days, no hiding.
		assertTrue(enabled.isChecked());
		assertTrue(days.isEnabled());
		assertEquals("Notify about apps unused for 90 days", daysText.getText().toString());
		assertFalse(hideSystem.isChecked());
		assertFalse(hideGoogle.isChecked());

		enabled.performClick();
		assertFalse(days.isEnabled());
		enabled.performClick();
		// The slider is zero-based: progress 29 shows and stores 30 days.
		shadowOf(days).getOnSeekBarChangeListener().onProgressChanged(days, 29, true);
		assertEquals("Notify about apps unused for 30 days", daysText.getText().toString());
		// Cleared first, so the next assertion proves that toggling a hide option sets it.
		CONFIG.reloadSettings = false;
		hideSystem.performClick();
		assertTrue(CONFIG.reloadSettings);
		// Pausing writes the values, which are then read back through a separate StorageManager on
		// the same file.
		prefs.pause();

		StorageManager stored = new StorageManager(app, "DEFLAUTSM001");
		assertTrue(stored.readBool("NOTIFENABLED", false));
		assertEquals(30, stored.readInt("NOTIFAFTER", 0));
		assertTrue(stored.readBool("HIDE_ANDROID", false));
		// HIDE_GOOGLE was left unchecked, so the default of true passed here must not come back.
		assertFalse(stored.readBool("HIDE_GOOGLE", true));
	}

	@Test
	public void firstRunInfoShowsOnce() throws Exception {
		launch();
		AlertDialog first = dialog("Info");
		assertNotNull(first);
		// a new process reads the flag back from the file
		setStatic(StorageManager.class, "defaultManager", null);
		launch();
		// The most recent Info dialog is still the first one, so the second launch showed none.
		assertSame(first, dialog("Info"));
	}

	private SharedPreferences oldPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Old data lives in the default SharedPreferences: settings under their own names, and
		// usage under package.LAST, package.COUNT and package.TIME. commit writes synchronously,
		// so the launch sees these values.
		prefs.edit().putBoolean("FIRSTRUN", false).putBoolean("HIDE_GOOGLE", true).putInt("NOTIFAFTER", 30)
				.putString("com.example.alpha.LAST", "Mon, Dec 14").putInt("com.example.alpha.COUNT", 4)
				.putLong("com.example.alpha.TIME", 1234L).commit();
		return prefs;
	}

	@Test
	public void oldPreferencesAreMovedIntoTheStore() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		SharedPreferences prefs = oldPreferences();
		launch();
		// Accepting copies settings and usage into the store, after which the Info dialog is
		// shown.
		dialog("Data transfer").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog("Info") != null);
		assertNotNull(dialog("Info"));

		StorageManager stored = new StorageManager(app, "DEFLAUTSM001");
		assertTrue(stored.readBool("HIDE_GOOGLE", false));
		assertEquals(30, stored.readInt("NOTIFAFTER", 0));
		StorageManager.StorageBundle alpha = stored.readBundle("PACKAGE:com.example.alpha", null);
		assertEquals(4, alpha.readInt("COUNT", 0));
		assertEquals("Mon, Dec 14", alpha.readString("LAST", null));
		assertEquals(1234L, alpha.readLong("TIME", 0));
		// The old usage and setting keys are removed; FIRSTRUN is the one key left, now true.
		assertEquals(1, prefs.getAll().size());
		assertTrue(prefs.getBoolean("FIRSTRUN", false));
	}

	@Test
	public void declinedTransferSkipsAndStartGoesOn() throws Exception {
		install("com.example.alpha", "Alpha", 1000, false);
		SharedPreferences prefs = oldPreferences();
		launch();
		// Declining copies nothing and leaves the old keys in place, but still sets FIRSTRUN and
		// goes on to the Info dialog.
		dialog("Data transfer").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForIdle();
		assertNotNull(dialog("Info"));
		assertTrue(prefs.getBoolean("FIRSTRUN", false));
		assertTrue(prefs.contains("com.example.alpha.LAST"));
		assertNull(StorageManager.getDefault(app).readBundle("PACKAGE:com.example.alpha", null));
	}

	@Test
	public void adBannerLoadsItsPageInTheMainScreen() throws Exception {
		MainActivity activity = launch();
		LinearLayout holder = (LinearLayout) activity.findViewById(R.id.adsHolder);
		AdsView ads = (AdsView) holder.getChildAt(0);
		// The banner, the first child of adsHolder, is a WebView that was given HTML through
		// loadDataWithBaseURL. The test checks the MIME type and a marker string in the page.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(ads).getLastLoadDataWithBaseURL();
		assertEquals("text/html", page.mimeType);
		assertTrue(page.data.contains("googleAfmcRequest"));
	}
}
