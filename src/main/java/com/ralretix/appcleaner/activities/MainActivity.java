/*
 * Shows the installed apps in a list, sorted by the spinner choice and filtered by the search
 * text, and lets the user uninstall, launch or open the settings page for one app, or uninstall
 * the apps held in selectedAppsList one after another. Loading goes through the AppsManager
 * singleton: refresh registers a one-shot listener and asks for an update, and when the load
 * arrives it swaps the adapter data on the UI thread. Size and icon callbacks from AppInfo are
 * posted to the handler to advance the window progress bar, and a loaded size reloads the list
 * when the order is by size. The static instance and selectedAppsList let static code reach the
 * uninstall button; instance is set in onCreate and onResume and cleared in onPause. init runs the
 * first-run dialogs before the first load.
 */
package com.ralretix.appcleaner.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralretix.appcleaner.app.AppAdapter;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppView;
import com.ralretix.appcleaner.app.AppsManager;
import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.AdsView;
import com.ralretix.helpers.DataTransferHelper;
import com.ralretix.helpers.DialogHelper;
import com.ralretix.helpers.SortObject;
import com.ralretix.helpers.StorageManager;

import java.util.ArrayList;

public class MainActivity extends Activity
{
/**
 * Set in onCreate and onResume and cleared in onPause, so updateUninstallBtn does nothing while no
 * activity is in front.
 */
static protected MainActivity instance;
/**
 * Apps picked for a batch uninstall; refresh clears it on every load, and uninstall walks it by
 * uninstallIndex.
 */
public static ArrayList<AppInfo> selectedAppsList = new ArrayList<AppInfo>();
protected ListView mListView;
protected RelativeLayout mSearchHolder;
protected EditText mSearchEditText;
protected LinearLayout mAdsHolder;
protected AdsView mAdsView;
protected ProgressDialog mProg;
protected Button mUninstallBtn;
protected Spinner mSortSpinner;
protected AppInfo mSelectedApp;
protected AppAdapter mAdapter = new AppAdapter();
private StorageManager storageManager;
protected boolean mIsSearching = false;
/**
 * Position in selectedAppsList of the next app to uninstall; uninstallSelected resets it to 0 and
 * each successful uninstall call advances it by one.
 */
private int uninstallIndex;
/**
 * Display density taken in onCreate and used to scale the ad margin; at density 2.0 the margin
 * becomes -10 pixels.
 */
public static float DENSITY;

private void setTitle()
{
	// The title holds the app name, then the total, unused and used counts from AppsManager's
	// static fields, each followed by its label.
	setTitle(getString(R.string.app_name) + " - " + AppsManager.totalApps + " " +
			getString(R.string.apps) + " " + AppsManager.unusedApps + " " +
			getString(R.string.unused) + " " + AppsManager.usedApps + " " +
			getString(R.string.used));
}

/**
 * Message codes: 0 retitles, 1 opens the action dialog for mSelectedApp, 2 re-runs init, 3
 * advances mProg by one, 4 sets mProg's maximum from arg1.
 */
Handler handler = new Handler()
{
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 0)
		{
			setTitle();
		}
		else if (msg.what == 1)
		{
			// The icons and texts must stay in this order, because the click listener picks the
			// action only by the index which: 0 uninstall, 1 launch, 2 details.
			int[] icons = new int[] { R.drawable.delete, R.drawable.redarrow, R.drawable.settings };
			String[] texts = new String[] { getString(R.string.uninstall),
					getString(R.string.launch), getString(R.string.details) };
			DialogHelper.createDialog(MainActivity.this, icons, texts, getString(R.string.select_option),
			//@formatter:off
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == 0) // Uninstall
					{
						Uri packageURI = Uri.parse("package:" + mSelectedApp.packageName);
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						startActivity(uninstallIntent);
					}
					else if (which == 1) // Launch
					{
						Intent startIntent = null;
						// Any throwable from the package manager is swallowed so startIntent stays
						// null and the toast path runs; a package with no launch intent reaches
						// the same path.
						try
						{
							startIntent = getPackageManager()
									.getLaunchIntentForPackage(mSelectedApp.packageName);
						}
						catch (Throwable e)
						{

						}
						if (startIntent != null)
						{
							startActivity(startIntent);
						}
						else
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.app_cannot_launch),
									Toast.LENGTH_LONG).show();
						}
					}
					else if (which == 2) // Manage
					{
						// The explicit settings component is tried first with both extra names; if
						// no such activity exists, the catch reuses the same intent with the
						// standard details action.
						Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
						detailsIntent.setComponent(new ComponentName(
								"com.android.settings",
								"com.android.settings.InstalledAppDetails"));
						detailsIntent.putExtra(
								"com.android.settings.ApplicationPkgName",
								mSelectedApp.packageName);
						detailsIntent.putExtra("pkg", mSelectedApp.packageName);
						detailsIntent.setData(Uri.parse("package:"
								+ mSelectedApp.packageName));
						try
						{
							startActivity(detailsIntent);
						}
						catch (ActivityNotFoundException e)
						{
							// fall back to the standard app details screen, without the old component
							detailsIntent
									.setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setComponent(null);
							try
							{
								startActivity(detailsIntent);
							}
							catch (ActivityNotFoundException anf)
							{
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.cannot_open_details),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			},
			new DialogInterface.OnClickListener()
			{
				// The negative button only closes the dialog.
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show();
			//@formatter:on
		}
		else if (msg.what == 2)
		{
			init();
		}
		else if (msg.what == 3)
		{
			mProg.incrementProgressBy(1);
		}
		else if (msg.what == 4)
		{
			// Message 4 sets the maximum, and each message 3 then moves the bar one step toward
			// it.
			mProg.setMax(msg.arg1);
		}
	}
};

