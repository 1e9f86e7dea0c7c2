/*
 * onCreate registers two broadcast receivers, which onDestroy unregisters, starts the store and
 * my-course requests, and opens tab 0. Either request redraws its list whether it succeeds or
 * fails, and the my-course list is also redrawn on each resume and on the course-update broadcast.
 * showTab makes one view visible and hides the rest, loading the question view or the homework
 * list when their tabs open. Public methods taking a View are click handlers: selectTab reads the
 * tab number from the view's tag, and openWebPage chooses the address from the view's id.
 */
package com.syrarel.tskapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.syrarel.constant.IntentAction;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.StoreManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;
import com.syrarel.tskapp.model.WorkDetail;
import com.syrarel.tskapp.receiver.AppReceiver;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.WebURLConstans;
import com.syrarel.tskapp.view.QuestionPracticeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Home screen with six tabs: 0 store, 1 my courses, 2 settings and about, 3 the user ("me"), 4 question
 * practice, 5 the current class's homework (an item opens SubmitWorkActivity, which returns 20 when submitted).
 * Web pages are opened for a result: 100 (optional "tab") returns to a tab, 10 follows a card
 * activation that refreshed the store.
 */
public class MainActivity extends BaseActivity {
	/**
	 * A tab number is its index here, so selectTab with a tag of "4" shows main_question_view and
	 * hides the other five.
	 */
	private static final int[] TABS = { R.id.main_store_listview, R.id.main_my_courses_listview, R.id.main_settings_layout, R.id.main_user_layout,
			R.id.main_question_view, R.id.main_homework_listview };

	private ExpandableListView mStoreListView;
	private ListView mMyCoursesListView;
	private ListView mHomeworkListView;

	/**
	 * Receives the APP_UPDATE broadcast that checkUpdate sends.
	 */
	private AppReceiver mAppReceiver = new AppReceiver();

	/**
	 * Redraws the my-course list whenever the my-store-courses update is broadcast.
	 */
	private BroadcastReceiver mMyStoreCoursesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMyCourses();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		// The app's base directory is made before any receiver or request starts.
		TskApplication.getInstance().makeTskBaseDir();
		registerReceiver(mMyStoreCoursesReceiver, new IntentFilter(IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE));
		// AppReceiver shows its dialogs on the context it was registered with, so this activity registers it.
		registerReceiver(mAppReceiver, new IntentFilter(IntentAction.APP_UPDATE));

