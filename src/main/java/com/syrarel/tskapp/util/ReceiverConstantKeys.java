/*
 * Holds four fixed string keys, each value starting with receiver_ and ending with _key, so every
 * user of a key refers to one shared constant.
 */
package com.syrarel.tskapp.util;

public class ReceiverConstantKeys {
    public static final String COURSE_PROGRESS_KEY = "receiver_courseprogress_key";
    public static final String CLASS_HOMEWORK_KEY = "receiver_homework_key";
    public static final String CLASS_HOMEWORK_STATE_KEY = "receiver_homework_state_key";
    public static final String ATTENDANCE_KEY = "receiver_attendance_key";
}
