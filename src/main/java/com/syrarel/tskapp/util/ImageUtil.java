package com.syrarel.tskapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {

	/**
	 * Returns a new width x height bitmap framed by an outlineWidth border in color, with src
	 * scaled into the inner area; a null src gives an empty frame. src itself is left untouched,
	 * so the caller may recycle it.
	 */
	public static Bitmap getOutlineBitmap(int width, int height, int outlineWidth, int color, Bitmap src) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outlineWidth);
		canvas.drawRect(outlineWidth / 2f, outlineWidth / 2f, width - outlineWidth / 2f, height - outlineWidth / 2f, paint);
		if (src != null) {
			canvas.drawBitmap(src, null, new Rect(outlineWidth, outlineWidth, width - outlineWidth, height - outlineWidth), paint);
		}
		return bitmap;
	}
}
