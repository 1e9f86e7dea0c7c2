/*
 * Shows a login form whose confirm button checks that name and password are non-empty, fades in a
 * progress layer and hands the credentials to the account manager from ManagerFactory. Success
 * opens MainActivity and finishes this screen, while failure hides the layer and shows an alert.
 * The register button and forgetPassword open WebActivity with request code 10, and a result of 10
 * carrying both a loginname and a password extra fills the two fields. showZhezhaoceng is set by
 * showProgressView and cleared by hideProgressView, and it decides whether Back cancels the
 * pending login or ends the process.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrarel.cordova.WebActivity;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.ViewUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.Set;

public class LoginActivity extends BaseActivity {

	//头文件加页面
	private GenericHeaderView mGenericHeaderView;
	// 登录名
	private EditText mLoginNameEditText;
	// 登录密码
	private EditText mLoginPasswordEditText;
    //IP
	private EditText mIPEditText;
	// 确定按钮
	private Button mLoginConfirmButton;
	// 注册按钮
	private Button mRegisterButton;
	// 进度条
	private ProgressBar mLoginProgressBar;
	// 进度条布局
	private RelativeLayout mLoginProgressBarLayout;
	
	/**
	 * 表识调用 onWindowFocus() 之前是否已初始化
	 */
	private boolean mInitilized;

	/**
	 * 是否正在显示遮罩层
	 */
	private boolean showZhezhaoceng;
	//设备标识
    private String devicetoken;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The window feature has to be requested before setContentView adds content, because the
		// framework rejects feature requests after that point.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginactivity);
		devicetoken = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		//头文件加页面
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(
				R.string.login_activity_title));

		mLoginNameEditText = (EditText) findViewById(R.id.login_name_text_edit);
		mLoginPasswordEditText = (EditText) findViewById(R.id.login_password_text_edit);
		mLoginConfirmButton = (Button) findViewById(R.id.login_confirm_button);
		mRegisterButton = (Button) findViewById(R.id.register_button);
		mIPEditText = (EditText) findViewById(R.id.login_ip);
		ViewUtil.setViewFocus(mLoginNameEditText, true);
		mLoginProgressBarLayout = (RelativeLayout) findViewById(R.id.login_progress_bar_layout);
		mLoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
        //注册
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(LoginActivity.this,WebActivity.class);
                // Request code 10 matches the check in onActivityResult, so a page that returns
                // result code 10 with credentials fills in this form.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("clear",true);
                i.putExtra("weburl","http://apps.example/views/jsp/account/register.jsp");
                startActivityForResult(i,10);

			}
		});
		// 登录事件
		mLoginConfirmButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {

				// Both fields lose focus while a request may be running; hideProgressView gives it
				// back through setFocus.
				ViewUtil.setViewFocus(mLoginNameEditText, false);
				ViewUtil.setViewFocus(mLoginPasswordEditText, false);
				// 显示遮罩层
				showProgressView();

				String loginName = mLoginNameEditText.getText().toString();
				final String password = mLoginPasswordEditText.getText().toString();

				// The empty checks run after the progress layer was already shown, so each
				// rejecting branch must call hideProgressView. For example, an empty name gives a
				// toast, and the layer fades out again.
				if (loginName.equals("")){
					Toast.makeText(LoginActivity.this, "请输入用户名！", Toast.LENGTH_LONG).show();
					hideProgressView();
				}else if (password.equals("")){
					Toast.makeText(LoginActivity.this, "请输入密码！", Toast.LENGTH_LONG).show();
					hideProgressView();
				}else{

					ViewUtil.hideKeyBoard(LoginActivity.this);

					AccountManager accountManager = ManagerFactory.managerFactory()
							.accountManager();
					// The result arrives through the callback. On success, MainActivity is started
					// and this activity finishes, so Back from the main screen does not return to
					// the form.
					accountManager.performLogin(loginName, password,
							new AccountManager.AccountManagerCallback() {

								@Override
								public void onLoginSucceed() {
									Intent intent = new Intent(LoginActivity.this,
											MainActivity.class);
									startActivity(intent);
									LoginActivity.this.finish();

								}

								@Override
								public void onLoginFail(String message) {
									hideProgressView();
									// A failure without a message is reported with the
									// no-connection text from resources.
									if (message == null) {
										message = getResources()
												.getString(
														R.string.login_error_message_no_connection);
									}
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											LoginActivity.this);
									dialog.setMessage(message);
									dialog.setTitle(R.string.login_error_title);
									dialog.setPositiveButton(R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The layer was already hidden on failure; this call
													// mainly restores focus and keeps showZhezhaoceng
													// false.
													hideProgressView();
													dialog.dismiss();
												}
											});
									dialog.create().show();

								}


								// The tag callbacks are left empty because this screen only reacts
								// to login success and failure.
								@Override
								public void onTagsSuccessed(Set<String> mTags) {

								}

								@Override
								public void onTagsFail(String errorMessages) {

								}
							});

				}

			}
		});
	}

	/**
	 * 设置输入框焦点
	 */
	private void setFocus() {
		// Re-enables focus on both fields, then puts the cursor in the password field.
		ViewUtil.setViewFocus(mLoginPasswordEditText, true);
		ViewUtil.setViewFocus(mLoginNameEditText, true);
		mLoginPasswordEditText.requestFocus();
	}

	/**
	 * 判断当前是否有网络连接
	 * 
	 * @return
	 */
	public boolean isNetworkAvailable() {
		// Returns false when there is no connectivity service or no active network; a network that
		// is still connecting counts as available.
		boolean isAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				isAvailable = info.isConnectedOrConnecting();
			}
		}
		return isAvailable;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当正在显示遮罩层时，如果按返回键，则取消登录请求
		if (showZhezhaoceng && keyCode == KeyEvent.KEYCODE_BACK) {
			ManagerFactory.managerFactory().accountManager().cancel();
			hideProgressView();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 否则按返回键退出程序
			System.gc();
			System.exit(0);
		}

		// Keys other than Back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 窗口获得焦点时重置初始化标识
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mInitilized) {
			mInitilized = false;
		}
	}

	/**
	 * 显示遮罩层
	 */
	private void showProgressView() {
		// The flag is set before the visibility check, so Back cancels the login even when the
		// layer was already visible. clearAnimation stops a running fade so that show and hide
		// calls in quick succession do not overlap.
		showZhezhaoceng = true;
		mLoginProgressBarLayout.clearAnimation();
		if (mLoginProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					true));
			mLoginProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * 隐藏遮罩层
	 */
	private void hideProgressView() {
		// A fade-out only starts when the layout is VISIBLE. The views turn INVISIBLE only when
		// the fade ends, so the layer stays on screen during the fade.
		setFocus();
		showZhezhaoceng = false;

		mLoginProgressBarLayout.clearAnimation();
		if (mLoginProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					false));
			mLoginProgressBarLayout.startAnimation(animation);
		}
	}
	//忘记密码
	public void forgetPassword(View v){
		Intent intent=new Intent(LoginActivity.this,WebActivity.class);
		// This shares request code 10 with registration, so the same onActivityResult path can
		// fill the fields.
		intent.putExtra("splashscreen",R.drawable.splash);
		intent.putExtra("clear",true);
		intent.putExtra("weburl","http://apps.example/views/jsp/findpassword.jsp");
		startActivityForResult(intent,10);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must be 10, and both extras must be present;
		// otherwise the fields keep their current text.
		if(requestCode==10 && resultCode==10){
			String loginname=null;
			if(data.hasExtra("loginname")){
				loginname=data.getStringExtra("loginname");
			}
			String password=null;
			if(data.hasExtra("password")){
				password=data.getStringExtra("password");
			}
			if(loginname!=null && password!=null){
				mLoginNameEditText.setText(loginname);
				mLoginPasswordEditText.setText(password);
			}
		}
	}

	/**
	 * With mIsShow true, the views are made visible when the fade-in starts. With it false, they
	 * are hidden when the fade-out ends, so both fades run on a visible layout.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mLoginProgressBar.setVisibility(View.INVISIBLE);
				mLoginProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mLoginProgressBar.setVisibility(View.VISIBLE);
				mLoginProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}

	}
}
