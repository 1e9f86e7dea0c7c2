/*
 * Loads the course store from the backend in two separate GET requests, one for a timestamp and
 * one for the subject list, and reports each through StoreLoaderCallback. requestTimestamp or
 * requestCourses clears its result field, records the request type and points the URL at the
 * backend host. handleResponse parses the JSON reply into mTimestamp or mStoreSubjects, and
 * handleSucceed reports success when that field was set and failure otherwise.
 * parseSubjectDownloadsData turns each subject and its courses into StoreSubject and StoreCourse
 * objects, splitting each description into introduction and objective text.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StoreLoader extends BaseLoader
{
	public interface StoreLoaderCallback
	{
		public void onStoreTimestampSucceed(String timestamp);

		public void onStoreTimestampFail(String reason);

		public void onStoreCoursesSucceed(ArrayList<StoreSubject> subjects);

		public void onStoreCoursesFail(String reason);
	}

	/**
	 * Types start at 1, so before any request the default 0 matches no branch and the handlers do
	 * nothing.
	 */
	private static final int STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
	private static final int STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;
	private static final String STORE_TIMESTAMP_REQUEST_FORMAT = "%s/course/timestamp";
	private static final String STORE_COURSES_REQUEST_FORMAT = "%s/course/list";

	private int mStoreLoaderRequestType;
	private StoreLoaderCallback mStoreLoaderCallback;
	private String mTimestamp;
	private ArrayList<StoreSubject> mStoreSubjects;

	public StoreLoader(Context context)
	{
		super(context);
	}

	public void setStoreLoaderCallback(StoreLoaderCallback callback)
	{
		mStoreLoaderCallback = callback;
	}

	public void requestTimestamp()
	{
		// Cleared so that a reply without a timestamp reaches onStoreTimestampFail.
		mTimestamp = null;
		mStoreLoaderRequestType = STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
		setUrl(String.format(STORE_TIMESTAMP_REQUEST_FORMAT, BACKEND_SERVICE_HOST));

		executeGet();
	}

	public void requestCourses()
	{
		mStoreSubjects = null;
		mStoreLoaderRequestType = STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
		setUrl(String.format(STORE_COURSES_REQUEST_FORMAT, BACKEND_SERVICE_HOST));

		executeGet();
	}

	@Override
	public boolean handleResponse(String repsonse)
	{
		// Any exception, including a ClassCastException when the top-level JSON has the wrong
		// shape or a missing subject id or name, yields false and leaves the result field null.
		boolean result = true;

		try
		{
			if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST)
			{
				JSONObject timestampObject = (JSONObject) JSONValue.parseWithException(repsonse);
				// The value may be a number or a string; toString turns either into text, and a
				// missing key leaves mTimestamp null.
				Object timestamp = timestampObject.get("timestamp");
				if (timestamp != null)
				{
					mTimestamp = timestamp.toString();
				}
			}
			else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST)
			{
				JSONArray array = (JSONArray) JSONValue.parseWithException(repsonse);
				mStoreSubjects = parseSubjectDownloadsData(array);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Subject id, name and courses, and each course's id and price, are required; a missing one
	 * throws out of the whole parse.
	 */
	ArrayList<StoreSubject> parseSubjectDownloadsData(JSONArray subjectsData)
	{
		ArrayList<StoreSubject> storeSubjects = new ArrayList<StoreSubject>();

		for (int subjectIndex = 0; subjectIndex < subjectsData.size(); ++subjectIndex)
		{
			JSONObject subjectData = (JSONObject) subjectsData.get(subjectIndex);
			JSONArray subjectCoursesData = (JSONArray) subjectData.get("courses");

			String subjectId = subjectData.get("id").toString();
			String subjectCategory = subjectData.get("name").toString();

			ArrayList<StoreCourse> subjectCourses = new ArrayList<StoreCourse>();
			for (int courseIndex = 0; courseIndex < subjectCoursesData.size(); ++courseIndex)
			{
				JSONObject courseData = (JSONObject) subjectCoursesData.get(courseIndex);

				String courseCode = (String) courseData.get("code");
				String courseDescription = (String) courseData.get("description");
				String courseId = courseData.get("id").toString();
				// Price is read through its text form, so 19.9 and "19.9" both give 19.9f.
				float coursePrice = Float.valueOf(courseData.get("price").toString());
				String courseTitle = (String) courseData.get("title");
				String courseLink = (String) courseData.get("link");
				String courseCover = (String) courseData.get("androidCover");

				StoreCourse storeCourse = new StoreCourse();

				// Missing optional strings become "" so the indexOf and equals calls below cannot
				// hit null.
				if (courseCover == null)
				{
					courseCover = "";
				}
				if (courseLink == null)
				{
					courseLink = "";
				}
				if (courseDescription == null)
				{
					courseDescription = "";
				}

				String courseIntroduction = courseDescription;
				String courseObjective = "";
				String courseIntroductionTitle = "课程介绍：";
				// Splits the description on the two headings. Example: "课程介绍：abc教学目标：xyz" gives
				// introduction "abc" and objective "xyz". If either heading is missing, the whole
				// description becomes the introduction and the objective stays "", as when the
				// objective heading comes first.
				int courseIntroductionTitleIndex = courseDescription
						.indexOf(courseIntroductionTitle);
				int courseIntroductionTitleLength = courseIntroductionTitle.length();
				String courseObjectiveTitle = "教学目标：";
				int courseObjectiveTitleIndex = courseDescription
						.indexOf(courseObjectiveTitle);
				int courseObjectiveTitleLength = courseObjectiveTitle.length();
				if ((courseIntroductionTitleIndex != -1) && (courseObjectiveTitleIndex > courseIntroductionTitleIndex))
				{
					int index = courseIntroductionTitleIndex
							+ courseIntroductionTitleLength;
					// The end index works out to the objective heading's index, so the
					// introduction is the text between the two headings.
					courseIntroduction = courseDescription.substring(index, index
							+ (courseObjectiveTitleIndex - index));

					index = courseObjectiveTitleIndex + courseObjectiveTitleLength;
					int length = courseDescription.length() - index;
					courseObjective = courseDescription.substring(index, index + length);
				}

				storeCourse.setIndex(courseIndex);
				storeCourse.setId(courseId);
				storeCourse.setTitle(courseTitle);
				storeCourse.setCode(courseCode);
				storeCourse.setIntroduction(courseIntroduction);
				storeCourse.setObjective(courseObjective);
				storeCourse.setLink(courseLink);
				storeCourse.setPrice(coursePrice);
				storeCourse.setCover(courseCover);
				// Status is 0 for a course without a link and 1 for one with a link.
				if (courseLink.equals(""))
				{
					storeCourse.setStatus(0);
				}
				else
				{
					storeCourse.setStatus(1);
				}
				// Download and extract values always start out empty for store courses.
				storeCourse.setDownload("");
				storeCourse.setExtract("");

				subjectCourses.add(storeCourse);
			}

			// Subjects without courses are dropped but keep their original index. Example: subject
			// 0 with no courses and subject 1 with two gives one StoreSubject with index 1.
			if (subjectCourses.size() > 0)
			{
				StoreSubject storeSubject = new StoreSubject();
				storeSubject.setCategory(subjectCategory);
				storeSubject.setId(subjectId);
				storeSubject.setIndex(subjectIndex);
				storeSubject.setCourses(subjectCourses);

				storeSubjects.add(storeSubject);
			}
		}

		return storeSubjects;
	}

	@Override
	public void handleSucceed()
	{
		if (mStoreLoaderCallback != null)
		{
			if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST)
			{
				// A reply that parsed but lacked a timestamp is reported as a failure with a null
				// reason.
				if (mTimestamp != null)
				{
					mStoreLoaderCallback.onStoreTimestampSucceed(mTimestamp);
				}
				else
				{
					mStoreLoaderCallback.onStoreTimestampFail(null);
				}
			}
			else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST)
			{
				if (mStoreSubjects != null)
				{
					mStoreLoaderCallback.onStoreCoursesSucceed(mStoreSubjects);
				}
				else
				{
					mStoreLoaderCallback.onStoreCoursesFail(null);
				}
			}
		}
	}

	@Override
	public void handleCancel()
	{
	}

	@Override
	public void handleFail()
	{
		// Without a callback, failures are dropped silently; the reason is always null.
		if (mStoreLoaderCallback != null)
		{
			if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST)
			{
				mStoreLoaderCallback.onStoreTimestampFail(null);
			}
			else if (mStoreLoaderRequestType == STORE_LOADER_REQUEST_TYPE_COURSES_REQUEST)
			{
				mStoreLoaderCallback.onStoreCoursesFail(null);
			}
		}
	}

	@Override
	public void handleDestroy()
	{
		// Releases both result fields; the recorded request type stays.
		mTimestamp = null;
		mStoreSubjects = null;
	}
}
