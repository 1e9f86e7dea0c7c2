/*
 * Shows a payment page in a JavaScript-enabled WebView, loading the URL passed in the
 * "PayActivityUrlString" intent extra. A progress overlay fades in when loading begins and on
 * every link the client intercepts. It fades out when a page finishes or fails.
 * ProgressViewAnimationListener applies the visibility change at the correct end of each fade. The
 * back key steps through the WebView's history before it leaves the screen.
 */
package com.syrarel.tskapp.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.view.GenericHeaderView;

public class PayActivity extends BaseActivity
{
	private GenericHeaderView mGenericHeaderView;
	private WebView mWebView;
	private ProgressBar mMainProgressBar;
	private RelativeLayout mMainProgressBarLayout;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payactivity);
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mWebView = (WebView) findViewById(R.id.course_pay_webview);
		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		mGenericHeaderView.setTitle(getResources()
				.getString(R.string.pay_activity_title));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links load inside this same WebView instead of going to another app, and the
				// overlay is shown for each navigation.
				showProgressView(true);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				hideProgressView(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Hiding on error as well as on finish keeps the overlay from staying up after a
				// failed load.
				hideProgressView(true);
			}
		});
		showProgressView(true);
		String url = getIntent().getStringExtra(
				"PayActivityUrlString");
		mWebView.loadUrl(url);
	}

	private void showProgressView(boolean animated)
	{
		if (animated)
		{
			// Clearing any running fade first lets a show interrupt a hide in progress; the
			// fade-in starts only if the overlay is currently invisible.
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE)
			{
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else
		{
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE)
			{
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideProgressView(boolean animated)
	{
		if (animated)
		{
			// The fade-out starts only while the overlay is visible; the listener sets INVISIBLE
			// when the fade ends, so the overlay stays on screen during the fade.
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE)
			{
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else
		{
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE)
			{
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isProgressViewShown()
	{
		// A running animation counts as shown, so both a fade-in in progress and a fade-out not
		// yet finished return true.
		return mMainProgressBarLayout.getVisibility() == View.VISIBLE
				|| mMainProgressBarLayout.getAnimation() != null;
	}

	/**
	 * Holds the fade direction: for a show it makes the bar and layout visible as the animation
	 * starts, and for a hide it makes them invisible once the animation ends.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener
	{
		boolean mIsShow;

		ProgressViewAnimationListener(boolean show)
		{
			mIsShow = show;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (mIsShow == false)
			{
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (mIsShow == true)
			{
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes to the previous page when there is one; only on the first page does the
			// key reach the default handling.
			if (mWebView.canGoBack())
			{
				mWebView.goBack();
				consumed = true;
			}
		}
		if (consumed)
		{
			return consumed;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
