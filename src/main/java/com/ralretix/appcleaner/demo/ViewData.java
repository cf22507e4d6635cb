/*
 * One list row for MyAdapter; icon -1 makes the adapter show drawable instead, and id becomes the
 * item id.
 */
package com.ralretix.appcleaner.demo;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class ViewData {

	public long id;
	public String text;
	public int icon;
	public Drawable drawable = null;
	public int textColor = Color.BLACK;
	public int margin = 0;
	

	public ViewData(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

}