/**
 * Added in onResume and removed in onPause, so changes reported by AppsManager reload the list
 * only while the activity is in front.
 */
AppsManager.AppsManagerListener mAppListener = new AppsManager.AppsManagerListener()
{
	public void onAppsLoad(AppsManager am)
	{
	}

	public void onAppsChanged(AppsManager am)
	{
		refresh();
	}
};

/**
 * True while a batch uninstall is running; onResume reads it to start the next uninstall when the
 * system screen returns.
 */
private Boolean multiUninstall = false;

private TextWatcher mTextWatcher = new TextWatcher()
{
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{

	}

	public void afterTextChanged(Editable s)
	{
		// Each edit reloads the list with the new text, and refresh merges edits that arrive while
		// a load is running.
		refresh();
	}
};

public void onCreate(Bundle savedInstanceState)
{
	// The saved bundle is not passed on, so the framework restores nothing from it.
	super.onCreate(null);
	// Must come before setContentView, or the framework throws; it enables the window progress bar
	// that setProgress drives.
	requestWindowFeature(Window.FEATURE_PROGRESS);
	storageManager = StorageManager.getDefault(this);
	setContentView(R.layout.main);

	DisplayMetrics displayMetrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	DENSITY = displayMetrics.density;
	instance = this;
	mListView = (ListView) findViewById(R.id.listView);
	mSearchHolder = (RelativeLayout) findViewById(R.id.SearchHolder);
	mSearchEditText = (EditText) findViewById(R.id.searchTextView);
	mUninstallBtn = (Button) findViewById(R.id.uninstallBtn);
	mSortSpinner = (Spinner) findViewById(R.id.sortSpinner);
	mAdsHolder = (LinearLayout) findViewById(R.id.adsHolder);

	// refresh reads spinner positions in pairs: index / 2 picks the SortObject order and an odd
	// index inverts it, so position 3 means orders[1] inverted.
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item,
			SortObject.humanReadableOrders);

	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mSortSpinner.setAdapter(adapter);
	mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			refresh();
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			refresh();
		}
	});
	// Stays disabled until updateUninstallBtn sees a selection that is not empty.
	mUninstallBtn.setEnabled(false);
	mUninstallBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v)
		{
			uninstallSelected();
		}
	});
	mListView.setAdapter(this.mAdapter);
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id)
		{
			// Each row is cast to AppView; the app is kept in a field because the dialog listener
			// reads it later.
			mSelectedApp = ((AppView) view).app;
			handler.sendEmptyMessage(1);
		}
	});

	mAdsView = new AdsView(this);
	mAdsHolder.addView(this.mAdsView);
	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAdsView.getLayoutParams();
	params.width = LinearLayout.LayoutParams.MATCH_PARENT;
	params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
	// A negative margin of 5 dp on the left, top and bottom, converted to pixels by DENSITY and
	// truncated toward zero.
	int margin = (int) (-5 * DENSITY);
	params.leftMargin = margin;
	params.topMargin = margin;
	params.bottomMargin = margin;
	mAdsView.setLayoutParams(params);

	// init runs only the first-run checks; onResume loads the list.
	init();
}

/**
 * For example, with 3 apps selected the button is enabled and reads the label plus " (3)"; with
 * none it is disabled and shows the bare label.
 */
