/*
 * Preference dialog for choosing a minimum battery level from 0 to 100, kept in the global
 * settings preferences. Each time the dialog opens, onPrepareDialogBuilder builds a fresh label
 * and SeekBar that start at the stored value. The listener keeps the label showing the current
 * progress. Only a positive close saves the progress under "BatteryMinLevel" and shows it as the
 * summary; cancelling leaves the stored value unchanged.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BatterySeekBarPreference extends DialogPreference {
	private TextView textView;
	private SeekBar batteryLevel;
	private Prefs prefActiviy;
	
	/**
	 * The Prefs screen serves as the Context for this preference and its dialog views, and its
	 * SharedPreferences hold the value.
	 */
	public BatterySeekBarPreference(Prefs prefs,AttributeSet attrs) {
		super(prefs, attrs);
		prefActiviy = prefs;
	}


	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LinearLayout layout= new LinearLayout(prefActiviy); 

		layout.setLayoutParams(new LinearLayout.LayoutParams
		(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		layout.setOrientation(LinearLayout.VERTICAL); 
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20, 20);

		textView = new TextView(prefActiviy); 
		textView.setLayoutParams(new ViewGroup.LayoutParams
		(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// textView must already exist here, because syncTextViewText writes into it.
		syncTextViewText(getValue());

		textView.setPadding(5, 5, 5, 5);
		layout.addView(textView); 
		batteryLevel = new SeekBar(prefActiviy);
		batteryLevel.setMax(100);
		batteryLevel.setLayoutParams(new ViewGroup.LayoutParams
		(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Progress is set before the listener is attached, so the label text comes from the call
		// above rather than from a callback.
		batteryLevel.setProgress(getValue());
		batteryLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				syncTextViewText(progress);
			}
		});
		layout.addView(batteryLevel);
		builder.setView(layout); 
		builder.setTitle(getTitle());
		
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Reads the SeekBar built for this opening of the dialog. If the user drags to 15 and
			// confirms, 15 is stored and the summary reads "15".
			int level = batteryLevel.getProgress();
			setValue(level);
			setSummary(level+"");
		}
	}

	public int getValue() {
		SharedPreferences sh = prefActiviy.getSharedPreferences(CMTActivityBase.GLOBAL_SETTINGS, Context.MODE_PRIVATE);

		// Reading goes through Prefs.getBatteryLevelValue, whereas setValue writes the key
		// directly.
		return Prefs.getBatteryLevelValue(sh,false);
	}
	
	public void setValue(int value) {
		// commit writes synchronously; its success result is ignored.
		prefActiviy.getSharedPreferences(CMTActivityBase.GLOBAL_SETTINGS, 
				Context.MODE_PRIVATE).edit().putInt("BatteryMinLevel", value).commit();
	}
	
	private void syncTextViewText(int progress) {
		textView.setText(progress+"");
	}

}
