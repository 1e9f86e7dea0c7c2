package com.syrarel.tskapp.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Response text of a speaking practice item. On layout the text size shrinks from the max size
 * towards the min size until the text fits the view height; what still does not fit is scrolled
 * by the owner.
 */
public class CourseLearnPageLEIAudioResponseItemTextView extends HightlightTextView {

	private float mMaxTextSize;
	private float mMinTextSize;

	public CourseLearnPageLEIAudioResponseItemTextView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIAudioResponseItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitText(bottom - top);
	}

	private void fitText(int height) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (mMaxTextSize <= 0 || height <= 0 || width <= 0) {
			return;
		}
		// The size is found on a copy of the paint; the view is only changed when it differs, so
		// the relayout that follows ends here.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > mMinTextSize && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f,
				getLineSpacingExtra(), false).getHeight() > height - getPaddingTop() - getPaddingBottom()) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
