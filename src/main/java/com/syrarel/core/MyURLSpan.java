/*
 * Clickable text span that opens its URL in WebActivity: on click the stored URL is URL-decoded as
 * UTF-8 and passed in the launching intent together with the splash drawable.
 */
package com.syrarel.core;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.syrarel.cordova.WebActivity;
import com.syrarel.tskapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 自定义URLSpan，方便启用webactivity
 *
 */
public class MyURLSpan extends ClickableSpan {
	private String mUrl;
	private Context mContext;

	public MyURLSpan(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(mContext, WebActivity.class);
		try {
			// UTF-8 is a standard charset, so this catch is not expected to run.
			mUrl = URLDecoder.decode(mUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		}
		intent.putExtra(WebActivity.URL_KEY, mUrl);
		intent.putExtra("splashscreen", R.drawable.splash);
		mContext.startActivity(intent);
	}
}