		mStoreListView = (ExpandableListView) findViewById(R.id.main_store_listview);
		mStoreListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(MainActivity.this, StoreCourseDetailActivity.class);
				// The group position is the subject's index in the store manager's list, as
				// showStore builds the groups in that order.
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_SUBJECT_POSITION_INT, groupPosition);
				// StoreCourseDetailActivity reads the course index under this key.
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, childPosition);
				startActivity(intent);
				return true;
			}
		});
		mMyCoursesListView = (ListView) findViewById(R.id.main_my_courses_listview);
		mMyCoursesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, MyStoreCourseDetailActivity.class);
				// The position matches the course manager's list, since showMyCourses adds titles
				// in that order.
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, position);
				startActivity(intent);
			}
		});
		mHomeworkListView = (ListView) findViewById(R.id.main_homework_listview);
		mHomeworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The request code is 0; onActivityResult reacts to result code 20 whatever the
				// request code.
				startActivityForResult(new Intent(MainActivity.this, SubmitWorkActivity.class).putExtra("index", position), 0);
			}
		});
		((CheckBox) findViewById(R.id.main_wifi_checkbox)).setChecked(getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, MODE_PRIVATE)
				.getBoolean("BankAppSharedPreferenceKeySettingWifi", false));

		// The store list is read only after the request, since StoreManager keeps the list it reads until it fetches one.
		ManagerFactory.managerFactory().storeManager().requestStoreSubjects(new StoreManager.StoreManagerCallback() {
			@Override
			public void onStoreSubjectsRequestSucceed(ArrayList<StoreSubject> storeSubjects) {
				// On failure the list is drawn from whatever the store manager already holds.
				showStore();
			}

			@Override
			public void onStoreSubjectsRequestFail(String errorMsg) {
				showStore();
			}
		});
		ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
			@Override
			public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
				showMyCourses();
			}

			@Override
			public void onCoursesRequestFail(String msg) {
				// As with the store, a failed request still redraws from the list the manager
				// holds.
				showMyCourses();
			}
		});
		// The store tab is shown first.
		showTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawn on resume because the user's courses may have changed on another screen; the
		// user line reads as "name (loginName)", or is empty with nobody logged in.
		showMyCourses();
		((TextView) findViewById(R.id.main_user_textview)).setText(mUser == null ? "" : mUser.getName() + " (" + mUser.getLoginName() + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; 100 without a "tab" extra returns to tab 3, the user
		// tab.
		if (resultCode == 100) {
			showTab(data.getIntExtra("tab", 3));
		} else if (resultCode == 10) {
			// After a card activation the store is redrawn before the my-course tab is shown.
			showStore();
			showTab(1);
		} else if (resultCode == 20) {
			showHomework();
		}
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are unregistered before the activity is destroyed.
		unregisterReceiver(mMyStoreCoursesReceiver);
		unregisterReceiver(mAppReceiver);
		super.onDestroy();
	}

	private void showTab(int tab) {
		for (int i = 0; i < TABS.length; i++) {
			// Every tab view is hidden except the chosen one, so exactly one is visible when the
			// index is in range.
			findViewById(TABS[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
		}
		// The question data is reloaded each time tab 4 opens, and the homework each time tab 5
		// opens.
		if (tab == 4) {
			((QuestionPracticeView) findViewById(R.id.main_question_view)).loadData();
		} else if (tab == 5) {
			showHomework();
		}
	}

	private void showHomework() {
		// Without a current class the homework list keeps its previous contents.
		if (mUser.getCurrentClass() == null) {
			return;
		}
		// The details load on a separate thread, and the adapter is set through runOnUiThread
		// because Android views may only be changed on the UI thread.
		new Thread() {
			@Override
			public void run() {
				final ArrayList<String> titles = new ArrayList<String>();
				for (WorkDetail detail : ManagerFactory.managerFactory().detailMananger()
						.loadDetails(mUser.getCurrentClass().getClassID(), mUser.getUserID())) {
					titles.add(detail.getTitle());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHomeworkListView.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, titles));
					}
				});
			}
		}.start();
	}

	private void showStore() {
		// groups and children are parallel: children.get(i) holds the courses of group i, and both
		// use the key "title", which the adapter puts into text1.
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		for (StoreSubject subject : ManagerFactory.managerFactory().storeManager().getStoreSubjects()) {
			groups.add(Collections.singletonMap("title", subject.getCategory()));
			List<Map<String, String>> courses = new ArrayList<Map<String, String>>();
			for (StoreCourse course : subject.getCourses()) {
				courses.add(Collections.singletonMap("title", course.getTitle()));
			}
			children.add(courses);
		}
		String[] from = { "title" };
		int[] to = { android.R.id.text1 };
		mStoreListView.setAdapter(new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1, from, to,
				children, android.R.layout.simple_list_item_1, from, to));
		// Every subject group is expanded, so all store courses show without a tap.
		for (int i = 0; i < groups.size(); i++) {
			mStoreListView.expandGroup(i);
		}
	}

	private void showMyCourses() {
		ArrayList<String> titles = new ArrayList<String>();
		for (StoreCourse course : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
			titles.add(course.getTitle());
		}
		// A new adapter is built on each call, so the list always mirrors the manager's current
		// list.
		mMyCoursesListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	public void selectTab(View v) {
		// The tag must be a numeric string, or parseInt throws.
		showTab(Integer.parseInt((String) v.getTag()));
	}

	public void setWifiOnly(View v) {
		// commit writes the preference synchronously, before the handler returns.
		getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, MODE_PRIVATE).edit()
				.putBoolean("BankAppSharedPreferenceKeySettingWifi", ((CheckBox) v).isChecked()).commit();
	}

	public void openWebPage(View v) {
		Intent intent = new Intent(this, WebViewMobileActivity.class);
		// Any id not listed falls to the default, which opens the update-notice page.
		switch (v.getId()) {
		case R.id.main_personal_button:
			intent.putExtra("url", WebURLConstans.PERSONAL);
			break;
		case R.id.main_join_class_button:
			intent.putExtra("url", WebURLConstans.JOIN_CLASS);
			break;
		case R.id.main_activate_button:
			intent.putExtra("url", WebURLConstans.ACTIVITY);
			break;
		case R.id.main_feature_content_button:
			intent.putExtra("url", WebURLConstans.FEATURE_CONTENT).putExtra("about", true);
			break;
		case R.id.main_feature_use_button:
			intent.putExtra("url", WebURLConstans.FEATURE_USE_DESC).putExtra("about", true);
			break;
		default:
			intent.putExtra("url", WebURLConstans.UPDATE_NOTIFY).putExtra("about", true);
		}
		// Pages marked "about" get no token; the other pages get "?userToken=" plus the user's
		// token appended, so an address ending in "/join" becomes ".../join?userToken=" followed
		// by the token.
		if (!intent.hasExtra("about")) {
			// the user's own pages know the user by the token in the address
			intent.putExtra("url", intent.getStringExtra("url") + "?userToken=" + mUser.getToken());
		}
		// Opened for a result so the web page can return 100 or 10, handled in onActivityResult.
		startActivityForResult(intent, 0);
	}

	public void openNotifications(View v) {
		startActivity(new Intent(this, NotificationManagerActivity.class));
	}

	public void openDownloadsClear(View v) {
		startActivity(new Intent(this, DownloadsClearActivity.class));
	}

	public void checkUpdate(View v) {
		// The broadcast reaches mAppReceiver, registered in onCreate with this activity as its
		// context.
		sendBroadcast(new Intent(IntentAction.APP_UPDATE));
	}

	public void openAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void logout(View v) {
		// The logout runs first, then the application's forwardLoginActivity, and only then is the
		// login screen started.
		ManagerFactory.managerFactory().performLogout();
		TskApplication.getInstance().forwardLoginActivity();
		startActivity(new Intent(this, LoginActivity.class));
	}
}
