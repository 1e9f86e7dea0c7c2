/*
 * Forwards order requests to a single PayLoader that is built on first use with the account's
 * token and user id, and passes its success or failure to whichever PayManagerCallback was given
 * last.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.loader.PayLoader;

public class PayManager {

	public interface PayManagerCallback {
		public void onPaySucceed(String prepayId);
		public void onPayFail(String error);
	}
	
	private Context mContext;
	private PayLoader mPayLoader;
	private PayManagerCallback mPayManagerCallback;
	
	public PayManager(Context context) {
	
		mContext = context;
	}	
	
	public void requestOrder(String id, PayManagerCallback payManagerCallback) {
		
		// The callback is replaced before each request, so a still-pending result from an earlier
		// order goes to the newest callback.
		mPayManagerCallback = payManagerCallback;
		
		if(mPayLoader== null){
			
			mPayLoader = new PayLoader(mContext);
			AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
			// Token and user id are read only when the loader is built, so later account changes
			// do not reach it.
			mPayLoader.setToken(accountManager.getUser().getToken());
			mPayLoader.setUserId(accountManager.getUser().getUserID());
			mPayLoader.setPayLoaderCallback(new PayLoader.PayLoaderCallback() {
				
				@Override
				public void onPaySucceed(String prepayId) {
					
					if (mPayManagerCallback != null) {
						mPayManagerCallback.onPaySucceed(prepayId);
					}
				}
				
				@Override
				public void onPayFail(String info) {
					
					if (mPayManagerCallback != null) {
						mPayManagerCallback.onPayFail(info);
					}
				}
			});
		}
		
		mPayLoader.requestOrder(id);
		
	}	



}
