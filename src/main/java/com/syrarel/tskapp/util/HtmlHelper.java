package com.syrarel.tskapp.util;

import android.text.Html;

public class HtmlHelper {

	/**
	 * The styled text of an HTML fragment; null gives "".
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String html) {
		return html == null ? "" : Html.fromHtml(html);
	}
}
