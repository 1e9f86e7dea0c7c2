package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.syrarel.tskapp.util.MetrisUtil;

/**
 * Base of the LEI item views that show a video frame, of a fixed size: the screen width less 20 dp
 * on each side, at a 4:3 ratio (the video item uses it for zip courses only).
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

	/**
	 * The cover bitmap of a video: the downloaded copy from the lesson resource map, else the
	 * cover taken as a local path; null when neither can be read.
	 */
	protected Bitmap processVideoImage(String cover) {
		String path = cover;
		if (mLesson != null && mLesson.getLessonResourceMap().get(cover) != null) {
			path = mLesson.getLessonResourceMap().get(cover);
		}
		return BitmapFactory.decodeFile(path);
	}
}
