/*
 * Loads the native "jniutil" library when the class is first initialized, exposes native getters
 * that return host strings, and keeps upload path patterns with two %s placeholders each.
 */
package com.syrarel.tskapp.util;

public class JNIUtil {

    static {
        System.loadLibrary("jniutil");
    }

    public static native String getHost();

    public static native String getWebHost();

    public static native String getQiNiuDomain();
    public static native String getUploadUrl(String str);
    public static native String getAliHost();
    public static native String getServerHost();
	public static final String SPOKEN_UPLOAD_URL = "spokenHomework/%s/%s";
	public static final String MESSAGE_UPLOAD_URL = "messages/%s/%s";
	public static final String RECORD_COUNT_UPLOAD_URL = "recordCount/%s/%s";
	
	
}
