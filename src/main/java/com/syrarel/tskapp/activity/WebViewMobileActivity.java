/*
 * Hosts a web page in a WebView and exposes this activity to the page's JavaScript under the name
 * "tskapp", so the page can drive navigation, log in, join a class, save profile fields and
 * refresh course data. onCreate reads the url, about and login extras, sets up the view through
 * initWebView and loads the url. The WebViewClient keeps non-http links and links on the app's
 * host inside the view and hands other web links to an external viewer. Both the header back
 * button and the hardware back key step back through the WebView history first; otherwise they
 * close the screen, opening LoginActivity or setting a result for the caller depending on the
 * extras. Closing through onFinish destroys the WebView and sets the field to null, so nothing may
 * touch it afterwards.
 */
package com.syrarel.tskapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.StoreManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.ViewUtil;
import com.syrarel.tskapp.util.WebURLConstans;
import com.syrarel.tskapp.view.GenericHeaderView;
import com.syrarel.tskapp.widget.MyDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose public bridge methods run on the WebView's JavaBridge thread rather than the UI
 * thread, which is why most of them post their view work through runOnUiThread.
 */
public class WebViewMobileActivity extends BaseActivity {

	/**
	 * Lets the anonymous WebChromeClient call setTitle and setProgress on this activity.
	 */
	protected final Activity activity = this;
	/**
	 * url is the first page loaded; devicetoken holds the device's Android ID string read once in
	 * onCreate.
	 */
	private String url, devicetoken;
	private WebView webView;
	/**
	 * Raw intent extras; the code only ever checks whether each one is null.
	 */
	private Object about, noLogin;
	private RelativeLayout mRLayout;
	private GenericHeaderView mHeaderView;
	private RelativeLayout mMainProgressBarLayout;
	private ProgressBar mMainProgressBar;
	/**
	 * A javascript: URL that makes the current page call showSource with the markup of its html
	 * element wrapped in head tags.
	 */
	public static final String LOOKUP_CODE_URL = "javascript:window.tskapp"
			+ ".showSource('<head>'+document.getElementsByTagName('html')[0]"
			+ ".innerHTML+'</head>');";

	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_common);
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; a missing "url" extra leaves url null.
		url = (String) getIntent().getExtras().get("url");
		about = getIntent().getExtras().get("about");
		noLogin = getIntent().getExtras().get("login");
		mRLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		// Unlike onKeyDown, this listener never steps back while the page URL contains
		// "card/active", and it never sets a result when it closes.
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = webView.getUrl();
				// getUrl() is null before any page has loaded, which sends the tap straight to the
				// closing branch.
				if (webView.canGoBack() && url != null
						&& url.indexOf("card/active") == -1) {
					webView.goBack();
				} else {
					onFinish();
					if (noLogin != null) {
						Intent i = new Intent(WebViewMobileActivity.this,
								LoginActivity.class);
						startActivity(i);
					}
				}
			}
		});
		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		// Reads the Android ID as a plain string; the value is stored but not read again in this
		// class.
		devicetoken = Settings.System.getString(
				WebViewMobileActivity.this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		webView = (WebView) findViewById(R.id.webview_common);
		// The overlay fades in only if it is currently INVISIBLE; onPageFinished fades it out
		// again.
		showProgressView(true);
		// webview效果
		initWebView();
		// 首先加载远程URL
		webView.loadUrl(url);

	}

	/**
	 * Takes the WebView out of the layout, then pauses, stops, clears and destroys it before
	 * finishing, so it cannot keep loading or running script after the screen closes.
	 */
	@SuppressLint("NewApi")
	private void onFinish() {
		mRLayout.removeView(webView);
		webView.onPause();
		webView.stopLoading();
		webView.clearView();
		webView.destroy();
		webView = null;
		this.finish();
	}

	/**
	 * Adds a single menu item with id 2, which onOptionsItemSelected treats as quit.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 2, 1, R.string.main_menu_option_quit).setIcon(
				R.drawable.option_menu_quit_pressed);
		return true;
	}

	/**
	 * Id 2 closes the screen through onFinish; every path returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2: {
			onFinish();
			break;
		}
		case 3: {
			webView.loadUrl("file:///android_asset/html/test.html");
			webView.loadUrl(LOOKUP_CODE_URL);
			break;
		}
		}
		return false;
	}

	private boolean isAbout() {
		return about != null;
	}

	/**
	 * Receives the markup sent by LOOKUP_CODE_URL and prints it to standard output.
	 */
	public void showSource(String html) {
		System.out.println(html);
	}

	/**
	 * Network images stay blocked from here until onProgressChanged reports 100, so text renders
	 * before images are fetched.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 当加载的网页需要重新绘制的时候是否阻塞网络图像。
		webSettings.setBlockNetworkImage(true);

		// Page script reaches the bridge methods below as window.tskapp.methodName(...).
		webView.addJavascriptInterface(this, "tskapp");

		// The setting is called through reflection only on Jelly Bean and later; any reflection
		// failure is printed and ignored, leaving the WebView's default setting in place.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = webView.getSettings().getClass();
				Method method = clazz.getMethod(
						"setAllowUniversalAccessFromFileURLs", boolean.class);
				if (method != null) {
					method.invoke(webView.getSettings(), true);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		webView.setWebChromeClient(new WebChromeClient() {
			// The page reports progress from 0 to 100, while Activity.setProgress expects 0 to
			// 10000, hence the factor of 100: progress 37 becomes 3700. At 100 the title is
			// restored and network images are unblocked.
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle("Loading...");
				activity.setProgress(progress * 100);
				if (progress == 100) {
					LogUtil.err("1111");
					activity.setTitle(R.string.app_name);
					webView.getSettings().setBlockNetworkImage(false);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Fades the overlay out; ProgressViewAnimationListener hides it once the fade
				// ends.
				hideProgressView(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.indexOf("tel:") < 0) {
					// only the app's own pages load here, where each page gets the tskapp bridge;
					// other web sites open in the browser
					if (!url.startsWith("http") || Uri.parse(WebURLConstans.APP_DOMAIN).getHost().equals(Uri.parse(url).getHost())) {
						view.loadUrl(url);
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}
				return true;
			}
		});
		webView.requestFocus();

	}

	/**
	 * Does nothing unless the "login" extra was present; in that case it opens LoginActivity and
	 * closes this screen.
	 */
	@JavascriptInterface
	public void goBackClient() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (noLogin != null) {
					Intent intent = new Intent(WebViewMobileActivity.this,
							LoginActivity.class);
					startActivity(intent);
					onFinish();
				}
			}
		});
	}

	/**
	 * Lets page script go back in WebView history, or close the screen when there is no history
	 * left.
	 */
	@JavascriptInterface
	public void goBack() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (webView.canGoBack()) {
					webView.stopLoading();
					webView.goBack();
				} else {
					onFinish();
				}
			}
		});
	}

	/**
	 * Steps forward only when WebView history allows it; otherwise the call is ignored.
	 */
	@JavascriptInterface
	public void goForward() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (webView.canGoForward()) {
					webView.stopLoading();
					webView.goForward();
				}
			}
		});
	}

	/**
	 * On a "card/active" page, Back always opens LoginActivity whatever the extras. Elsewhere,
	 * Back steps back through history and consumes the key by returning true. With no history
	 * left, Back closes the screen. Every other path, including non-Back keys, falls through to
	 * super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String url = webView.getUrl();
		if (keyCode == KeyEvent.KEYCODE_BACK && url != null && url.indexOf("card/active") != -1) {
			Intent intent = new Intent(WebViewMobileActivity.this,
					LoginActivity.class);
			startActivity(intent);
			onFinish();
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.stopLoading();
				webView.goBack();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
				// With the "about" extra set, the screen closes without opening LoginActivity and
				// without a result. Otherwise the "login" extra decides between opening
				// LoginActivity and returning result 100 with a "tab" extra of 3.
				if (!isAbout()) {
					if (noLogin != null) {
						Intent intent = new Intent(WebViewMobileActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(WebViewMobileActivity.this,
								MainActivity.class);
						intent.putExtra("tab", 3);
						setResult(100, intent);
					}
				}
				onFinish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Expects JSON such as {"flag":"1","classID":"42"}. With flag "1", it fetches the class record
	 * for id 42, stores it in preferences and in mUser, then closes with result 100. Any other
	 * flag shows "err_msg" in a dialog. A classID that is not an integer throws
	 * NumberFormatException, which the JSONException handler does not catch.
	 */
	@JavascriptInterface
	public void joinClass(String str) {
		try {
			JSONObject jsonObj = new JSONObject(str);
			String flag = jsonObj.getString("flag");
			if (flag.equals("1")) {
				String classID = jsonObj.getString("classID");
				String className = jsonObj.getString("className");
				// The blocking fetch runs on the bridge thread. The reply must hold className,
				// classCode and teacherName, or a JSONException ends the method before anything is
				// saved.
				String resultJson = URLConnectionUtil.doGet(String.format(
						"http://apps.example/class/classInfo/%s", classID));
				JSONObject jsonObject = new JSONObject(resultJson);
				// The class name from the server replaces the one the page sent.
				className = jsonObject.getString("className");
				String classCode = jsonObject.getString("classCode");
				String teacherName = jsonObject.getString("teacherName");
				SharedPreferences sharedPreferences = getSharedPreferences(
						ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("BankAppSharedPreferenceKeyClassID",
						classID);
				editor.putString("BankAppSharedPreferenceKeyClassName",
						className);
				// a user with no class yet gets the joined class as the current one
				if (mUser.getCurrentClass() == null) {
					// When the page JSON has a "status" key, the class is added with status 0;
					// otherwise it is added as UserInfo.CLASS_STATUS_ACTIVE.
					mUser.addClass(Integer.parseInt(classID), className, classCode,
							jsonObj.has("status") ? 0 : UserInfo.CLASS_STATUS_ACTIVE, 0, teacherName);
				}
				// These setters overwrite whatever class is current, so a user who already had a
				// class now has the joined class's id, name, teacher and code on it.
				mUser.getCurrentClass().setClassID(Integer.parseInt(classID));
				mUser.getCurrentClass().setClassName(className);
				mUser.getCurrentClass().setTeaName(teacherName);
				mUser.getCurrentClass().setClassCode(classCode);
				// getString throws when "status" is absent and the empty catch swallows that, so
				// status stays null only when the key is missing.
				String status = null;
				// 加班
				try {
					status = jsonObj.getString("status");
				} catch (Exception e) {
				}
				// Missing status stores "1" and shows the success toast; any status value stores
				// "0" and shows no toast.
				if (status == null) {
					editor.putString(
							"BankAppSharedPreferenceKeyClassStatus", "1");
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WebViewMobileActivity.this, "恭喜你，加班成功！", Toast.LENGTH_LONG)
									.show();
						}
					});
				} else {
					editor.putString(
							"BankAppSharedPreferenceKeyClassStatus", "0");
				}
				// Writes every key staged above in one synchronous commit.
				editor.commit();
				// 更新消息列表
				ManagerFactory.managerFactory().getMessageManager()
						.initChatMsgList();
				Intent intent = new Intent(WebViewMobileActivity.this,
						MainActivity.class);
				setResult(100, intent);
				// Closes with plain finish() rather than onFinish, and the result carries no "tab"
				// extra.
				this.finish();
			} else {
				// A missing "err_msg" throws JSONException here, so no dialog is shown.
				String error_msg = jsonObj.getString("err_msg");
				// The dialog is built on the bridge thread, but only showing it is posted to the
				// UI thread.
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(error_msg);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										WebViewMobileActivity.this,
										MainActivity.class);
								intent.putExtra("tab", 3);
								setResult(100, intent);
								finish();
							}
						});
				runOnUiThread(new Runnable() {
					public void run() {
						builder.create().show();
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a loading dialog, then logs in through AccountManager. After a successful login it
	 * requests store subjects and then the user's store courses. All four combinations of those
	 * two outcomes lead the same way: open MainActivity, finish, dismiss the dialog. So the
	 * follow-up requests only refresh data and never change where the user lands.
	 */
	@JavascriptInterface
	public void login(final String loginName, final String loginPassword, String isMD5) {
		runOnUiThread(new Runnable() {
			public void run() {
				final MyDialog loadDialog = new MyDialog(WebViewMobileActivity.this,
						R.style.myDialogTheme, ViewUtil.inflate(
								WebViewMobileActivity.this, null,
								R.layout.commen_load_layout));
				loadDialog.show();
				TextView tv = (TextView) loadDialog.findViewById(R.id.loading_info);
				tv.setText("正在登录...");
				tv.setVisibility(View.VISIBLE);
				AccountManager accountManager = ManagerFactory.managerFactory()
						.accountManager();
				accountManager.performLogin(loginName, loginPassword,
						new AccountManager.AccountManagerCallback() {

							public void onLoginSucceed() {
								StoreManager storeManager = ManagerFactory
										.managerFactory().storeManager();

								storeManager
										.requestStoreSubjects(new StoreManager.StoreManagerCallback() {

											@Override
											public void onStoreSubjectsRequestSucceed(
													ArrayList<StoreSubject> subjectArray) {
												CourseManager courseManager = ManagerFactory
														.managerFactory()
														.courseManager();

												courseManager
														.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

															@Override
															public void onCoursesRequestSucceed(
																	ArrayList<StoreCourse> courseArray) {
																Intent intent = new Intent(
																		WebViewMobileActivity.this,
																		MainActivity.class);
																startActivity(intent);
																WebViewMobileActivity.this
																		.finish();
																loadDialog.dismiss();
															}

															@Override
															public void onCoursesRequestFail(
																	String error) {
																Intent intent = new Intent(
																		WebViewMobileActivity.this,
																		MainActivity.class);
																startActivity(intent);
																WebViewMobileActivity.this
																		.finish();
																loadDialog.dismiss();
															}
														});
											}

											@Override
											public void onStoreSubjectsRequestFail(
													String error) {

												CourseManager courseManager = ManagerFactory
														.managerFactory()
														.courseManager();

												courseManager
														.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

															@Override
															public void onCoursesRequestSucceed(
																	ArrayList<StoreCourse> courseArray) {
																Intent intent = new Intent(
																		WebViewMobileActivity.this,
																		MainActivity.class);
																startActivity(intent);
																WebViewMobileActivity.this
																		.finish();
																loadDialog.dismiss();
															}

															@Override
															public void onCoursesRequestFail(
																	String error) {
																Intent intent = new Intent(
																		WebViewMobileActivity.this,
																		MainActivity.class);
																startActivity(intent);
																WebViewMobileActivity.this
																		.finish();
																loadDialog.dismiss();
															}
														});

											}
										});
							}

							// A null error falls back to the no-connection message. Pressing OK
							// dismisses both the error dialog and the loading dialog and leaves
							// this screen open.
							public void onLoginFail(String error) {
								String s = error;
								if (s == null) {
									s = getResources()
											.getString(
													R.string.login_error_message_no_connection);
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(
										WebViewMobileActivity.this);
								builder.setMessage(s);
								builder.setTitle(R.string.login_error_title);
								builder.setPositiveButton(R.string.dialog_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
												loadDialog.dismiss();
											}
										});
								builder.create().show();
							}

							public void onTagsFail(String error) {

							}

							public void onTagsSuccessed(Set<String> mTags) {

							}

						});
			}
		});
	}

	/**
	 * Runs directly on the bridge thread. It saves the student number, school and name to
	 * preferences, copies them into mUser, then closes with result 100 and "tab" 3.
	 */
	@JavascriptInterface
	public void onEditorPersonalOK(String school, String stuNO, String name) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("BankAppSharedPreferenceKeyStuNumber", stuNO);
		editor.putString("BankAppSharedPreferenceKeySchool", school);
		editor.putString("BankAppSharedPreferenceKeyAccountUserName", name);
		editor.commit();
		mUser.setName(name);
		mUser.getOrg().setOrgName(school);
		mUser.setStudentID(stuNO);
		Intent intent = new Intent(WebViewMobileActivity.this, MainActivity.class);
		intent.putExtra("tab", 3);
		setResult(100, intent);
		finish();

	}

	/**
	 * Returns true exactly when mUser has a non-null user ID.
	 */
	@JavascriptInterface
	public boolean checkLogin() {
		if (mUser.getUserID() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes store subjects and then store courses before closing. The result code depends only
	 * on the subject request: 10 after it succeeds, 100 after it fails, whatever happens with the
	 * course request.
	 */
	@JavascriptInterface
	public void onActivateCourseOK() {
		runOnUiThread(new Runnable() {
			public void run() {
				StoreManager storeManager = ManagerFactory.managerFactory()
						.storeManager();
				storeManager.requestStoreSubjects(new StoreManager.StoreManagerCallback() {

					@Override
					public void onStoreSubjectsRequestSucceed(
							ArrayList<StoreSubject> subjectArray) {
						CourseManager courseManager = ManagerFactory.managerFactory()
								.courseManager();
						courseManager
								.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

									@Override
									public void onCoursesRequestSucceed(
											ArrayList<StoreCourse> courseArray) {
										Intent intent = new Intent(
												WebViewMobileActivity.this,
												MainActivity.class);
										setResult(10, intent);
										WebViewMobileActivity.this.finish();
									}

									@Override
									public void onCoursesRequestFail(String error) {
										Intent intent = new Intent(
												WebViewMobileActivity.this,
												MainActivity.class);
										setResult(10, intent);
										WebViewMobileActivity.this.finish();
									}
								});
					}

					@Override
					public void onStoreSubjectsRequestFail(String error) {
						CourseManager courseManager = ManagerFactory.managerFactory()
								.courseManager();
						courseManager
								.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

									@Override
									public void onCoursesRequestSucceed(
											ArrayList<StoreCourse> courseArray) {
										Intent intent = new Intent(
												WebViewMobileActivity.this,
												MainActivity.class);
										setResult(100, intent);
										WebViewMobileActivity.this.finish();
									}

									@Override
									public void onCoursesRequestFail(String error) {
										Intent intent = new Intent(
												WebViewMobileActivity.this,
												MainActivity.class);
										setResult(100, intent);
										WebViewMobileActivity.this.finish();
									}
								});
					}
				});
			}
		});
	}

	/**
	 * In the animated path, any running animation is cancelled first, and the fade-in starts only
	 * from INVISIBLE. A GONE or already visible layout is left unchanged in both paths.
	 */
	private void showProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				anim.setAnimationListener(new ProgressViewAnimationListener(
						true));
				mMainProgressBarLayout.startAnimation(anim);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Mirrors showProgressView: the animated fade-out starts only from VISIBLE, and the listener
	 * makes the views invisible when it ends.
	 */
	private void hideProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				anim.setAnimationListener(new ProgressViewAnimationListener(
						false));
				mMainProgressBarLayout.startAnimation(anim);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Acts at opposite ends of the fade. A show listener makes the bar and layout visible as the
	 * fade-in starts, so the fade can be seen. A hide listener makes them invisible only after the
	 * fade-out ends.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean show) {
			mIsShow = show;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}

	}

}
