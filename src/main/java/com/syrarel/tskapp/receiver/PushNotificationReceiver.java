/*
 * Handles JPush broadcasts, acting only on custom messages and logging the other actions. A custom
 * message's JSON extra is copied into params and into the extras of openIntent, and its "type" key
 * picks the outcome. Another-device login is rebroadcast as LOGIN_WITH_OTHER_WHERE; a course
 * update refreshes store courses for a logged-in user, then broadcasts and notifies; news notifies
 * with WebActivity as the target; any other type just notifies. Per-message data lives in fields
 * because the course callback and sendNotify read it after onReceive returns.
 */
package com.syrarel.tskapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.constant.IntentAction;
import com.syrarel.constant.PushMessageType;
import com.syrarel.cordova.WebActivity;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 接收推送消息，包括标题和内容。 
 *
 */
public class PushNotificationReceiver extends BroadcastReceiver
{
	/**
	 * These fields are reset at the start of each custom message so values from the previous
	 * message do not carry over.
	 */
	private String action = null;
	private Intent openIntent;
	private Class openActivityClass;
	private int msgType;
	private String title;
	private String content;
	private HashMap<String, String> params;
	private Context mContext;

	public PushNotificationReceiver()
	{	
		LogUtil.err("PushNotificationReceiver");
		
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		mContext = context;
		ManagerFactory.checkManagerFactory(context);
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction()))
		{
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtil.err("接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
		{
			openActivityClass = null; 
			title = bundle.getString(JPushInterface.EXTRA_TITLE);
			content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			params = new HashMap<String, String>();
			openIntent = new Intent();
			action = null;
			// -1 means no type was read; a missing or malformed extra makes parsing throw, and the
			// message falls to the default notification.
			msgType = -1;

			try
			{
				JSONObject extraJson = new JSONObject(extra);
				Iterator<?> it = extraJson.keys();

				while (it.hasNext())
				{
					String key = (String) it.next();
					String value = extraJson.getString(key);

					// Every key, "notify" and "type" included, is copied into params and
					// openIntent; only "type" also sets the message type and target activity.
					// Example: an extra with keys "type" and "content" yields two entries in each.
					if (!"notify".equals(key)) 
					{
						if ("type".equals(key))
						{
							// A non-numeric type throws NumberFormatException, which is caught
							// below: keys already copied stay, and the remaining keys are skipped.
							msgType = Integer.valueOf(value);
							openActivityClass = getOpenActivityClass(msgType);
						}
					}
					params.put(key, value);
					openIntent.putExtra(key, value);

				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// The whole map also rides along as "params", which AccountReceiver reads to compare
			// login timestamps.
			openIntent.putExtra("params", params);
			switch (msgType) {
			case PushMessageType.ACCOUNT_LOGIN_WITH_OTHER_WHERE:
				action = IntentAction.LOGIN_WITH_OTHER_WHERE;
				openIntent.setAction(action);
				context.sendBroadcast(openIntent);
				break;
			case PushMessageType.COURSES_UDPATE:
				// 同时做更新任务和消息提示。
				// 更新商城课程
				action = IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE;
				openIntent.setAction(action);
				
				// Without a logged-in user, or when the request fails, a course update sends
				// neither the broadcast nor a notification.
				if(ManagerFactory.managerFactory().accountManager().getUser() != null)
					ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
						
						@Override
						public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) 
						{
							context.sendBroadcast(openIntent);
							sendNotify();
						}
						
						@Override
						public void onCoursesRequestFail(String error) {
							
						}
					});
				break;
			case PushMessageType.NEWS: // 以网页形式打开推送内容
				// The "content" value is copied under WebActivity.URL_KEY so the opened page
				// receives it as its URL.
				params.put(WebActivity.URL_KEY, params.get("content"));
				sendNotify();
				break;
			default: // 默认消息推送。
				sendNotify();
				break;
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction()))
		{
			LogUtil.err("接收通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
		{
			LogUtil.err("打开通知");			
		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction()))
		{
			LogUtil.err("与极光推送服务器链接成功");
		} else
		{
			LogUtil.err("" + intent.getAction());			
		}
	}

	/**
	 * 根据title、content、context等参数进行消息提示
	 */
	private void sendNotify()
	{
		// A valid title selects the layout with a title row; otherwise the layout without one is
		// used. content is passed twice, matching the notify signature.
		if (StringUtil.valid(title))
		{
			TskApplication.getInstance().notify(R.layout.notifylayout, title, content, mContext, openActivityClass, params, content);
		} else
		{
			TskApplication.getInstance().notify(R.layout.notitle_notifylayout, title, content, mContext, openActivityClass, params, content);
		}
	}

	/**
	 * 根据推送消息类型返回点击通知时打开的界面
	 * @param type
	 * @return Class
	 */
	private Class<?> getOpenActivityClass(int type)
	{
		ManagerFactory.managerFactory().getTaskActivity();
		Class<?> clazz = null;
		// Only NEWS maps to WebActivity; every other type returns null.
		switch (type)
		{
		case PushMessageType.NEWS:
			clazz = WebActivity.class;
			break;
		default:
			break;
		}
		return clazz;
	}
}
