package com.syrarel.core;

/**
 * 常量
 */
public final class Constant {

	/**
	 * 提交文本的限制内容大小
	 */
	public static final int TEXTSIZE = 500;

	/**
	 * 录音语音文件大小
	 */
	public static final int RECORD_AUDIO_SIZE = 300;

}
