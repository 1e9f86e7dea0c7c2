package com.syrarel.tskapp.util;

public class ApplicationSettings {

	/**
	 * The preference file holding the BankAppSharedPreferenceKey... settings.
	 */
	public static final String SHARED_USER_PREFERNECE_NAME = "BankAppSharedPreference";
}
