/*
 * Cordova plugin that lets page script read and change the logged-in user. Each call first makes
 * sure the manager factory exists, then reads the current user from the account manager where it
 * is needed. "login" returns the unescaped credentials to the calling activity as result code 10.
 * "update" and "updatepassword" broadcast UPDATE_USER and close the page. Status and user queries
 * answer through the callback. "class" does nothing, and every branch returns the base execute
 * result.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;

import com.syrarel.constant.IntentAction;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.EscapeUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListener extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        ManagerFactory.checkManagerFactory(cordova.getActivity());
        if (action.equals("login")) {
            login(args);
        } else if (action.equals("update")) {
            cordova.getActivity().sendBroadcast(new Intent(IntentAction.UPDATE_USER));
            cordova.getActivity().finish();
        } else if (action.equals("class")) {

        } else if (action.equals("active")) {
            cordova.getActivity().finish();
        } else if (action.equals("getLoginStatus")) {
            UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
            // Answers 1 when a user is stored and 0 when there is none.
            callbackContext.success(user != null ? 1 : 0);
        } else if (action.equals("getUser")) {
            UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
            // With no user the page receives an empty JSON object instead of an error.
            JSONObject message = new JSONObject(user != null ? user.userJsonStr() : "{}");
            callbackContext.success(message);
        } else if (action.equals("updatepassword")) {
            UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
            if (args != null && args.length() > 0) {
                // Expects a logged-in user; the first argument becomes the new password on the
                // stored user object.
                user.setPassword(args.getString(0));
                cordova.getActivity().sendBroadcast(new Intent(IntentAction.UPDATE_USER));
                cordova.getActivity().finish();
            }
        }
        return super.execute(action, args, callbackContext);
    }

    private void login(JSONArray args) {
        if (args != null && args.length() > 0) {
            try {
                String loginname = EscapeUtil.unescape(args.getString(0));
                // Reads the second argument too, so a one-element array throws JSONException; that
                // path logs it and finishes without setting a result.
                String password = EscapeUtil.unescape(args.getString(1));
                Intent data = new Intent();
                data.putExtra("loginname", loginname);
                data.putExtra("password", password);
                // The credentials go back, with result code 10, to whichever activity started this
                // one for a result.
                cordova.getActivity().setResult(10, data);
                cordova.getActivity().finish();
            } catch (JSONException e) {
                e.printStackTrace();
                cordova.getActivity().finish();
            }
        } else {
            cordova.getActivity().finish();
        }
    }
}
