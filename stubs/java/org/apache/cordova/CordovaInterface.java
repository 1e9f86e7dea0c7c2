// Stand-in for Cordova 3.x CordovaInterface: what a plug-in and the web view client reach of their host.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();

    Object onMessage(String id, Object data);
}
