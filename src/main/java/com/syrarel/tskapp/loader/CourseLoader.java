/*
 * Loads a user's course data over HTTP: the course list timestamp, the course list, the structure
 * of one course, and deletions of notes or bookmarks. Each request method records which kind of
 * request it started in mCourseLoaderRequestType, sets the URL and token, and starts a GET or
 * POST. handleResponse parses the body according to that type into fields, and handleSucceed or
 * handleFail read the same type to pick the matching CourseLoaderCallback method. The type and the
 * results live in shared fields, so a second request started before the first is handled changes
 * how the handlers treat the response.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLoader extends BaseLoader {

    private final static String COURSE_COURSES_REQUEST_FORMAT = "%s/course/mycourses/%s";
    private final static String COURSE_TIMESTAMP_REQUEST_FORMAT = "%s/course/mycourses/timestamp/%s";

    /**
     * Parsed course list; requestCourses and handleDestroy reset it to null, so null in
     * handleSucceed means no list was parsed.
     */
    private ArrayList<StoreCourse> mMyStoreCourses;
    /**
     * Course whose structure was last requested; handleResponse writes its extract key and
     * handleSucceed hands it back.
     */
    private StoreCourse mStoreCourse;
    /**
     * Timestamp from the last timestamp response; null until a valid one is parsed.
     */
    private String mTimestamp;
    /**
     * Kind of the last started request. Values 1 to 3 come from the static constants below and 4
     * to 5 from the delete fields, and every handler branches on it.
     */
    private int mCourseLoaderRequestType;
    private String mUserId;

    private CourseLoaderCallback mCourseLoaderCallback;
    private final String DELETE_NOTES_REQUEST_FORMAT = "%s/study/notesdelete";
    private final String DELETE_BOOKMARKS_REQUEST_FORMAT = "%s/study/bookmarksdelete";
    /**
     * The delete types 4 and 5 differ from the 1 to 3 used by the load requests, so the handler
     * branches cannot overlap.
     */
    private int DELETE_NOTES_REQUEST_TYPE = 4;
    private int DELETE_BOOKMARKS_REQUEST_TYPE = 5;

    private final static int COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
    private final static int COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;
    private final static int COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST = 3;

    public CourseLoader(Context context) {
        super(context);
    }

    public void setCourseLoaderCallback(CourseLoaderCallback callback) {
        mCourseLoaderCallback = callback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    /**
     * Asks the service for the course list timestamp of the current user and class. Clearing
     * mTimestamp first means a failed parse leaves it null, which handleSucceed reports as a
     * failure.
     */
    public void requestTimestamp() {

        mTimestamp = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();

        // The class id is sent as text: a current class with id 12 gives "12", and no current
        // class gives "-1".
        String classID = "-1";
        if (user.getCurrentClass() != null) {
            classID = user.getCurrentClass().getClassID().intValue() + "";
        }
        String requestURL = "https://service.example/courses/getTimeStamp?operation=getTimeStamp&userID=" + user.getUserID() + "&classID="
                + classID;
        setUrl(requestURL);
        setToken(user.getToken());
        executeGet();

    }

    /**
     * Posts the given notes array, as its JSON text, to the notes delete endpoint on
     * BACKEND_SERVICE_HOST. This method sets no token.
     */
    public void deleteNotes(JSONArray notesForDeleteArray) {
        mCourseLoaderRequestType = DELETE_NOTES_REQUEST_TYPE;
        setUrl(String.format(DELETE_NOTES_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
        String postBody = notesForDeleteArray.toString();
        executePost(postBody);
    }

    public void deleteBookMarks(JSONArray marksForDeleteArray) {
        mCourseLoaderRequestType = DELETE_BOOKMARKS_REQUEST_TYPE;
        setUrl(String.format(DELETE_BOOKMARKS_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
        String postBody = marksForDeleteArray.toString();
        executePost(postBody);
    }

    /**
     * Requests the course list for the current user and class, building the class id as in
     * requestTimestamp. mMyStoreCourses is cleared first, so a list from an earlier request is not
     * reported after a failed parse.
     */
    public void requestCourses() {

        mMyStoreCourses = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();

        String classID = "-1";
        if (user.getCurrentClass() != null) {
            classID = user.getCurrentClass().getClassID().intValue() + "";
        }
        String requestURL = "https://service.example/courses/getCourse?operation=getCourse&userID=" + user.getUserID() + "&classID=" + classID;
        setUrl(requestURL);
        setToken(user.getToken());
        executeGet();

    }

    /**
     * Requests the structure of one course. It creates a course_<id> directory under the app base
     * directory if the directory is absent, stores that path as the course's download location,
     * and sends the class, user, course id and inUCC as query parameters.
     */
    public void requestCourseStruct(StoreCourse storeCourse) {

        mStoreCourse = storeCourse;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST;
        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
        setToken(user.getToken());
        File file = new File(TskApplication.appBaseDir.getAbsolutePath() + "/course_" + storeCourse.getId());
        if (!file.exists()) {
            file.mkdir();
        }

        String classID = "-1";
        if (user.getCurrentClass() != null) {
            classID = user.getCurrentClass().getClassID().intValue() + "";
        }

        storeCourse.setDownload(file.getAbsolutePath());

        String userID = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
        String requestURL = String.format("%s/courses/coursestruct?classID=%s&userID=%s&courseID=%s&inUCC=%s", "https://service.example", classID, userID, storeCourse.getId(),
                storeCourse.getInUCC());
        setUrl(requestURL);
        executeGet();
    }

    /**
     * Parses the body according to the request type and returns whether it was usable. Any
     * exception in the courses, structure or delete branches is caught by the outer catch and
     * yields false.
     */
    @Override
    public boolean handleResponse(String repsonse) {

        try {
            if (this.mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {

                // An invalid body, or a missing or invalid timestamp field, gives false and leaves
                // mTimestamp null.
                if (!StringUtil.valid(repsonse)) {
                    return false;
                }

                try {
                    JSONObject jsonObject = new JSONObject(repsonse);
                    mTimestamp = JsonUtil.getString(jsonObject, "timestamp");

                    if (!StringUtil.valid(mTimestamp)) {
                        mTimestamp = null;
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {

                // The list body must be a JSON array; anything else throws and the method returns
                // false.
                JSONArray jsonArray = new JSONArray(repsonse);
                mMyStoreCourses = parseMyCoursesDownloadsData(jsonArray);

            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {

                if (!StringUtil.valid(repsonse)) {
                    return false;
                }

                // The structure array is cached under the course id, and the same id is written as
                // the course's extract key so later readers can find the cache entry. The old
                // entry is removed before the new one is put.
                JSONArray jsonArray = new JSONArray(repsonse);
                String key = mStoreCourse.getId();
                mStoreCourse.setExtract(key);

                ACache.getCoursesCache().remove(key);
                ACache.getCoursesCache().put(key, jsonArray);

            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE || mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE) {
                if (!StringUtil.valid(repsonse)) {
                    return false;
                }
                JSONObject json = new JSONObject(repsonse);
                String rs = JsonUtil.getString(json, "result");
                // A delete fails only when the result field reads "error"; any other value counts
                // as success.
                if (rs.equals("error")) {
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Turns each element of the course list array into a StoreCourse whose index is its position
     * in the array. An element that is not an object throws JSONException to the caller.
     */
    ArrayList<StoreCourse> parseMyCoursesDownloadsData(JSONArray jsonArray) throws JSONException {
        ArrayList<StoreCourse> lists = new ArrayList<StoreCourse>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject o = jsonArray.getJSONObject(i);
            String code = JsonUtil.getString(o, "code");
            String description = JsonUtil.getString(o, "description");
            String courseID = JsonUtil.getString(o, "courseID");
            float price = JsonUtil.getFloat(o, "price");
            String title = JsonUtil.getString(o, "title");
            String link = JsonUtil.getString(o, "link");
            String cover = JsonUtil.getString(o, "cover");
            String limit = JsonUtil.getString(o, "limit");
            String structModifyDate = JsonUtil.getString(o, "structModifyDate");
            int inUCC = JsonUtil.getInt(o, "inUCC");

            StoreCourse course = new StoreCourse();
            Date limitDate = null;

            // limit is read as yyyy-MM-dd. When it is invalid or fails to parse, the limit becomes
            // 30 days after now. Calendar is lenient, so adding 30 to the day rolls the month
            // over: day 15 of a 31-day month gives day 14 of the next month.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (!StringUtil.valid(limit)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 30);
                calendar.getTime();
                limitDate = calendar.getTime();
            } else {
                try {
                    limitDate = sdf.parse(limit);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 30);
                    calendar.getTime();
                    limitDate = calendar.getTime();
                }
            }

            // The description is used as the introduction, and the objective is always empty.
            String introduction = description;
            String objective = "";

            course.setCourseType(JsonUtil.getInt(o, "courseType"));
            course.setInUCC(inUCC);
            course.setIndex(i);
            course.setId(courseID);
            course.setTitle(title);
            course.setCode(code);
            course.setIntroduction(introduction);
            course.setObjective(objective);
            course.setLink(link);
            course.setPrice(price);
            course.setCover(cover);
            course.setStructModifyDate(structModifyDate);

            if (limitDate != null) {
                course.setLimit(limitDate);
            }

            // Status is 0 for a course with an empty link and 1 otherwise.
            if (link.equals("")) {
                course.setStatus(0);
            } else {
                course.setStatus(1);
            }

            // Download and extract start empty; requestCourseStruct and its response fill them in
            // later.
            course.setDownload("");
            course.setExtract("");
            lists.add(course);
        }
        return lists;

    }

    /**
     * Reports the parsed result for the current request type. The timestamp and list branches fall
     * back to their fail callbacks when nothing was parsed, and nothing is reported when no
     * callback is set.
     */
    @Override
    public void handleSucceed() {
        if (mCourseLoaderCallback != null) {
            if (this.mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                if (mTimestamp != null) {
                    mCourseLoaderCallback.onCoursesListTimestampRequestSucceed(mTimestamp);
                } else {
                    mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                if (mMyStoreCourses != null) {
                    mCourseLoaderCallback.onCoursesListRequestSucceed(mMyStoreCourses);
                } else {
                    mCourseLoaderCallback.onCoursesListRequestFail(null);
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {
                mCourseLoaderCallback.onCourseStructRequestSucceed(mStoreCourse);
            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE || mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE) {
                mCourseLoaderCallback.onDeleteNoteOrBookMarkSuccessed();
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * Maps a failure to the fail callback of the current request type; the list and timestamp
     * failures pass a null error text.
     */
    @Override
    public void handleFail() {
        if (mCourseLoaderCallback != null) {
            if (this.mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                mCourseLoaderCallback.onCoursesListRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {
                mCourseLoaderCallback.onCourseStructRequestFail();
            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE || mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE) {
                mCourseLoaderCallback.onDeleteNoteOrBookMarkFailed();
            }
        }
    }

    /**
     * Drops the timestamp and the course list; mStoreCourse is kept.
     */
    @Override
    public void handleDestroy() {
        mTimestamp = null;
        mMyStoreCourses = null;
    }

    /**
     * Receives the outcome of each request type as a success and fail pair; the loader calls these
     * from handleSucceed and handleFail.
     */
    public interface CourseLoaderCallback {

        void onCoursesListTimestampRequestSucceed(String timestamp);

        void onCoursesListTimestampRequestFail(String errors);

        void onCoursesListRequestSucceed(ArrayList<StoreCourse> courses);

        void onCoursesListRequestFail(String errors);

        void onCourseStructRequestSucceed(StoreCourse storeCourse);

        void onCourseStructRequestFail();

        void onDeleteNoteOrBookMarkFailed();

        void onDeleteNoteOrBookMarkSuccessed();

    }

}
