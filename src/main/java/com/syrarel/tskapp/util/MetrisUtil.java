/*
 * Converts between dp, sp and pixels using the display metrics of the context's resources, and
 * reads the screen and status bar sizes from the same resources.
 */
package com.syrarel.tskapp.util;

import android.content.Context;
import android.util.TypedValue;

public class MetrisUtil {

	public static int dip2Pixel(Context context, int dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5, plus 0.5 is 5.0, so the result is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pixel2Dip(Context context, int pixel) {
		return (int) (pixel / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float sp2ToPixelF(Context context, int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static int screenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenHeightInPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Read from the system dimen, so it is right before the first layout too.
	 */
	public static int statusHeightInPixels(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such system dimen exists, and the height is then
		// reported as 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
