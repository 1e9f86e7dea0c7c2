/*
 * On a device shutdown broadcast, logs out on a new thread so onReceive returns without waiting
 * for the logout. Any other action only triggers checkManagerFactory.
 */
package com.syrarel.tskapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.LogUtil;

public class DeviceStatusReceiver extends BroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent)
  {

    ManagerFactory.checkManagerFactory(context);
    // 关机时注销登录
    if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
      LogUtil.err("关机中...");
      new Thread() {
        @Override
        public void run() {
          ManagerFactory.managerFactory().performLogout();

        }
      }.start();

    }
  }
}
