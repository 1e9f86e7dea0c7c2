package com.syrarel.tskapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.ViewUtil;
import com.syrarel.tskapp.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's activities: sets the factory's context, keeps the current user and joins the
 * application's activity list. It adds no content, so subclasses may still request window features.
 */
public class BaseActivity extends Activity {
	/**
	 * The cached user, or null when nobody is logged in.
	 */
	protected UserInfo mUser;
	private MyDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ManagerFactory.checkManagerFactory(this);
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		TskApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A login elsewhere in the app replaces the user object.
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		TskApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new MyDialog(this, R.style.myDialogTheme, ViewUtil.inflate(this, null, R.layout.commen_load_layout));
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}
}
