/*
 * Shows the item's HTML in a full-width WebView with JavaScript enabled and caching off. The
 * string from getHtmlUrl is loaded as markup inside a full-width div that hides horizontal
 * overflow and caps accordion widths at 100%.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syrarel.tskapp.model.LessonHtmlItem;

public class CourseLearnPageHtmlItemView extends CourseLearnPageItemView {

	public CourseLearnPageHtmlItemView(Context context) {
		super(context);
	}
	
	@Override
	protected void onSectionItemLayout() {
		LessonHtmlItem item = (LessonHtmlItem) this.getLessonSectionItem();
		String data = item.getHtmlUrl();
		
		//手机上出现滚动条
		data = "<div style='width:100%; overflow-x:hidden' id='stylewidth'><style>#stylewidth .accordion{max-width:100%;}</style>" + data + "<div>";
		WebView webView = new WebView(this.mContext);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// With a WebViewClient set, followed links load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The asset base URL makes relative paths in the markup resolve against the app's asset
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
		this.addView(webView);
	}
}
