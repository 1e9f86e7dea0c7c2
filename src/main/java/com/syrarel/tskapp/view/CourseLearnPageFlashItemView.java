/*
 * Ignores the stored section item and shows the fixed drawable flash_notice, stretched with FIT_XY
 * across the full width at wrap-content height.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.syrarel.tskapp.R;

public class CourseLearnPageFlashItemView extends CourseLearnPageItemView {

	public CourseLearnPageFlashItemView(Context context) {
		super(context);
	}
	
	/**
	 * Each call adds another image view, since existing children are kept.
	 */
	@Override
	protected void onSectionItemLayout() {
		ImageView imageView = new ImageView(this.mContext);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setImageResource(R.drawable.flash_notice);
		this.addView(imageView);
		
	}
}
