package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.syrarel.tskapp.model.LessonImportantTextItem;
import com.syrarel.tskapp.util.StyleUtil;

/**
 * Shows a LessonImportantTextItem as a vertical stack: a full-width title ImageView above a
 * HightlightTextView holding the item text.
 */
public class CourseLearnPageImportantItemView extends CourseLearnPageItemView{
	
	
	public CourseLearnPageImportantItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CourseLearnPageImportantItemView(Context context) {
		super(context);
	}
	
	public void onSectionItemLayout() {
		// All textView like this;
		this.setOrientation(LinearLayout.VERTICAL);

		// Throws ClassCastException if the item passed to setLessonSectionItem is not a
		// LessonImportantTextItem.
		LessonImportantTextItem lessonImportantTextItem = (LessonImportantTextItem) getLessonSectionItem();

		// An opaque light grey behind both children.
		this.setBackgroundColor(0xFFE1E1E1);
		
	
		
		
		//title
		ImageView titleImageView = new ImageView(mContext);
		titleImageView.setScaleType(ScaleType.FIT_XY);
		LinearLayout.LayoutParams titleImageViewlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		titleImageViewlayoutParam.gravity = Gravity.TOP;
	
		titleImageView.setLayoutParams(titleImageViewlayoutParam);
		this.addView(titleImageView);
		
		//Text
		HightlightTextView textTextView = new HightlightTextView(mContext);
		// The first argument adds that many extra pixels to every line; the 1.0f multiplier keeps
		// the font's own line height.
		textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
	
		textTextView.setText(lessonImportantTextItem.getText());
		textTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		// Scaled pixels, so the text follows the user's font size setting.
		textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textTextViewLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		textTextView.setLayoutParams(textTextViewLayoutParam);
		// Padding spaces the text from its own edges on all four sides; the margins above only
		// indent left and right.
		textTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		this.addView(textTextView);
	}
}
