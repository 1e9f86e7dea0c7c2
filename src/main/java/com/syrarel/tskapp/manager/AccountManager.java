/*
 * Keeps the signed-in user for the app and runs the login flow through an AccountLoader. The user
 * is read from an ACache entry keyed by UserInfo's simple class name when the manager is built,
 * and is written back to that key after a successful login. performLogin starts a request, and the
 * loader's listener later reports success or failure to the caller's AccountManagerCallback. The
 * listener clears the loader at the end of either outcome, so the next login builds a fresh
 * loader. performReset clears the push alias and tags, the cached entry and the in-memory user.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.tskapp.loader.AccountLoader;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.afinal.simplecache.ACache;

public class AccountManager {

	private Context mContext;

	/**
	 * Null after a reset or a failed login. It is replaced by a fresh object at the start of each
	 * login.
	 */
	private UserInfo user;

	private AccountLoader mAccountLoader;
	private AccountManagerCallback mAccountManagerCallback;
	/**
	 * True from the start of performLogin until the loader reports success or failure.
	 */
	private boolean mLogin;

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public AccountManager(Context context) {
		mContext = context;
		// The same cache key is used by updateUser, performReset and the login-failure path, so
		// all of them must stay in step.
		user = (UserInfo) ACache.get(mContext).getAsObject(
				UserInfo.class.getSimpleName());
	}

	public void addClass() {
	}

	public void performReset() {
		// Needs a non-null user. This sets the alias to the user ID and passes an empty tag set.
		JPushInterface
				.setAliasAndTags(mContext, user.getUserID(), new HashSet());

		user = null;
		ACache.get(mContext).remove(UserInfo.class.getSimpleName());
	}

	public void performLogin(String loginName, String password,
			final AccountManagerCallback callback) {
		mAccountManagerCallback = callback;

		// The new object holds only the name and password, and any user restored from the cache is
		// dropped here.
		user = new UserInfo();
		user.setLoginName(loginName);
		user.setPassword(password);

		mLogin = true;

		// When a loader already exists, its running request is cancelled before the new one is
		// sent on the same loader.
		if (mAccountLoader == null) {
			mAccountLoader = new AccountLoader(mContext);
			mAccountLoader
					.setAccountLoaderCallback(new AccountLoader.AccountLoaderCallback() {
						@Override
						public void onTagsSuccessed(Set<String> mTags) {
						}

						@Override
						public void onLoginSucceed() {
							mLogin = false;

							Map<String, String> map = new HashMap<String, String>();
							map.put("userId", user.getUserID());
							map.put("userName", user.getName());
							MobclickAgent.onEvent(mContext, "LOGIN", map);

							// Saves the current user on a background thread before the caller is
							// told.
							updateUser();

							Map<String, Object> userMap = new HashMap<String, Object>();
							userMap.put("operationType", 1);
							userMap.put("operationContent", "用户登陆");
							userMap.put("operationDate", Calendar.getInstance()
									.getTime());
							LogUtil.writeLog(userMap);

							if (mAccountManagerCallback != null) {
								mAccountManagerCallback.onLoginSucceed();
							}

							// Clearing the loader makes the next performLogin build a new loader
							// and listener.
							mAccountLoader = null;
						}

						@Override
						public void onTagsFail(String error) {
						}

						@Override
						public void onLoginFail(String error) {
							mLogin = false;
							if (mAccountManagerCallback != null) {
								mAccountManagerCallback.onLoginFail(error);
							}

							// The caller is notified before the cache entry and user are cleared,
							// so getUser() still returns the attempted user inside onLoginFail.
							ACache.get(mContext).remove(
									UserInfo.class.getSimpleName());
							user = null;

							mAccountLoader = null;
						}
					});
		} else {
			mAccountLoader.cancel();
		}

		mAccountLoader.requestLogin(user.getLoginName(), user.getPassword());
	}

	public void updateUser() {
		new Thread() {
			@Override
			public void run() {
				// Reads the user field when the thread runs, not when updateUser is called. The
				// old entry is removed before the new one is put.
				ACache.get(mContext)
						.remove(UserInfo.class.getSimpleName());
				ACache.get(mContext).put(UserInfo.class.getSimpleName(),
						user);
			}
		}.start();
	}

	public void cancel() {
		if (mAccountLoader != null) {
			mAccountLoader.cancel();
		}
	}

	public boolean isLoginProgress() {
		return mLogin;
	}

	public interface AccountManagerCallback {

		public void onLoginSucceed();

		public void onLoginFail(String error);

		public void onTagsSuccessed(Set<String> mTags);

		public void onTagsFail(String error);

	}

}
