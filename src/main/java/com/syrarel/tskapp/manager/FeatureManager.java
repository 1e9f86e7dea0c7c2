/*
 * Fetches the feature list through a FeatureLoader and hands the result to the caller. The loader
 * and its listener are built on the first request and reused after that. Each request overwrites
 * mCallback, which the listener reads when results arrive.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.loader.FeatureLoader;
import com.syrarel.tskapp.model.Feature;

import java.util.List;

public class FeatureManager {
	private Context context;
	private FeatureLoader featureLoader;

	private FeatureManagerCallback mCallback;

	public FeatureManager(Context context) {
		this.context = context;
	}

	public void requestFeatures(FeatureManagerCallback callback) {
		mCallback = callback;
		if (featureLoader == null) {
			featureLoader = new FeatureLoader(context);
			featureLoader
					.setCallBack(new FeatureLoader.FeatureLoaderCallback() {

						@Override
						public void onFeaturesRequestSuccessed(
								List<Feature> features) {
							// Only the success result is relayed from this listener.
							mCallback.onRequestFeaturesSuccess(features);
						}
					});

		}
		featureLoader.requestFeatures();
	}

	public interface FeatureManagerCallback {
		public void onRequestFeaturesSuccess(List<Feature> features);

		public void onRequestFeaturesFail(String error);
	}
}
