package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.adapter.UpdateContentAdapter;
import com.syrarel.tskapp.manager.FeedsManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.UpdateManager;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.Calendar;
import java.util.Date;

public class AboutActivity extends BaseActivity {

	private TextView mVersionTextView;
	private GenericHeaderView mGenericHeaderView;
	private ProgressBar mMainProgressBar;
	private RelativeLayout mMainProgressBarLayout;
	/**
	 * Posts the upgrade request. message.what reaches the callback as type, and only type 0 shows
	 * the up-to-date dialog.
	 */
	private Handler mUpgradeHandler;
	/**
	 * Release URL, set only when the server reports a higher version code than the installed one.
	 */
	private String mUpgradeVersionUrl;

	private RelativeLayout updateLayout1;
	private LinearLayout updateLayout2;
	private ListView updateContentView;
	private Button cancel_update;
	private Button update_btn;

	/**
	 * Holds the release details that the update panels list, and does the download step when
	 * update_btn is pressed.
	 */
	private UpdateManager um = new UpdateManager(this);

	private AboutActivity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutactivity);
		findViewById(R.id.about_main_layout).setBackgroundColor(
				getResources().getColor(R.color.white));

		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(
				R.string.about_activity_title));
		mGenericHeaderView
				.setBackButtonListener(new View.OnClickListener() {

					public void onClick(View v) {
						AboutActivity.this.finish();
					}
				});
		mVersionTextView = (TextView) findViewById(R.id.about_version_textview);

		updateLayout1 = (RelativeLayout) findViewById(R.id.about_update_layout1);
		updateLayout2 = (LinearLayout) findViewById(R.id.about_update_layout2);

		updateContentView = (ListView) updateLayout2
				.findViewById(R.id.about_update_content_listView1);

		cancel_update = (Button) findViewById(R.id.about_cancel_Button01);
		update_btn = (Button) findViewById(R.id.about_update_button1);
		update_btn
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						// Hands the download to um, then removes both panels from the layout with
						// GONE. Cancel below uses INVISIBLE, which keeps their space.
						um.checkUpdate();
						updateLayout1.setVisibility(View.GONE);
						updateLayout2.setVisibility(View.GONE);
					}
				});
		cancel_update
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						updateLayout1.setVisibility(View.INVISIBLE);
						updateLayout2.setVisibility(View.INVISIBLE);
					}
				});
		// Swallow clicks so they don't reach the views underneath the update panel
		updateLayout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		updateLayout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		
		// Built without a Looper, so it binds to the thread running onCreate, the main thread, and
		// handleMessage runs there.
		mUpgradeHandler = new Handler() {

			public void handleMessage(Message message) {
				final int type = message.what;
				ManagerFactory.managerFactory().feedbackManager()
						.requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {

							public void onUpgradeSucceed(int versionCode,
									String versionName, String versionUrl,
									String versionDesc) {
								hideProgressView(false);
								PackageInfo packageInfo = null;
								try {
									packageInfo = getPackageManager()
											.getPackageInfo(getPackageName(), 0);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								// With installed code 5 and server code 6, um is filled and the
								// panels appear. With installed 6 and server 6, or a higher
								// installed code, the dialog branch runs. If the package lookup
								// failed, packageInfo is null and neither branch runs.
								if (packageInfo != null
										&& packageInfo.versionCode < versionCode) {
									mUpgradeVersionUrl = versionUrl;
									// um gets both the new version code and the installed one.
									um.setVersionCode(versionCode,
											packageInfo.versionCode);
									um.putData("url", mUpgradeVersionUrl);
									um.putData("name", "tskapp.apk");
									um.setVersionName(versionName);
									um.setVersionDesc(versionDesc);
									
									updateLayout1
											.setVisibility(View.VISIBLE);
									updateLayout2
											.setVisibility(View.VISIBLE);
									
									// Looked up in the activity's whole view tree, not inside the
									// list.
									TextView update_content_title = (TextView) context
											.findViewById(R.id.update_content_item_textView1);
									
									// The new_version string needs one %s placeholder, which
									// versionName fills.
									String new_version_title = String
											.format(context
													.getResources()
													.getString(
															R.string.new_version),
													versionName);

									update_content_title
											.setText(new_version_title);

									updateContentView
											.setAdapter(new UpdateContentAdapter(
													context, um));
				
								} else if (packageInfo != null
										&& packageInfo.versionCode >= versionCode) {
									// Only a user-started check (message 0 from checkUpdate)
									// reports that nothing newer exists.
									if (type == 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												AboutActivity.this);
										builder.setMessage(R.string.main_menu_option_upgrade_none_message);
										builder.setPositiveButton(
												R.string.dialog_ok,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										builder.create().show();
									}
								}
							}

							// A failure only hides the progress layout and shows no message.
							public void onUpgradeFail(String error) {
								hideProgressView(false);
							}

						});
			}
		};
		Date currentDate = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		TextView tv = (TextView) findViewById(R.id.copyright);
		tv.setText(String.format(
				getResources().getString(R.string.copyright),
				cal.get(Calendar.YEAR)));

		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// Shows "V1.2" for versionName "1.2". If the lookup fails, the text view keeps its
			// layout text.
			mVersionTextView.setText("V" + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onRestart() {
		super.onRestart();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Changes the progress views at the edges of a fade. A show makes them visible when the
	 * fade-in starts, and a hide makes them invisible when the fade-out ends, so the fade itself
	 * stays on screen.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener {
		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Acts only when the layout is INVISIBLE, so a GONE or already VISIBLE layout is left as is.
	 * The animated path first clears any fade still running on the layout.
	 */
	private void showProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
			mMainProgressBarLayout.setVisibility(View.VISIBLE);
		}
	}

	public void feedback(View v) {
		Intent i = new Intent(this, FeedbackActivity.class);
		this.startActivity(i);
	}

	/**
	 * The View parameter matches a layout onClick binding. Shows the progress layout at once and
	 * posts message 0, so a "nothing newer" result also gets a dialog.
	 */
	public void checkUpdate(View v) {
		showProgressView(false);
		mUpgradeHandler.sendEmptyMessage(0);
	}

	/**
	 * Mirror of showProgressView that acts only when the layout is VISIBLE. The animated path
	 * hides the views when the fade-out ends.
	 */
	private void hideProgressView(boolean animated) {
		if (animated) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				animation
						.setAnimationListener(new ProgressViewAnimationListener(
								false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		} else if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
			mMainProgressBarLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Back finishes the activity, and the key is still passed to super for its default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
