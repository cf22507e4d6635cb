/*
 * Renders a list of ViewData rows, each an icon beside a text, reusing the row views the list
 * hands back.
 */
package com.ralretix.appcleaner.demo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.appcleaner.activities.MainActivity;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {

	public ArrayList<ViewData> data = new ArrayList<ViewData>();

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return data.get(position).id;
	}

	/**
	 * Recycled views come from this adapter, so the cast to ViewHolder holds. Text, colour and
	 * vertical margin come from the row, while the left margin is a fixed 5 px. An icon id of -1
	 * means the row's drawable is used instead.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewData vdata = data.get(position);

		ViewHolder view;
		if (convertView == null)
			view = new ViewHolder(parent.getContext());
		else
			view = (ViewHolder) convertView;

		view.tv.setText(vdata.text);
		view.tv.setTextColor(vdata.textColor);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.tv.getLayoutParams();
		params.bottomMargin = vdata.margin;
		params.topMargin = vdata.margin;
		params.leftMargin = 5;
		view.tv.setLayoutParams(params);

		if (vdata.icon != -1)
			view.iv.setImageDrawable(parent.getContext().getResources()
					.getDrawable(vdata.icon));
		else if (vdata.drawable != null) {
			view.iv.setImageDrawable(vdata.drawable);
		}

		return view;
	}

	/**
	 * A horizontal row built in code, with the image sized 48 × the density scale (96 px at 2.0)
	 * and the text centred vertically beside it. The layout params can be cast to LinearLayout's
	 * because addView gave each child default params from this LinearLayout.
	 */
	public class ViewHolder extends LinearLayout {

		TextView tv;
		ImageView iv;

		public ViewHolder(Context c) {
			super(c);
			tv = new TextView(c);
			iv = new ImageView(c);
			this.setOrientation(HORIZONTAL);
			addView(iv);
			LayoutParams params = (LayoutParams) iv.getLayoutParams();
			params.width = (int) (48 * MainActivity.DENSITY);
			params.height = (int) (48 * MainActivity.DENSITY);
			iv.setLayoutParams(params);
			addView(tv);
			params = (LayoutParams) tv.getLayoutParams();
			params.gravity = Gravity.CENTER_VERTICAL;
			tv.setLayoutParams(params);
		}

	}

}
