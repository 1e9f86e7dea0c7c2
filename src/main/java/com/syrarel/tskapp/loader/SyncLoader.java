/*
 * Uploads a learner's study records, notes and bookmarks to a backend over HTTP, and downloads
 * study records and a record timestamp back. Each public request method first stores a type code
 * in mSyncLoaderSyncType, then sets the URL, token or parameters and starts executeGet or
 * executePost. The overridden handleResponse, handleSucceed and handleFail hooks branch on that
 * stored code to parse the reply and call the matching listener method. Records flow out of
 * RecordManager.getStudyRecordCourse() as nested JSON, and downloaded records are merged back into
 * RecordManager.getRecordCourse(). When both listeners are set, the upload listener is checked
 * first and the download types get no callback.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseBookmark;
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Lesson;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Question;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.DateUtil;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLoader extends BaseLoader
{
    /**
     * Listener for the three upload kinds, with one finish and one fail method each; handleFail
     * always passes null as errMsg.
     */
    public interface SyncLoaderCallback
    {
        void onPackageLearningRecordsSyncFinish();

        void onPackageLearningNotesSyncFinish();

        void onPackageLearningBookmarksSyncFinish();

        void onPackageLearningRecordsSyncFail(String errMsg);

        void onPackageLearningNotesSyncFail(String errMsg);

        void onPackageLearningBookmarksSyncFail(String errMsg);
    }

    /**
     * Listener for the two download requests; the handlers consult it only while
     * mSyncLoaderCallback is null.
     */
    public interface RequestLoaderCallback
    {
        void onRequestRecordSuccess();

        void onRequestRecordFail();

        void onRequestRecordTimestampSuccess(String timestamp);

        void onRequestRecordTimestampFail();
    }

    /**
     * Sent as the "version" field at the top of the records upload payload.
     */
    private final int version = 1;

    private final String SYNC_LOADER_RECORDS_UPLOAD_FORMAT = "%s/course/records/%s/%s";
    /**
     * The notes and bookmarks formats are filled with BACKEND_SERVICE_HOST, the store course id
     * and the user id, in that order, by syncLearningNotes and syncLearningBookmarks.
     */
    private final String SYNC_LOADER_NOTES_UPLOAD_FORMAT = "%s/course/notes/%s/%s";
    private final String SYNC_LOADER_BOOKMARKS_UPLOAD_FORMAT = "%s/course/bookmarks/%s/%s";

    /**
     * Upload type codes stored in mSyncLoaderSyncType; the handlers compare them with ==, so every
     * code (including the two below) must stay distinct.
     */
    private final int PACKAGE_LOADER_TYPE_RECORDS_UPLOAD = 1;
    private final int PACKAGE_LOADER_TYPE_NOTES_UPLOAD = 2;
    private final int PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD = 3;

    /**
     * Download type codes, read only in the mRequestLoaderCallback branches of the handlers.
     */
    private final int REQUEST_STUDYRECORD_TYPE = 4;
    private final int REQUEST_STUDYRECORD_TIMESTAMP_TYPE = 5;

    /**
     * Checked before mRequestLoaderCallback in every handler, so setting it suppresses download
     * callbacks entirely.
     */
    private SyncLoaderCallback mSyncLoaderCallback;

    private RequestLoaderCallback mRequestLoaderCallback;

    /**
     * Overwritten by each request method and read by the handlers, so a response is routed by
     * whichever request was started most recently on this instance.
     */
    private int mSyncLoaderSyncType;

    /**
     * Filled by handleResponse from the timestamp reply and handed to
     * onRequestRecordTimestampSuccess in handleSucceed.
     */
    private String mTimestamp;

    /**
     * When non-null, limits syncLearningRecords to this course; syncLearningNotes,
     * syncLearningBookmarks and handleContentLength dereference it without a check, so it must be
     * set before they run.
     */
    private StoreCourse mStoreCourse;
    /**
     * Concatenated into query strings and added to payloads, so it should be set before any
     * request; a null is concatenated as the text "null".
     */
    private String mUserId;
    public SyncLoader(Context context)
    {
        super(context);
    }

    public void  setRequestLoaderCallback(RequestLoaderCallback callback){
        this.mRequestLoaderCallback = callback;
    }

    public void setSyncLoaderCallback(SyncLoaderCallback callback)
    {
        this.mSyncLoaderCallback = callback;
    }

    /**
     * Must be called before the request methods, since each reads mUserId when it builds its URL
     * or parameters.
     */
    public void setUserId(String userId){
        this.mUserId = userId;
    }

    public String getUserId(){
        return mUserId;
    }

    @Override
    public void setStoreCourse(StoreCourse storeCourse)
    {
        this.mStoreCourse = storeCourse;
    }

    @Override
    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

    /**
     * Issues a GET with the getTimeStamp operation and the user id as query parameters, using the
     * current account's token; handleResponse stores the reply's "timestamp" field in mTimestamp.
     */
    public void requestStudyRecordTimestamp(){
        mSyncLoaderSyncType = REQUEST_STUDYRECORD_TIMESTAMP_TYPE;
        String requestUrl = "https://apps.sample-study.example/study/getTimeStamp" + "?operation=getTimeStamp" + "&userID=" + mUserId ;
        setToken(ManagerFactory.managerFactory().accountManager().getUser().getToken());
        setUrl(requestUrl);
        executeGet();
    }

    /**
     * Issues a GET for the full study record with a fixed updatetime of -1; the reply is merged
     * into RecordManager.getRecordCourse() by parseStudyRecord.
     */
    public void requestStudyRecord(){
        mSyncLoaderSyncType = REQUEST_STUDYRECORD_TYPE;
        String requestUrl = "https://apps.sample-study.example/study/getStudyRecord" + "?operation=getStudyRecord" + "&userID=" + mUserId + "&updatetime=-1";
        setToken(ManagerFactory.managerFactory().accountManager().getUser().getToken());
        setUrl(requestUrl);
        executeGet();
    }

    /**
     * Serialises RecordManager.getStudyRecordCourse() as a tree of course, notes, bookmarks,
     * lessons, sections, pages and questions, then posts it as form parameters. Any JSONException
     * from put propagates to the caller before a request is started.
     */
    public void syncLearningRecords() throws JSONException {
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_RECORDS_UPLOAD;
        String requsetUrl = "https://apps.sample-study.example/study/updateStudyRecord";
        setUrl(requsetUrl);
        setToken(ManagerFactory.managerFactory().accountManager().getUser().getToken());

        // Fills the store course map first, because the loop below skips every course id the map
        // does not contain.
        ManagerFactory.managerFactory().courseManager().initStoreCourses();
        HashMap<Integer , Course> syncCourses = RecordManager.getStudyRecordCourse();
        Iterator<Integer> courseIDs = syncCourses.keySet().iterator();
        JSONArray ja =  new JSONArray();
        JSONObject recordObj = new JSONObject();
        recordObj.put("version",version);
        recordObj.put("userID",mUserId);
        while (courseIDs.hasNext()){
            int courseID = courseIDs.next();
            // With a store course set, only its id is serialised; for example with record keys 7
            // and 12 and a store course id of "12", course 7 is skipped.
            if(mStoreCourse!=null){
                if(mStoreCourse != null && courseID != Integer.valueOf(mStoreCourse.getId()))
                    continue;
            }
            JSONObject courseObj = new JSONObject();
            courseObj.put("courseID",courseID);
            // The store course map is keyed by the id as a string, hence courseID + ""; a course
            // missing from it is dropped from the payload entirely.
            if(!ManagerFactory.managerFactory().courseManager().getStoreCourseMap()
                    .containsKey(courseID + "")){
                continue;
            }
            int _courseType = ManagerFactory.managerFactory().courseManager().getStoreCourseMap()
                    .get(courseID + "").getCourseType();
            courseObj.put("courseType",_courseType);

            // A null notes map yields an empty "notes" array rather than omitting the key.
            JSONArray noteArray = new JSONArray();
            HashMap<String , StoreCourseNote> notes = syncCourses.get(courseID).getNotes();
            if(notes!=null){
                Iterator<String> keys = notes.keySet().iterator();
                while (keys.hasNext()){
                    String key = keys.next();
                    StoreCourseNote note = notes.get(key);
                    JSONObject noteObj = new JSONObject();
                    noteObj.put("lessonID",note.getLesson());
                    noteObj.put("sectionID",note.getSection());
                    noteObj.put("pageID",note.getPage());
                    noteObj.put("text",note.getText());
                    // A note without a date is stamped with the current time on the note object
                    // itself, so the in-memory record keeps that date and later syncs send the
                    // same value; dates travel as epoch milliseconds.
                    if(note.getDate() == null){
                        note.setDate(Calendar.getInstance().getTime());
                    }
                    noteObj.put("date",note.getDate().getTime());
                    noteArray.put(noteObj);
                }
            }
            courseObj.put("notes",noteArray);

            // Bookmarks follow the same shape as notes, with the same empty-array and
            // date-stamping rules.
            JSONArray bookmarkArray = new JSONArray();
            HashMap<String ,StoreCourseBookmark> bookMarks = syncCourses.get(courseID).getBookMarks();
            if(bookMarks != null){
                Iterator<String> keys = bookMarks.keySet().iterator();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    StoreCourseBookmark bookmark = bookMarks.get(key);
                    JSONObject bookmarkObj = new JSONObject();
                    bookmarkObj.put("lessonID",bookmark.getLesson());
                    bookmarkObj.put("sectionID",bookmark.getSection());
                    bookmarkObj.put("pageID",bookmark.getPage());
                    bookmarkObj.put("text",bookmark.getText());
                    // Same date defaulting as for notes: the bookmark object is mutated, then its
                    // millisecond value is sent.
                    if(bookmark.getDate()==null){
                        bookmark.setDate(Calendar.getInstance().getTime());
                    }
                    bookmarkObj.put("date",bookmark.getDate().getTime());
                    bookmarkArray.put(bookmarkObj);
                }
            }
            courseObj.put("bookmarks",bookmarkArray);

            JSONArray lessonArray = new JSONArray();
            // Unlike notes and bookmarks, the lessons map, and the sections, pages and questions
            // maps below, are read without a null check, so each must be non-null.
            HashMap<Integer,Lesson> lessons = syncCourses.get(courseID).getLessons();
            Iterator<Integer> lessonIDs = lessons.keySet().iterator();
            while (lessonIDs.hasNext()){
                int lessonID = lessonIDs.next();

                JSONObject lessonObj = new JSONObject();
                lessonObj.put("lessonID",lessonID);

                JSONArray sectionArray = new JSONArray();
                HashMap<Integer,Section> sections =  lessons.get(lessonID).getSections();
                Iterator<Integer> sectionIds = sections.keySet().iterator();
                while (sectionIds.hasNext()){
                    int sectionID = sectionIds.next();
                    Section section = sections.get(sectionID);
                    JSONObject sectionObj = new JSONObject();
                    sectionObj.put("sectionID",sectionID);
                    sectionObj.put("studyTime",section.getStudyTime());
                    // Section score and completion status are copied as ints under "score" and
                    // "completionstatus", the keys parseStudyRecord reads back.
                    int sectionScore = section.getSectionScore();
                    int sectionComplete = section.getCompletionstatus();
                    sectionObj.put("score",sectionScore);
                    sectionObj.put("completionstatus",sectionComplete);

                    JSONArray pageArray = new JSONArray();
                    HashMap<Integer,Page> pages =  section.getPages();
                    Iterator<Integer> pageIDs = pages.keySet().iterator();
                    while (pageIDs.hasNext()){
                        int pageID = pageIDs.next();
                        Page page = pages.get(pageID);
                        JSONObject pageObj = new JSONObject();
                        pageObj.put("pageID",pageID);
                        pageObj.put("studyTime",page.getPageStudyTime());
                        pageObj.put("score",page.getScore());
                        pageObj.put("complete",page.getComplete());

                        HashMap<Integer, Question> questions =  page.getQuestions();
                        Iterator<Integer> questionIDs = questions.keySet().iterator();
                        JSONArray questionArray = new JSONArray();
                        while (questionIDs.hasNext()){
                            int questionID = questionIDs.next();
                            Question question = questions.get(questionID);
                            JSONObject questionObj = new JSONObject();
                            questionObj.put("questionID",questionID);
                            // Each question contributes its id, score and answer; a page with no
                            // questions gets an empty "questions" array.
                            questionObj.put("score",question.getQuestioniScore());
                            questionObj.put("answer",question.getAnswer());
                            questionArray.put(questionObj);
                        }
                        pageObj.put("questions",questionArray);
                        pageArray.put(pageObj);
                    }
                    // Pages are stored under the key "record", which parseStudyRecord reads back
                    // under the same name.
                    sectionObj.put("record",pageArray);
                    sectionArray.put(sectionObj);
                }
                lessonObj.put("sections", sectionArray);
                lessonArray.put(lessonObj);
            }
            courseObj.put("lessons", lessonArray);

            ja.put(courseObj);
        }
        recordObj.put("courses", ja);

        // pMap is reused across calls, so it is cleared to keep parameters from an earlier post
        // out of this one.
        if (pMap == null) {
            pMap = new HashMap<String, String>();
        } else {
            pMap.clear();
        }
        // The size test uses the unfiltered source map, so when it has entries the payload is
        // saved even if every course was skipped above and "courses" is empty.
        if(syncCourses.size() > 0){
            saveRecordToDisk(recordObj.toString());
        }
        // The payload string is rebuilt here from the same object that was saved, so both carry
        // identical content.
        pMap.put("postbody", recordObj.toString());
        pMap.put("userID", mUserId);
        pMap.put("operation", "updateStudyRecord");

        // No body string is passed; the payload, user id and operation name were placed in pMap
        // just above.
        executePost(null);
    }

    /**
     * Writes the payload into the study-record cache on a new thread under a name from
     * DateUtil.getTempFileName(); the caller does not wait, so the post can start before the write
     * finishes.
     */
    private void saveRecordToDisk(final String record) {
        new Thread(){
            @Override
            public void run() {
                ACache.getStudyRecordCache().put(DateUtil.getTempFileName(),record);
            }
        }.start();
    }

    /**
     * Expects a top-level JSON array of course objects in the upload shape and merges it into
     * RecordManager.getRecordCourse(). Existing courses, lessons, sections, pages and questions
     * are reused by id and their fields overwritten, while entries absent from the reply are left
     * untouched. Any exception is caught and printed, so objects merged before the failure stay in
     * the map.
     */
    private  void parseStudyRecord(String response){
        try{
            LogUtil.err("parseStudyRecord");
            JSONArray recordArray = new JSONArray(response);
            for(int i = 0; i < recordArray.length();i++){
                JSONObject courseObj = recordArray.getJSONObject(i);
                int courseID = JsonUtil.getInt(courseObj,"courseID");
                Course course ;
                // Looking up by id before creating lets a reply update an existing course in place
                // instead of replacing its other data.
                if(RecordManager.getRecordCourse().containsKey(courseID)){
                    course = RecordManager.getRecordCourse().get(courseID);
                }else{
                    course = new Course();
                    RecordManager.getRecordCourse().put(courseID,course);
                }
                course.setCourseID(courseID);

                // Each child array is optional; a missing key leaves the array null and the
                // matching block is skipped.
                JSONArray noteArray = null;
                if(courseObj.has("notes"))
                    noteArray = courseObj.getJSONArray("notes");

                if(noteArray != null){
                    for(int j = 0;j < noteArray.length();j++){
                        JSONObject noteJson = noteArray.getJSONObject(j);
                        StoreCourseNote note = new StoreCourseNote();
                        note.setLesson(JsonUtil.getInt(noteJson,"lessonID"));
                        note.setSection(JsonUtil.getInt(noteJson,"sectionID"));
                        note.setPage(JsonUtil.getInt(noteJson,"pageID"));
                        // The date field is read as epoch milliseconds, matching what the upload
                        // sends.
                        note.setDate(new Date(JsonUtil.getLong(noteJson,"date")));
                        note.setText(JsonUtil.getString(noteJson,"text"));
                        // Notes are keyed by lesson, section and page joined with semicolons, so
                        // lesson 2, section 1, page 5 gives "2;1;5".
                        String key = String.format("%d;%d;%d" , note.getLesson() , note.getSection() , note.getPage());
                        course.putNote(key,note);
                    }
                }

                JSONArray bookMarkArray = null;
                if(courseObj.has("bookmarks"))
                    bookMarkArray = courseObj.getJSONArray("bookmarks");

                if(bookMarkArray != null){
                    for(int j =0;j < bookMarkArray.length();j++){
                        JSONObject bookMarkJson = bookMarkArray.getJSONObject(j);
                        StoreCourseBookmark bookmark = new StoreCourseBookmark();
                        bookmark.setLesson(JsonUtil.getInt(bookMarkJson,"lessonID"));
                        bookmark.setSection(JsonUtil.getInt(bookMarkJson,"sectionID"));
                        bookmark.setPage(JsonUtil.getInt(bookMarkJson,"pageID"));
                        bookmark.setDate(new Date(JsonUtil.getLong(bookMarkJson,"date")));
                        bookmark.setText(JsonUtil.getString(bookMarkJson,"text"));
                        // Bookmarks use the same "lesson;section;page" key format as notes.
                        String key = String.format("%d;%d;%d" , bookmark.getLesson() , bookmark.getSection() , bookmark.getPage());
                        course.putMark(key,bookmark);
                    }
                }

                JSONArray lessonArray = null;
                if(courseObj.has("lessons"))
                    lessonArray = courseObj.getJSONArray("lessons");

                if(lessonArray != null){
                    for(int j = 0;j < lessonArray.length();j++){
                        JSONObject lessonObj = lessonArray.getJSONObject(j);
                        int lessonID = JsonUtil.getInt(lessonObj,"lessonID");
                        Lesson lesson ;
                        // Lessons, sections, pages and questions below all follow the same
                        // find-or-create-by-id pattern as courses.
                        if(course.getLessons().containsKey(lessonID)){
                            lesson = course.getLessons().get(lessonID);
                        }else{
                            lesson = new Lesson();
                            course.getLessons().put(lessonID,lesson);
                        }
                        lesson.setLessonID(lessonID);
                        JSONArray sectionArray = null;
                        if(lessonObj.has("sections"))
                            sectionArray = lessonObj.getJSONArray("sections");

                        if(sectionArray != null){
                            for(int k = 0; k < sectionArray.length();k++){
                                JSONObject sectionObj = sectionArray.getJSONObject(k);
                                int sectionID = JsonUtil.getInt(sectionObj,"sectionID");
                                int studyTime = JsonUtil.getInt(sectionObj,"studyTime");
                                int sectionScore = JsonUtil.getInt(sectionObj,"score");
                                int completionstatus = JsonUtil.getInt(sectionObj,"completionstatus");

                                Section section = null;
                                if(lesson.getSections().containsKey(sectionID)){
                                    section = lesson.getSections().get(sectionID);
                                }else{
                                    section = new Section();
                                    lesson.getSections().put(sectionID,section);
                                }
                                section.setSectionID(sectionID);
                                section.setSectionScore(sectionScore);
                                section.setStudyTime(studyTime);
                                section.setCompletionstatus(completionstatus);
                                JSONArray pageArray = null;
                                if(sectionObj.has("record"))
                                    pageArray = sectionObj.getJSONArray("record");

                                if(pageArray != null) {
                                    for(int l = 0;l < pageArray.length();l++){
                                        JSONObject pageObj = pageArray.getJSONObject(l);
                                        int pageID = JsonUtil.getInt(pageObj,"pageID");
                                        int pageStudyTime = JsonUtil.getInt(pageObj,"studyTime");
                                        int complete = JsonUtil.getInt(pageObj,"complete");
                                        int score = JsonUtil.getInt(pageObj,"score");
                                        Page page = null;
                                        if(section.getPages().containsKey(pageID)){
                                            page = section.getPages().get(pageID);
                                        }else{
                                            page = new Page();
                                            section.getPages().put(pageID,page);
                                        }
                                        page.setPageID(pageID);
                                        page.setComplete(complete);
                                        page.setPageStudyTime(pageStudyTime);
                                        page.setScore(score);
                                        JSONArray questionArray = null;
                                        if(pageObj.has("questions"))
                                            questionArray = pageObj.getJSONArray("questions");

                                        if(questionArray != null){
                                            for(int m = 0;m < questionArray.length();m++){
                                                JSONObject questionObj = questionArray.getJSONObject(m);
                                                int questionID = JsonUtil.getInt(questionObj,"questionID");
                                                int questioniScore = JsonUtil.getInt(questionObj,"score");
                                                String answer = JsonUtil.getString(questionObj,"answer");
                                                Question question = null;
                                                if(page.getQuestions().containsKey(questionID)){
                                                    question = page.getQuestions().get(questionID);
                                                }else{
                                                    question = new Question();
                                                    page.getQuestions().put(questionID,question);
                                                }
                                                question.setQuestionID(questionID);
                                                question.setQuestioniScore(questioniScore);
                                                question.setAnswer(answer);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the store course's notes with json-simple, as an array of one-key objects mapping a
     * lesson index string to that lesson's notes. For example, lesson index 3 with two notes gives
     * [{"3":[{...},{...}]}]. Lessons whose list is missing or empty are left out, and every number
     * is sent as a decimal string.
     */
    public void syncLearningNotes()
    {
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_NOTES_UPLOAD;
        setUrl(String.format(SYNC_LOADER_NOTES_UPLOAD_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));

        org.json.simple.JSONArray notesObjArray = new org.json.simple.JSONArray();
        ArrayList<com.syrarel.tskapp.model.Lesson> lessons = mStoreCourse.getCourse().getLessons();
        HashMap<Integer, ArrayList<StoreCourseNote>> storeCourseNotes = mStoreCourse.getNotes();
        for (com.syrarel.tskapp.model.Lesson lesson : lessons)
        {
            // Notes are looked up by the lesson's index, so the notes map must be keyed by the
            // same index values the course's lessons report.
            ArrayList<StoreCourseNote> storeCourseNoteArray = storeCourseNotes.get(lesson.getIndex());
            if (storeCourseNoteArray != null)
            {
                if (storeCourseNoteArray.size() > 0)
                {
                    org.json.simple.JSONArray notesObj = new org.json.simple.JSONArray();
                    for (StoreCourseNote storeCourseNote : storeCourseNoteArray)
                    {
                        org.json.simple.JSONObject noteObj = new org.json.simple.JSONObject();
                        noteObj.put("text", storeCourseNote.getText());
                        noteObj.put("lesson", String.format("%d", storeCourseNote.getLesson()));
                        noteObj.put("section", String.format("%d", storeCourseNote.getSection()));
                        noteObj.put("page", String.format("%d", storeCourseNote.getPage()));
                        // start and length are always sent as "0".
                        noteObj.put("start", "0");
                        noteObj.put("length", "0");
                        notesObj.add(noteObj);
                    }

                    if (notesObj.size() > 0)
                    {
                        org.json.simple.JSONObject notesInLessonObj = new org.json.simple.JSONObject();
                        notesInLessonObj.put(String.format("%d", lesson.getIndex()), notesObj);
                        notesObjArray.add(notesInLessonObj);
                    }
                }
            }
        }

        // StringWriter is not expected to throw; if writing fails, whatever was written so far is
        // still posted.
        StringWriter notesOut = new StringWriter();
        try
        {
            notesObjArray.writeJSONString(notesOut);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        final String notesString = notesOut.toString();
        executePost(notesString);
    }

    /**
     * Posts the store course's bookmarks as a flat json-simple array; each entry carries date in
     * milliseconds, lesson id, page and text as strings, and no section. Unlike the records
     * upload, no date is filled in, so every bookmark must already have one, and the bookmarks
     * list must be non-null.
     */
    public void syncLearningBookmarks()
    {
        mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD;
        setUrl(String.format(SYNC_LOADER_BOOKMARKS_UPLOAD_FORMAT, BACKEND_SERVICE_HOST, mStoreCourse.getId(), mUserId));

        org.json.simple.JSONArray bookmarksObj = new org.json.simple.JSONArray();
        ArrayList<StoreCourseBookmark> storeCourseBookmarks = mStoreCourse.getBookmarks();
        for (StoreCourseBookmark storeCourseBookmark : storeCourseBookmarks)
        {
            org.json.simple.JSONObject bookmarkObj = new org.json.simple.JSONObject();
            bookmarkObj.put("date", String.format("%d", storeCourseBookmark.getDate().getTime()));
            bookmarkObj.put("lessonid", String.format("%d", storeCourseBookmark.getLesson()));
            bookmarkObj.put("page", String.format("%d", storeCourseBookmark.getPage()));
            bookmarkObj.put("text", storeCourseBookmark.getText());
            bookmarksObj.add(bookmarkObj);
        }

        StringWriter bookmarksOut = new StringWriter();
        try
        {
            bookmarksObj.writeJSONString(bookmarksOut);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        final String bookmarksString = bookmarksOut.toString();
        executePost(bookmarksString);
    }
    /**
     * Stores the reported content length as the store course size for whichever request is
     * running, which requires mStoreCourse to be set.
     */
    @Override
    public void handleContentLength(long contentLength)
    {
        mStoreCourse.setSize(contentLength);
    }

    /**
     * Reports whether a reply counts as success for the current type. A records upload succeeds
     * only when the reply is a JSON object whose "status" is "success"; notes and bookmark uploads
     * always succeed. A timestamp reply succeeds when it is valid JSON, a study record reply
     * always succeeds after parsing, and any other combination of type and listener also returns
     * true.
     */
    @Override
    public boolean handleResponse(String repsonse)
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                if(StringUtil.valid(repsonse)){
                    try {
                        // Parsing errors and any failure reading status are caught below and end
                        // at return false.
                        JSONObject recordObj = new JSONObject(repsonse);
                        String status = JsonUtil.getString(recordObj,"status");
                        if(status.equals("success")){
                            return true;
                        }else{
                            LogUtil.err("同步失败~~~~~~~~~~");
                            // The exception is created only to print a stack trace at this point;
                            // it is never thrown.
                            new Exception("fail msg").printStackTrace();
                        }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }else{
                    LogUtil.err("同步失败~~~~~~~~~~");
                    new Exception("fail msg").printStackTrace();
                }
                return false;
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
                return true;
            } else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
                return true;
            }
        }else if(mRequestLoaderCallback != null){
            if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE){
                // The raw reply is logged before parsing, and parse failures do not change the
                // true result.
                LogUtil.err(repsonse);
                parseStudyRecord(repsonse);
                return true;
            }else if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE){
                try{
                    boolean status = false;
                    // Only a valid reply sets mTimestamp; otherwise status stays false and the
                    // previous timestamp is kept.
                    if(StringUtil.valid(repsonse)){
                        JSONObject json = new JSONObject(repsonse);
                        mTimestamp = JsonUtil.getString(json,"timestamp");
                        status = true;
                    }
                    return status;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Calls the finish method matching the stored type on the upload listener, or else the
     * matching success method on the download listener; a type that does not belong to the chosen
     * listener calls nothing.
     */
    @Override
    public void handleSucceed()
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningRecordsSyncFinish();
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningNotesSyncFinish();
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningBookmarksSyncFinish();
            }
        }else if(mRequestLoaderCallback != null){
            if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE){
                // Passes the timestamp stored by handleResponse, which is unchanged from an
                // earlier reply if this reply set none.
                mRequestLoaderCallback.onRequestRecordTimestampSuccess(mTimestamp);
            }else if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE){
                mRequestLoaderCallback.onRequestRecordSuccess();
            }
        }
    }

    /**
     * Mirrors handleSucceed with the fail methods; upload failures always report a null message.
     */
    @Override
    public void handleFail()
    {
        if (mSyncLoaderCallback != null)
        {
            if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningRecordsSyncFail(null);
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningNotesSyncFail(null);
            }
            else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD)
            {
                mSyncLoaderCallback.onPackageLearningBookmarksSyncFail(null);
            }
        }else if(mRequestLoaderCallback != null){
            if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE){
                mRequestLoaderCallback.onRequestRecordTimestampFail();
            }else if(mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE){
                mRequestLoaderCallback.onRequestRecordFail();
            }
        }

    }

    /**
     * Cancellation calls no listener, so neither a finish nor a fail method runs for a cancelled
     * request.
     */
    @Override
    public void handleCancel()
    {

    }

    /**
     * No state is released here; the listeners and store course stay referenced by this instance.
     */
    @Override
    public void handleDestroy()
    {

    }
}
