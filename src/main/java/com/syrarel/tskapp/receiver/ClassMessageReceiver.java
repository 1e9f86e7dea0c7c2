/*
 * Stores a context and a view passed to its constructor; onReceive is empty, so any broadcast it
 * receives causes no action.
 */
package com.syrarel.tskapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ClassMessageReceiver extends BroadcastReceiver
{
	
	private Context mContext;
	private View mRenderView;


	public ClassMessageReceiver(Context context,View v)
	{
		mContext = context;
		mRenderView = v;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
