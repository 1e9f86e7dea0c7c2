/*
 * Turns a whole number from 1 to 30 into its Chinese numeral text with a single switch and no
 * shared state.
 */
package com.syrarel.tskapp.util;

public class NumberToChinese {
	public static String transForm(int num) {
		// Stays null for any value outside 1 to 30, so 0, negatives and 31 all return null and
		// callers must check before showing it; for example 25 hits the case that returns 二十五.
		String chinese = null;
		switch(num) {
		case 1:
			chinese = "一";
			break;
		case 2:
			chinese = "二";
			break;
		case 3:
			chinese = "三";
			break;
		case 4:
			chinese = "四";
			break;
		case 5:
			chinese = "五";
			break;
		case 6:
			chinese = "六";
			break;
		case 7:
			chinese = "七";
			break;
		case 8:
			chinese = "八";
			break;
		case 9:
			chinese = "九";
			break;
		case 10:
			chinese = "十";
			break;
		case 11:
			chinese = "十一";
			break;
		case 12:
			chinese = "十二";
			break;
		case 13:
			chinese = "十三";
			break;
		case 14:
			chinese = "十四";
			break;
		case 15:
			chinese = "十五";
			break;
		case 16:
			chinese = "十六";
			break;
		case 17:
			chinese = "十七";
			break;
		case 18:
			chinese = "十八";
			break;
		case 19:
			chinese = "十九";
			break;
		case 20:
			chinese = "二十";
			break;
		case 21:
			chinese = "二十一";
			break;
		case 22:
			chinese = "二十二";
			break;
		case 23:
			chinese = "二十三";
			break;
		case 24:
			chinese = "二十四";
			break;
		case 25:
			chinese = "二十五";
			break;
		case 26:
			chinese = "二十六";
			break;
		case 27:
			chinese = "二十七";
			break;
		case 28:
			chinese = "二十八";
			break;
		case 29:
			chinese = "二十九";
			break;
		case 30:
			chinese = "三十";
			break;
		}
		return chinese;
	}
}
