/*
 * Splits the update's version description into lines once, at construction, and shows each line as
 * one row, reusing recycled row views; an item's id is its position.
 */
package com.syrarel.tskapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.util.UpdateManager;

/**
 * The release notes of an update, one row per line.
 */
public class UpdateContentAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mLines;

	public UpdateContentAdapter(Context context, UpdateManager updateManager) {
		mContext = context;
		String desc = updateManager.getVersionDesc();
		// A null description gives no rows. trim drops blank lines at both ends, and the pattern
		// splits on both LF and CRLF, so rows carry no stray carriage returns. A blank description
		// still gives one empty row, since splitting an empty string yields one empty element.
		mLines = desc == null ? new String[0] : desc.trim().split("\r?\n");
	}

	@Override
	public int getCount() {
		return mLines.length;
	}

	@Override
	public Object getItem(int position) {
		return mLines[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled view is offered.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.update_content_row, parent, false);
		}
		((TextView) convertView.findViewById(R.id.update_content_row_textview)).setText(mLines[position]);
		return convertView;
	}
}
