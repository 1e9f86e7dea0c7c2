/*
 * Builds its layout by adding its own text view first and then calling the parent layout, which
 * appends the play image after it. Playback, the toggle and the audio callback are all inherited
 * unchanged.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.tskapp.model.LessonLEIAudioTextItem;
import com.syrarel.tskapp.util.StyleUtil;

/**
 * Lesson item view for an audio clip with its text: the text above, the play button of the audio
 * view below. Glossary terms in the text go to the item view callback.
 */
public class CourseLearnPageLEIAudioTextItemView extends CourseLearnPageLEIAudioItemView {

	public CourseLearnPageLEIAudioTextItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIAudioTextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(VERTICAL);
		String text = ((LessonLEIAudioTextItem) getLessonSectionItem()).getText();
		HightlightTextView textView = new HightlightTextView(mContext);
		textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		// A null item text is shown as an empty string.
		textView.setText(text == null ? "" : text);
		textView.setTextColor(StyleUtil.getLearnPageTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		textView.setLayoutParams(textParam);
		textView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			@Override
			public void onGlossaryHighlighted(HightlightTextView view, String text) {
				// When no item callback is set, a highlighted glossary term is dropped.
				if (mCourseLearnPageItemViewCallback != null) {
					mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIAudioTextItemView.this, text);
				}
			}
		});
		addView(textView);
		// This call must follow addView. The parent appends the play image, so swapping the two
		// steps would put the button above the text.
		super.onSectionItemLayout();
	}
}
