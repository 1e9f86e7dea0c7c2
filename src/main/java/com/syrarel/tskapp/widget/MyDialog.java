package com.syrarel.tskapp.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog with the given theme showing the given view; it is the content view from the start, so
 * findViewById works before show().
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme, View view) {
		super(context, theme);
		setContentView(view);
	}

	/**
	 * closeIds: views in the content whose click dismisses the dialog.
	 */
	public MyDialog(Context context, int theme, View view, int[] closeIds) {
		this(context, theme, view);
		for (int id : closeIds) {
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
