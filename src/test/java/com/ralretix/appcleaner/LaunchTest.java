/*
 * Checks a cold start from the launcher. While the app list's monitor is held, the progress dialog
 * stays up; after release, the title, the first-run Info dialog and the row texts are checked
 * after a 480 by 800 layout. Native graphics then draw the screen into a bitmap saved as a PNG.
 * Last, an AppView must ignore a queued size update for an app it no longer shows.
 */
package com.ralretix.appcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.ralretix.appcleaner.activities.MainActivity;
import com.ralretix.appcleaner.app.AppInfo;
import com.ralretix.appcleaner.app.AppView;
import com.ralretix.appkiller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app from the launcher intent and shows its first screen (saved to
 * target/first-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTestBase {
	@Test
	public void launcherIntentListsInstalledApps() throws Exception {
		install("com.example.alpha", "Alpha", 5500000, false);
		install("com.example.beta", "Beta", 500000, false);
		used("com.example.alpha", 3, System.currentTimeMillis(), "Mon, Dec 14");

		// holding the app list keeps the load running while the screen starts
		MainActivity activity;
		synchronized (appList()) {
			activity = start();
			assertTrue(progressDialog().isShowing());
		}
		waitLoaded(activity);
		assertFalse(progressDialog().isShowing());

		// The three apps are the two installed here plus the app's own package. Only alpha has a
		// usage record, so two are unused and one used.
		assertEquals("App Cleaner - 3 apps 2 unused 1 used", activity.getTitle());
		assertNotNull(dialog("Info"));
		layout(activity);
		// Sizes: 5500000 / 1048576 = 5.245…, shown as 5.24MB; below, 500000 / 1024 = 488.28, shown
		// as 488KB.
		assertRow(activity, 0, "Alpha", "Used 3 times, last: Mon, Dec 14", "5.24MB");
		String today = DateFormat.format("E, MMM dd", System.currentTimeMillis()).toString();
		assertRow(activity, 1, "Beta", "Never used since " + today, "488KB");

		View screen = activity.getWindow().getDecorView();
		// The layout pass above gave the decor view its 480 by 800 size. Without it, width and
		// height would be zero and createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the run's working directory, so target must already
		// exist there.
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// a size update queued for a row's old app does not paint over its new app
		AppView row = new AppView(activity);
		AppInfo alpha = (AppInfo) list(activity).getItemAtPosition(0);
		row.refresh(alpha);
		// The listener call queues the size update on the main looper. Rebinding the row to Beta
		// before idling makes that stale Alpha update run against the new binding.
		alpha.listener.onSizeLoaded(alpha);
		row.refresh((AppInfo) list(activity).getItemAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("488KB", row.sizeTV.getText().toString());
	}

	private static ProgressDialog progressDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				return (ProgressDialog) d;
		return null;
	}

	private static void assertRow(MainActivity activity, int i, String label, String usage, String size) {
		// getChildAt counts visible children. These match adapter positions here because the list
		// is laid out from its top with no scroll.
		AppView row = (AppView) list(activity).getChildAt(i);
		assertEquals(label, ((TextView) row.findViewById(R.id.appNameTV)).getText().toString());
		assertEquals(usage, ((TextView) row.findViewById(R.id.secondLineTV)).getText().toString());
		assertEquals(size, ((TextView) row.findViewById(R.id.sizeTV)).getText().toString());
	}
}
