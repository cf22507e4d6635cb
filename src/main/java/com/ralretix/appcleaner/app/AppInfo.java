/*
 * Holds one installed app's display data: its label, system flag, usage statistics read from
 * StorageManager, a summary line, and an icon and size that are loaded on demand. The constructor
 * reads the stored bundle and builds the summary, and update records a new use into a bundle and
 * rebuilds the summary. loadIcon and loadSize are separate later steps that fill mIcon, size and
 * sizeStr. Each then notifies the static defaultListener first and the per-instance listener
 * second. Building the summary and loading both bump static counters kept in AppsManager.
 */
package com.ralretix.appcleaner.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.format.DateFormat;

import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.StorageManager;

import java.lang.reflect.Method;

public class AppInfo {
	private static final int KB = 1024;
	private static final int MB = KB * KB;
	public static Drawable defaultIcon;
	protected Drawable mIcon;
	public ApplicationInfo applicationInfo;
	public String packageName, label;
	public String secondLine;
	public long lastUsed = 0;
	/**
	 * -1 means no usage record exists; updateSecondLine and update both branch on this value.
	 */
	public int timesUsed = -1;
	public long size;
	/**
	 * This text stays until the size callback runs, and AppsManager._removeApp compares against
	 * this exact text to tell whether the size had loaded.
	 */
	public String sizeStr = "size...";
	public String last;
	public boolean systemApp;
	/**
	 * Reused scratch buffer for updateSecondLine, emptied after each use.
	 */
	private StringBuilder sb = new StringBuilder();
	public AppInfoListener listener;
	public static AppInfoListener defaultListener;

	public interface AppInfoListener {
		void onIconLoaded(AppInfo app);

		void onSizeLoaded(AppInfo app);
	}

	public AppInfo(Context c, ApplicationInfo info) {
		PackageManager pm = c.getPackageManager();
		this.applicationInfo = info;
		this.packageName = info.packageName;
		this.label = info.loadLabel(pm).toString();
		this.systemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;

		StorageManager sm = StorageManager.getDefault(c);
		StorageManager.StorageBundle bundle = sm.readBundle(CONFIG.KEY_PACKAGE_PREFIX + packageName, null);
		if (bundle != null) {
			this.timesUsed = bundle.readInt("COUNT", -1);
			this.lastUsed = bundle.readLong("TIME", 0);
			this.last = bundle.readString("LAST", null);
		}
		updateSecondLine(c);
	}

	private void updateSecondLine(Context c) {
		StorageManager sm = StorageManager.getDefault(c);

		// Each call adds one to usedApps on this branch or to unusedApps on the other, including
		// the calls made from update.
		if (timesUsed != -1) {
			sb.append(c.getString(R.string.used_count)).append(timesUsed);
			if (timesUsed == 1)
				sb.append(c.getString(R.string.time));
			else
				sb.append(c.getString(R.string.times));
			sb.append(' ').append(c.getString(R.string.last)).append(last);
			AppsManager.usedApps++;
		} else {
			String firstCheck = sm.readString("FIRSTCHECK", null);
			if(firstCheck == null) {
				// Without a stored FIRSTCHECK value, the current date is shown.
				firstCheck = DateFormat.format("E, MMM dd", System.currentTimeMillis()).toString();
			}
			sb.append(c.getString(R.string.never_used_since)).append(firstCheck); 
			AppsManager.unusedApps++;
		}
		this.secondLine = sb.toString();
		sb.setLength(0);
	}

	/**
	 * A first use turns the -1 sentinel into 1 and later uses add one. The new values go into the
	 * given bundle under the same keys the constructor reads back.
	 */
	public void update(Context c, StorageManager.StorageBundle bundle, long last, String dateStr) {
		if (timesUsed == -1)
			timesUsed = 1;
		else
			timesUsed++;
		this.last = dateStr;
		this.lastUsed = last;
		bundle.write("LAST", dateStr);
		bundle.write("COUNT", timesUsed);
		bundle.write("TIME", last);

		updateSecondLine(c);
	}

	public void loadIcon(Context c) {
		if (this.mIcon == null) {
			this.mIcon = this.applicationInfo.loadIcon(c.getPackageManager());
			AppsManager.loadedIcons++;
			if (defaultListener != null)
				defaultListener.onIconLoaded(this);
			if (this.listener != null)
				listener.onIconLoaded(this);
		}
	}

	public Drawable getIcon() {
		return (mIcon == null ? defaultIcon : mIcon);
	}

	public void loadSize(Context c) {
		PackageManager pm = c.getPackageManager();

		Method getPackageSizeInfo = null;
		try {
			// The method is looked up by reflection on the runtime PackageManager class. If the
			// lookup fails, the exception is printed, sizeStr keeps its initial text and no
			// listener is called.
			getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getPackageSizeInfo != null) {
			try {
				getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {

						size = pStats.codeSize + pStats.dataSize;

						// Example: 5,500,000 bytes gives sizeKB 5371, and 5371/1024 is about
						// 5.245, which is cut to 5.24MB. 500,000 bytes is below MB and shows as
						// 488KB.
						int sizeKB = (int) (size / 1024.0f);
						StringBuilder sb = new StringBuilder();
						if (size >= MB) {
							String sizeMB = Float.toString(sizeKB / 1024.0f);
							// Counts the digits after the point and truncates, without rounding,
							// to at most two.
							int decimals = sizeMB.length() - 1 - sizeMB.indexOf('.');
							if (decimals > 2)
								sizeMB = sizeMB.substring(0, sizeMB.length() - decimals + 2);
							sb.append(sizeMB);
							sb.append("MB");
						} else {
							sb.append(sizeKB);
							sb.append("KB");
						}
						sizeStr = sb.toString();

						AppsManager.loadedSizes++;
						if (defaultListener != null)
							defaultListener.onSizeLoaded(AppInfo.this);
						if (listener != null)
							listener.onSizeLoaded(AppInfo.this);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