public static void updateUninstallBtn()
{
	if (MainActivity.instance == null)
		return;
	if (selectedAppsList.size() != 0)
	{
		MainActivity.instance.mUninstallBtn.setEnabled(true);
		MainActivity.instance.mUninstallBtn.setText(MainActivity.instance.getString(R.string.uninstall_selected) +
				" (" + selectedAppsList.size() + ")");
	}
	else
	{
		MainActivity.instance.mUninstallBtn.setEnabled(false);
		MainActivity.instance.mUninstallBtn.setText(MainActivity.instance.getString(R.string.uninstall_selected));
	}
}

/**
 * The batch starts at index 0; after each system uninstall screen closes, onResume calls uninstall
 * again for the next app.
 */
private void uninstallSelected()
{
	multiUninstall = true;
	uninstallIndex = 0;
	uninstall();
}

public void search()
{
	mSearchHolder.setVisibility(View.VISIBLE);
	// The watcher is added here and removed in stopSearch, so typing triggers refresh only while
	// the search bar is open.
	mSearchEditText.addTextChangedListener(mTextWatcher);

	mIsSearching = true;
}

protected boolean _isRefreshing = false;
protected boolean _refreshPending = false;

/**
 * Calls made while a load runs are held, and one refresh follows when it finishes, so a burst of
 * text, spinner or size events triggers one load at a time and the last order and filter apply.
 */
private void refresh()
{
	if (_isRefreshing)
	{
		_refreshPending = true;
		return;
	}
	_isRefreshing = true;
	// The selection is dropped on every load, because the rows may change.
	selectedAppsList.clear();
	int index = mSortSpinner.getSelectedItemPosition();
	// Position 5, for example, gives orders[2] with invert true.
	final SortObject.Order order = SortObject.orders[index / 2];
	final boolean invert = index % 2 == 1;

	AppsManager am = AppsManager.getInstance(this);
	am.addListener(new AppsManager.AppsManagerListener()
	{
		public void onAppsLoad(final AppsManager am)
		{
			// The listener removes itself, so it fires once for each refresh.
			am.removeListener(this);
			final ArrayList<AppInfo> apps = am.getApps(mSearchEditText.getText().toString(), order,
					invert);
			// The adapter swap, the title and the flag handling run on the UI thread, after the
			// list has been built in the load callback.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mAdapter.data = apps;
					mAdapter.notifyDataSetInvalidated();
					setTitle();
					// The flag is cleared before the pending check, so the follow-up call starts a
					// fresh load instead of being held again.
					_isRefreshing = false;
					if (_refreshPending)
					{
						_refreshPending = false;
						refresh();
					}
				}
			});
		}

		@Override
		public void onAppsChanged(AppsManager am)
		{

		}
	});
	// The listener is registered before updateApps, so it is already in place for whatever load
	// that call reports.
	am.updateApps();
	am.showProg(this);
}

public void stopSearch()
{
	mSearchHolder.setVisibility(View.GONE);
	mIsSearching = false;
	mSearchEditText.removeTextChangedListener(mTextWatcher);
	// The watcher is removed first, so clearing the text does not fire it; the explicit refresh
	// then loads without a filter.
	mSearchEditText.setText("");
	refresh();
}

@Override
public boolean onSearchRequested()
{
	if (mIsSearching)
	{
		stopSearch();
	}
	else
	{
		search();
	}
	// The in-activity search bar is toggled instead of the system search UI.
	return false;
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	if (KeyEvent.KEYCODE_BACK == keyCode && mIsSearching)
	{
		stopSearch();
		// Back closes the search bar first; only when no search is open does it reach the default
		// handling.
		return true;
	}
	else
	{
		return super.onKeyDown(keyCode, event);
	}

}

/**
 * Returns true when it started an uninstall and false once the list is used up, which also ends
 * the batch; with 2 apps selected, the calls return true, true, then false.
 */
