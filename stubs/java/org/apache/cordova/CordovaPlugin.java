// Stand-in for Cordova 3.x CordovaPlugin.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has no initialize or pluginInitialize method, unlike Cordova's class; CordovaWebView.exec sets
 * the two fields directly.
 */
public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
