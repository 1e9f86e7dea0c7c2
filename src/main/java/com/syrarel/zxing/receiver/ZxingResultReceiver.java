/*
 * Handles broadcasts whose "msg" extra holds a scanned code string. For the course-learn action,
 * it looks the string up in the course manager's code map, splits the mapped value into course,
 * lesson, section and page, resolves the course through the store course map, and opens the
 * learning screen at that position. Codes missing from the code map produce a short toast.
 */
package com.syrarel.zxing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syrarel.tskapp.activity.CourseLearnActivity;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;

import java.util.HashMap;

public class ZxingResultReceiver extends BroadcastReceiver{

	// 激活账号
	public static final String ACTION_ACTIVIE = "com.syrarel.active";
	// 加入班级
	public static final String ACTION_JOINCLASS = "com.syrarel.joinclass";
	// 学习课程
	public static final String ACTION_COURSELEARN = "com.syrarel.courselearn";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getExtras().getString("msg");
		if (ACTION_ACTIVIE.equals(intent.getAction())) {
			
		} else if (ACTION_JOINCLASS.equals(intent.getAction())) {
			
		} else if (ACTION_COURSELEARN.equals(intent.getAction())) {
			// Called before either map is read below.
			ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
			HashMap<String, String> _zxingMap = ManagerFactory.managerFactory().courseManager().getZxingMap();
			if(_zxingMap.containsKey(msg)) {
				// 值格式：课程ID-课时-小节-页
				String[] _values = _zxingMap.get(msg).split("-");
				HashMap<String, StoreCourse> _courseMap = ManagerFactory.managerFactory().courseManager().getStoreCourseMap();
				if(_courseMap != null 
						&& _courseMap.containsKey(_values[0])) {
					StoreCourse _storeCourse = _courseMap.get(_values[0]);
					// The course position sent to the activity is the stored course's own index,
					// not a number from the code string.
					int _courseIndex = _storeCourse.getIndex();
					// For a mapped value "c12-3-1-0", the split gives lesson 3, section 1, page 0.
					int _lessonIndex = Integer.valueOf(_values[1]);
					int _sectionIndex = Integer.valueOf(_values[2]);
					int _pageIndex = Integer.valueOf(_values[3]);
					if(_storeCourse.getCourse() != null) {
						
						Intent learnIntent=new Intent(context,CourseLearnActivity.class);
						
	            		learnIntent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, _courseIndex);
	            		
	            		learnIntent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, _lessonIndex);
	            		
	            		learnIntent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, _sectionIndex);
	            		
	            		learnIntent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, _pageIndex); 	
		              
	            		// A receiver's context is not an activity, so starting an activity from it
	            		// needs this flag.
	            		learnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		context.startActivity(learnIntent);
					}
				}
			} else {
				Toast.makeText(context, "无法定位到课程页面，请联系客服！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
