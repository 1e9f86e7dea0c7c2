/*
 * Cordova plugin that lets page script steer the hosting activity. "back" steps back in web
 * history, or closes the activity when there is no history. "forward" steps ahead only when that
 * is possible. "finish" closes the activity. Any other action does nothing, and every action falls
 * through to the base execute, whose result is returned.
 */
package com.syrarel.cordova.listener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppListener extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("back")) {
            goBack();
        } else if (action.equals("forward")) {
            goForward();
        } else if (action.equals("finish")) {
            cordova.getActivity().finish();
        }
        return super.execute(action, args, callbackContext);
    }

    protected void goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        }else {
            cordova.getActivity().finish();
        }
    }

    protected void goForward() {
        if (this.webView.canGoForward()) {
             this.webView.goForward();
        }
    }
}
