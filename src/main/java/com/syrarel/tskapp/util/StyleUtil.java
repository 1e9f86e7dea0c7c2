/*
 * Keeps margins, spacing, line spacing, colors and text sizes for the course learning page in
 * static fields. initialize converts the dip margin and spacing to pixels through MetrisUtil and
 * sets the default text size, and checkSettingUpdate can later replace that size from a stored
 * font preference. The getters read these fields directly, so margin and spacing read 0 until
 * initialize has run.
 */
package com.syrarel.tskapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class StyleUtil {

    private static int mCourseLearnPageMargin;
    private static int mCourseLearnPageSpacing;
    private static final int COURSE_LEARN_PAGE_MARGIN_DIP = 10;
    private static final int COURSE_LEARN_PAGE_SPACING_DIP = 5;
    private static float mCourseLearnPageTextSize;
    private static final int COURSE_LEARN_PAGE_TEXT_SIZE_DIP = 17;
    private static final int COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP = 20;

    public static void initialize(Context context) {
        // The pixel result depends on the screen density reached through the given context.
        mCourseLearnPageMargin = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_MARGIN_DIP);
        mCourseLearnPageSpacing = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_SPACING_DIP);
        // The text size keeps the raw dip number, 17, instead of being converted to pixels like
        // margin and spacing.
        mCourseLearnPageTextSize = COURSE_LEARN_PAGE_TEXT_SIZE_DIP;
    }

    public static int getLearnPageMargin() {
        return mCourseLearnPageMargin;
    }

    public static int getLearnPageSpacing() {
        return mCourseLearnPageSpacing;
    }

    public static float getLearnPageLineSpacing() {
        return 4.0f;
    }

    public static int getLearnPageTextColor() {
        // Colors are ARGB ints whose leading FF makes them fully opaque.
        return 0xFF555555;
    }

    public static int getLearnPageLinkTextColor() {
        return 0xFF2E9D5A;
    }

    public static int getLearnPageCorrectTextColor() {
        return 0xFF2E9D5A;
    }

    public static int getLearnPageWrongTextColor() {
        return 0xFFB33A3E;
    }

    public static int getLearnPageSelectedTextColor() {
        return 0xFF2771B3;
    }

    public static float getLearnPageTextSize() {
        return mCourseLearnPageTextSize;
    }

    public static float getLearnPageButtonTextSize() {
        return COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP;
    }

	public static void checkSettingUpdate(Context context) {
		// Reads the user preference file in private mode, the same file the font setting is stored
		// in.
		SharedPreferences settings = context.getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
		 // 1 is default
		int fontSetting = settings.getInt("BankAppSharedPreferenceKeySettingFont", 1);

		// Setting 0 gives 16, 1 or a missing key gives 17, and 2 gives 18; any other value leaves
		// the current size unchanged.
		if (fontSetting == 0) {
			mCourseLearnPageTextSize = 16;
		} else if (fontSetting == 1) {
			mCourseLearnPageTextSize = 17;
		} else if (fontSetting == 2) {
			mCourseLearnPageTextSize = 18;
		}
	}
}
