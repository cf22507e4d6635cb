/*
 * Edits the notification and filter settings kept in StorageManager: whether notifications are on,
 * after how many days they fire (1 to 365), and whether system and Google apps are hidden. Each
 * control writes its value when it changes, and onPause flushes the writes. Changing either hide
 * box also sets CONFIG.reloadSettings.
 */
package com.ralretix.appcleaner.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralretix.appcleaner.demo.CONFIG;
import com.ralretix.appkiller.R;
import com.ralretix.helpers.StorageManager;

public class PreferenceActivity extends Activity
{
	CheckBox enabledCheck;
	SeekBar daysSlider;
	TextView daysText;
	CheckBox hideSystem;
	CheckBox hideGoogle;
	private StorageManager storageManager;

	public static final int MAX_DAYS = 365;
	public static final int MIN_DAYS = 1;

	private void setDaysText(int days)
	{
		String text = getString(R.string.not_after_text);
		text = text.replace("$days", Integer.toString(days));
		daysText.setText(text);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		storageManager.flush();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		storageManager = StorageManager.getDefault(this);
		setContentView(R.layout.preferences);
		hideSystem = (CheckBox) findViewById(R.id.hideSystem);
		hideGoogle = (CheckBox) findViewById(R.id.hideGoogle);
		daysSlider = (SeekBar) findViewById(R.id.daysSlider);
		daysText = (TextView) findViewById(R.id.daysTextView);
		enabledCheck = (CheckBox) findViewById(R.id.enabledCheck);
		// The slider is offset by MIN_DAYS: progress 0 to 364 maps to 1 to 365 days, and the
		// default of 90 days sits at progress 89.
		daysSlider.setMax(MAX_DAYS - MIN_DAYS);
		daysSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Only moves made by the user are stored; a setProgress call from code just
				// updates the text.
				if (fromUser)
				{
					setDaysText(progress + MIN_DAYS);
					storageManager.write("NOTIFAFTER", progress + MIN_DAYS);
				}
				else
				{
					setDaysText(progress + MIN_DAYS);
				}
			}
		});
		daysSlider.setProgress(storageManager.readInt("NOTIFAFTER", 90) - MIN_DAYS);
		// At progress 0 setProgress makes no change and fires no callback, so the text is set here.
		setDaysText(daysSlider.getProgress() + MIN_DAYS);
		enabledCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						storageManager.write("NOTIFENABLED", isChecked);
						daysSlider.setEnabled(isChecked);
					}
				});
		enabledCheck.setChecked(storageManager.readBool("NOTIFENABLED", true));
		// Set directly, because setChecked fires the listener only when the state changes.
		daysSlider.setEnabled(enabledCheck.isChecked());
		
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Both boxes are written on every change, so one listener serves both.
				storageManager.write("HIDE_ANDROID", hideSystem.isChecked());
				storageManager.write("HIDE_GOOGLE", hideGoogle.isChecked());
				CONFIG.reloadSettings = true;
			}
		};
		// The stored values are set before the listener is attached, so loading them neither
		// rewrites storage nor sets reloadSettings.
		hideSystem.setChecked(storageManager.readBool("HIDE_ANDROID", false));
		hideGoogle.setChecked(storageManager.readBool("HIDE_GOOGLE", false));
		hideSystem.setOnCheckedChangeListener(listener);
		hideGoogle.setOnCheckedChangeListener(listener);
	}
}
