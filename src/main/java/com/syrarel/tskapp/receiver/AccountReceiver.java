/*
 * Reacts to four account-related broadcasts: login from another device, user refresh, network
 * connected and network disconnected. For another-device login it shows a dialog over the
 * application's last activity that Back and outside touches cannot close. Both buttons log out on
 * a background thread and then post to a Handler, created on the first broadcast, which either
 * opens the login screen (what 0) or logs in again with saved credentials (what 1). On connection
 * it retries push alias and tag setup until TskApplication.mSetPushtagsSuccess is true and
 * requests study records; on disconnection it clears that flag so the next connection tries again.
 */
package com.syrarel.tskapp.receiver;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.syrarel.constant.IntentAction;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.activity.LoginActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.SyncManager;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

/**
 * 帐号相关广播的接收
 */
public class AccountReceiver extends BroadcastReceiver
{

  /**
   * Created lazily on the first broadcast and kept afterwards; the logout threads post to it so
   * the follow-up work runs on the thread that ran onReceive rather than on the worker thread.
   */
  private Handler mHandler;
  /**
   * loginName and password are copied from the current user when confirm is pressed, before logout
   * runs, and read back by message 1 to log in again.
   */
  private String loginName;
  private String password;

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onReceive(final Context context, final Intent intent)
  {

    if (mHandler == null) {
      mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
          switch (msg.what) {
            case 0:
              // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
              // activity.
              Intent intent = new Intent(context, LoginActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);
              break;
            case 1:
              ManagerFactory.checkManagerFactory(context);
              ManagerFactory
                  .managerFactory()
                  .accountManager()
                  .performLogin(loginName, password, new AccountManager.AccountManagerCallback() {

                    @Override
                    public void onTagsSuccessed(Set<String> mTags) {
                      // 不作处理
                    }

                    @Override
                    public void onTagsFail(String error) {
                      // 不作处理
                    }

                    // On success the login screen is handled first, then MainActivity is started
                    // from the last activity, which is then finished.
                    @Override
                    public void onLoginSucceed() {

                      ((TskApplication) context.getApplicationContext()).forwardLoginActivity();
                      Intent intent = new Intent(context, MainActivity.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      ((TskApplication) context.getApplicationContext()).getLastActivity().startActivity(intent);
                      ((TskApplication) context.getApplicationContext()).getLastActivity().finish();

                    }

                    @Override
                    public void onLoginFail(String error) {
                      Toast.makeText(context, "重新登录失败！", Toast.LENGTH_LONG).show();
                    }
                  });
              break;
          }
        }
      };
    }
    if (intent.getAction().equals(IntentAction.LOGIN_WITH_OTHER_WHERE)) {

      final UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();

      HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("params");

      // 在登录过程中是不提示有其他设备登录的
      boolean loginProgress = ManagerFactory.managerFactory().accountManager().isLoginProgress();

      // The dialog appears only when no login is running, a user with a timestamp exists, the push
      // params carry a different timestamp and a last activity can host it. Example: user
      // timestamp "100" with pushed "100" is the same session and shows nothing; pushed "200"
      // shows the dialog.
      if (!loginProgress && user != null && user.getTimestamp() != null && params.containsKey("timestamp")
          && !user.getTimestamp().equals(params.get("timestamp"))
          && TskApplication.getInstance().getLastActivity() != null) {

        final View view = ViewUtil.inflate(TskApplication.getInstance().getLastActivity(), null,
            R.layout.dialog_account_downline);

        TextView remindText = (TextView) view.findViewById(R.id.textView2);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // The message embeds the current time as HH:mm into account_downline_msg.
        remindText.setText(String.format(context.getString(R.string.account_downline_msg), sdf.format(Calendar
            .getInstance().getTime())));

        AlertDialog.Builder dialog = null;

        // Devices above HONEYCOMB get the Holo light theme; HONEYCOMB itself and older use the
        // default builder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

          dialog = new AlertDialog.Builder(TskApplication.getInstance().getLastActivity(),
              AlertDialog.THEME_HOLO_LIGHT);
        } else {

          dialog = new AlertDialog.Builder(TskApplication.getInstance().getLastActivity());
        }

        dialog.setView(view);
        // Consuming Back here, together with setCanceledOnTouchOutside(false) below, leaves the
        // two buttons as the only way out of the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              return true;
            }
            return false;
          }
        });

        final Dialog alert = dialog.create();
        // Cancel logs out in the background and then opens the login screen through message 0;
        // forwardLoginActivity runs at once on this thread without waiting for the logout.
        view.findViewById(R.id.cancel_textview).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            alert.dismiss();

            new Thread() {
              @Override
              public void run() {

                ManagerFactory.managerFactory().performLogout();
                mHandler.sendEmptyMessage(0);
              }
            }.start();
            ((TskApplication) context.getApplicationContext()).forwardLoginActivity();

          }
        });
        view.findViewById(R.id.confirm_textview).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            alert.dismiss();
            // Credentials must be captured here, because the logout that follows runs first and
            // message 1 needs them afterwards.
            loginName = user.getLoginName();
            password = user.getPassword();
            new Thread() {
              @Override
              public void run() {

                ManagerFactory.managerFactory().performLogout();
                mHandler.sendEmptyMessage(1);
              }
            }.start();
          }
        });

        alert.setCanceledOnTouchOutside(false);
        alert.show();

      }
    } else if (intent.getAction().equals(IntentAction.UPDATE_USER)) {

      // 刷新用户信息
      AccountManager am = ManagerFactory.managerFactory().accountManager();
      // Refreshes user info by logging in again with the stored credentials and no callback; this
      // branch expects a current user to exist.
      am.performLogin(am.getUser().getLoginName() ,am.getUser().getPassword(), null);

    } else if (intent.getAction().equals(IntentAction.NETWORK_CONNECTED)) {

      // 网络连接后重新设置推送标签并同步学习记录

      UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();

      // Push setup and record sync run only when a user is logged in.
      if (user != null) {

        // 只设置成功一次。失败了要反复设置
        if (!TskApplication.mSetPushtagsSuccess)
          JPushInterface.setAliasAndTags(TskApplication.getInstance(), user.getUserID(), user.getPushTags(),
              new TagAliasCallback() {

                // Code 0 sets the shared flag; 6002 and 6008 clear it and log; any other code
                // leaves the flag as it was.
                @Override
                public void gotResult(int responseCode, String alias, Set<String> tags) {
                  if (0 == responseCode) {
                    TskApplication.mSetPushtagsSuccess = true;
                    LogUtil.err("推送设置成功。");
                  } else if (6002 == responseCode) {
                    TskApplication.mSetPushtagsSuccess = false;
                    LogUtil.err("超时。");
                  } else if (6008 == responseCode) {
                    TskApplication.mSetPushtagsSuccess = false;
                    LogUtil.err("别名超长。");
                  }
                }
              });

        // Of all the callbacks, only a finished study record request acts, broadcasting
        // ACTION_MY_STORE_COURSES_UPDATE so course lists refresh; every other outcome is ignored.
        ManagerFactory.managerFactory().syncManager().requestStudyRecord(new SyncManager.SyncManagerCallback() {

          @Override
          public void onSyncRequestFinish() {
          }

          @Override
          public void onSyncRequestFail(String error) {
          }

          @Override
          public void onRequestStudyRecordTimestampFinish() {
          }

          @Override
          public void onRequestStudyRecordTimestampFail() {
          }

          @Override
          public void onRequestStudyRecordFinish() {
            // 发送广播刷新课程
            Intent i = new Intent(IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE);
            context.sendBroadcast(i);
          }

          @Override
          public void onRequestStudyRecordFail() {
          }
        });
      }

    } else if (intent.getAction().equals(IntentAction.NETWORK_DISCONNECTED)) {
      // 网络异常断开的时候设置为false，保证网络连接后试图去设置一次
      TskApplication.mSetPushtagsSuccess = false;
    }
  }
}
