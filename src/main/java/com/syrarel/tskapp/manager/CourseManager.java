/*
 * Keeps the user's store courses as a map of StoreCourse by course id, cached under a fixed key in
 * the courses ACache, plus a list built from it and sorted by index. requestMyStoreCourses first
 * asks the server for a timestamp and fetches the full list only when it differs from the one
 * saved in the "user" preferences. It merges that list into the map on a worker thread and reports
 * the sorted list through a Handler made on the calling thread. requestCourseStruct turns a
 * course's cached JSON into lessons, sections, pages and items, registers study records with
 * RecordManager, and fills the ErWeiMa map from ErWeiMa keys to "course-lesson-section-page"
 * positions. mUpdate marks the map dirty, and updateMyStoreCourses writes it back and clears the
 * flag.
 */
package com.syrarel.tskapp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.loader.CourseLoader;
import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonFlashItem;
import com.syrarel.tskapp.model.LessonHtmlItem;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.model.LessonLEIAudioItem;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIVideoItem;
import com.syrarel.tskapp.model.LessonNoteTextItem;
import com.syrarel.tskapp.model.LessonPlainTextItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionItem;
import com.syrarel.tskapp.model.RecordCount;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CourseManager {
	/**
	 * The application context is kept, so the manager holds on to no activity or service.
	 */
	private Context mContext;
	private final String CacheStoreCoursesKey = "storecourses";
	/**
	 * The user is read once, in the constructor; the list loader takes its token and user id from
	 * this object.
	 */
	private UserInfo mUser;
	/**
	 * Keyed by course id. It is null until loaded, and initStoreCourses, getStoreCourseMap and
	 * getMyStoreCourses load it on demand.
	 */
	private HashMap<String, StoreCourse> mStoreCourses;
	/**
	 * Replaced as a whole by resetMyStoreCourses and never edited in place, so the volatile write
	 * is enough for other threads to see the new list.
	 */
	private volatile ArrayList<StoreCourse> mMyStoreCourses;
	private HashMap<String, String> mErWeiMaMap;
	/**
	 * Dirty flag for mStoreCourses. Writers set it on this object and on the manager from
	 * ManagerFactory, and updateMyStoreCourses clears both after writing the cache.
	 */
	public boolean mUpdate;
	/**
	 * Handler for course struct results. It clears itself after each message, so newHandler builds
	 * a fresh one for the next request.
	 */
	private Handler mHandler;
	/**
	 * Loader for the course list. It stays set while a request runs and is cleared by
	 * mCoursesHandler once the result has been delivered.
	 */
	private CourseLoader mCourseLoader;
	private CourseLoader mCourseStructLoader;
	private CourseManagerCallback mCourseManagerCallback;
	private CourseManagerCallback mCourseStructCallback;
	private NoteAndBookMarkCallback mNoteAndBookMarkCallback;
	private CourseLoader mNoteAndBookMarkLoader;
	/**
	 * Delivers the end of a list request back on the thread that made this Handler. It clears
	 * itself and mCourseLoader after message 0.
	 */
	private Handler mCoursesHandler;

	public CourseManager(Context c) {
		// Context.getApplicationContext keeps the manager from holding the caller's activity.
		mContext = c.getApplicationContext();
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		mUser = accountManager.getUser();
	}

	/**
	 * Persists the QR map to the cache; a course list request still running answers no one.
	 */
	public void onDestroy() {
		// The key is the decimal string of the hash code of "erweima", the same key that
		// initErWeiMaMap reads and parseCourse writes.
		ACache.getCache().put("erweima".hashCode() + "", mErWeiMaMap);
		if (mCourseLoader != null) {
			mCourseLoader.cancel();
		}
	}

	/**
	 * Reads the saved ErWeiMa map from the general cache and falls back to an empty map when
	 * nothing is stored. Any map built earlier by getZxingMap is replaced.
	 */
	public void initErWeiMaMap() {
		mErWeiMaMap = (HashMap<String, String>) ACache.getCache().getAsObject(
				"erweima".hashCode() + "");
		if (mErWeiMaMap == null)
			mErWeiMaMap = new HashMap<String, String>();
	}

	/**
	 * Creates an empty map when none exists and does not read the cache, so callers get a map even
	 * before initErWeiMaMap has run.
	 */
	public HashMap<String, String> getZxingMap() {
		if (mErWeiMaMap == null)
			mErWeiMaMap = new HashMap<String, String>();
		return mErWeiMaMap;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers show up in the next cache
	 * write.
	 */
	public HashMap<String, StoreCourse> getStoreCourseMap() {
		initStoreCourses();
		return mStoreCourses;
	}

	/**
	 * Synchronized, and only the first call after the map is null does any work. A missing cache
	 * entry also drops the saved list timestamp. The next timestamp check then compares the server
	 * value against the empty default and fetches the full list, unless the server sends an empty
	 * timestamp.
	 */
	public synchronized void initStoreCourses() {
		if (mStoreCourses == null) {
			Object obj = ACache.getCoursesCache().getAsObject(
					CacheStoreCoursesKey);
			if (obj != null) {
				mStoreCourses = (HashMap<String, StoreCourse>) obj;
			} else {
				ACache.getCoursesCache().remove(CacheStoreCoursesKey);
				TskApplication
						.getInstance()
						.getSharePref("user")
						.edit()
						.remove("BankAppSharedPreferenceKeyMyStoreTimestamp")
						.commit();
				mStoreCourses = new HashMap<String, StoreCourse>();
			}
			// Builds the sorted list and parses every course with status 3 before anyone can read
			// the list.
			resetMyStoreCourses();
		}
	}

	/**
	 * The callback is replaced on each call. Every branch of the request ends in message 0, so the
	 * callback gets onCoursesRequestSucceed with the current list even when the server could not
	 * be reached, and onCoursesRequestFail is never called here.
	 */
	public void requestMyStoreCourses(CourseManagerCallback callback) {
		mCourseManagerCallback = callback;
		// The Handler is built only when none is left from a request still running, so a repeated
		// call keeps the first Handler and the latest callback.
		if (mCoursesHandler == null) {
			mCoursesHandler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					switch (msg.what) {
					case 0:
						if (mCourseManagerCallback != null) {
							// The list passed is whatever mMyStoreCourses holds when the message
							// is delivered, which is the list published by the worker thread that
							// sent the message.
							mCourseManagerCallback
									.onCoursesRequestSucceed(mMyStoreCourses);
						}
						mCourseLoader = null;
						mCoursesHandler = null;
						break;
					default:
						break;
					}
				}
			};
		}

		// A loader left over from an earlier call keeps its callbacks. Its running request is
		// cancelled and then a new timestamp request is sent.
		if (mCourseLoader == null) {
			mCourseLoader = new CourseLoader(mContext);
			// Both values come from the user captured in the constructor.
			mCourseLoader.setToken(mUser.getToken());
			mCourseLoader.setUserId(mUser.getUserID());
			mCourseLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						// The server's timestamp, stored once its list is merged.
						private String mTimestamp;

						@Override
						public void onCourseStructRequestSucceed(
								StoreCourse storeCourse) {
						}

						@Override
						public void onCourseStructRequestFail() {
						}

						@Override
						public void onCoursesListRequestSucceed(
								final ArrayList<StoreCourse> courses) {
							// Reading and writing the cache happens on a worker thread. The map is
							// read from the cache only when not loaded, so the merge keeps the
							// live courses (a running lesson download's resource map).
							Thread thread = new Thread() {
								@Override
								public void run() {
									// Under the manager's lock, as the screens' reads and writes of the map are.
									synchronized (CourseManager.this) {
										// When the map is already loaded, the server list is
										// merged into the live map, and the cache is read only for
										// a cold start.
										Object obj = mStoreCourses != null ? mStoreCourses : ACache.getCoursesCache()
												.getAsObject(CacheStoreCoursesKey);
										if (obj != null) {
											mStoreCourses = (HashMap<String, StoreCourse>) obj;
										} else {
											ACache.getCoursesCache().remove(
													CacheStoreCoursesKey);
											TskApplication
													.getInstance()
													.getSharePref("user")
													.edit()
													.remove("BankAppSharedPreferenceKeyMyStoreTimestamp")
													.commit();
											mStoreCourses = new HashMap<String, StoreCourse>();
										}
										// Rebuilds the map from the server list, refreshes the
										// sorted list and writes the map back to the cache before
										// the timestamp is saved.
										updateMyStoreSubjects(courses);
									}
									TskApplication.getInstance().getSharePref("user").edit()
											.putString("BankAppSharedPreferenceKeyMyStoreTimestamp", mTimestamp).commit();
									// The Handler may already have been cleared by an earlier
									// result; then no message is sent.
									if (mCoursesHandler != null) {
										mCoursesHandler.sendEmptyMessage(0);
									}
								};
							};
							thread.start();
						}

						@Override
						public void onCoursesListRequestFail(String err) {
							Thread thread = new Thread() {

								@Override
								public void run() {
									initStoreCourses();
									if (mCoursesHandler != null) {
										mCoursesHandler.sendEmptyMessage(0);
									}
								}

							};
							thread.start();
						}

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {

						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {

						}

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
							// The saved timestamp sits under the same "user" preference key that
							// initStoreCourses removes when the cache is empty.
							SharedPreferences _sp = TskApplication
									.getInstance()
									.getSharePref("user");
							String _oldTimestamp = _sp
									.getString(
											"BankAppSharedPreferenceKeyMyStoreTimestamp",
											"");
							// The full list is fetched only when the server timestamp changed. The
							// new timestamp is committed once the list is merged.
							if (!_oldTimestamp.equals(timestamp)) {
								mTimestamp = timestamp;
								// The full list is requested on the same loader, and its result
								// arrives in onCoursesListRequestSucceed above.
								mCourseLoader.requestCourses();
							} else {
								// With an unchanged timestamp only the cache is used.
								// initStoreCourses does nothing when the map is already loaded,
								// and message 0 is then sent.
								new Thread() {
									@Override
									public void run() {
										initStoreCourses();
										if (mCoursesHandler != null) {
											mCoursesHandler.sendEmptyMessage(0);
										}
									}
								}.start();
							}
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String string) {
							// Same fallback as a failed list fetch: cached courses, then message
							// 0.
							new Thread() {

								@Override
								public void run() {
									initStoreCourses();
									if (mCoursesHandler != null) {
										mCoursesHandler.sendEmptyMessage(0);
									}
								}

							}.start();

						}
					});
		} else {
			// Cancels the running request of the reused loader before the new timestamp request
			// below.
			mCourseLoader.cancel();
		}
		// Every list request starts with the timestamp, so the full list is fetched only through
		// onCoursesListTimestampRequestSucceed.
		mCourseLoader.requestTimestamp();
	}

	/**
	 * Message 0 sends the ACTION_MY_STORE_COURSES_UPDATE broadcast and then calls the callback
	 * with the list; both happen only when a callback is set. Message 1 reports a fixed failure
	 * text. Both cases clear the struct loader and the Handler.
	 */
	private void newHandler() {
		if (mHandler == null) {
			mHandler = new Handler() {

				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					switch (msg.what) {
					case 0:
						if (mCourseStructCallback != null) {
							Intent intent = new Intent(
									IntentExtraKeys.ACTION_MY_STORE_COURSES_UPDATE);
							mContext.sendBroadcast(intent);
							mCourseStructCallback
									.onCoursesRequestSucceed(mMyStoreCourses);
						}
						mCourseStructLoader = null;
						mHandler = null;
						break;
					case 1:
						if (mCourseStructCallback != null) {
							mCourseStructCallback
									.onCoursesRequestFail("下载失败！失败原因不明确，请联系客服！");
						}
						mCourseStructLoader = null;
						mHandler = null;
						break;
					}
				}
			};
		}
	}

	public void requestCourseStruct(final StoreCourse storeCourse,
			CourseManagerCallback callback) {
		// The callback is overwritten, so a struct request still running reports to the newest
		// caller.
		mCourseStructCallback = callback;
		newHandler();

		// Struct requests have their own loader: one still set from an earlier struct request is
		// reused, with its callbacks.
		if (mCourseStructLoader == null) {
			mCourseStructLoader = new CourseLoader(mContext);
			mCourseStructLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String string) {
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
						}

						@Override
						public void onCoursesListRequestFail(String err) {
						}

						@Override
						public void onCourseStructRequestSucceed(
								final StoreCourse storeCourse) {
							Thread thread = new Thread() {

								@Override
								public void run() {
									try {
										// A course never parsed before has no Course yet, and then
										// there are no lesson maps to clear.
										if (storeCourse.getCourse() != null) {
											ArrayList<Lesson> lessons = storeCourse
													.getCourse().getLessons();
											if (lessons != null) {
												int j = 0;
												// Runs before parseCourse clones the current course,
												// so the resource maps it hands from old lessons to
												// new ones are the ones set here.
												while (lessons.size() > j) {
													lessons.get(j)
															.setLessonResourceMap(
																	null);
													j++;
												}
											}
										}
										// Parsing goes through the manager from ManagerFactory.
										// parseCourse is synchronized on that manager, and it
										// rebuilds the course and the ErWeiMa entries from the
										// cached JSON.
										ManagerFactory.managerFactory()
												.courseManager()
												.parseCourse(storeCourse);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Status 3 is the state that resetMyStoreCourses parses again
									// when the map is loaded from cache.
									storeCourse.setStatus(3);

									// The dirty flag is raised on both managers so that
									// updateMyStoreCourses writes the map, with the new status,
									// back to the cache.
									mUpdate = true;
									ManagerFactory.managerFactory()
											.courseManager().mUpdate = true;
									ManagerFactory.managerFactory()
											.courseManager()
											.updateMyStoreCourses();
									// The Handler may be null if a result has already cleared it;
									// then no caller is told.
									if (mHandler != null) {
										mHandler.sendEmptyMessage(0);
									}
								};
							};
							thread.start();
						}

						@Override
						public void onCourseStructRequestFail() {
							// A result may have cleared mHandler before this failure, so it is
							// built again before message 1 is sent.
							newHandler();
							mHandler.sendEmptyMessage(1);
						}

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {

						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {

						}
					});
		}
		// Runs on every call, and on a reused loader as well as a new one.
		mCourseStructLoader.requestCourseStruct(storeCourse);
	}

	/**
	 * Loads the map when needed; after that, resetMyStoreCourses has published a list, so the
	 * return value is not null.
	 */
	public ArrayList<StoreCourse> getMyStoreCourses() {
		LogUtil.err("initStoreCourses");
		initStoreCourses();
		return mMyStoreCourses;
	}

	/**
	 * The index is into the list sorted by getIndex. An index out of range throws
	 * IndexOutOfBoundsException, and calling this before any list is built throws
	 * NullPointerException.
	 */
	public StoreCourse getMyStoreCourse(int index) {
		return mMyStoreCourses.get(index);
	}

	public void clearStoreCourse(StoreCourse storeCourse) {
		// Only status 2 courses can have a package request to stop; it is cancelled and removed
		// from the pool so no download keeps writing files.
		if (storeCourse.getStatus() == 2) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (packageManagerPool.hasPackageManager(storeCourse)) {
				PackageManager packageManager = packageManagerPool
						.getPackageManager(storeCourse);
				packageManager.cancelPackageRequest();
				packageManagerPool.removePackageManager(storeCourse);
			}
		}
		// Zip courses live on disk as a package file and an extract directory. Other courses keep
		// their JSON in the courses cache under the course id, the key that parseCourse reads.
		if (storeCourse.isZipCourse()) {
			File _packageFile = new File(storeCourse.getDownload());
			if (_packageFile.exists()) {
				_packageFile.delete();
			}
			// An extract path that is not valid by StringUtil.valid is skipped, so no empty path
			// is turned into a File.
			if (StringUtil.valid(storeCourse.getExtract())) {
				File _extractDirectory = new File(storeCourse.getExtract());
				if (_extractDirectory.exists()) {
					deleteRecursive(_extractDirectory);
				}
			}
		} else {
			ACache.getCoursesCache().remove(storeCourse.getId());
		}

		// With no Course and status 1 the course is treated as not downloaded, and
		// resetMyStoreCourses will not try to parse it.
		storeCourse.setCourse(null);
		storeCourse.setStatus(1);
		// Writes the changed status to the cached map.
		clearCourse(storeCourse);

	}

	/**
	 * Not synchronized. The next initStoreCourses reloads the map from cache and rebuilds the
	 * list, while the current list stays until then.
	 */
	public void setStoreCoursesNull() {
		mStoreCourses = null;
	}

	/**
	 * Returns null while the map is not loaded. When the map is dirty it replaces the cached copy
	 * and clears the flag on both managers; otherwise it only returns the current list.
	 */
	public synchronized ArrayList<StoreCourse> updateMyStoreCourses() {
		ArrayList<StoreCourse> ret = null;
		if (mStoreCourses == null) {
			ret = null;
		} else {
			if (mUpdate) {
				LogUtil.err("courses updating...");
				// Any older cached copy is removed before the put, so the entry under the key is
				// the map written here.
				Object obj = ACache.getCoursesCache().getAsObject(
						CacheStoreCoursesKey);
				if (obj != null) {
					ACache.getCoursesCache().remove(CacheStoreCoursesKey);
				}
				ACache.getCoursesCache().put(CacheStoreCoursesKey,
						mStoreCourses);
				mUpdate = false;
				ManagerFactory.managerFactory().courseManager().mUpdate = false;
				ret = mMyStoreCourses;
			} else {
				ret = mMyStoreCourses;
			}
		}
		return ret;
	}

	/**
	 * The key joins a prefix and the course id, so course id "12" gives
	 * "BankAppSharedPreferenceKeyCourseLearning_12". The result is -1 when nothing has been saved.
	 */
	public int getLastLearningLesson(Course storeCourse) {
		SharedPreferences _sp = mContext.getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
				Context.MODE_PRIVATE);
		int _lastLearningIndex = _sp.getInt(String.format("%s_%s",
				"BankAppSharedPreferenceKeyCourseLearning",
				storeCourse.getId()), -1);
		return _lastLearningIndex;
	}

	/**
	 * Uses the same key as getLastLearningLesson and commits it synchronously.
	 */
	public void setLastLearningLesson(Course course, int position) {
		SharedPreferences _sp = mContext.getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sp.edit();
		editor.putInt(String.format("%s_%s",
				"BankAppSharedPreferenceKeyCourseLearning",
				course.getId()), position);
		editor.commit();
	}

	/**
	 * Removes the saved position, so getLastLearningLesson returns -1 for this course again.
	 */
	public void clearLastLearningLesson(Course course) {
		SharedPreferences _sp = mContext.getSharedPreferences(
				ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sp.edit();
		editor.remove(String
				.format("%s_%s",
						"BankAppSharedPreferenceKeyCourseLearning",
						course.getId()));
		editor.commit();
	}

	/**
	 * mStoreCourses must be non-null. The callers, initStoreCourses and updateMyStoreSubjects, run
	 * under the manager's lock.
	 */
	private void resetMyStoreCourses() {
		// Built apart and then published, so a list handed out never changes while it is read.
		ArrayList<StoreCourse> _myStoreCourses = new ArrayList<StoreCourse>();
		Iterator<String> iter = mStoreCourses.keySet().iterator();
		while (iter.hasNext()) {
			String _storeCourseID = iter.next();
			StoreCourse _storeCourse = mStoreCourses.get(_storeCourseID);
			_myStoreCourses.add(_storeCourse);
			// Only status 3 courses are parsed. Zip courses go through CourseParser and the others
			// through parseCourse on their cached JSON.
			if (_storeCourse.getStatus() == 3) {
				if (_storeCourse.isZipCourse()) {
					CourseParser _courseParser = new CourseParser();
					Course course = _courseParser
							.parseCourse(_storeCourse);
					_storeCourse.setCourse(course);
					ArrayList<Lesson> lessons = course
							.getLessons();
					for (int i = 0, lessonCount = lessons.size(); i < lessonCount; i++) {
						Lesson lesson = lessons
								.get(i);
						ArrayList<LessonSection> lessonSections = lesson
								.getSections();
						for (int j = 0, sectionCount = lessonSections.size(); j < sectionCount; j++) {
							LessonSection lessonSection = lessonSections
									.get(j);
							// The note is later added to the section found at this section's own
							// index in the lesson.
							int notePage = lessonSection.getIndex();
							// Looks up the record course by the numeric course id, so a course id
							// that is not a number throws NumberFormatException here.
							com.syrarel.tskapp.record.model.Course recordCourse = RecordManager
									.getRecordCourse().get(
											Integer.valueOf(_storeCourse.getId()));
							// Keyed as the reader writes it: lesson id, the id of the page at the
							// lesson's own index (a lesson with fewer pages has none), page id.
							StoreCourseNote note = lesson.getIndex() < sectionCount ? recordCourse.getNote(String
									.format("%d;%d;%d", Integer.valueOf(lesson.getId()),
											lessonSections.get(lesson.getIndex()).getId(),
											lessonSection.getId())) : null;
							if (note != null) {
								String noteContent = note.getText();
								ArrayList<LessonSectionItem> items = lesson
										.getSections().get(notePage).getItems();
								LessonNoteTextItem item = new LessonNoteTextItem();
								item.setText(noteContent);
								// The note item is placed after the existing items: a section with
								// 4 items gets the note at index 4.
								item.setIndex(items.size());
								items.add(item);
							}
						}
					}
				} else {
					try {
						parseCourse(_storeCourse);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
		synchronized (_myStoreCourses) {
			Comparator comp = new Comparator<StoreCourse>() {
				@Override
				public int compare(StoreCourse lhs, StoreCourse rhs) {
					// Ascending by index, worked out by subtraction: indexes 2 and 5 give -3, so
					// the course with index 2 comes first.
					return lhs.getIndex() - rhs.getIndex();
				}
			};
			Collections.sort(_myStoreCourses, comp);
		}
		// Published only after sorting, so readers never see a half-built list.
		mMyStoreCourses = _myStoreCourses;
	}

	/**
	 * Returns null and sets status 1 when no JSON array is cached under the course id. Otherwise
	 * it builds a new Course, attaches it to the StoreCourse before filling it, and parses
	 * lessons, sections, pages and items in order.
	 */
	private synchronized Course parseCourse(StoreCourse storeCourse)
			throws JSONException {
		LogUtil.err("parseCourse");
		Course _course = null;
		Course oldCourse = null;
		if (storeCourse.getCourse() != null) {
			// The old course is cloned before setCourse below replaces it, so the old lessons'
			// resource maps are still reachable while the new lessons are built.
			oldCourse = storeCourse.getCourse().clone();
		}
		JSONArray _jsonArray = ACache.getCoursesCache().getAsJSONArray(
				storeCourse.getId());
		if (_jsonArray == null) {
			storeCourse.setStatus(1);
		} else {
			// Takes the map from the manager in ManagerFactory, so the entries written below end
			// up in the map that manager saves.
			mErWeiMaMap = ManagerFactory.managerFactory().courseManager()
					.getZxingMap();
			_course = new Course();
			_course.setId(storeCourse.getId());
			_course.setTitle(storeCourse.getTitle());
			_course.setIntroduction(storeCourse.getIntroduction());
			_course.setExpireDate(storeCourse.getLimit());
			storeCourse.setCourse(_course);
			_course.setLessons(new ArrayList<Lesson>());
			if (_jsonArray != null) {
				for (int i = 0; i < _jsonArray.length(); i++) {
					JSONObject _lessonJsonObj = _jsonArray.getJSONObject(i);
					Lesson _lesson = new Lesson();
					_course.getLessons().add(_lesson);
					_lesson.setIndex(i);

					// The lesson directory uses a one-based, two-digit number: download
					// "/data/c12" with i = 0 gives "/data/c12/lesson-01", and i = 9 gives
					// "lesson-10".
					final String lessonPath = String.format(
							"%s/lesson-%02d",
							storeCourse
									.getDownload(), i + 1);
					File file = new File(lessonPath);
					// mkdir makes only the last level, so the course download directory must
					// already exist.
					if (!file.exists()) {
						file.mkdir();
					}
					_lesson.setExtract(lessonPath);

					_lesson.setId(JsonUtil.getString(_lessonJsonObj, "id"));
					_lesson.setTitle(JsonUtil.getString(_lessonJsonObj, "title"));
					_lesson.setLessonStatus(JsonUtil.getInt(_lessonJsonObj,
							"status"));
					_lesson.setResourceDownloadLink(JsonUtil.getString(
							_lessonJsonObj, "resourceDownloadLink"));
					_lesson.setExpireDate(JsonUtil.getDate(_lessonJsonObj,
							"expireDate"));

					_lesson.setSections(new ArrayList<LessonSection>());

					_lesson.setStatus(0);

					// keep the resource map of the matching lesson from the previous parse
					if (oldCourse != null && oldCourse.getLessons() != null) {
						// A matched old lesson is removed from the clone, so each old map is
						// handed on to at most one new lesson.
						for (int j = 0; j < oldCourse.getLessons().size(); j++) {
							if (oldCourse.getLessons().get(j).getId()
									.equals(_lesson.getId())) {
								_lesson.setLessonResourceMap(oldCourse
										.getLessons().get(j)
										.getLessonResourceMap());
								oldCourse.getLessons().remove(j);
								break;
							}
						}
					}
					// Course and lesson ids must be numeric strings here. Integer.valueOf throws
					// NumberFormatException otherwise, and parseCourse does not catch it.
					RecordManager.initStudyLesson(
							Integer.valueOf(storeCourse.getId()).intValue(),
							Integer.valueOf(_lesson.getId()).intValue());

					// section
					JSONArray _sectionJsonArray = null;
					if (_lessonJsonObj.has("sections")) {
						_sectionJsonArray = _lessonJsonObj
								.getJSONArray("sections");
					}
					if (_sectionJsonArray != null) {
						for (int j = 0; j < _sectionJsonArray.length(); j++) {
							JSONObject _sectionObj = _sectionJsonArray
									.getJSONObject(j);
							// A section with an explicit null id is skipped, but j still counts
							// it, so the indexes have gaps: a null-id second section gives
							// sections with indexes 0 and 2.
							if (_sectionObj.has("id")
									&& _sectionObj.isNull("id")) {
								continue;
							}

							LessonSection _section = new LessonSection();
							_lesson.getSections().add(_section);
							_section.setTitle(JsonUtil.getString(_sectionObj,
									"title"));
							_section.setIndex(j);
							_section.setId(JsonUtil
									.getInt(_sectionObj, "id"));

							RecordManager.initStudySection(
									Integer.valueOf(storeCourse.getId())
											.intValue(),
									Integer.valueOf(_lesson.getId()).intValue(),
									Integer.valueOf(_section.getId()).intValue());

							// Pages use the same LessonSection type as sections and hold the
							// items.
							_section.setPages(new ArrayList<LessonSection>());
							JSONArray _pageJsonArray = null;
							if (_sectionObj.has("pages")) {
								_pageJsonArray = _sectionObj
										.getJSONArray("pages");
							}
							if (_pageJsonArray != null) {
								for (int k = 0; k < _pageJsonArray.length(); k++) {
									JSONObject _pageObj = _pageJsonArray
											.getJSONObject(k);
									// A page with a null id is skipped like a section, and k still
									// counts it, so page indexes keep the JSON position.
									if (_pageObj.has("id")
											&& _pageObj.isNull("id")) {
										continue;
									}

									LessonSection _page = new LessonSection();
									_section.getPages().add(_page);
									_page.setIndex(k);
									_page.setId(JsonUtil.getInt(_pageObj, "id"));
									_page.setTitle(JsonUtil.getString(_pageObj,
											"title"));

									RecordManager
											.initStudyPage(Integer.valueOf(
													storeCourse.getId())
													.intValue(),
													Integer.valueOf(
															_lesson.getId())
															.intValue(),
													Integer.valueOf(
															_section.getId())
															.intValue(),
													Integer.valueOf(
															_page.getId())
															.intValue());

									_page.setItems(new ArrayList<LessonSectionItem>());
									JSONArray _lessonItemJsonArray = null;
									if (_pageObj.has("items")) {
										_lessonItemJsonArray = _pageObj
												.getJSONArray("items");
									}
									if (_lessonItemJsonArray != null) {
										for (int l = 0; l < _lessonItemJsonArray
												.length(); l++) {
											JSONObject _itemJsonObj = _lessonItemJsonArray
													.getJSONObject(l);
											// Items with an explicit null type or null id are
											// skipped; l still counts them, so an item's index is
											// its position in the JSON array.
											if (_itemJsonObj.has("type")
													&& _itemJsonObj
															.isNull("type"))
												continue;
											if (_itemJsonObj.has("id")
													&& _itemJsonObj.isNull("id"))
												continue;

											int type = JsonUtil.getInt(
													_itemJsonObj, "type");
											int itemID = JsonUtil.getInt(
													_itemJsonObj, "id");
											String content = JsonUtil
													.getString(_itemJsonObj,
															"content");
											LessonSectionItem _item = null;
											// Types 1 and 2 are plain text, 3 image, 4 video, 5
											// audio, 6 practice, 8 html and 9 flash. Any other
											// type reaches the default branch, whose continue goes
											// to the next item, so _item is never null after the
											// switch.
											switch (type) {
											case 1:
											case 2:
												_item = new LessonPlainTextItem();
												((LessonPlainTextItem) _item)
														.setText(content);
												break;
											case 3:
												_item = new LessonImageItem();
												((LessonImageItem) _item)
														.setImage(content);
												// Each media item registers its content as a
												// resource key with a null value. A key already
												// present, for example one handed on from the old
												// lesson, keeps its value.
												if (!_lesson
														.getLessonResourceMap()
														.containsKey(content)) {
													_lesson.getLessonResourceMap()
															.put(content, null);
												}
												// Sets the page type by priority: practice (6) is
												// never overwritten, video or audio (4, 5) beat
												// image (3), and between video and audio the later
												// item wins. An image then a video gives 4, and a
												// video then an audio gives 5.
												if (_page.getType() != 6
														&& _page.getType() != 4
														&& _page.getType() != 5) {
													_page.setType(3);
												}
												break;
											case 4:
												_item = new LessonLEIVideoItem();
												((LessonLEIVideoItem) _item)
														.setVideo(content);
												if (!_lesson
														.getLessonResourceMap()
														.containsKey(content)) {
													_lesson.getLessonResourceMap()
															.put(content, null);
												}
												if (_page.getType() != 6)
													_page.setType(4);
												break;
											case 5:
												_item = new LessonLEIAudioItem();
												((LessonLEIAudioItem) _item)
														.setAudio(content);
												if (!_lesson
														.getLessonResourceMap()
														.containsKey(content)) {
													_lesson.getLessonResourceMap()
															.put(content, null);
												}
												if (_page.getType() != 6) {
													_page.setType(5);
												}
												break;
											case 6:
												_section.setIsPracticeSection(true);

												_page.setIsPracticeSection(true);
												_item = new LessonLEIPracticeItem();

												ArrayList<Question> tskQuestions = new ArrayList<Question>();

												JSONArray _questionJsonArray = null;
												if (_itemJsonObj
														.has("questions")) {
													_questionJsonArray = _itemJsonObj
															.getJSONArray("questions");
												}
												if (_questionJsonArray != null) {
													RecordManager
															.initStudyPage(
																	Integer.valueOf(
																			storeCourse
																					.getId())
																			.intValue(),
																	Integer.valueOf(
																			_lesson.getId())
																			.intValue(),
																	Integer.valueOf(
																			_section.getId())
																			.intValue(),
																	Integer.valueOf(
																			_page.getId())
																			.intValue());
													// The lesson is looked up by numeric lesson id and
													// the section by section id, the entries that the
													// initStudy calls above register.
													Section recordSection = RecordManager
															.getRecordCourse()
															.get(Integer.valueOf(
																	storeCourse
																			.getId()))
															.getLessons()
															.get(Integer
																	.valueOf(
																			_lesson.getId())
																	.intValue())
															.getSections()
															.get(_section
																	.getId());
													recordSection
															.setContainPractice(true);

													// Counts the questions of this practice item only; a
													// second practice item in the same section replaces
													// the count.
													_section.setPracticeCount(_questionJsonArray
															.length());
													for (int m = 0; m < _questionJsonArray
															.length(); m++) {
														JSONObject _questionJsonObject = _questionJsonArray
																.getJSONObject(m);
														Question _tskQuestion = new Question();
														_tskQuestion
																.setQuestionID(JsonUtil
																		.getInt(_questionJsonObject,
																				"questionid"));
														_tskQuestion
																.setContent(JsonUtil
																		.getString(
																				_questionJsonObject,
																				"question"));
														_tskQuestion.setScore(JsonUtil
																.getInt(_questionJsonObject,
																		"score"));
														_tskQuestion
																.setAnswerJiex(JsonUtil
																		.getString(
																				_questionJsonObject,
																				"analysis"));
														_tskQuestion
																.setType(JsonUtil
																		.getInt(_questionJsonObject,
																				"type"));
														_tskQuestion
																.setItems(new ArrayList<QuestionItem>());

														_tskQuestion
																.setRightAnswer(JsonUtil
																		.getString(
																				_questionJsonObject,
																				"answers"));
														JSONArray _questionItemJsonObject = null;
														if (_questionJsonObject
																.has("options")) {
															_questionItemJsonObject = _questionJsonObject
																	.getJSONArray("options");
														}
														if (_questionItemJsonObject != null) {
															for (int n = 0; n < _questionItemJsonObject
																	.length(); n++) {
																// Each option keeps its text and its position in the
																// options array as its index.
																_tskQuestion
																		.getItems()
																		.add(new QuestionItem(
																				_questionItemJsonObject
																						.getString(n),
																				n));
															}
														}
														tskQuestions
																.add(_tskQuestion);
														// Each question id maps to its page position,
														// "courseId-lessonIndex-sectionIndex-pageIndex":
														// course 12, lesson 0, section 2, page 1 gives
														// "12-0-2-1".
														String _idKey = ApplicationUtil
																.getQuestionErWeiMaKey(
																		storeCourse
																				.getId(),
																		_tskQuestion
																				.getQuestionID()
																				+ "");
														String _indexValue = String
																.format("%s-%s-%s-%s",
																		storeCourse
																				.getId(),
																		_lesson.getIndex(),
																		_section.getIndex(),
																		_page.getIndex());
														getZxingMap().put(
																_idKey,
																_indexValue);
														// getJSONArray throws JSONException when
														// "subquestionlist" is not an array, and the
														// exception leaves parseCourse.
														if (_questionJsonObject
																.has("subquestionlist")) {
															_tskQuestion
																	.setChildQuestions(new ArrayList<Question>());
															JSONArray _subQuestionListJsonArray = _questionJsonObject
																	.getJSONArray("subquestionlist");
															for (int n = 0; n < _subQuestionListJsonArray
																	.length(); n++) {
																JSONObject _subQuestionJsonObj = _subQuestionListJsonArray
																		.getJSONObject(n);
																Question _subTskQuestion = new Question();
																_subTskQuestion
																		.setQuestionID(JsonUtil
																				.getInt(_subQuestionJsonObj,
																						"questionid"));
																_subTskQuestion
																		.setContent(JsonUtil
																				.getString(
																						_subQuestionJsonObj,
																						"question"));
																_subTskQuestion
																		.setScore(JsonUtil
																				.getInt(_subQuestionJsonObj,
																						"score"));
																_subTskQuestion
																		.setAnswerJiex(JsonUtil
																				.getString(
																						_subQuestionJsonObj,
																						"analysis"));
																_subTskQuestion
																		.setType(JsonUtil
																				.getInt(_subQuestionJsonObj,
																						"type"));
																_subTskQuestion
																		.setItems(new ArrayList<QuestionItem>());
																_subTskQuestion
																		.setRightAnswer(JsonUtil
																				.getString(
																						_subQuestionJsonObj,
																						"answers"));
																JSONArray _subQuestionItemJsonObject = null;
																if (_subQuestionJsonObj
																		.has("options")) {
																	_subQuestionItemJsonObject = _subQuestionJsonObj
																			.getJSONArray("options");
																}
																if (_subQuestionItemJsonObject != null) {
																	for (int k1 = 0; k1 < _subQuestionItemJsonObject
																			.length(); k1++) {
																		_subTskQuestion
																				.getItems()
																				.add(new QuestionItem(
																						_subQuestionItemJsonObject
																								.getString(k1),
																						k1));
																	}
																}
																_tskQuestion
																		.getChildQuestions()
																		.add(_subTskQuestion);
																_idKey = ApplicationUtil
																		.getQuestionErWeiMaKey(
																				storeCourse
																						.getId(),
																				_subTskQuestion
																						.getQuestionID()
																						+ "");
																// A sub-question maps to the same page as its parent
																// question.
																_indexValue = String
																		.format("%s-%s-%s-%s",
																				storeCourse
																						.getId(),
																				_lesson.getIndex(),
																				_section.getIndex(),
																				_page.getIndex());
																getZxingMap()
																		.put(_idKey,
																				_indexValue);
															}
														}
													}
												}
												((LessonLEIPracticeItem) _item)
														.setTskQuestions(tskQuestions);
												_page.setType(6);
												break;
											case 9:
												_item = new LessonFlashItem();
												((LessonFlashItem) _item)
														.setFlashUrl(content);
												break;
											case 8:
												_item = new LessonHtmlItem();
												((LessonHtmlItem) _item)
														.setHtmlUrl(content);
												break;
											default:
												continue;
											}
											// The index is l, the item's position in the JSON,
											// which counts any skipped items.
											_item.setId(itemID);
											_item.setIndex(l);
											// Every kept item also gets a resource key that points
											// to its page position.
											String _idKey = ApplicationUtil
													.getResourceErWeiMaKey(
															storeCourse.getId(),
															_item.getId() + "");
											String _indexValue = String
													.format("%s-%s-%s-%s",
															storeCourse.getId(),
															_lesson.getIndex(),
															_section.getIndex(),
															_page.getIndex());
											getZxingMap().put(_idKey,
													_indexValue);
											_page.getItems().add(_item);

										}
									}
									// The note key is "lessonId;sectionId;pageId", for example
									// "7;3;15", the same form the reader uses.
									com.syrarel.tskapp.record.model.Course recordCourse = RecordManager
											.getRecordCourse().get(
													Integer.valueOf(storeCourse
															.getId()));
									String recordKey = String
											.format("%d;%d;%d", Integer
													.valueOf(_lesson.getId()),
													_section.getId(),
													_page.getId());
									StoreCourseNote note = recordCourse
											.getNote(recordKey);
									if (note != null) {
										String noteContent = note.getText();
										ArrayList<LessonSectionItem> items = _page
												.getItems();
										// The note is appended after the parsed items, with the
										// next free index.
										LessonNoteTextItem item = new LessonNoteTextItem();
										item.setText(noteContent);
										item.setIndex(items.size());
										items.add(item);
									}

									// The page itself is also indexed by its id, after its items
									// and note.
									String _idKey = ApplicationUtil
											.getPageErWeiMaKey(
													storeCourse.getId(),
													_page.getId() + "");
									String _indexValue = String.format(
											"%s-%s-%s-%s", storeCourse.getId(),
											_lesson.getIndex(),
											_section.getIndex(),
											_page.getIndex());
									getZxingMap().put(_idKey, _indexValue);
								}
							}
						}
					}
				}
			}
			// The whole ErWeiMa map is saved after each successful parse, not only when the
			// manager is destroyed.
			ACache.getCache().put("erweima".hashCode() + "", getZxingMap());
			// Raises RecordManager's own dirty flag, since the initStudy calls above may have
			// added records.
			RecordManager.mUpdate = true;
		}
		return _course;
	}

	/**
	 * The server list becomes the new map, so cached courses the server no longer lists are
	 * dropped. Cached entries keep their Course and local paths but take the server's metadata,
	 * new ids are added as sent, and the map is then rebuilt into the list and persisted. It
	 * returns true in every case.
	 */
	private boolean updateMyStoreSubjects(ArrayList<StoreCourse> storeCourses) {
		HashMap<String, StoreCourse> _storeCourses = new HashMap<String, StoreCourse>();
		int i = 0;
		while (i < storeCourses.size()) {
			StoreCourse _storeCourse = storeCourses.get(i);
			String _id = _storeCourse.getId();
			if (mStoreCourses.containsKey(_id)) {
				StoreCourse _cacheStoreCourse = mStoreCourses.get(_id);
				_cacheStoreCourse.setCover(_storeCourse.getCover());
				_cacheStoreCourse.setTitle(_storeCourse.getTitle());
				_cacheStoreCourse.setLink(_storeCourse.getLink());

				_cacheStoreCourse.setIntroduction(_storeCourse
						.getIntroduction());
				_cacheStoreCourse.setObjective(_storeCourse.getObjective());
				_cacheStoreCourse.setLimit(_storeCourse.getLimit());
				_cacheStoreCourse.setCourseType(_storeCourse.getCourseType());

				// Status 1 is left alone. Status 0 takes the server status. Any other status
				// becomes 4 when the structure modify date changed: cached 3 with date "A" against
				// server "B" becomes 4.
				if (_cacheStoreCourse.getStatus() != 1) {
					if (_cacheStoreCourse.getStatus() == 0) {
						_cacheStoreCourse.setStatus(_storeCourse.getStatus());
					} else if (!_cacheStoreCourse.getStructModifyDate().equals(
							_storeCourse.getStructModifyDate())) {
						// structure changed since the cached copy
						_cacheStoreCourse.setStatus(4);
					}
				}
				// The server's date is stored in every case, so the next merge compares against
				// it.
				_cacheStoreCourse.setStructModifyDate(_storeCourse
						.getStructModifyDate());
				_storeCourses.put(_id, _cacheStoreCourse);
			} else {
				mStoreCourses.put(_id, _storeCourse);
				_storeCourses.put(_id, _storeCourse);
			}
			++i;
		}
		mStoreCourses = _storeCourses;
		resetMyStoreCourses();
		mUpdate = true;
		ManagerFactory.managerFactory().courseManager().mUpdate = true;
		updateMyStoreCourses();
		return true;
	}

	/**
	 * Replaces the map entry for the course id and persists it only when update is true; either
	 * way it returns true. The map must already be loaded.
	 */
	public synchronized boolean updateStoreCourse(StoreCourse storeCourse, boolean update) {
		if (update) {
			mStoreCourses.put(storeCourse.getId(), storeCourse);
			mUpdate = true;
			ManagerFactory.managerFactory().courseManager().mUpdate = true;
			updateMyStoreCourses();
		}
		return true;
	}

	public void updateLesson(String courseUniId, Lesson lesson) {

	}

	/**
	 * Does not touch the course; it only marks the map dirty and writes it to the cache.
	 */
	public void clearCourse(StoreCourse _course) {
		mUpdate = true;
		ManagerFactory.managerFactory().courseManager().mUpdate = true;
		updateMyStoreCourses();
	}

	public void clearLesson(String courseUniId) {

	}

	public void saveRecordCount(RecordCount recordCount, boolean asy) {
	}

	/**
	 * Returns null, not an empty list, so callers must check for null.
	 */
	public List<RecordCount> queryRecordCount() {
		return null;

	}

	public List<RecordCount> queryRecordCountBySco(String scoUniqueId,
			String cosID, String activityID) {
		// Returns null for any arguments.
		return null;
	}

	public void delRecordCountBySco(String scoUniqueId, String cosID,
			String activityID) {

	}

	public void syncRecordCount() {

	}

	/**
	 * Deletes a directory tree depth-first. A path that is not a directory, including a plain
	 * file, is left in place, and the results of delete are ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();

			for (int i = 0; i < children.length; i++) {
				File temp = new File(fileOrDirectory, children[i]);
				if (temp.isDirectory()) {
					deleteRecursive(temp);
				} else {
					temp.delete();
				}
			}

			fileOrDirectory.delete();
		}
	}

	/**
	 * Deletes have their own loader, shared with deleteMarks. An existing loader keeps its own
	 * callbacks, and the loader is cleared once a delete result arrives.
	 */
	public void deleteNotes(NoteAndBookMarkCallback callback,
			JSONArray jsonArray) {
		// The callback is set before the loader is checked, so the newest caller is the one told
		// about the result.
		mNoteAndBookMarkCallback = callback;

		if (mNoteAndBookMarkLoader == null) {
			mNoteAndBookMarkLoader = new CourseLoader(mContext);
			mNoteAndBookMarkLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String string) {
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
						}

						@Override
						public void onCoursesListRequestFail(String err) {
						}

						@Override
						public void onCourseStructRequestSucceed(
								final StoreCourse storeCourse) {
						}

						@Override
						public void onCourseStructRequestFail() {
						}

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteSuccessed();
							}
							mNoteAndBookMarkLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteFailed();
							}
							mNoteAndBookMarkLoader = null;
							mNoteAndBookMarkCallback = null;
						}
					});
		}
		// Sends the delete on the loader, whether new or left over from an earlier delete.
		mNoteAndBookMarkLoader.deleteNotes(jsonArray);
	}

	/**
	 * Shares mNoteAndBookMarkLoader and its callback field with deleteNotes. A loader already made
	 * by deleteNotes keeps the callbacks it was given there.
	 */
	public void deleteMarks(NoteAndBookMarkCallback callback, JSONArray jsonArray) {
		mNoteAndBookMarkCallback = callback;

		if (mNoteAndBookMarkLoader == null) {
			mNoteAndBookMarkLoader = new CourseLoader(mContext);
			mNoteAndBookMarkLoader
					.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

						@Override
						public void onDeleteNoteOrBookMarkSuccessed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteSuccessed();
							}
							mNoteAndBookMarkLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void onDeleteNoteOrBookMarkFailed() {
							if (mNoteAndBookMarkCallback != null) {
								mNoteAndBookMarkCallback.onDeleteFailed();
							}
							mNoteAndBookMarkLoader = null;
							mNoteAndBookMarkCallback = null;
						}

						@Override
						public void onCoursesListTimestampRequestSucceed(
								String timestamp) {
						}

						@Override
						public void onCoursesListTimestampRequestFail(
								String string) {
						}

						@Override
						public void onCoursesListRequestSucceed(
								ArrayList<StoreCourse> courses) {
						}

						@Override
						public void onCoursesListRequestFail(String err) {
						}

						@Override
						public void onCourseStructRequestSucceed(
								final StoreCourse storeCourse) {
						}

						@Override
						public void onCourseStructRequestFail() {
						}

					});
		}
		// Runs on the new or reused loader, and the result clears the loader and the callback.
		mNoteAndBookMarkLoader.deleteBookMarks(jsonArray);
	}

	/**
	 * Takes the result of deleteNotes or deleteMarks, and only one result is reported for each
	 * request.
	 */
	public interface NoteAndBookMarkCallback {
		public void onDeleteSuccessed();

		public void onDeleteFailed();
	}

	/**
	 * For list requests only onCoursesRequestSucceed is called. onCoursesRequestFail comes only
	 * from a failed course struct request.
	 */
	public interface CourseManagerCallback {
		public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses);

		public void onCoursesRequestFail(String msg);
	}
}
