/*
 * Holds the app's custom permission name for JPush messages.
 */
package com.syrarel.tskapp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.syrarel.tskapp.permission.JPUSH_MESSAGE";
    }
}
