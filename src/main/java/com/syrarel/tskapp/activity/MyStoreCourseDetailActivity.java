/*
 * Shows one purchased course, looked up in the course manager's list by the position passed in the
 * intent, and lets the user download, pause, resume or open it. Which controls appear depends on
 * the course status: the download button, the package progress bar, or the learn button. A course
 * with status 3 also gets a lesson list, where each LessonItemView row shows score and study
 * progress and runs its own lesson download. Package downloads are PackageManagers kept in a
 * shared pool keyed by the course, so they outlive this screen; the screen attaches
 * mPackageManagerCallback in updateCourseStatus and detaches it on back or destroy. Lesson
 * downloads live in a LessonManager pool keyed by "courseId-lessonId", and study time and scores
 * are read from RecordManager's record tree.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.LessonManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.PackageManager;
import com.syrarel.tskapp.manager.PackageManagerPool;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.manager.SyncManager;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Lesson;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.DateUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.TimeUtil;
import com.syrarel.tskapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyStoreCourseDetailActivity extends BaseActivity implements
		OnClickListener {
	private GenericHeaderView mGenericHeaderView;
	private TextView mTitleTextView, mCountTime;
	private Button mDownloadStartButton;
	private ImageButton mDownloadProgressButton;
	private StoreCourse mStoreCourse;
	/**
	 * Index into the course manager's purchased-course list. It is used to re-fetch mStoreCourse
	 * and is passed on to every screen opened from here.
	 */
	private int mStoreCoursePosition;
	private LinearLayout mDownloadStartLayout;
	private LinearLayout mDownloadProgressLayout;
	private ProgressBar mDownloadProgressBar;
	private TextView mDownloadProgressTextView;
	private TextView mDownloadSizeTextView;
	private TextView mDownloadStatusTextView;
	private TextView mCourseExpiredDate;
	/**
	 * Only read and cleared in onResume, where it hides the header menu.
	 */
	private boolean mUpdateCheckNeeded;
	/**
	 * Total study time summed over every recorded section of the course by countStudyTime, and
	 * written to the log in onResume.
	 */
	private long mCountStudyTime;
	/**
	 * Set when the user opens a learning screen from here, so that onResume redraws the lesson
	 * rows and the study time once that screen returns.
	 */
	private boolean isLearned = false;
	/**
	 * Numeric course id, used as the key into RecordManager's course map.
	 */
	private int mCourseID;

	private FrameLayout mCourseDetailFrameLayout;
	private RelativeLayout mCourseDirScrollView;
	private DownloadLessonListViewAdapter mDownloadAdapter;
	private ListView mWaitForDownloadListView;

	private RelativeLayout updateLayout1;
	private RelativeLayout downloadOkRemind;
	private Button iknowButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystorecoursedetailactivity_new);

		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		// Defaults to -1 when the extra is absent. The position is then handed straight to
		// getMyStoreCourse.
		mStoreCoursePosition = getIntent().getIntExtra(
				IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		// Integer.valueOf throws NumberFormatException when the course id is not numeric, so the
		// screen needs numeric ids.
		mCourseID = Integer.valueOf(mStoreCourse.getId());
		mCountTime = (TextView) findViewById(R.id.count_studytime);
		mCourseExpiredDate = (TextView) findViewById(R.id.course_expired_date);
		mCourseExpiredDate.setText(String.format(getResources().getString(
				R.string.course_expired_date),
				DateUtil.courseExpiredDate(mStoreCourse.getLimit())));
		mGenericHeaderView.setBackButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only status 3 courses get the study time and expiry line at start, because
		// countStudyTime reads the course's study record.
		if (mStoreCourse.getStatus() == 3) {
			createOther();
		} else {
			mGenericHeaderView.showMenu(false);
		}
		mGenericHeaderView.showMenu(true);

		mGenericHeaderView
				.setMyStoreMenuOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(
								MyStoreCourseDetailActivity.this,
								HeaderMenuNoteBookmarkActivity.class);
						i.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
								mStoreCoursePosition);
						startActivity(i);

					}
				});

		mGenericHeaderView.showSyncImageView();
		mGenericHeaderView.syncImageView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks the application-wide network info before syncing. Without a
						// network the user only gets a toast.
						if ((TskApplication.mNetworkInfo != null)
								&& (TskApplication.mNetworkInfo
										.isConnectedOrConnecting())) {
							// Each finish and fail callback below hides this dialog, so it closes
							// on every outcome the sync manager reports.
							showProgressDialog();
							ManagerFactory.managerFactory().syncManager()
									.requestSync(mStoreCourse,
											new SyncManager.SyncManagerCallback() {

												@Override
												public void onSyncRequestFinish() {

													Toast.makeText(
															MyStoreCourseDetailActivity.this,
															R.string.main_menu_statistics_sync_success,
															Toast.LENGTH_SHORT)
															.show();

													hideProgressDialog();
												}

												@Override
												public void onSyncRequestFail(
														String error) {
													Toast.makeText(
															MyStoreCourseDetailActivity.this,
															R.string.main_menu_statistics_sync_failed,
															Toast.LENGTH_SHORT)
															.show();
													hideProgressDialog();
												}

												@Override
												public void onRequestStudyRecordTimestampFinish() {
													hideProgressDialog();

												}

												@Override
												public void onRequestStudyRecordTimestampFail() {
													hideProgressDialog();

												}

												@Override
												public void onRequestStudyRecordFinish() {
													hideProgressDialog();

												}

												@Override
												public void onRequestStudyRecordFail() {
													hideProgressDialog();

												}

											});

						} else {
							Toast.makeText(getApplicationContext(),
									"请在有网络情况下同步!", Toast.LENGTH_SHORT).show();
						}

					}
				});
		

		mGenericHeaderView
				.setTitle(getResources()
						.getString(
								R.string.store_course_detail_activity_title));

		mCourseDetailFrameLayout = (FrameLayout) findViewById(R.id.course_detail_framelayout);
		mCourseDirScrollView = (RelativeLayout) findViewById(R.id.course_dir_scrollview);
		mWaitForDownloadListView = (ListView) findViewById(R.id.wait_for_download_listview);
		updateLayout1 = (RelativeLayout) findViewById(R.id.update_layout1);
		downloadOkRemind = (RelativeLayout) findViewById(R.id.download_text_ok_remind);
		iknowButton = (Button) findViewById(R.id.i_know_button1);

		// Dismisses the notice that onPackageRequestFinish shows. It re-fetches the course from
		// the manager so the updated status is seen, then rebuilds the lesson directory and the
		// study-time line.
		iknowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				downloadOkRemind.setVisibility(View.GONE);
				updateLayout1.setVisibility(View.GONE);

				mCourseDetailFrameLayout.setVisibility(View.GONE);

				mStoreCourse = ManagerFactory.managerFactory().courseManager()
						.getMyStoreCourse(mStoreCoursePosition);
				showCourseDir(false);
				createOther();
			}
		});

		mTitleTextView = (TextView) findViewById(R.id.course_title_text_view);
		// Fills the directory area according to the status known at creation. For status 3 this
		// builds the lesson list adapter.
		showCourseDir(false);

		mTitleTextView.setText(mStoreCourse.getTitle());
		mDownloadStartLayout = (LinearLayout) findViewById(R.id.course_download_button_layout);
		mDownloadProgressLayout = (LinearLayout) findViewById(R.id.course_download_progress_layout);
		mDownloadStartButton = (Button) findViewById(R.id.course_download_button);
		mDownloadStartButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Status 3 shows the learn label (see updateCourseStatus), so this tap opens the
				// course. Every other status starts a package download.
				if (mStoreCourse.getStatus() == 3) {
					Date expiredDate = mStoreCourse.getCourse()
							.getExpireDate();
					Date currentDate = new Date();
					// An expiry equal to the current instant still counts as valid, because
					// compareTo returns 0. Any earlier expiry shows the expired toast with the
					// date.
					if (expiredDate.compareTo(currentDate) >= 0) {
						isLearned = true;
						Intent intent = new Intent(
								MyStoreCourseDetailActivity.this,
								CourseLearnMenuActivity.class);
						intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
								mStoreCoursePosition);

						startActivity(intent);
					} else {
						String format = String.format(getResources()
								.getString(
										R.string.my_store_course_expired_message),
										DateUtil.toDateString(expiredDate));
						Toast.makeText(getApplicationContext(), format,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Passes true, so handlePackageDownload starts a manager only if none exists
					// and switches the screen to the progress layout.
					performPackageDownload(true);
				}
			}
		});
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.course_download_progress_progress_bar);
		mDownloadProgressTextView = (TextView) findViewById(R.id.course_download_progress_text_view);
		mDownloadSizeTextView = (TextView) findViewById(R.id.course_download_size_text_view);
		mDownloadStatusTextView = (TextView) findViewById(R.id.course_download_status_text_view);

		mDownloadProgressButton = (ImageButton) findViewById(R.id.course_download_control_button);
		mDownloadProgressButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// When storage space is short the tap does nothing at all.
				if (ApplicationUtil
						.checkSpaceAvailability(getApplicationContext())) {
					PackageManagerPool packageManagerPool = ManagerFactory
							.managerFactory().packageManagerPool();
					// A manager in the pool means a download is running, so this tap pauses it.
					// The manager is cancelled and removed, and the next tap then takes the else
					// branch and resumes.
					if (packageManagerPool.hasPackageManager(mStoreCourse)) {
						// From 97% the status text reads extracting or finishing (see
						// updateDownloadStatusView), and the download can no longer be paused.
						if (mStoreCourse.getProgress() < 97) {
							PackageManager packageManager = packageManagerPool
									.getPackageManager(mStoreCourse);

							packageManager.cancelPackageRequest();
							packageManagerPool
									.removePackageManager(mStoreCourse);

							mDownloadProgressButton
									.setBackgroundResource(R.drawable.course_download_progress_resume);

							clearDownloadStatusView();
						}
					} else {
						// Resume path: no manager exists for this course, so
						// handlePackageDownload(false) creates one without checking the pool
						// again.
						performPackageDownload(false);
					}
				}
			}
		});

		// Runs after every view it touches has been found above, and attaches the callback to a
		// download already in progress.
		updateCourseStatus();
		// A course of online lessons gets its structure from the server; it then has status 3.
		if (!mStoreCourse.isZipCourse() && mStoreCourse.getStatus() != 3) {
			// Once the structure arrives, the directory, study time and controls are rebuilt from
			// the updated course.
			ManagerFactory.managerFactory().courseManager().requestCourseStruct(mStoreCourse,
					new CourseManager.CourseManagerCallback() {
						@Override
						public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
							showCourseDir(false);
							createOther();
							updateCourseStatus();
						}

						@Override
						public void onCoursesRequestFail(String msg) {
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					});
		}
	}


	/**
	 * Recomputes the total from scratch on every call by walking every lesson and section of this
	 * course's record. The record for the course id must exist, or the get returns null and the
	 * walk throws.
	 */
	private void countStudyTime() {
		mCountStudyTime = 0;
		int courseID = Integer.valueOf(mStoreCourse.getId());
		HashMap<Integer, Lesson> lessons = RecordManager.getRecordCourse()
				.get(courseID).getLessons();
		Iterator<Integer> iterLesson = lessons.keySet().iterator();
		while (iterLesson.hasNext()) {
			int lessonKey = iterLesson.next();
			Lesson lesson = lessons.get(lessonKey);
			HashMap<Integer, Section> sections = lesson.getSections();
			Iterator<Integer> iterSection = sections.keySet().iterator();
			while (iterSection.hasNext()) {
				int sectionKey = iterSection.next();
				Section section = sections.get(sectionKey);
				mCountStudyTime = mCountStudyTime + section.getStudyTime();
			}
		}
		String countTime = TimeUtil.timeToString(mCountStudyTime);
		mCountTime.setVisibility(View.VISIBLE);
		mCountTime.setText("累计学习时间：" + countTime);
	}

	/**
	 * Shows the study-time line and the expiry line together. It is called whenever the course
	 * has, or reaches, status 3.
	 */
	private void createOther() {
		countStudyTime();
		mCourseExpiredDate.setVisibility(View.VISIBLE);
		mCourseExpiredDate.setText(String.format(getResources().getString(
				R.string.course_expired_date),
				DateUtil.courseExpiredDate(mStoreCourse.getLimit())));

	}

	/**
	 * Shared by every PackageManager this screen starts or re-attaches. It writes to this screen's
	 * views, so it is detached in onKeyDown and onDestroy once those views are going away.
	 */
	PackageManager.PackageManagerCallback mPackageManagerCallback = new PackageManager.PackageManagerCallback() {

		public void onPackageRequestFinish() {

			// Clears the directory area until the user taps the notice button, which rebuilds it
			// with showCourseDir.
			mCourseDirScrollView.removeAllViews();

			int progress = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(progress);
			mDownloadProgressTextView.setText(String.format("%d%%", progress));
			mDownloadSizeTextView
					.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(progress);

			mGenericHeaderView.showMenu(true);
			// The completion notice and its layout stay visible until iknowButton hides them.
			downloadOkRemind.setVisibility(View.VISIBLE);
			updateLayout1.setVisibility(View.VISIBLE);

		}

		public void onPackageRequestProcess(int percentage) {
			mDownloadProgressBar.setProgress(percentage);
			mDownloadProgressTextView.setText(String
					.format("%d%%", percentage));
			mDownloadSizeTextView
					.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(percentage);
		}

		public void onPackageRequestFail(String error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyStoreCourseDetailActivity.this);
			String message = String.format(getResources().getString(
					R.string.my_store_course_download_error_message),
					mStoreCourse.getTitle());
			// A null or empty error keeps the default message naming the course. Codes "1", "2"
			// and "3" use the network-stop text, with "2" ending on its own literal text, "0" uses
			// the storage-full text, and any other string is shown as it is.
			if (error != null && !error.equals("")) {
				if (error.equals("3")) {
					message = getResources().getString(
							R.string.package_download_none_network_stop);
				} else if (error.equals("2")) {
					message = getResources().getString(
							R.string.package_download_none_network_stop);
					message = "解压失败！";
				} else if (error.equals("1")) {
					message = getResources().getString(
							R.string.package_download_none_network_stop);
				} else if (error.equals("0")) {
					message = getResources().getString(
							R.string.my_store_course_internal_space_full);
				} else {
					message = error;
				}
			}

			builder.setMessage(message);
			builder.setTitle(R.string.my_store_course_download_error_title);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();

			// Redraws the download area from the course's current status after the failure.
			updateCourseStatus();
		}
	};

	/**
	 * Status 3 shows the lesson list, and any other status shows a centred placeholder inside the
	 * visible detail frame. The adapter is created only once, so later calls reuse it without
	 * notifying it.
	 */
	private void showCourseDir(boolean isAdd) {

		if (mStoreCourse.getStatus() == 3) {
			mCourseDirScrollView.removeAllViews();
			mCourseDirScrollView.addView(mWaitForDownloadListView);
			if (mDownloadAdapter == null) {
				mDownloadAdapter = new DownloadLessonListViewAdapter();
				mWaitForDownloadListView.setAdapter(mDownloadAdapter);

			}
			mCourseDetailFrameLayout.setVisibility(View.GONE);
		} else {
			mCourseDirScrollView.removeAllViews();
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.no_unit_layout, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			view.setLayoutParams(params);
			mCourseDirScrollView.addView(view);
			mCourseDetailFrameLayout.setVisibility(View.VISIBLE);
		}
		mCourseDirScrollView.setVisibility(View.VISIBLE);

	}

	class DownloadLessonListViewAdapter extends BaseAdapter {

		/**
		 * Returns 0 when the course has no structure or no lesson list yet, so the list is empty
		 * rather than throwing.
		 */
		public int getCount() {
			int count = 0;
			if (mStoreCourse.getCourse() != null
					&& mStoreCourse.getCourse().getLessons() != null) {
				count = mStoreCourse.getCourse().getLessons().size();
			}
			return count;
		}

		/**
		 * Returns the position, not the lesson. Code that needs the lesson reads it from the
		 * course's lesson list by position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row is reused only for its own lesson: a running download reports to the row that
		 * started it, so a row shown again for another lesson would take that download's progress,
		 * pause and failure. updateLayout must still fully redraw the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// The check is by object identity, so a lesson object that has been replaced in the
			// list gets a fresh row even if its id is unchanged.
			if (convertView == null || ((LessonItemView) convertView).getLesson() != mStoreCourse
					.getCourse().getLessons().get(position)) {
				convertView = new LessonItemView(
						MyStoreCourseDetailActivity.this, mStoreCourse
								.getCourse().getLessons().get(position),
						position + 1);

			}
			((LessonItemView) convertView).updateLayout(mStoreCourse
					.getCourse().getLessons().get(position));
			return convertView;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen is left, a download that keeps running stops touching its views; a
		// reopened screen attaches its own callback in updateCourseStatus.
		PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
		// Only a download still held in the pool is touched. A finished or paused one has already
		// been removed.
		if (packageManagerPool.hasPackageManager(mStoreCourse)) {
			packageManagerPool.getPackageManager(mStoreCourse).setPackageManagerCallback(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a learning screen returns, every row redraws its score and progress and the total
		// time is recomputed. A log entry with operation type 39 then records the total, the title
		// and the id.
		if (isLearned) {
			mDownloadAdapter.notifyDataSetChanged();
			countStudyTime();
			Map<String, Object> map = new HashMap<String, Object>();
			String title = mStoreCourse.getTitle();
			map.put("operationType", 39);
			map.put("operationContent", "累计学习时间");
			map.put("title", title);
			map.put("countTime", mCountStudyTime);
			map.put("id", mStoreCourse.getId());
			LogUtil.writeLog(map);
		}
		if (mUpdateCheckNeeded) {
			mUpdateCheckNeeded = false;

			mGenericHeaderView.showMenu(false);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void updateCourseStatus() {
		// Status 0 hides both the button and the progress area, and statuses 1 and 4 show the
		// download button. Status 2 shows progress, and any other value, 3 included, shows the
		// learn button. Example: status 2 with progress 98 and a manager in the pool gives the
		// pause icon and the finishing text.
		int status = mStoreCourse.getStatus();
		if (status == 0) {
			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.GONE);
		} else if (status == 1
				|| status == 4) {
			mDownloadStartLayout.setVisibility(View.VISIBLE);
			mDownloadProgressLayout.setVisibility(View.GONE);
			mDownloadStartButton
					.setText(R.string.my_store_course_download);
		} else if (status == 2) {
			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.VISIBLE);
			int progress = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(progress);
			mDownloadProgressTextView
					.setText(String.format("%d%%", progress));
			mDownloadSizeTextView
					.setText(getDownloadSizeDisplay(mStoreCourse));
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = packageManagerPool
						.getPackageManager(mStoreCourse);
				// Re-attaching here lets a reopened screen receive progress from a download that
				// an earlier instance of this screen started.
				packageManager.setPackageManagerCallback(mPackageManagerCallback);
				mDownloadProgressButton
						.setBackgroundResource(R.drawable.course_download_progress_pause);

				updateDownloadStatusView(progress);
			} else {

				// Status 2 without a manager means the download was stopped, so the resume icon
				// appears and the status text is blank.
				mDownloadProgressButton
						.setBackgroundResource(R.drawable.course_download_progress_resume);

				clearDownloadStatusView();
			}

		} else {
			mDownloadStartLayout.setVisibility(View.VISIBLE);
			mDownloadProgressLayout.setVisibility(View.GONE);
			mDownloadStartButton
					.setText(R.string.my_store_course_learn);
		}
	}

	private void performPackageDownload(boolean isFromHeaderDirectory) {
		SharedPreferences preferences = getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME, MODE_PRIVATE);
		// User setting for downloading only over Wi-Fi. It is false when the setting was never
		// stored.
		boolean boolWifi = preferences.getBoolean(
				"BankAppSharedPreferenceKeySettingWifi", false);

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Link "1" and link "0" both stop the download with a toast. Any exception here, such as a
		// null link, is swallowed and the network checks below still run.
		try {
			if (mStoreCourse.getLink().equals("1")) {
				Toast.makeText(getApplicationContext(),
						R.string.package_download_error_remind,
						Toast.LENGTH_LONG).show();
				return;
			} else if (mStoreCourse.getLink().equals("0")) {
				Date expiredDate = mStoreCourse.getLimit();
				Toast.makeText(
						getApplicationContext(),
						String.format(
								getApplicationContext().getResources()
										.getString(
												R.string.my_store_course_expired_message),
								DateUtil.toDateString(expiredDate)),
						Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception e) {

		}

		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				// From here boolWifi means the Wi-Fi-only setting is on while Wi-Fi is not
				// connected. Example: setting on and only mobile data active, so it stays true and
				// the confirmation dialog appears.
				if (boolWifi) {
					networkInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null
							&& networkInfo.isConnectedOrConnecting()) {
						boolWifi = false;
					}
				}
				if (boolWifi) {
					// The anonymous listener can only capture a final local, so the parameter is
					// copied.
					final boolean flag = isFromHeaderDirectory;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.package_download_none_wifi_confirm);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									handlePackageDownload(flag);
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					handlePackageDownload(isFromHeaderDirectory);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.package_download_none_network_message,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.package_download_none_network_message,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a notice only while the "firstDownload" preference is unset. The marker is committed
	 * before the dialog appears, so the notice shows once per preference file.
	 */
	private void showDownMind() {
		SharedPreferences preferences = this.getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
		String isFrist = preferences.getString("firstDownload", null);
		if (isFrist == null) {
			preferences.edit().putString("firstDownload", "1").commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyStoreCourseDetailActivity.this);
			builder.setMessage(R.string.package_download_remind);
			builder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();

		}

	}

	/**
	 * With true the call starts a manager only when the pool has none for this course, and
	 * switches the screen to the progress layout. With false it always creates one, because its
	 * only caller has already checked that the pool is empty.
	 */
	private void handlePackageDownload(boolean isFromHeaderDirectory) {
		if (isFromHeaderDirectory) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (!packageManagerPool.hasPackageManager(mStoreCourse)) {
				PackageManager packageManager = new PackageManager(this);
				packageManager.requestPackage(mStoreCourse,
						mPackageManagerCallback);
				// Added to the pool after the request starts. Later pause, back and destroy
				// handling finds the download through this pool entry.
				packageManagerPool.addPackageManager(packageManager);
			}
			int progress = mStoreCourse.getProgress();
			mDownloadProgressBar.setProgress(progress);
			mDownloadProgressTextView
					.setText(String.format("%d%%", progress));
			mDownloadSizeTextView
					.setText(getDownloadSizeDisplay(mStoreCourse));
			updateDownloadStatusView(progress);
			mDownloadProgressButton
					.setBackgroundResource(R.drawable.course_download_progress_pause);
			mDownloadStartLayout.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.VISIBLE);
		} else {

			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			PackageManager packageManager = new PackageManager(this);
			packageManager.requestPackage(mStoreCourse, mPackageManagerCallback);
			packageManagerPool.addPackageManager(packageManager);
			mDownloadProgressButton
					.setBackgroundResource(R.drawable.course_download_progress_pause);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, a running download is detached from this screen's views and the course is
		// handed to the course manager to update. super then still handles the key, so the screen
		// closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final PackageManagerPool pool = ManagerFactory.managerFactory()
					.packageManagerPool();
			if (pool.hasPackageManager(mStoreCourse)) {
				pool.getPackageManager(mStoreCourse)
						.setPackageManagerCallback(null);
				CourseManager courseManager = ManagerFactory.managerFactory()
						.courseManager();
				courseManager.updateStoreCourse(mStoreCourse, true);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the same notes and bookmarks screen as the header menu, for the
			// same course position.
			Intent i = new Intent(MyStoreCourseDetailActivity.this,
					HeaderMenuNoteBookmarkActivity.class);
			i.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
	}

	/**
	 * Divides the size by 1048576 and shows two decimals. Example: 3145728 gives "3.00" in the
	 * label, and a size of zero or less gives an empty string.
	 */
	private String getDownloadSizeDisplay(StoreCourse storeCourse) {
		String downloadSizeDisplay = "";
		long length = storeCourse.getSize();
		if (length > 0) {
			double sizeMB = length / (1024.0 * 1024.0);
			downloadSizeDisplay = String.format("大小: %.2fM", sizeMB);
		}
		return downloadSizeDisplay;
	}

	private void updateDownloadStatusView(int progress) {

		// Example: 100 clears the text, 98 and 99 show finishing, 97 shows extracting, and 0 to 96
		// show downloading.
		if (progress == 100) {
			mDownloadStatusTextView.setText("");
		} else if (progress >= 98) {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_finishing);
		} else if (progress >= 97) {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_extracting);
		} else {
			mDownloadStatusTextView
					.setText(R.string.my_store_course_download_status_downloading);
		}
	}

	private void clearDownloadStatusView() {
		mDownloadStatusTextView.setText("");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onClick(View view) {
		switch (view.getId()) {

		}
	}

	/**
	 * One lesson row in the directory list. It is also the LessonManager callback for downloads of
	 * its own lesson, found in the pool under "courseId-lessonId". mIndex is the 1-based row
	 * number sent with the analytics event.
	 */
	public class LessonItemView extends RelativeLayout implements
			OnClickListener, LessonManager.LessonManagerCallback {
		private RelativeLayout mLessonTitleTextViewLayot;
		private com.syrarel.tskapp.model.Lesson mLesson;
		private Context mContext;
		private TextView mLessonTitleTextView;
		private TextView mLessonSizeTextView, mLessonDeadlineTextView;
		private TextView mChapterNoScoreTextView;
		private TextView mChapterScoreYes;
		private TextView mChapterScoreMinute;
		private ImageView mCheckImage;
		private ImageButton mPauseImageButton;
		private ProgressBar mStudyProgress;
		private View mTeacherCloseLayout;
		private int mIndex;

		public LessonItemView(Context context,
				com.syrarel.tskapp.model.Lesson ls, int index) {
			super(context);
			mContext = context;
			mLesson = ls;
			mIndex = index;
			init();

		}

		private void init() {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates into the row itself, so every findViewById below searches this row only.
			vi.inflate(R.layout.lesson_downloading_item_new, this);

			mLessonTitleTextViewLayot = (RelativeLayout) findViewById(R.id.lesson_title_textView_layout);
			mLessonTitleTextView = (TextView) findViewById(R.id.lesson_title_textView);
			mLessonSizeTextView = (TextView) findViewById(R.id.lesson_size_textView);
			mLessonDeadlineTextView = (TextView) findViewById(R.id.deadline_time_textview);
			mChapterNoScoreTextView = (TextView) findViewById(R.id.chapter_no_score_textview);
			mChapterScoreYes = (TextView) findViewById(R.id.chapter_score_yes);
			mChapterScoreMinute = (TextView) findViewById(R.id.chapter_score_minute);
			mPauseImageButton = (ImageButton) findViewById(R.id.pause_imageButton);
			mStudyProgress = (ProgressBar) findViewById(R.id.study_progressbar);
			mTeacherCloseLayout = findViewById(R.id.teacher_close_layout);

			mPauseImageButton.setOnClickListener(this);
			mCheckImage = (ImageView) findViewById(R.id.check_imageView1);
			mCheckImage.setOnClickListener(this);

			// Opens only zip-course lessons, or online lessons whose lesson status is not 0. Zip
			// lessons go to the directory screen and online lessons to the chapter screen, and
			// both receive the lesson index as lesson and section position.
			findViewById(R.id.lesson_process_layout).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mStoreCourse.isZipCourse()
									|| mLesson.getLessonStatus() != 0) {
								// Flags the return so onResume refreshes scores and study time.
								isLearned = true;
								if (mStoreCourse.isZipCourse()) {
									Intent intent = new Intent(
											MyStoreCourseDetailActivity.this,
											CourseDirectoryActivity.class);
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
											mLesson.getIndex());
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
											mStoreCoursePosition);
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
											mLesson.getIndex());
									startActivity(intent);
								} else {
									Intent intent = new Intent(
											MyStoreCourseDetailActivity.this,
											ChapterDetailActivity.class);
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
											mLesson.getIndex());
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
											mStoreCoursePosition);
									intent.putExtra(
											IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
											mLesson.getIndex());
									startActivity(intent);
								}
							}
						}
					});

			// Offers a re-download only for openable lessons that have at least one resource. The
			// listener returns false, so the long press is not consumed.
			findViewById(R.id.lesson_process_layout).setOnLongClickListener(
					new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							if (mStoreCourse.isZipCourse()
									|| mLesson.getLessonStatus() != 0) {
								if (mLesson.getLessonResourceMap().size() == 0) {
									return false;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										mContext);
								builder.setMessage("是否重新下载！");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												// The lesson pool refuses new downloads once its
												// limit is reached. The toast text names three
												// units.
												if (!ManagerFactory
														.managerFactory()
														.lessonManagerPool()
														.canAddDownload()) {
													Toast.makeText(mContext,
															"只允许同时下载三个单元的资源！",
															Toast.LENGTH_LONG)
															.show();
													return;
												}
												if (!mStoreCourse
														.isZipCourse()) {
													// Online lessons reset their resources before the
													// new download starts. Zip lessons start directly.
													mLesson.reDownloadSource();
												}
												startDownload();
												return;
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

								AlertDialog alert = builder.create();

								alert.show();
							}
							return false;
						}
					});

			mLessonTitleTextViewLayot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStoreCourse.isZipCourse()
							|| mLesson.getLessonStatus() != 0) {
						isLearned = true;
						if (mStoreCourse.isZipCourse()) {
							Intent intent = new Intent(
									MyStoreCourseDetailActivity.this,
									CourseDirectoryActivity.class);
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
									mLesson.getIndex());
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
									mStoreCoursePosition);
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
									mLesson.getIndex());
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									MyStoreCourseDetailActivity.this,
									ChapterDetailActivity.class);
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
									mLesson.getIndex());
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
									mStoreCoursePosition);
							intent.putExtra(
									IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
									mLesson.getIndex());
							startActivity(intent);
						}
					}
				}
			});

			// A download already in the pool for this lesson reports to an earlier row. It is
			// cancelled and restarted with this row as callback, so progress and results reach the
			// row now on screen.
			if (ManagerFactory
					.managerFactory()
					.lessonManagerPool()
					.hasLessonManager(
							mStoreCourse.getId() + "-" + mLesson.getId())) {
				ManagerFactory
						.managerFactory()
						.lessonManagerPool()
						.getLessonManager(
								mStoreCourse.getId() + "-" + mLesson.getId())
						.cancelPackageRequest();
				ManagerFactory
						.managerFactory()
						.lessonManagerPool()
						.removeLessonManager(
								mStoreCourse.getId() + "-" + mLesson.getId());
				LessonManager _LessonManager = new LessonManager(mContext);

				_LessonManager.requestLesson(mStoreCourse, mLesson, this);

				ManagerFactory.managerFactory().lessonManagerPool()
						.addLessonManager(_LessonManager);
			}

		}

		/**
		 * Redraws every part of the row from the given lesson, so a reused row needs no other
		 * reset. The title is cut to 18 characters plus "...", and a 25-character title shows its
		 * first 18.
		 */
		public void updateLayout(com.syrarel.tskapp.model.Lesson _lesson) {
			mLesson = _lesson;
			String _desc = null;
			if (mLesson.getTitle().length() > 18) {
				_desc = mLesson.getTitle().substring(0, 18) + "...";
			} else {
				_desc = mLesson.getTitle();
			}

			mLessonTitleTextView.setText(_desc);
			// 显示成绩
			if (mLesson.containPractice() && (mLesson.getScore() == 0)) {
				// Shows the lesson's own score directly, without reading the study record.
				mChapterScoreYes.setText(String.valueOf(mLesson.getScore()));
				mChapterScoreMinute.setText("分");
				mChapterScoreYes.setVisibility(View.VISIBLE);
				mChapterScoreMinute.setVisibility(View.VISIBLE);

				mChapterNoScoreTextView.setVisibility(View.INVISIBLE);
			} else {
				// Each recorded section adds 100 to the possible total. It earns its section score
				// if it has practice, and completion status times 100 otherwise. Example: practice
				// scoring 80 plus one completed section gives 180 of 200, and 180*100/200 = 90
				// with integer truncation.
				HashMap<Integer, Course> _recordMap = RecordManager
						.getRecordCourse();
				// The study record for mCourseID must exist, or _course is null and the next line
				// throws.
				Course _course = _recordMap.get(mCourseID);
				Lesson lesson = _course.getLessons().get(
						Integer.valueOf(mLesson.getId()));
				// A lesson with no study record yet has no sections, and shows 0.
				HashMap<Integer, Section> sections = lesson == null ? new HashMap<Integer, Section>()
						: lesson.getSections();
				Iterator<Integer> it = sections.keySet().iterator();
				int i = 0;
				int y = 0;
				while (it.hasNext()) {
					Integer key = it.next();
					Section section = sections.get(key);
					y = y + 100;
					if (section.isContainPractice()) {
						i = i + section.getSectionScore();
					} else {
						i = i + (section.getCompletionstatus() * 100);
					}
				}
				int finals = y == 0 ? 0 : i * 100 / y;
				mChapterScoreYes.setText(String.valueOf(finals));
				mChapterScoreMinute.setText("分");
				mChapterScoreYes.setVisibility(View.VISIBLE);
				mChapterScoreMinute.setVisibility(View.VISIBLE);

				mChapterNoScoreTextView.setVisibility(View.INVISIBLE);

			}

			// The study-progress panel is hidden first. Only the status 1 branch shows it again,
			// through setDownloadProccess.
			findViewById(R.id.lesson_process_layout).setVisibility(View.GONE);
			mLessonTitleTextViewLayot.setBackgroundColor(getResources()
					.getColor(R.color.white));
			mLessonSizeTextView.setVisibility(View.GONE);

			// Status 2 shows the percentage and pause button, and status 3 shows the percentage
			// and the start image. Status 1 shows the grey study panel, status 4 goes to
			// setDownloadProccess(-1, 0, true), and any other status shows only the start image.
			if (mLesson.getStatus(mStoreCourse.isZipCourse()) == 2) {
				if (mStoreCourse.isZipCourse()) {
					mLessonSizeTextView.setText(mLesson.getProgress() + "%");
				} else {
					mLessonSizeTextView.setText(mLesson.getDownloadProgress() + "%");
				}
				mLessonSizeTextView.setVisibility(View.VISIBLE);
				mCheckImage.setVisibility(View.GONE);
				mPauseImageButton.setVisibility(View.VISIBLE);
			} else if (mLesson.getStatus(mStoreCourse.isZipCourse()) == 3) {

				mLessonSizeTextView.setText(mLesson.getProgress() + "%");
				mLessonSizeTextView.setVisibility(View.VISIBLE);
				mCheckImage.setVisibility(View.VISIBLE);
				mPauseImageButton.setVisibility(View.GONE);
			} else if (mLesson.getStatus(mStoreCourse.isZipCourse()) == 1) {

				mLessonSizeTextView.setVisibility(View.GONE);
				mCheckImage.setVisibility(View.GONE);
				mPauseImageButton.setVisibility(View.GONE);
				setDownloadProccess(0, 0, false);
				mLessonTitleTextViewLayot.setBackgroundColor(Color.rgb(243,
						243, 243));
			} else if (mLesson.getStatus(mStoreCourse.isZipCourse()) == 4) {
				setDownloadProccess(-1, 0, true);
			} else {
				mCheckImage.setVisibility(View.VISIBLE);
				mLessonSizeTextView.setVisibility(View.GONE);
				mPauseImageButton.setVisibility(View.GONE);
			}

			// Online lessons with lesson status 0 show the teacher-closed layout and no start or
			// progress controls. This matches the click handlers, which ignore such lessons.
			if (!mStoreCourse.isZipCourse()
					&& (_lesson.getLessonStatus() == 0)) {
				mTeacherCloseLayout.setVisibility(View.VISIBLE);
				mCheckImage.setVisibility(View.GONE);
				findViewById(R.id.lesson_process_layout).setVisibility(
						View.GONE);
			} else {
				mTeacherCloseLayout.setVisibility(View.GONE);
			}

			// The deadline appears only for status 1 lessons whose expiry date is already in the
			// past.
			if ((mLesson.getStatus(mStoreCourse.isZipCourse()) == 1)
					&& _lesson.getExpireDate() != null
					&& _lesson.getExpireDate().before(
							Calendar.getInstance().getTime())) {
				mLessonDeadlineTextView.setVisibility(View.VISIBLE);
				mLessonDeadlineTextView.setText(String.format("截止时间：%s",
						DateUtil.toDateTimeString(_lesson.getExpireDate())));
				findViewById(R.id.deadline_remind).setVisibility(View.VISIBLE);
			} else {
				mLessonDeadlineTextView.setVisibility(View.GONE);
				findViewById(R.id.deadline_remind).setVisibility(View.GONE);
			}

		}

		/**
		 * Switches the row to its downloading look: pause button shown, size, start image and
		 * study panel hidden.
		 */
		private void proccess() {
			mLessonSizeTextView.setVisibility(View.GONE);
			mPauseImageButton.setVisibility(View.VISIBLE);
			findViewById(R.id.lesson_process_layout).setVisibility(View.GONE);
			mLessonTitleTextViewLayot.setBackgroundColor(getResources()
					.getColor(R.color.white));
			mCheckImage.setVisibility(View.GONE);
		}

		public void startDownload() {

			proccess();

			// Set before the manager starts, because onLessonRequestProcess draws progress only
			// while the lesson reports status 2.
			mLesson.setStatus(2);
			// A download already running in the pool for this lesson is not started twice, but the
			// analytics event below still fires.
			if (!ManagerFactory
					.managerFactory()
					.lessonManagerPool()
					.hasLessonManager(
							mStoreCourse.getId() + "-" + mLesson.getId())) {
				LessonManager _LessonManager = new LessonManager(mContext);
				_LessonManager.requestLesson(mStoreCourse, mLesson, this);
				ManagerFactory.managerFactory().lessonManagerPool()
						.addLessonManager(_LessonManager);
			}

			HashMap<String, String> map = new HashMap<String, String>();
			// Requires a logged-in user from the account manager.
			map.put("userId", ManagerFactory.managerFactory().accountManager()
					.getUser().getUserID());
			map.put("userName", ManagerFactory.managerFactory()
					.accountManager().getUser().getName());
			map.put("courseID", mStoreCourse.getCourse().getId());
			map.put("lessonIndex", String.valueOf(mIndex));
			MobclickAgent.onEvent(MyStoreCourseDetailActivity.this,
					"LESSON_DOWNLOAD_BEGIN", map);

		}

		public void cancel() {
			mPauseImageButton.setVisibility(View.GONE);
			mLessonSizeTextView.setVisibility(View.GONE);
			mLesson.setLength(0);
			mLesson.setStatus(0);
			mLesson.setChecked(false);
		}

		/**
		 * Three modes. pro -1 with isOK_Process true marks the lesson status 4 unless it is status
		 * 3. Other values with true show the percentage. false fills the study panel with time,
		 * completion and grade.
		 */
		public void setDownloadProccess(int pro, int byteProccess,
				boolean isOK_Process) {
			findViewById(R.id.lesson_process_layout).setVisibility(View.GONE);
			if (pro == -1 && isOK_Process) {
				if (mLesson.getStatus(mStoreCourse.isZipCourse()) != 3) {
					mPauseImageButton.setVisibility(View.GONE);
					mCheckImage.setVisibility(View.GONE);
					mLesson.setStatus(4);
				}
			} else if (isOK_Process) {
				mLessonSizeTextView.setVisibility(View.VISIBLE);
				mLessonSizeTextView.setText(pro + "%");
			} else if (!isOK_Process) {
				mPauseImageButton.setVisibility(View.GONE);
				mLessonSizeTextView.setVisibility(View.GONE);
				mCheckImage.setVisibility(View.GONE);
				findViewById(R.id.lesson_process_layout).setVisibility(
						View.VISIBLE);

				long _studyTime = 0;
				int _totalSectionCount = 0;
				int _completeSectionCount = 0;

				float _totalScore = 0;// 根据已完成的非习题章节的完成率和习题的得分计算总得分
				float _myGrade = 0;
				// In a zip course the record section is the one the reader and the directory
				// write: keyed by the id of the lesson's section at the lesson's own index. Each
				// page of the lesson counts as one unit, and a practice page adds 100 to the
				// possible total.
				if (mStoreCourse.isZipCourse()) {
					int _lessonID = Integer.valueOf(mLesson.getId());
					int _sectionID = mLesson.getSections().get(mLesson.getIndex()).getId();
					// Both init calls create missing record entries. The gets that follow need
					// them to exist and would throw on a missing section or page.
					RecordManager.initStudySection(mCourseID, _lessonID, _sectionID);
					Section section = RecordManager.getRecordCourse().get(mCourseID)
							.getLessons().get(_lessonID).getSections().get(_sectionID);
					HashMap<Integer, Page> _pages = section.getPages();
					_studyTime = section.getStudyTime();

					for (LessonSection _lessonSection : mLesson.getSections()) {
						int _id = _lessonSection.getId();
						RecordManager.initStudyPage(mCourseID, _lessonID, _sectionID, _id);
						if (_pages.get(_id).getComplete() == 1) {
							_completeSectionCount++;
						}
						if (_lessonSection.isIsPracticeSection()) {
							_totalScore += 100;
							_myGrade += _pages.get(_id).getScore();
						}
						_totalSectionCount++;
					}
				} else {
					HashMap<Integer, Course> _recordMap = RecordManager
							.getRecordCourse();
					Course _course = _recordMap.get(mCourseID);
					// An online lesson with no study record keeps all counts at zero.
					if (_course.getLessons().containsKey(
							Integer.valueOf(mLesson.getId()))) {
						HashMap<Integer, Section> _sections = _course
								.getLessons().get(Integer.valueOf(mLesson.getId()))
								.getSections();
						for (Iterator<Integer> _ids = _sections.keySet().iterator(); _ids
								.hasNext();) {
							int _id = _ids.next();
							_studyTime = _studyTime
									+ _sections.get(_id).getStudyTime();

							if (_sections.get(Integer.valueOf(_id))
									.getCompletionstatus() == 1) {
								_completeSectionCount += 1;
							}
							if (_sections.get(_id).isContainPractice()) {
								_myGrade += _sections.get(_id).getSectionScore();
							} else {
								if (_sections.get(Integer.valueOf(_id))
										.getCompletionstatus() == 1) {
									_myGrade = _myGrade + 100;
								}
							}
							// Each section adds 100 to the possible score. A completed
							// non-practice section earns the full 100, and a practice section
							// earns its section score.
							_totalScore = _totalScore + 100;
							_totalSectionCount += 1;
						}
					}

				}
				String headTime = TimeUtil.timeToString(_studyTime);

				int ProcessTemp = 0;
				// A lesson with no sections shows 100%. Otherwise, for example, 3 of 4 complete
				// gives 0.75*100 = 75.
				if (_totalSectionCount == 0) {
					ProcessTemp = 100;
				} else {
					if (_completeSectionCount == 0) {
						ProcessTemp = 0;
					} else {
						ProcessTemp = (int) (((float) _completeSectionCount / (float) _totalSectionCount) * 100f);
					}
				}
				String jindu = ProcessTemp + "%";

				mStudyProgress.setProgress(ProcessTemp);
				// Example: 150 of 200 gives 75. With no sections the division is 0/0, a float NaN,
				// and the int cast turns it into 0.
				mChapterScoreYes.setText((int) ((_myGrade / _totalScore) * 100)
						+ "");

				((TextView) findViewById(R.id.lesson_process_layout)
						.findViewById(R.id.listview_status_textview))
						.setText(jindu);
				((TextView) findViewById(R.id.lesson_process_layout)
						.findViewById(R.id.study_time_textview)).setText(
						"累计时间：" + headTime);

			}
		}

		/**
		 * Read by the adapter to decide whether this row can be reused for a position.
		 */
		public com.syrarel.tskapp.model.Lesson getLesson() {
			return mLesson;
		}

		/**
		 * Cancels the lesson's download and removes it from the pool, which frees a slot under the
		 * pool limit. Status 3 then gives the row its start image again.
		 */
		public void pause() {
			if (ManagerFactory
					.managerFactory()
					.lessonManagerPool()
					.hasLessonManager(
							mStoreCourse.getId() + "-" + mLesson.getId())) {
				ManagerFactory
						.managerFactory()
						.lessonManagerPool()
						.getLessonManager(
								mStoreCourse.getId() + "-" + mLesson.getId())
						.cancelPackageRequest();
				ManagerFactory
						.managerFactory()
						.lessonManagerPool()
						.removeLessonManager(
								mStoreCourse.getId() + "-" + mLesson.getId());
			}
			mPauseImageButton.setVisibility(View.GONE);
			mCheckImage.setVisibility(View.VISIBLE);
			mLesson.setStatus(3);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.check_imageView1:

				// Starting from the check image is refused once the pool limit is reached. The row
				// changes only after this check passes.
				if (!ManagerFactory.managerFactory().lessonManagerPool()
						.canAddDownload()) {
					Toast.makeText(mContext, "只允许同时下载三个单元的资源！",
							Toast.LENGTH_LONG).show();
					return;
				}
				mCheckImage.setVisibility(View.INVISIBLE);
				mLessonSizeTextView.setVisibility(View.VISIBLE);
				mPauseImageButton.setVisibility(View.VISIBLE);
				mLesson.setChecked(true);
				startDownload();

				break;
			case R.id.pause_imageButton:
				// A lesson already at status 1 ignores the pause button.
				if (mLesson.getStatus(mStoreCourse.isZipCourse()) != 1) {
					pause();
				}

				break;

			}
		}

		@Override
		public void onLessonRequestFinish() {
			// A finished request that leaves the lesson short of status 1 counts as partly failed,
			// so it is paused and can be started again. Otherwise the row switches to its study
			// panel with the grey background.
			if (mLesson.getStatus(mStoreCourse.isZipCourse()) != 1) {
				Toast.makeText(mContext, "部分资源下载失败！",
						Toast.LENGTH_SHORT).show();
				pause();
			} else {
				mPauseImageButton.setVisibility(View.GONE);
				setDownloadProccess(0, 0, false);
				mLesson.setChecked(false);
				mLessonTitleTextViewLayot.setBackgroundColor(Color.rgb(243,
						243, 243));
			}

		}

		@Override
		public void onLessonRequestProcess(int percentage) {

			// Progress is drawn only while the lesson reports status 2, so reports arriving after
			// a pause are ignored. Zip lessons show getProgress and online lessons
			// getDownloadProgress.
			if (mLesson.getStatus(mStoreCourse.isZipCourse()) == 2) {
				if (mStoreCourse.isZipCourse()) {
					setDownloadProccess(mLesson.getProgress(), percentage, true);
				} else {
					setDownloadProccess(mLesson.getDownloadProgress(),
							percentage, true);
				}
			}

		}

		@Override
		public void onLessonRequestFail(String error) {
			Toast.makeText(
					mContext,
					"下载失败！",
					Toast.LENGTH_SHORT).show();
			// pause cancels and unpools the manager and sets status 3, so the start image appears
			// for a retry.
			pause();

			mPauseImageButton.setVisibility(View.GONE);
			mCheckImage.setVisibility(View.VISIBLE);
			ManagerFactory
					.managerFactory()
					.lessonManagerPool()
					.removeLessonManager(
							mStoreCourse.getId() + "-" + mLesson.getId());

		}
	}
}
