package com.syrarel.tskapp.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain file browser started for a result: it opens at the directory of the intent's data, or
 * at the external storage when that is no directory, with the title in "explorer_title", "../" goes up,
 * a directory opens, and a file is returned as RESULT_OK with its file:/// uri as data.
 */
public class ExDialog extends ListActivity {

	private File mDir;
	private ArrayList<String> mNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("explorer_title"));
		File dir = new File(getIntent().getData().getPath());
		showDir(dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		mDir = dir;
		mNames.clear();
		if (dir.getParentFile() != null) {
			mNames.add("../");
		}
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				mNames.add(new File(dir, name).isDirectory() ? name + "/" : name);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = mNames.get(position);
		File file = name.equals("../") ? mDir.getParentFile() : new File(mDir, name);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
