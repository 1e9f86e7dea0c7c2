// Stand-in for Cordova 3.x CordovaWebView: a WebView whose page reaches the plug-ins of res/xml/config.xml through _cordovaNative.exec.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CordovaWebView extends WebView {

    private final CordovaInterface cordova;
    /** Feature name to plug-in class name, and to the plug-in made on its first call. */
    private final HashMap<String, String> pluginClasses = new HashMap<String, String>();
    private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public CordovaWebView(Context context) {
        super(context);
        cordova = (CordovaInterface) context;
        getSettings().setJavaScriptEnabled(true);
        loadConfig(context);
        addJavascriptInterface(new ExposedJsApi(), "_cordovaNative");
    }

    /** The page's bridge: runs each call on the UI thread; results go back through callbackFromNative. */
    public class ExposedJsApi {

        @JavascriptInterface
        public String exec(final String service, final String action, final String callbackId, final String arguments) {
            // Queues the call for the UI thread and returns "" at once; Cordova's bridge runs the
            // plug-in on the JavaScript bridge thread and returns the queued results.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CordovaWebView.this.exec(service, action, callbackId, arguments);
                }
            });
            return "";
        }
    }

    private void loadConfig(Context context) {
        XmlResourceParser xml = context.getResources().getXml(
                context.getResources().getIdentifier("config", "xml", context.getPackageName()));
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("feature")) {
                    feature = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginClasses.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            xml.close();
        }
    }

    /** Runs action of the plug-in registered as service, on the UI thread. */
    void exec(String service, String action, String callbackId, String arguments) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        try {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).newInstance();
                plugin.cordova = cordova;
                plugin.webView = this;
                plugins.put(service, plugin);
            }
            if (!plugin.execute(action, new JSONArray(arguments), callbackContext)) {
                callbackContext.send(false, 7, "\"Invalid action\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, an unregistered service included, is reported as status 9; Cordova's
            // plug-in manager reports that case as class not found and bad arguments as a JSON
            // error.
            callbackContext.send(false, 9, JSONObject.quote(String.valueOf(e)));
        }
    }
}