private boolean uninstall()
{
	if (uninstallIndex < selectedAppsList.size())
	{
		AppInfo app = selectedAppsList.get(uninstallIndex);
		Uri packageURI = Uri.parse("package:" + app.packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
		uninstallIndex++;
		return true;
	}
	else
	{
		multiUninstall = false;
	}
	return false;
}

protected void setProgress()
{
	setProgressBarVisibility(true);
	// Each app counts two steps, one icon and one size, so 10 apps give a total of 20 on the 0 to
	// 10000 progress scale.
	float total = AppsManager.totalApps * 2;
	float done = AppsManager.loadedIcons + AppsManager.loadedSizes;

	// A finished load always sets 10000; otherwise only every fourth step updates the bar, so done
	// 8 of 20 sets 4000 and done 9 changes nothing.
	if (total == done)
	{
		setProgress(10000);
	}
	else if (done % 4 == 0)
	{
		setProgress((int) ((done / total) * 10000));
	}
}

private Runnable _onSizeLoaded = new Runnable()
{
	@Override
	public void run()
	{
		setProgress();
		// Sizes change the result only under the size order, so only then does each loaded size
		// reload the list; refresh merges a burst of these.
		if (SortObject.orders[mSortSpinner.getSelectedItemPosition() / 2] == SortObject.Order.SIZE)
		{
			refresh();
		}
	}
};

private Runnable _onIconLoaded = new Runnable()
{
	@Override
	public void run()
	{
		setProgress();
	}
};

protected void onResume()
{
	super.onResume();
	mAdsView.refresh();
	// This static hook is replaced on each resume; its callbacks post to the handler, so the
	// runnables run on the handler's thread.
	AppInfo.defaultListener = new AppInfo.AppInfoListener()
	{

		public void onSizeLoaded(AppInfo app)
		{
			handler.post(_onSizeLoaded);
		}

		public void onIconLoaded(AppInfo app)
		{
			handler.post(_onIconLoaded);
		}
	};

	AppsManager.getInstance(this).addListener(mAppListener);

	instance = this;
	// While a batch still has apps left, refresh is skipped so selectedAppsList is not cleared
	// mid-batch; after the last app, the list reloads.
	if (multiUninstall)
	{
		if (!uninstall())
		{
			refresh();
		}
	}
	else
	{
		refresh();
	}
}

protected void init()
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// When the default preferences hold FIRSTRUN false, the user is asked about a data transfer;
	// yes runs DataTransferHelper and re-enters init on the UI thread when done, and no stores
	// true so the re-entry skips this branch.
	if(!prefs.getBoolean("FIRSTRUN",true))
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
		.setTitle(getString(R.string.title_data_transfer))
		.setMessage(getString(R.string.message_data_transfer))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				DataTransferHelper.transfer(MainActivity.this, storageManager, prefs, new DataTransferHelper.OnTransferFinishedListener() 
				{
					@Override
					public void onTransferComplete()
					{
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								init();
							}
						});
					}
				});
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				prefs.edit().putBoolean("FIRSTRUN", true).commit();
				init();
			}
		})
		.show();
	}
	else if (storageManager.readBool("FIRSTRUN", true))
	{
		// The StorageManager flag is cleared and flushed before the dialog, so the info dialog
		// shows only once; updateApps then starts the first load.
		storageManager.write("FIRSTRUN", false);
		storageManager.flush();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.info));
		builder.setMessage(getString(R.string.firstrun));
		builder.setNeutralButton(getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,
							int which)
					{
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		AppsManager.getInstance(this).updateApps();
	}
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	if (item.getItemId() == 1)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.are_you_sure));
		builder.setMessage(getString(R.string.clear_data_info));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// All stored data is deleted, then the cached apps are invalidated so the
						// refresh loads them anew.
						storageManager.deleteAll();
						dialog.dismiss();
						AppsManager.getInstance(MainActivity.this)
								.invalidateApps();
						refresh();
					}
				});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	else if (item.getItemId() == 2)
	{
		AppsManager.getInstance(this).invalidateApps();
		// setPackage limits the update intent to this app's own service.
		this.startService(new Intent(CONFIG.ACTION_UPDATE).setPackage(getPackageName()));
		refresh();
	}
	else if (item.getItemId() == 3)
	{
		startActivity(new Intent(getApplicationContext(), PreferenceActivity.class));
	}
	else if (item.getItemId() == 4)
	{
		search();
	}
	else
	{
		return false;
	}
	return true;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	Resources resources = getResources();

	// Item ids 1 to 4 must match the branches in onOptionsItemSelected.
	MenuItem item = menu.add(0, 1, 0, getString(R.string.menu_clear_data));
	item.setIcon(resources.getDrawable(R.drawable.ic_menu_delete));

	item = menu.add(0, 2, 0, getString(R.string.menu_refresh));
	item.setIcon(resources.getDrawable(R.drawable.ic_menu_refresh));

	item = menu.add(0, 3, 0, getString(R.string.menu_not_settings));
	item.setIcon(resources.getDrawable(R.drawable.ic_menu_preferences));

	item = menu.add(0, 4, 0, getString(R.string.menu_search));
	item.setIcon(resources.getDrawable(R.drawable.ic_menu_search));

	return true;
}

@Override
protected void onPause()
{
	super.onPause();
	AppsManager.getInstance(this).removeListener(mAppListener);
	// An older activity pausing late does not clear the instance that a newer one has set.
	if (instance == this)
	{
		instance = null;
	}
}

@Override
protected void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
}
}
