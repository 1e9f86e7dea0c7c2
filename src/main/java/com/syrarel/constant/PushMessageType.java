/*
 * Integer codes that identify the kind of a pushed message; a handler switching on them must cover
 * 0 and 10 as well as 1 to 6, since the range has gaps.
 */
package com.syrarel.constant;

public final class PushMessageType {
	/**
	 * 课堂存在通知
	 */
	public static final int CLASSNOTIFY = 1;
	/**
	 * 作业通知
	 */
	public static final int WORKNOTIFY = 2;
	/**
	 * 考试通知
	 */
	public static final int EXAMNOTIFY = 3;
	/**
	 * 系统通知
	 */
	public static final int SYSTEMNOTIFY = 4;
	/**
	 * 班级留言通知
	 */
	public static final int CLASSMESSAGENOTIFY = 5;
	/**
	 * 课程更新通知
	 */
	public static final int COURSES_UDPATE = 6;

	/**
	 * 新闻中心更新
	 */

	public static final int NEWS = 10;
	/**
	 * 账号在其它地方登录的通知
	 */
	public static final int ACCOUNT_LOGIN_WITH_OTHER_WHERE = 0;
}
