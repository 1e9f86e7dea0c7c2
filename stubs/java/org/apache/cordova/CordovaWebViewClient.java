// Stand-in for Cordova 3.x CordovaWebViewClient: tells the host when a page starts and finishes.
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

    protected final CordovaInterface cordova;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        cordova.onMessage("onPageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        cordova.onMessage("onPageFinished", url);
    }
}
