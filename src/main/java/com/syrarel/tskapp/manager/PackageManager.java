/*
 * Drives one course package request at a time: a PackageLoader downloads the package into the
 * user's space directory, further loader requests run one after another, and a CourseParser on a
 * background thread produces a Course. Progress sent to the callback runs 0 to 97 during the
 * download, 98 after it, 99 before parsing and 100 on success. Loader and parse outcomes act on
 * shared fields (current StoreCourse, callback, parse Handler), and clearing or replacing those
 * fields is how cancel and a new request drop stale results. Success saves the course through
 * CourseManager, removes this manager from PackageManagerPool and broadcasts an update, while
 * Umeng events mark begin, end and failure.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syrarel.tskapp.loader.PackageLoader;
import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

public class PackageManager {

	/**
	 * Codes the parse thread sends to the Handler.
	 */
	private static final int PARSE_HANDLER_MESSAGE_SUCCEED = 0;
	private static final int PARSE_HANDLER_MESSAGE_FAIL = 1;
	
	/**
	 * Progress values are percents from 0 to 100; onPackageRequestFail gets null when parsing
	 * fails.
	 */
	public interface PackageManagerCallback {
	
		public void onPackageRequestProcess(int process);
		public void onPackageRequestFinish();
		public void onPackageRequestFail(String info);
	}

	private Context mContext;
	private UserInfo mUser;
	private StoreCourse mStoreCourse;
	private PackageManagerCallback mPackageManagerCallback;
	private PackageLoader mPackageLoader;
	
	/**
	 * Only the Handler stored here acts on parse results; replacing or nulling it drops any
	 * message sent to an older one.
	 */
	private Handler mParseHandler;
	private Thread mParseThread;
	
	/**
	 * The user is read once here; its token and id go to the loader built by the first
	 * requestPackage.
	 */
	public PackageManager(Context context) {
		
		mContext = context.getApplicationContext();
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
	}
	
	/**
	 * Steps in order: take the callback and course, drop any pending parse, set status 2, fill in
	 * paths if missing, build the loader or cancel its current request, then point it at the
	 * course and start. The loader callbacks read mStoreCourse and mPackageManagerCallback, so
	 * after a second call they act on the new course.
	 */
	public void requestPackage(StoreCourse storeCourse, PackageManagerCallback packageManagerCallback) {
		
		mPackageManagerCallback = packageManagerCallback;
		mStoreCourse = storeCourse;
		// a parse of an earlier request still running has its result dropped
		mParseHandler = null;
		mStoreCourse.setStatus(2);
		// The package and its extract directory live in the user's space directory.
		if (!StringUtil.valid(mStoreCourse.getDownload())) {
			String directory = ApplicationUtil.getSpaceDirectory(mContext);
			mStoreCourse.setDownload(directory + "/course_" + mStoreCourse.getId() + ".zip");
			mStoreCourse.setExtract(directory + "/course_" + mStoreCourse.getId());
		}
		// The loader and its callback are built once; later calls cancel the running request and
		// reuse it.
		if(mPackageLoader == null){
			
			mPackageLoader = new PackageLoader(mContext);
			mPackageLoader.setToken(mUser.getToken());
			mPackageLoader.setUserId(mUser.getUserID());
			mPackageLoader.setPackageLoaderCallback(new PackageLoader.PackageLoaderCallback() {
				
				@Override
				public void onPackageDownloadRequestFinish() {
					
					mStoreCourse.setProgress(98);
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestProcess(98);
					}
					// The download count request comes next, and its success and failure both lead
					// to the parse.
					mPackageLoader.requestDownloadCount();
				}
				
				@Override
				public void onPackageDownloadRequestProcess(long downloadBytes) {
					
					// With an unknown size (0 or less) progress is reported as 0. Otherwise it is
					// a percent capped at 97, leaving 98 to 100 for later steps: size 2,000,000
					// with 1,500,000 bytes gives 75, and 1,990,000 bytes gives 99.5, which becomes
					// 97.
					if (mStoreCourse.getSize() > 0) {
						double process = ((double)downloadBytes*100) / mStoreCourse.getSize();
						if (process > 97) {
							process = 97;
						}
						mStoreCourse.setProgress((int) process);
						if (mPackageManagerCallback != null) {
							mPackageManagerCallback.onPackageRequestProcess((int)process);
						}
					} else {
						if (mPackageManagerCallback != null) {
							mPackageManagerCallback.onPackageRequestProcess(0);
						}
					}
				}
				
				@Override
				public void onPackageDownloadRequestFail(String info) {
					
					// Logs the failure, tells the listener, then drops this manager from the pool,
					// so hasPackageManager no longer finds it for this course.
					HashMap<String, String> eventData = new HashMap<String, String>();
					eventData.put("userId", mUser.getUserID());
					eventData.put("courseId", mStoreCourse.getId());
					eventData.put("courseLink", mStoreCourse.getLink());
					MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", eventData);	
					
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestFail(info);
					}
					
					//从管理池中删除管理器
					PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
					packageManagerPool.removePackageManager(mStoreCourse);
				}
				
				@Override
				public void onPackageLearningRecordsRequestFinish() {
				
					// Records, notes and bookmarks are chained: success or failure of each step
					// starts the next, and either bookmark outcome starts the parse.
					mPackageLoader.requestLearningNotes();
				}
				
				@Override
				public void onPackageLearningRecordsRequestFail(String info) {
				
					mPackageLoader.requestLearningNotes();
				}
				
				@Override
				public void onPackageLearningNotesRequestFinish() {
				
					mPackageLoader.requestLearningBookmarks();
				}
				
				@Override
				public void onPackageLearningNotesRequestFail(String info) {
				
					mPackageLoader.requestLearningBookmarks();
				}
				
				@Override
				public void onPackageLearningBookmarksRequestFinish() {
					
					// 99 marks that only parsing is left.
					mStoreCourse.setProgress(99);
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestProcess(99);
					}
					performCourseParse(mStoreCourse);
				}
				
				@Override
				public void onPackageLearningBookmarksRequestFail(String info) {
					
					mStoreCourse.setProgress(99);
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestProcess(99);
					}
					performCourseParse(mStoreCourse);
				}
				
				@Override
				public void onPackageDownloadCountRequestFinish() {
				
					mStoreCourse.setProgress(99);
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestProcess(99);
					}
					// This path and the bookmark path each start a parse; if both run, the later
					// one replaces mParseHandler, so only its result is handled.
					performCourseParse(mStoreCourse);
				}
				
				@Override
				public void onPackageDownloadCountRequestFail(String info) {
				
					mStoreCourse.setProgress(99);
					if (mPackageManagerCallback != null) {
						mPackageManagerCallback.onPackageRequestProcess(99);
					}
					performCourseParse(mStoreCourse);
				}
			});
		} else {
			
			// Cancels the previous request before the loader is pointed at the new course.
			mPackageLoader.cancel();
		}
		
		mPackageLoader.setStoreCourse(mStoreCourse);
		mPackageLoader.requestPackage();
		
		// The begin event is sent after the request has been started.
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("userId", mUser.getUserID());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_BEGIN", eventData);	
	}
	
	/**
	 * requestPackage must have run first, since the loader is used directly. Afterwards
	 * requestPackage builds a new loader. A parse still running has its result dropped.
	 */
	public void cancelPackageRequest() {
		
		mPackageLoader.cancel();
		// Detaching the callback keeps late loader events from reaching this manager.
		mPackageLoader.setPackageLoaderCallback(null);
		mPackageLoader = null;
		// Nulling the handler keeps a pending parse result from reaching handleParseSucceed, which
		// reads the mStoreCourse cleared below.
		mParseHandler = null;
		
		mPackageManagerCallback = null;
		mStoreCourse = null;
	}
	
	public void setPackageManagerCallback(PackageManagerCallback packageManagerCallback) {
		
		mPackageManagerCallback = packageManagerCallback;
	}
	
	public StoreCourse getStoreCourse() {
		
		return mStoreCourse;
	}
	
	/**
	 * Parsing runs on a new thread. The Handler is bound to the calling thread's Looper, so the
	 * handle methods run there. That thread must have a Looper. A handler that a cancel or a later
	 * parse has replaced drops its message.
	 */
	private void performCourseParse(final StoreCourse storeCourse) {
		
		// Captured for use inside the anonymous Handler, where this refers to the Handler.
		final PackageManager manager = this;
		
		mParseHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				// The field may have been replaced by a later parse or cleared by cancel or
				// requestPackage.
				if (mParseHandler != this) {
					return;
				}
				
				if (msg.what == PARSE_HANDLER_MESSAGE_SUCCEED) {
					Course course = (Course) msg.obj;
					manager.handleParseSucceed(course);
				} else if (msg.what == PARSE_HANDLER_MESSAGE_FAIL) {
					manager.handleParseFail();
				}
			}
		};
		// The thread posts to this local copy, so its message still reaches the Handler made for
		// this parse after the field changes, and the identity check then drops it.
		final Handler handler = mParseHandler;
		
		mParseThread = new Thread() {
			
			public void run() {
				
				CourseParser courseParser = new CourseParser();
				// A null course is reported as a failure.
				Course course = courseParser.parseCourse(storeCourse);
				if (course != null) {
					Message parseCourseMessage = Message.obtain();
					parseCourseMessage.what = PARSE_HANDLER_MESSAGE_SUCCEED;
					parseCourseMessage.obj = course;
					handler.sendMessage(parseCourseMessage);
				} else {
					handler.sendEmptyMessage(PARSE_HANDLER_MESSAGE_FAIL);
				}
			}
		};
		mParseThread.start();
	}
	
	private void handleParseSucceed(Course course) {
		
		// Progress 100 and status 3 are set and the course attached before CourseManager gets the
		// StoreCourse.
		mStoreCourse.setProgress(100);
		mStoreCourse.setStatus(3);
		mStoreCourse.setCourse(course);
		
		// The create date is now; the expiry comes from the StoreCourse limit.
		course.setCreateDate(new Date());
		course.setExpireDate(mStoreCourse.getLimit());		
		
		CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
		courseManager.updateStoreCourse(mStoreCourse, true);
		
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("userId", mUser.getUserID());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_END", eventData);	
		// Listeners get 100 first, then the finish call.
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestProcess(100);
		}
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestFinish();
		}
		
		//从管理池中删除管理器
		PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
		// The pool is keyed by course id, so this drops the entry for mStoreCourse.
		packageManagerPool.removePackageManager(mStoreCourse);
		
		Intent intent = new Intent(IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE);
		// Sent with no extras, after the store course is saved and the manager removed.
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Unlike a download failure, this leaves the manager in the pool and the status as
	 * requestPackage set it; the listener gets null info.
	 */
	private void handleParseFail() {
		
		HashMap<String, String> eventData = new HashMap<String, String>();
		eventData.put("userId", mUser.getUserID());
		eventData.put("courseId", mStoreCourse.getId());
		eventData.put("courseLink", mStoreCourse.getLink());
		MobclickAgent.onEvent(mContext, "DOWNLOAD_FAIL", eventData);	
		
		if (mPackageManagerCallback != null) {
			mPackageManagerCallback.onPackageRequestFail(null);
		}
	}
}
