/*
 * Integer codes for the content type of a page; 7 is unused, so code that maps these values must
 * not assume a contiguous range.
 */
package com.syrarel.constant;

/**
 * 页面类型
 */
public class PageType {

	public static final int TITLE = 1;
	public static final int TEXT = 2;
	public static final int PIC = 3;
	public static final int VIDEO = 4;
	public static final int AUDIO = 5;
	public static final int PRACTICE = 6;
	public static final int HTML = 8;
	public static final int FLASH = 9;

}
