/*
 * Turns system connectivity changes into the app's own NETWORK_CONNECTED or NETWORK_DISCONNECTED
 * broadcasts, which AccountReceiver handles. It also stores the latest NetworkInfo in
 * TskApplication.mNetworkInfo.
 */
package com.syrarel.tskapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrarel.constant.IntentAction;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.util.LogUtil;

public class NetConnInfoReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// The network info is stored whether the network is connected or not, so the
			// application always holds the latest state.
			TskApplication.mNetworkInfo = networkInfo;
            @SuppressWarnings("unused")
			String name = networkInfo.getTypeName();
            @SuppressWarnings("unused")
			String extraName = networkInfo.getExtraInfo();
            if (networkInfo.isConnected()) {
            	// 发送网络连接广播
            	context.sendBroadcast(new Intent(IntentAction.NETWORK_CONNECTED));
        		// Mobile, Wi-Fi, Bluetooth, WiMAX and Ethernet need nothing further; any other
        		// connected type is only logged.
        		switch (networkInfo.getType()) {
        		  case ConnectivityManager.TYPE_MOBILE:
        		  case ConnectivityManager.TYPE_WIFI:
        		  case ConnectivityManager.TYPE_BLUETOOTH:
        		  case ConnectivityManager.TYPE_WIMAX:
        		  case ConnectivityManager.TYPE_ETHERNET:
        		    break;
        		  default:
        		    LogUtil.err("其他连接...");
        		}
              } else {
            	// 发送网络断开广播
            	context.sendBroadcast(new Intent(IntentAction.NETWORK_DISCONNECTED));
              }
		}
	}
}
