/*
 * Shows five toggle switches for push notification categories. Each switch is kept in step with a
 * boolean in a private SharedPreferences file and with a push tag of the same name. initView reads
 * the stored flags, which default to true, sets the initial switch states, and only then attaches
 * the listeners. Three keys embed the user ID and two embed the current class ID, which becomes
 * "-1" when there is no current class. On each toggle, checkedChangeListener rebuilds the key from
 * the current user and class, commits the new value, then opens or closes the tag through
 * JPushInterfaceUtil.
 */
package com.syrarel.tskapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.util.JPushInterfaceUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

public class NotificationManagerActivity extends BaseActivity
{
	private GenericHeaderView mGenericHeaderView;
	private ToggleButton mNewCourse;
	private ToggleButton mStudy;
	private ToggleButton mJoinExitClass;
	private ToggleButton mClassMessage;
	private ToggleButton mClassDetail;
	   /**
	    * Opened in initView from the application instance; the listener relies on it being set
	    * before any toggle fires.
	    */
	   private SharedPreferences notificationPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificationmanageractivity);
		initView();
	}

	private void initView()
	{
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		mGenericHeaderView.setTitle("消息提醒");
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NotificationManagerActivity.this.finish();
			}
		});
		
		mNewCourse = (ToggleButton) findViewById(R.id.togglebutton_newcourse);
		mStudy = (ToggleButton) findViewById(R.id.togglebutton_teaching_schedule);
		mJoinExitClass = (ToggleButton) findViewById(R.id.togglebutton_join_exit_class);
		mClassMessage = (ToggleButton) findViewById(R.id.togglebutton_class_message);
		mClassDetail = (ToggleButton) findViewById(R.id.togglebutton_class_detail);
		
		 // The same file name is used for reading here and for writing in the listener, so the two
		 // must stay identical.
		 notificationPreferences=TskApplication.getInstance()
		         .getSharedPreferences(
		           "NOFITICATIONSHAREPREFERNCE",
		           Context.MODE_PRIVATE);
		 
		 // 查询各种分类设置初始化值
		 String userid=mUser.getUserID();
		// The class part of the key is the class ID as a decimal string, so ID 7 gives "7", or
		// "-1" when no class is selected.
		String calssid=mUser.getCurrentClass() == null?"-1":mUser.getCurrentClass().getClassID().intValue()+"";
		// A missing key reads as true, so every category starts enabled until it is turned off;
		// user ID "42" reads "LEI_42_COURSE_NOTIFICATION".
		boolean temp=notificationPreferences.getBoolean(String.format("LEI_%s_COURSE_NOTIFICATION", userid),true);
		if(temp)
			mNewCourse.setChecked(true);
		temp=notificationPreferences.getBoolean(String.format("LEI_%s_SR_NOTIFICATION", userid),true);
		if(temp)
			mStudy.setChecked(true);
		temp=notificationPreferences.getBoolean(String.format("LEI_%s_CLASS_NOTIFICATION", userid),true);
		if(temp)
			mJoinExitClass.setChecked(true);
		// Keyed by class rather than user, so this and the next setting follow whichever class is
		// current when the screen opens.
		temp=notificationPreferences.getBoolean(String.format("LEI_%s_CM_NOTIFICATION", calssid),true);
		if(temp)
			mClassMessage.setChecked(true);
		temp=notificationPreferences.getBoolean("CLASS_ID_"+calssid,true);
		if(temp)
			mClassDetail.setChecked(true);
		// Listeners are attached after the initial states are restored, so restoring them neither
		// commits values nor calls the push tag methods.
		mNewCourse.setOnCheckedChangeListener(new checkedChangeListener());
		mStudy.setOnCheckedChangeListener(new checkedChangeListener());
		mJoinExitClass.setOnCheckedChangeListener(new checkedChangeListener());
		mClassMessage.setOnCheckedChangeListener(new checkedChangeListener());
		mClassDetail.setOnCheckedChangeListener(new checkedChangeListener());
		
	}
	
	/**
	 * A single listener class for all five toggles that dispatches on the view ID; the case IDs
	 * must match those looked up in initView.
	 */
	class checkedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			String userid=mUser.getUserID();
			// Recomputed on every change, so a toggle writes under the user and class that are
			// current at that moment.
			String calssid=mUser.getCurrentClass() == null?"-1":mUser.getCurrentClass().getClassID().intValue()+"";
			switch(buttonView.getId()){
				case R.id.togglebutton_newcourse:{
					// Both branches write the same key with isChecked; they differ only in whether
					// the tag is opened or closed.
					if(isChecked){
						//开启 
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_COURSE_NOTIFICATION", userid),
								isChecked).commit();
						// The preference key doubles as the push tag name, so the stored flag and
						// the subscription share one string.
						JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_COURSE_NOTIFICATION", userid));
					}else{
						//关闭
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_COURSE_NOTIFICATION", userid),
								isChecked).commit();
						JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_COURSE_NOTIFICATION", userid));
					}
					
					break;
				}
				case R.id.togglebutton_teaching_schedule:{
					if(isChecked){
						//开启 
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_SR_NOTIFICATION", userid),
								isChecked).commit();
						JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_SR_NOTIFICATION", userid));
					}else{
						//关闭
						
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_SR_NOTIFICATION", userid),
								isChecked).commit();
						JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_SR_NOTIFICATION", userid));
					}
					break;
				}
				case R.id.togglebutton_join_exit_class:{
					
					if(isChecked){
						//开启 
						
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_CLASS_NOTIFICATION", userid),
								isChecked).commit();
						JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_CLASS_NOTIFICATION", userid));
					}else{
						//关闭 
						
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_CLASS_NOTIFICATION", userid),
								isChecked).commit();
						JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_CLASS_NOTIFICATION", userid));
					}
					break;
				}
				case R.id.togglebutton_class_message:{
					if(isChecked){
						//开启 
						
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_CM_NOTIFICATION", calssid),
								isChecked).commit();
						JPushInterfaceUtil.openNotificationForTag(String.format("LEI_%s_CM_NOTIFICATION", calssid));
					}else{
						//关闭 
						
						notificationPreferences.edit()
						.putBoolean(
								String.format("LEI_%s_CM_NOTIFICATION", calssid),
								isChecked).commit();
						
						JPushInterfaceUtil.closeNotificationForTag(String.format("LEI_%s_CM_NOTIFICATION", calssid));
					}
					break;
				}
				// Uses a "CLASS_ID_" prefix instead of the LEI_ pattern; class 7 gives
				// "CLASS_ID_7" for both the key and the tag.
				case R.id.togglebutton_class_detail:{
					if(isChecked){
						//开启 
						
						notificationPreferences.edit()
						.putBoolean(
								"CLASS_ID_"+calssid,
								isChecked).commit();
						JPushInterfaceUtil.openNotificationForTag("CLASS_ID_"+calssid);
					}else{
						//关闭 
						
						notificationPreferences.edit()
						.putBoolean(
								"CLASS_ID_"+calssid,
								isChecked).commit();
						
						JPushInterfaceUtil.closeNotificationForTag("CLASS_ID_"+calssid);
					}
					break;
				}
			}
		}
	}

}
