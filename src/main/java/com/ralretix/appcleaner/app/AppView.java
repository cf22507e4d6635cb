/*
 * A list row that shows one AppInfo and a selection checkbox tied to
 * MainActivity.selectedAppsList. refresh rebinds the row to an app and installs the row's listener
 * on it. Icon and size loads that finish later are then posted to the main looper and applied only
 * if the row still shows that app. Checking or unchecking the box updates the shared selection
 * list and then the uninstall button.
 */
package com.ralretix.appcleaner.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appkiller.R;

public class AppView extends RelativeLayout {
	public void refresh(AppInfo data) {
		// Clears the old app's listener only if it is still this row's, because another row may
		// have taken that app over since.
		if (app != null && app.listener == mListener)
			app.listener = null;

		// Assigned before setChecked, so the checkbox callback, which fires on a state change,
		// adds or removes the new app rather than the previous one.
		this.app = data;
		iv.setImageDrawable(data.getIcon());
		appNameTV.setText(data.label);
		secondLineTV.setText(data.secondLine);
		sizeTV.setText(data.sizeStr);
		checkbox.setChecked(MainActivity.selectedAppsList.contains(data));
		app.listener = mListener;
	}

	public AppInfo app;
	public ImageView iv;
	public TextView appNameTV;
	public TextView secondLineTV;
	public TextView sizeTV;
	public CheckBox checkbox;
	/**
	 * One main-looper handler shared by all rows; load callbacks post through it so that view
	 * changes happen on the main thread.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	public AppView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.appview, this);
		iv = (ImageView) findViewById(R.id.imageView);
		appNameTV = (TextView) findViewById(R.id.appNameTV);
		secondLineTV = (TextView) findViewById(R.id.secondLineTV);
		sizeTV = (TextView) findViewById(R.id.sizeTV);
		checkbox = (CheckBox) findViewById(R.id.checkbox);

		// draw faster
		this.setDrawingCacheEnabled(true);
		this.setDrawingCacheBackgroundColor(Color.BLACK);
		this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		this.setAlwaysDrawnWithCacheEnabled(true);

		// update selected apps list
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The contains check keeps an app from being listed twice.
					if (!MainActivity.selectedAppsList.contains(app))
						MainActivity.selectedAppsList.add(app);
				} else
					MainActivity.selectedAppsList.remove(app);
				MainActivity.updateUninstallBtn();
			}
		});
	}

	private AppInfo.AppInfoListener mListener = new AppInfo.AppInfoListener() {
		@Override
		public void onSizeLoaded(final AppInfo app) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					// The row may have been rebound to another app since the post.
					if (app == AppView.this.app)
						sizeTV.setText(app.sizeStr);
				}
			});
		}

		@Override
		public void onIconLoaded(final AppInfo app) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (app == AppView.this.app)
						iv.setImageDrawable(app.getIcon());
				}
			});
		}
	};
}
