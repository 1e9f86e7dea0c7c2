/*
 * Collects request URLs: page and action links under the fixed APP_DOMAIN, and, in
 * HomeWorkConstsKey, homework, resource and exam endpoints under LEI_HOST from JNIUtil.getHost.
 * Values containing %s are String.format templates filled in the order their placeholders appear.
 * Values ending in userToken= expect the token appended.
 */
package com.syrarel.tskapp.util;

/**
 * Web 应用链接请求URL
 *
 */
public class WebURLConstans {
	/**
	 * Read once when the class loads; the nested URLs append "lei/user/..." with no slash of their
	 * own, so the host string supplies it.
	 */
	public static final String LEI_HOST = JNIUtil.getHost();

	/**
	 * Has no trailing slash, since every path added to it begins with "/".
	 */
	public static final String APP_DOMAIN = "http://apps.courseapp.example";

	/**
	 * Register, forgotten-password, profile, card activation and join-class links are full page
	 * addresses with nothing to fill in.
	 */
	public static final String REGISTER = APP_DOMAIN
			+ "/views/jsp/account/register.jsp";

	public static final String FORGETPWD = APP_DOMAIN
			+ "/views/jsp/findpassword.jsp";

	public static final String PERSONAL = APP_DOMAIN
			+ "/views/jsp/account/profile.jsp";

	public static final String ACTIVITY = APP_DOMAIN
			+ "/views/jsp/activeCard.jsp";

	/**
	 * Has no placeholder and no token parameter, unlike the class actions that follow.
	 */
	public static final String JOIN_CLASS = APP_DOMAIN
			+ "/views/jsp/joinClass.jsp";
	
	/**
	 * Unlike the JSP links above, this path has no file extension.
	 */
	public static final String UPDATE_NOTIFY = APP_DOMAIN
			+  "/about/updateNotice";
	
	//功能比较
	public static final String FEATURE_CONTENT = APP_DOMAIN
			+ "/views/jsp/about/compare.html";
	//功能使用说明
	public static final String FEATURE_USE_DESC = APP_DOMAIN
			+ "/views/jsp/about/functionInstruction.html";
	
	//退出班级
	public static final String EXIT_CLASS = APP_DOMAIN
			+ "/class/dealQuitClass?mobileTag=true&userToken=";
	//取消退出班级
	public static final String CANCEL_EXIT_CLASS = APP_DOMAIN
			+ "/class/cancelQuitClass?mobileTag=true&userToken=";
	//重新申请退出班级
	public static final String CANCEL_REAPPLY_EXIT_CLASS = APP_DOMAIN
			+ "/class/reapplyExistClass?mobileTag=true&userToken=";
	//取消申请加入班级
	public static final String CANCEL_JOIN_CLASS = APP_DOMAIN
			+ "/class/dealQuitClass?mobileTag=true&userToken=";
	//重新提交加入班级申请 
	public static final String CANCEL_REAPPLY_JOIN_CLASS = APP_DOMAIN
			+ "/class/reApplyClass?mobileTag=true&userToken=";
	//班级信息
	public static final String CLASS_INFO = APP_DOMAIN
			+ "/class/classInfo/%s";
	
	/**
	 * Groups the endpoints built on LEI_HOST, separate from those on APP_DOMAIN.
	 */
	public static final class HomeWorkConstsKey {
		/**
		 * Fill classID first, then userID.
		 */
		public static final String HOMEWORK_LIST_REQUEST_URL = LEI_HOST
				+ "lei/user/homework.do?operation=homeworkList&classID=%s&userID=%s";
		public static final String RESOURCE_LIST_REQUEST_URL = LEI_HOST
				+ "lei/user/resource.do?operation=contentList&classID=%s";
		/**
		 * Takes three values in order: classID, userID, orgID.
		 */
		public static final String EXAM_LIST_REQUEST_URL = LEI_HOST
				+ "lei/user/exam.do?operation=examList&classID=%s&userID=%s&orgID=%s";

		public static final String HOMEWORK_REQUEST_URL = LEI_HOST
				+ "lei/user/homework.do?operation=homeworkDetail&homeworkID=%s&userID=%s";
		public static final String RESOURCE_REQUEST_URL = LEI_HOST
				+ "lei/user/resource.do?operation=contentDetail&classID=%s&contentID=%s";
		/**
		 * The order is examID, userID, classID, which differs from the list URL's order.
		 */
		public static final String EXAM_REQUEST_URL = LEI_HOST
				+ "lei/user/exam.do?operation=examDetail&examID=%s&userID=%s&classID=%s";

		/**
		 * Submit and back-out URLs carry no %s and are used as they stand.
		 */
		public static final String HOMEWORK_SUBMIT = LEI_HOST
				+ "lei/user/homework.do?operation=saveHomework";
		public static final String HOMEWORK_BACK = LEI_HOST
				+ "lei/user/homework.do?operation=backoutHomework";
		/**
		 * Fill homeworkID first, then classID.
		 */
		public static final String DEL_SPOKENHOMEWORK_URL = LEI_HOST
				+ "lei/user/homework.do?operation=deleteHomework&homeworkID=%s&classID=%s";
	}

}
