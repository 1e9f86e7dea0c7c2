package com.syrarel.tskapp.loader;

import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONObject;

public class PayLoader extends BaseLoader {
	public interface PayLoaderCallback {
		public void onPaySucceed(String order);

		public void onPayFail(String reason);
	}

	private static final String PAY_REQUEST_FORMAT = "%s/order";

	private String mOrder;
	private String mUserId;
	private PayLoaderCallback mPayLoaderCallback;

	public PayLoader(Context context) {
		super(context);
	}

	public void setPayLoaderCallback(PayLoaderCallback callback) {
		mPayLoaderCallback = callback;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	@SuppressWarnings("unchecked")
	public void requestOrder(String courseId) {
		// Cleared first, so a reply that is not kept makes handleSucceed report onPayFail(null).
		mOrder = null;

		setUrl(String.format(PAY_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
		JSONObject obj = new JSONObject();
		obj.put("userid", mUserId);
		obj.put("courseid", courseId);
		StringWriter out = new StringWriter();
		try {
			obj.writeJSONString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String jsonText = out.toString();

		executePost(jsonText);
	}

	@Override
	public boolean handleResponse(String repsonse) {
		if ((repsonse != null) && (repsonse.length() > 0)
				&& repsonse.startsWith("https://")) {
			mOrder = new String(repsonse);
		}
		return true;
	}

	@Override
	public void handleSucceed() {
		if (mPayLoaderCallback != null) {
			if (mOrder == null) {
				mPayLoaderCallback.onPayFail(null);
			} else {
				mPayLoaderCallback.onPaySucceed(mOrder);
			}
		}
	}

	@Override
	public void handleCancel() {
	}

	@Override
	public void handleFail() {
		if (mPayLoaderCallback != null) {
			mPayLoaderCallback.onPayFail(null);
		}
	}

	@Override
	public void handleDestroy() {
		mOrder = null;
	}
}
