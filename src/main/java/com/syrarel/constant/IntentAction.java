/*
 * Holds the action strings of broadcasts sent within the app; a receiver matches only when its
 * filter uses exactly the same string.
 */
package com.syrarel.constant;

/**
 * intent广播常量
 */
public final class IntentAction {
	public static final String NETWORK_CONNECTED = "com.syrarel.intent.network.connected";
	public static final String NETWORK_DISCONNECTED = "com.syrarel.intent.network.disconnected";
	public static final String APP_UPDATE = "com.syrarel.intent.app.checkupdate";
	public static final String LOGIN_WITH_OTHER_WHERE = "com.syrarel.intent.loginwithotherwhere";
	/**
	 * UserListener sends this after a user update or a password change.
	 */
	public static final String UPDATE_USER = "com.syrarel.intent.updateuser";
}
