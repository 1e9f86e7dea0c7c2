/*
 * Hosts a Cordova web view that loads the URL passed in the launching intent. A splash image shows
 * until the first page finishes, and a spinner shows while it loads; both are driven by the page
 * events that Cordova forwards through onMessage. Resume and pause report to the Umeng analytics
 * agent and resume or pause the web view through reflection. On destroy the cache is cleared when
 * the intent asked for it, and the view is stopped and blanked. The back key closes the activity
 * rather than stepping through web history.
 */
package com.syrarel.cordova;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.syrarel.tskapp.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class WebActivity extends CordovaActivity {

    public static final String URL_KEY = "weburl";
    public static final String CLEAR_CACHE_KEY = "clear";

    private boolean mShowSpinner;
    private boolean mClearCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Put into the intent before super.onCreate runs, so the extra is already present when the
        // base class reads it.
        getIntent().putExtra("splashscreen", R.drawable.splash);
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(URL_KEY);
        mClearCache = getIntent().getBooleanExtra(CLEAR_CACHE_KEY, false);
        super.loadUrl(url);
    }

    @Override
    protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
        return super.makeWebViewClient(webView);
    }

    /**
     * Left empty so the splash stays up until onMessage sees onPageFinished and calls the base
     * version directly.
     */
    @Override
    public void removeSplashScreen() {

    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)){
            super.removeSplashScreen();
            spinnerStop();
        } else if ("onPageStarted".equals(id) && !mShowSpinner){
            // mShowSpinner is never reset, so the spinner is started only on the first page start
            // of this activity.
            mShowSpinner = true;
            spinnerStart("提示", "页面加载中...");
        }
        return super.onMessage(id, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClearCache) appView.clearCache(true);
        if (appView != null) {
            appView.stopLoading();
            appView.loadData("<a></a>", "text/html", "utf-8");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        callHiddenWebViewMethod("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        callHiddenWebViewMethod("onPause");
    }


    // Invokes a public no-argument WebView method such as onResume/onPause via reflection
    private void callHiddenWebViewMethod(String name){
        if (appView != null){
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(this.appView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
