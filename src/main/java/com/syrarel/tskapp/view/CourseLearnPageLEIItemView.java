package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.syrarel.tskapp.util.MetrisUtil;

/**
 * Base of the LEI item views that show a video frame. In zip courses the frame has a fixed size:
 * the screen width less 20 dp on each side, at a 4:3 ratio.
 */
public abstract class CourseLearnPageLEIItemView extends CourseLearnPageItemView {

	public CourseLearnPageLEIItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVideoImageViewParamsWidth() {
		return MetrisUtil.screenWidthInPixels(mContext) - MetrisUtil.dip2Pixel(mContext, 20) * 2;
	}

	public int getVideoImageViewParamsHeight() {
		return getVideoImageViewParamsWidth() * 3 / 4;
	}
}
