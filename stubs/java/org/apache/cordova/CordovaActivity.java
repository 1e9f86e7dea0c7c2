// Stand-in for Cordova 3.x CordovaActivity: hosts a CordovaWebView, with a splash screen and a loading spinner.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class CordovaActivity extends Activity implements CordovaInterface {

    protected CordovaWebView appView;

    private Dialog splashDialog;
    private ProgressDialog spinnerDialog;

    public Activity getActivity() {
        return this;
    }

    protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
        return new CordovaWebViewClient(this);
    }

    /** Makes the web view on the first call, showing the intent's "splashscreen" drawable until the page is loaded. */
    public void loadUrl(String url) {
        if (appView == null) {
            appView = new CordovaWebView(this);
            appView.setWebViewClient(makeWebViewClient(appView));
            setContentView(appView);
            int splash = getIntent().getIntExtra("splashscreen", 0);
            if (splash != 0) {
                splashDialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
                splashDialog.getWindow().setBackgroundDrawableResource(splash);
                splashDialog.show();
            }
        }
        appView.loadUrl(url);
    }

    public void removeSplashScreen() {
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /**
     * Returns null for every id and acts on none, unlike Cordova's CordovaActivity, which handles
     * messages such as "splashscreen", "spinner" and "exit".
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public void spinnerStart(String title, String message) {
        spinnerStop();
        spinnerDialog = ProgressDialog.show(this, title, message, true, true);
    }

    public void spinnerStop() {
        if (spinnerDialog != null) {
            spinnerDialog.dismiss();
            spinnerDialog = null;
        }
    }
}
