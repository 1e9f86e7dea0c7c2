// Stand-in for Cordova 3.x CallbackContext: hands a plug-in's result to the page's cordova.callbackFromNative.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /** status is Cordova's PluginResult status: 1 OK, 7 invalid action, 9 error. */
    void send(boolean success, int status, String message) {
        if (finished) {
            return;
        }
        finished = true;
        webView.loadUrl("javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + ","
                + status + ",[" + message + "],false);");
    }

    public void success(int message) {
        send(true, 1, String.valueOf(message));
    }

    public void success(JSONObject message) {
        send(true, 1, message.toString());
    }
}
