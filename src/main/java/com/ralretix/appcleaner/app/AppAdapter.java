/*
 * Feeds a list view from the public data list: count, item and id all come from it, with the
 * position doubling as the id. getView reuses a recycled AppView when one is passed in, and
 * rebinds it to the item at that position through refresh.
 */
package com.ralretix.appcleaner.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter whose rows are AppView, one per AppInfo in data.
 */
public class AppAdapter extends BaseAdapter {

	public ArrayList<AppInfo> data = new ArrayList<AppInfo>();

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppView view;
		// The cast holds because every row is created by this adapter.
		if (convertView == null)
			view = new AppView(parent.getContext());
		else
			view = (AppView) convertView;

		view.refresh(data.get(position));
		return view;
	}

}
