/*
 * A caller sets the version codes and name and the "url" and "name" data, then calls checkUpdate,
 * which does nothing unless the new code is higher. The APK goes into the app's external downloads
 * folder. A receiver on the application context waits for the completion broadcast of that one
 * download id, unregisters itself, and opens the installer on the downloaded file's URI.
 */
package com.syrarel.tskapp.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the data of a new version (putData keys "url" and "name"). checkUpdate downloads the APK
 * with the system download manager, which shows the progress, and opens the installer when the
 * download ends.
 */
public class UpdateManager {

	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private Context mContext;
	private int mVersionCode;
	private int mCurrentVersionCode;
	private String mVersionName;
	private String mVersionDesc;
	private HashMap<String, String> mData = new HashMap<String, String>();

	/**
	 * Only keeps the context: AboutActivity builds this before its context is attached.
	 */
	public UpdateManager(Context context) {
		mContext = context;
	}

	public void setVersionCode(int versionCode, int currentVersionCode) {
		mVersionCode = versionCode;
		mCurrentVersionCode = currentVersionCode;
	}

	public void putData(String key, String value) {
		mData.put(key, value);
	}

	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}

	public void setVersionDesc(String versionDesc) {
		mVersionDesc = versionDesc;
	}

	public String getVersionDesc() {
		return mVersionDesc;
	}

	public void checkUpdate() {
		// Equal codes count as current, so with both codes unset (0) no download starts.
		if (mVersionCode <= mCurrentVersionCode) {
			return;
		}
		// The application context is used for the registration, the receiver and the install
		// intent, so they do not depend on the calling activity.
		final Context context = mContext.getApplicationContext();
		String name = mData.get("name");
		File old = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
		old.delete();

		final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mData.get("url")));
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
		request.setMimeType(APK_TYPE);
		request.setTitle(mVersionName == null ? name : name + " " + mVersionName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		final long id = dm.enqueue(request);

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Completion broadcasts for other download ids are ignored, and the receiver stays
				// registered until its own id arrives.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
					return;
				}
				context.unregisterReceiver(this);
				Uri apk = dm.getUriForDownloadedFile(id);
				// getUriForDownloadedFile gives null when the download did not succeed, and in
				// that case the installer is not opened.
				if (apk == null) {
					LogUtil.err("更新包下载失败");
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(apk, APK_TYPE);
				// NEW_TASK is needed because the intent is started from a non-activity context.
				// The read grant lets the installer open the download's URI.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(install);
			}
		};
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// From Android 13 a runtime receiver must say whether it is exported. This completion
		// broadcast comes from the system download manager, outside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
