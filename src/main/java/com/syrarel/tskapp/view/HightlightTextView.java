/*
 * HightlightTextView is a TextView that turns simple <u> and <b> markup into spans: <u> text
 * becomes a clickable, underlined glossary link that reports its word through a callback, and <b>
 * text becomes bold. setText runs the markup parser and turns on link movement so the spans can be
 * tapped. Once setUnderlineColor has created a paint, draw also rules horizontal lines across the
 * view before the text, spaced by the extra line spacing last given to setLineSpacing.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syrarel.tskapp.util.StyleUtil;

public class HightlightTextView extends TextView {

	/**
	 * Size of each tag array in checkTextSpan: each array has room for 100 tags of its kind.
	 */
	private final int HIGHLIGHT_TEXTVIEW_TAGS_MAX = 100;
	private Paint mPaint;

	private int mUnderlineColor;
	private float mPaintSpacing;

	/**
	 * Ruled lines are drawn only when this paint exists, so calling this method is what turns the
	 * lines on. The color is applied only when the paint is first created.
	 */
	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mUnderlineColor);
			mPaint.setStrokeWidth(1);
		}
	}

	public HightlightTextView(Context context) {
		super(context);

		initView(context);
	}

	public HightlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public HightlightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	private void initView(Context context) {

	}

	public interface HightlightTextViewCallback {
		public void onGlossaryHighlighted(HightlightTextView view, String text);
	}

	private HightlightTextViewCallback mHightlightTextViewCallback;

	public void setHightlightTextViewCallback(
			HightlightTextViewCallback callback) {
		mHightlightTextViewCallback = callback;
	}

	/**
	 * This overload takes a String, so calls that pass a CharSequence go to the TextView version
	 * and skip the markup parsing.
	 */
	public void setText(String text) {
		super.setText(checkTextSpan(text));

		// LinkMovementMethod sends taps to the ClickableSpan under the touch; without it the
		// glossary spans would not react. The gray highlight is the color shown while a link is
		// pressed.
		setMovementMethod(LinkMovementMethod.getInstance());
		
		setHighlightColor(Color.GRAY);
	}

	/**
	 * Each span keeps the text that was inside its <u> tag and passes it to the callback, if one
	 * is set, when tapped.
	 */
	private class GlossarySpan extends ClickableSpan implements OnClickListener {

		String mGlossary;

		@Override
		public void onClick(View view) {
			if (mHightlightTextViewCallback != null) {
				mHightlightTextViewCallback.onGlossaryHighlighted(HightlightTextView.this, mGlossary);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
		    ds.setColor(StyleUtil.getLearnPageLinkTextColor());
		    ds.setUnderlineText(true);
		}

		public GlossarySpan(String glossary) {
			mGlossary = glossary;
		}

	}

	// Strips <u> (glossary link) and <b> (bold) tags and turns them into spans
	private SpannableString checkTextSpan(String text) {
		// Parallel arrays: slot i holds the start, end and inner text of the i-th tag of its kind,
		// in the order the tags are found.
		int[] iGlossaryStarts = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int[] iGlossaryEnds = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		String[] iGlossaryStrings = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int[] iBoldStarts = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int[] iBoldEnds = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		String[] iBoldStrings = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int iGlossaryCount = 0;
		int iBoldCount = 0;

		int start;
		int end;

		int check = 0;

		// Each pass handles whichever opening tag appears first, removes that tag and its first
		// closing tag from text, and records offsets in the shortened text. The loop ends when no
		// opening tag is left or when the chosen kind has no closing tag.
		while (true) {
			int iGlossaryPos = text.indexOf("<u>", 0);
			int iBoldPos = text.indexOf("<b>", 0);

			if (iGlossaryPos != -1 && iBoldPos != -1) {
				if (iGlossaryPos < iBoldPos) {
					check = 1;
				} else {
					check = 2;
				}
			} else if (iGlossaryPos != -1) {
				check = 1;
			} else if (iBoldPos != -1) {
				check = 2;
			} else {
				check = 0;
			}

			if (check == 1) {
				start = text.indexOf("<u>", 0);
				end = text.indexOf("</u>", 0);

				if (end != -1) {
					iGlossaryStarts[iGlossaryCount] = start;
					// end - 3 is where the tag's inner text ends once the three-character opening
					// tag has been removed. For "a<u>bc</u>d", start is 1 and end is 6, so the
					// recorded range is 1 to 3, which is "bc" in "abcd".
					iGlossaryEnds[iGlossaryCount] = end - 3;
					iGlossaryStrings[iGlossaryCount] = text.substring(start + 3,
							end);
					iGlossaryCount++;

					// Rebuilds text with the tags cut out, so the next indexOf searches from 0
					// find the next remaining tag.
					text = text.substring(0, start)
							+ text.substring(start + 3, end)
							+ text.substring(end + 4);

				} else {
					break;
				}

			} else if (check == 2) {
				start = text.indexOf("<b>", 0);
				end = text.indexOf("</b>", 0);

				if (end != -1) {
					iBoldStarts[iBoldCount] = start;
					iBoldEnds[iBoldCount] = end - 3;
					iBoldStrings[iBoldCount] = text.substring(start + 3, end);
					iBoldCount++;

					text = text.substring(0, start)
							+ text.substring(start + 3, end)
							+ text.substring(end + 4);
				} else {
					break;
				}

			} else {
				break;
			}
		}

		// The span offsets recorded above refer to this fully stripped text.
		SpannableString textSpan = new SpannableString(text);

		for (int iIndex = 0; iIndex < iGlossaryCount; iIndex++) {
			start = iGlossaryStarts[iIndex];
			end = iGlossaryEnds[iIndex];

			String str = iGlossaryStrings[iIndex];

			textSpan.setSpan(new GlossarySpan(str), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		for (int iIndex = 0; iIndex < iBoldCount; iIndex++) {
			start = iBoldStarts[iIndex];
			end = iBoldEnds[iIndex];
			textSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return textSpan;
	}

	/**
	 * Only the add value is kept; it sets the gap between the ruled lines in draw.
	 */
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);

		mPaintSpacing = add;
	}

	public void draw(Canvas canvas) {
		if (mPaint != null) {
			Paint.FontMetrics fm = getPaint().getFontMetrics();

			float totalFontHeight = Math.abs(fm.ascent)
					+ Math.abs(fm.descent) + Math.abs(fm.leading);

			// Half of whatever the spacing adds beyond the font height; the first line sits at
			// (font height + spacing) / 2. For example, with a font height of 20 and a spacing of
			// 30, lines fall at 25, 55 and 85.
			float charHeight = (mPaintSpacing - totalFontHeight) / 2;

			float lineHeight = totalFontHeight + charHeight;

			float startX = 0;
			float startY = lineHeight;

			float stopX = (float) getWidth();

			float stopY = 0;

			float totalHeight = (float) getHeight();

			while (startY <= totalHeight) {
				stopY = startY;

				canvas.drawLine(startX, startY, startX + stopX, stopY, mPaint);

				// Rows are spaced by the add value last passed to setLineSpacing; with none, by one
				// text line, so the loop ends.
				startY += mPaintSpacing > 0 ? mPaintSpacing : getLineHeight();
			}
		}

		// The lines are drawn before super.draw, so the text is painted on top of them.
		super.draw(canvas);
	}

}
