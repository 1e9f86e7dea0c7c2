/*
 * Handles the APP_UPDATE broadcast by requesting upgrade information and comparing the returned
 * version code with the installed package's. If the server version is higher, a custom dialog
 * shows the description with OK and cancel buttons, and OK hands the URL, a fixed file name and
 * the version data to UpdateManager. Otherwise a plain dialog says no upgrade exists. mContext is
 * set on each broadcast and used later by the asynchronous callback and the dialogs.
 */
package com.syrarel.tskapp.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.syrarel.constant.IntentAction;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.FeedsManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.UpdateManager;
import com.syrarel.tskapp.util.ViewUtil;
import com.syrarel.tskapp.widget.MyDialog;

/**
 * 接收APP相关广播
 *
 */
public class AppReceiver extends BroadcastReceiver
{
	/**
	 * Created on the first showProgressDialog call and reused afterwards; hideProgressDialog
	 * cancels it only while it is showing.
	 */
	private MyDialog progressDialog;
	/**
	 * Kept because the upgrade callback runs after onReceive and needs a context for package
	 * lookup and dialogs.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mContext = context;
		if (intent.getAction().equals(IntentAction.APP_UPDATE)) // 检测APP更新
		{
			checkUpdate();
		}
	}

	/**
	 * 
	 * @description 检测升级信息
	 * @return void
	 */
	private void checkUpdate()
	{
		ManagerFactory.managerFactory().feedbackManager().requestUpgrade(new FeedsManager.FeedsUpgradeCallback()
		{

			@Override
			public void onUpgradeSucceed(final int versionCode, final String versionName, final String versionUrl,
					final String versionDesc)
			{
				hideProgressDialog();
				// If the package lookup fails, packageInfo stays null and neither dialog appears.
				PackageInfo packageInfo = null;
				try
				{
					packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				if (packageInfo != null)
				{
					// Example: installed 5 and server 6 shows the update dialog; server 5 or 4
					// falls to the branch below and shows the no-upgrade message.
					if (packageInfo.versionCode < versionCode)
					{
						View view = ViewUtil.inflate(mContext, null, R.layout.umeng_update_dialog);
						final MyDialog updateDialog = new MyDialog(mContext, R.style.MyDialogStyleTop, view);
						updateDialog.setCanceledOnTouchOutside(false);
						((TextView) updateDialog.findViewById(R.id.umeng_update_content)).setText("" + versionDesc);
						// The Wi-Fi indicator stays visible only when the current network is not
						// Wi-Fi.
						if (TskApplication.getInstance().checkNetworkInfo() == ConnectivityManager.TYPE_WIFI)
							updateDialog.findViewById(R.id.umeng_update_wifi_indicator).setVisibility(View.GONE);

						// Copied into a final local so the OK listener can pass the installed code
						// on.
						final int pkVersionCode = packageInfo.versionCode;

						// 显示提示窗
						updateDialog.show();

						updateDialog.findViewById(R.id.umeng_update_id_ok).setOnClickListener(
								new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										updateDialog.cancel();
										// 确定更新
										UpdateManager um = new UpdateManager(mContext);
										// UpdateManager receives both the server and installed
										// codes, the download URL, and the fixed file name
										// tskapp.apk.
										um.setVersionCode(versionCode ,pkVersionCode);
										um.putData("url", versionUrl);
										um.putData("name", "tskapp.apk");
										um.setVersionName(versionName);
										um.setVersionDesc(versionDesc);
										um.checkUpdate();

									}
								});

						updateDialog.findViewById(R.id.umeng_update_id_cancel).setOnClickListener(
								new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										// 取消更新
										updateDialog.cancel();
									}
								});
					} else if (packageInfo.versionCode >= versionCode)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(R.string.main_menu_option_upgrade_none_message);

						builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

							}
						});

						builder.create().show();

					}
				}

			}

			@Override
			public void onUpgradeFail(String error)
			{
				// A failed request only hides the loading dialog; the user sees no message.
				hideProgressDialog();
			}
		});
	}

	protected void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new MyDialog(mContext, R.style.myDialogTheme, ViewUtil.inflate(mContext, null, R.layout.commen_load_layout));
		}
		progressDialog.show();
	}

	protected void hideProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.cancel();
		}
	}
}
