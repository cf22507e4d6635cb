/*
 * Singleton that loads every installed app into a shared list of AppInfo objects, keeps that list
 * current as packages are added or removed, and serves filtered, sorted copies of it. updateApps
 * splits the installed list across four threads, and each finished app reports to one synchronized
 * counter. The last app to finish clears the updating flag, dismisses any progress dialog, tells
 * listeners the load is done and queues icon and size loading for every app on JGlobalTaskManager.
 * Calls that arrive during a load either block (waitForUpdate), are deferred through a one-shot
 * listener (addApp, removeApp) or throw (filtered getApps).
 */
package com.ralretix.appcleaner.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.helpers.JGlobalTaskManager;
import com.ralretix.helpers.SortObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsManager {
	public interface AppsManagerListener {
		void onAppsLoad(AppsManager mgr);

		void onAppsChanged(AppsManager mgr);
	}

	private class UpdateRunnable implements Runnable {
		private List<ApplicationInfo> mAppInfos;

		public UpdateRunnable(List<ApplicationInfo> apps) {
			mAppInfos = apps;
		}

		@Override
		public void run() {
			final int l = mAppInfos.size();

			for (int i = 0; i < l; ++i) {
				final ApplicationInfo app = mAppInfos.get(i);
				// AppInfo construction happens inside the mApps lock, so the four threads build
				// their apps one at a time, and the list ends up in thread-interleaved order
				// rather than installed order.
				synchronized (mApps) {
					mApps.add(new AppInfo(mContext, app));
				}

				mUpdateListener.onAppDone();
			}
		}
	}

	private interface IUpdateListener {
		void onAppDone();
	}

	private class LoadAppTask extends JGlobalTaskManager.Task {

		private AppInfo mApp;

		public LoadAppTask(AppInfo app) {
			mApp = app;
		}

		@Override
		public boolean run() {
			mApp.loadIcon(mContext);
			mApp.loadSize(mContext);
			return true;
		}
	}

	// singleton stuff
	private static AppsManager instance;

	public static AppsManager getInstance(Context c) {
		if (instance == null)
			instance = new AppsManager(c);
		return instance;
	}

	/**
	 * Counters shared with AppInfo. updateApps resets all of them except totalApps, which it sets
	 * to the installed count.
	 */
	public static int unusedApps, usedApps;
	public static int loadedIcons, loadedSizes;
	public static int totalApps;

	private static final int NUM_UPDATE_THREADS = 4;

	/**
	 * Starts true so that the first updateApps call loads. addListener fires onAppsLoad at once
	 * only when this is false.
	 */
	protected boolean mAppsInvalid = true;
	protected ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();
	private ArrayList<AppsManagerListener> mListeners = new ArrayList<AppsManager.AppsManagerListener>();
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	protected ProgressDialog mDialog = null;
	protected boolean mIsUpdating = false;

	protected Context mContext;
	protected PackageManager mPm;

	private AppsManager(Context context) {
		// Keeps the application context, so the singleton does not hold whichever Context first
		// requested it.
		this.mContext = context.getApplicationContext();
		this.mPm = mContext.getPackageManager();
		AppInfo.defaultIcon = mPm.getDefaultActivityIcon();
	}

	/**
	 * Builds the dialog only while a load runs. It holds the same lock that the finishing code
	 * takes before dismissing the dialog.
	 */
	public synchronized void showProg(Context context) {
		if (mIsUpdating) {
			mDialog = new ProgressDialog(context);
			mDialog.setMessage("Loading apps...");
			mDialog.setMax(totalApps);
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.show();
		}
	}

	/**
	 * Blocks the caller until the current load finishes, and returns at once if no load is
	 * running.
	 */
	public void waitForUpdate() {
		final Object waitObj = new Object();
		// Set with the notify, so a load that ends before the wait below starts is not missed.
		final boolean[] loaded = { false };

		if (mIsUpdating) {
			addListener(new AppsManagerListener() {
				@Override
				public void onAppsLoad(AppsManager mgr) {
					removeListener(this);
					synchronized (waitObj) {
						loaded[0] = true;
						waitObj.notify();
					}
				}

				@Override
				public void onAppsChanged(AppsManager mgr) {
				}
			});
			synchronized (waitObj) {
				try {
					while (!loaded[0])
						waitObj.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected IUpdateListener mUpdateListener;
	protected int mProg;

	public synchronized void updateApps() {
		// A second call while loading, or after the list is valid again, does nothing;
		// invalidateApps makes it reload.
		if (!this.mIsUpdating && this.mAppsInvalid) {
			mIsUpdating = true;
			unusedApps = 0;
			usedApps = 0;
			loadedIcons = 0;
			loadedSizes = 0;
			synchronized (mApps) {
				this.mApps.clear();
			}
			List<ApplicationInfo> apps = mPm.getInstalledApplications(0);
			totalApps = apps.size();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (AppsManager.this) {
						if (mDialog != null)
							mDialog.setMax(totalApps);
					}
				}
			});

			final int l = apps.size();
			// Example: 103 apps give 25 per thread with rest 3, so the ranges are [0,25), [25,50),
			// [50,75) and [75,103). With 3 apps, the first three threads get empty ranges and the
			// last gets all three.
			int appsPerThread = (apps.size() / NUM_UPDATE_THREADS);
			int rest = l - (appsPerThread * NUM_UPDATE_THREADS);
			mProg = 0;

			mUpdateListener = new IUpdateListener() {
				// called from all update threads at once
				@Override
				public synchronized void onAppDone() {
					mProg++;
					// Progress is pushed to the dialog only on every fifth app, which limits posts
					// to the main thread.
					if (mProg % 5 == 0)
						mHandler.post(mProgRunnable);
					if (mProg == l) {
						// Under showProg's lock, so a dialog that it is building is dismissed once
						// shown rather than nulled under it. Both flags change together, so no
						// wait for the lock leaves the list valid while it still reads as updating.
						synchronized (AppsManager.this) {
							mAppsInvalid = false;
							mIsUpdating = false;
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
						}

						// notify updated listeners
						AppsManagerListener listener;
						// Runs on whichever update thread finished last. Listeners may remove
						// themselves in onAppsLoad, so if the slot no longer holds the listener
						// just called, i steps back and the next listener is not skipped. Example:
						// with [A, B], A removes itself, get(0) is now B, i goes to -1 and then to
						// 0, and B is called.
						for (int i = 0; i < mListeners.size(); ++i) {
							listener = mListeners.get(i);
							listener.onAppsLoad(AppsManager.this);
							if (i == mListeners.size() || listener != mListeners.get(i))
								--i;
						}

						// Icon and size loading starts only after the full list exists and all
						// listeners have run.
						synchronized (mApps) {
							for (AppInfo app : mApps) {
								JGlobalTaskManager.getDefault().post(new LoadAppTask(app));
							}
						}
					}
				}
			};

			for (int i = 0; i < NUM_UPDATE_THREADS; ++i) {
				int start = i * appsPerThread;
				int end = start + appsPerThread;
				if (i + 1 == NUM_UPDATE_THREADS)
					end += rest;
				new Thread(new UpdateRunnable(apps.subList(start, end)), "AppsManager$UpdateThread" + i).start();
			}
		}
	}

	public AppInfo getApp(String packageName) {
		synchronized (mApps) {
			for (AppInfo app : mApps) {
				if (app.packageName.equalsIgnoreCase(packageName))
					return app;
			}
		}

		return null;
	}

	private void _addApp(String packageName) {
		// An existing entry is left alone; an unknown package is logged and nothing is added.
		if (getApp(packageName) == null) {
			AppInfo app = null;
			try {
				app = new AppInfo(mContext, mPm.getApplicationInfo(packageName, 0));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (app != null) {
				synchronized (mApps) {
					mApps.add(app);
				}
				JGlobalTaskManager.getDefault().post(new LoadAppTask(app));
			}
		}
	}

	public void addApp(final String packageName) {
		// During a load, the addition is deferred to onAppsLoad, when the list is complete and
		// getApp's duplicate check can see every loaded app.
		if (mIsUpdating) {
			addListener(new AppsManagerListener() {
				@Override
				public void onAppsLoad(AppsManager mgr) {
					removeListener(this);
					_addApp(packageName);
				}

				@Override
				public void onAppsChanged(AppsManager mgr) {
				}
			});
		} else {
			_addApp(packageName);
		}
	}

	private void _removeApp(String packageName) {
		final AppInfo app = getApp(packageName);
		if (app != null) {
			synchronized (mApps) {
				this.mApps.remove(app);
			}
			totalApps--;
			// Counters are rolled back only for what had loaded: a non-null icon, or a sizeStr
			// that differs from AppInfo's initial text.
			if (app.mIcon != null)
				loadedIcons--;
			if (!app.sizeStr.equals("size..."))
				loadedSizes--;

			for (int i = 0; i < this.mListeners.size(); ++i)
				mListeners.get(i).onAppsChanged(this);
		}
	}

	public void removeApp(final String packageName) {
		if (mIsUpdating) {
			addListener(new AppsManagerListener() {
				@Override
				public void onAppsLoad(AppsManager mgr) {
					removeListener(this);
					_removeApp(packageName);
				}

				@Override
				public void onAppsChanged(AppsManager mgr) {
				}
			});
		} else {
			_removeApp(packageName);
		}
	}

	public void addListener(AppsManagerListener listener) {
		mListeners.add(listener);

		// If the list is already valid, the listener is called at once, so a listener registered
		// just as a load finishes still receives onAppsLoad.
		if (!mAppsInvalid)
			listener.onAppsLoad(this);
	}

	public boolean removeListener(AppsManagerListener listener) {
		return mListeners.remove(listener);
	}

	protected Runnable mProgRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (AppsManager.this) {
				if (mDialog != null)
					mDialog.setProgress(mProg);
			}
		}
	};

	public ArrayList<AppInfo> getApps(String filter, SortObject.Order order, boolean invert) {
		if (filter != null) {
			// An empty filter matches every app; otherwise matching is a lowercase substring test
			// on the label.
			if (filter.length() == 0) {
				filter = null;
			} else {
				filter = filter.toLowerCase();
			}
		}

		if (!mIsUpdating) {
			final ArrayList<AppInfo> filtered = new ArrayList<AppInfo>();

			synchronized (mApps) {
				for (AppInfo app : mApps) {
					// Includes only apps for which CONFIG.checkPackage returns true.
					if (CONFIG.checkPackage(mContext, app)) {
						if (filter != null) {
							if (app.label.toLowerCase().contains(filter))
								filtered.add(app);
						} else {
							filtered.add(app);
						}
					}
				}
			}

			return sort(filtered, order, invert);
		} else {
			// Throws while loading instead of reading a half-filled list.
			throw new IllegalAccessError("Cannot access when updating");
		}
	}

	public ArrayList<AppInfo> getApps() {
		waitForUpdate();
		// Returns the internal list itself, not a copy, so later adds and removes show through it.
		return mApps;
	}

	private static ArrayList<AppInfo> sort(ArrayList<AppInfo> apps, SortObject.Order order, final boolean invert) {
		Comparator<AppInfo> comparator = null;

		// invert reverses each comparator's result. Never-used apps have timesUsed -1 and lastUsed
		// 0, so in ascending MOST or LAST order they come before used apps.
		switch (order) {
			case ALPHABETICAL:
				comparator = new Comparator<AppInfo>() {
					@Override
					public int compare(AppInfo object1, AppInfo object2) {
						return invert ? -object1.label.toLowerCase().compareTo(object2.label.toLowerCase()) : object1.label.toLowerCase().compareTo(object2.label.toLowerCase());
					}
				};
				break;
			case SIZE:
				comparator = new Comparator<AppInfo>() {
					@Override
					public int compare(AppInfo object1, AppInfo object2) {
						long v1 = object1.size;
						long v2 = object2.size;
						return invert ? (v1 < v2 ? 1 : v1 == v2 ? 0 : -1) : (v1 < v2 ? -1 : v1 == v2 ? 0 : 1);
					}
				};
				break;
			case LAST:
				comparator = new Comparator<AppInfo>() {
					@Override
					public int compare(AppInfo object1, AppInfo object2) {
						long v1 = object1.lastUsed;
						long v2 = object2.lastUsed;
						return invert ? (v1 < v2 ? 1 : v1 == v2 ? 0 : -1) : (v1 < v2 ? -1 : v1 == v2 ? 0 : 1);
					}
				};
				break;
			case MOST:
				comparator = new Comparator<AppInfo>() {
					@Override
					public int compare(AppInfo object1, AppInfo object2) {
						int v1 = object1.timesUsed;
						int v2 = object2.timesUsed;
						return invert ? (v1 < v2 ? 1 : v1 == v2 ? 0 : -1) : (v1 < v2 ? -1 : v1 == v2 ? 0 : 1);
					}
				};
				break;
		}

		Collections.sort(apps, comparator);

		return apps;
	}

	public synchronized void invalidateApps() {
		// The list is reloaded on the next updateApps call, and not before.
		this.mAppsInvalid = true;
	}
}
