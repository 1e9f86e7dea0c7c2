/*
 * Fetches the feature list from the backend and hands the parsed Feature objects to a callback.
 * requestFeatures issues a GET, handleResponse parses the JSON array into the features field, and
 * handleSucceed passes that field to the callback set by setCallBack.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;
import android.util.Log;

import com.syrarel.tskapp.model.Feature;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class FeatureLoader extends BaseLoader {

    private List<Feature> features;
    private FeatureLoaderCallback callback;

    public FeatureLoader(Context context) {
        super(context);
    }

    private static final String GET_FEATURE_LIST = "%s/feature/list";

    public void setCallBack(FeatureLoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleResponse(String repsonse) {

        JSONArray ja;
        try {
            // The body is parsed with json-simple; a syntax error returns false and leaves
            // features unchanged.
            ja = (JSONArray) JSONValue.parseWithException(repsonse);
            features = pareseFeatures(ja);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds one Feature per array element, and a null array gives an empty list. Each value goes
     * through string concatenation, so a missing key becomes the text "null" rather than a null
     * field.
     */
    public List<Feature> pareseFeatures(JSONArray features_json) {
        List<Feature> features = new ArrayList<Feature>();

        if (features_json != null) {
            for (int i = 0; i < features_json.size(); i++) {
                Feature feature = new Feature();
                JSONObject j_feature = (JSONObject) features_json.get(i);
                try {
                    feature.setDesc("" + j_feature.get("desc"));
                    feature.setFeatureName("" + j_feature.get("featureName"));
                    feature.setFeatureWebUrl("" + j_feature.get("featureWebUrl"));
                    feature.setIconUrl("" + j_feature.get("iconUrl"));
                } catch (Exception e) {
                    Log.e("error", e.getMessage());
                    e.printStackTrace();
                }
                features.add(feature);
            }
        } else {
            return features;
        }
        return features;
    }

    @Override
    public void handleSucceed() {
        // Delivers the list stored by the last parse that handleResponse completed.
        callback.onFeaturesRequestSuccessed(features);
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {

    }

    @Override
    public void handleDestroy() {

    }

    public void requestFeatures() {
        String url = String.format(GET_FEATURE_LIST, BACKEND_SERVICE_HOST);
        setUrl(url);
        executeGet();
    }

    public interface FeatureLoaderCallback {
        void onFeaturesRequestSuccessed(List<Feature> features);
    }

}
