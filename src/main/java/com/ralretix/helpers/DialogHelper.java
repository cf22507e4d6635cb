/*
 * Builds list dialogs whose rows pair an icon with a label, filling a MyAdapter with one ViewData
 * per label and passing row clicks and the Cancel button to the caller's listeners.
 */
package com.ralretix.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ralretix.appcleaner.demo.MyAdapter;
import com.ralretix.appcleaner.demo.ViewData;

public class DialogHelper {
	/**
	 * Icons are resource ids; labels.length sets the row count, so icons needs at least as many
	 * entries. The dialog cannot be cancelled with Back, only by a row click or Cancel.
	 */
	public static AlertDialog createDialog(Context context, int[] icons, String[] labels, String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener cancelListener) {
		ViewData data;
		int textColor = getTextColor();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(title);
		MyAdapter adapter = new MyAdapter();
		int len = labels.length;
		for (int i = 0; i < len; i++) {
			data = new ViewData(icons[i], labels[i]);
			data.textColor = textColor;
			adapter.data.add(data);
		}
		builder.setAdapter(adapter, clickListener);
		builder.setNegativeButton("Cancel", cancelListener);
		return builder.create();
	}
	
	/**
	 * Unlike the id version, this dialog stays cancelable; each row gets -1 as its id and its
	 * Drawable is set directly.
	 */
	public static AlertDialog createDialog(Context context, Drawable[] icons, String[] labels, String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener cancelListener) {
		ViewData data;
		int textColor = getTextColor();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		MyAdapter adapter = new MyAdapter();
		int len = labels.length;
		for (int i = 0; i < len; i++) {
			data = new ViewData(-1, labels[i]);
			data.textColor = textColor;
			data.drawable = icons[i];
			adapter.data.add(data);
		}
		builder.setAdapter(adapter, clickListener);
		builder.setNegativeButton("Cancel", cancelListener);
		return builder.create();
	}
	
	/**
	 * Every row in both dialogs uses this one text colour.
	 */
	private static int getTextColor() {
		return Color.BLACK;
	}
}
