/*
 * Keeps a per-user SQLite copy of the store's subjects and their courses, and refreshes it from a
 * StoreLoader. requestStoreSubjects asks the loader for a server timestamp and compares it with
 * the one saved in the "user" preferences. When they differ, courses are fetched, merged into the
 * database by updateStoreSubjects, and only then is the new timestamp saved and the cached list
 * cleared. When they match, getStoreSubjects serves the list, reading the database once through
 * queryStoreSubjects. Results go to whichever StoreManagerCallback was passed last.
 */
package com.syrarel.tskapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.loader.StoreLoader;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;

import java.util.ArrayList;

public class StoreManager
{

    /**
     * Holds the application context, so the manager does not keep an activity alive.
     */
    private Context mContext;

    /**
     * Gets either the subject list or an error message from the timestamp or course request,
     * whichever fails first.
     */
    public interface StoreManagerCallback
    {

        public void onStoreSubjectsRequestSucceed(ArrayList<StoreSubject> storeSubjects);

        public void onStoreSubjectsRequestFail(String errorMsg);
    }

    /**
     * Filled in with the user ID, so each account gets its own file; a user ID of 42 opens
     * store_42.sqlite.
     */
    private static final String STORE_DB_FILENAME = "store_%s.sqlite";

    /**
     * The table has no primary key; updateStoreSubjects keeps one row per subject_id by counting
     * before it inserts.
     */
    private static final String STORE_SUBJECT_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreSubjects (subject_id TEXT, subject_category TEXT)";
    private static final String STORE_SUBJECT_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreSubjectsIndex ON StoreSubjects (subject_id)";

    /**
     * subject_id links each course to its subject; course_price is stored as REAL and read back as
     * a float.
     */
    private static final String STORE_COURSE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS StoreCourses (subject_id TEXT, course_id TEXT, course_title TEXT, course_code TEXT, course_introduction TEXT, course_objective TEXT, course_cover TEXT, course_link TEXT, course_price REAL, course_download TEXT, course_extract TEXT, course_status INTEGER, course_size INTEGER, course_progress INTEGER)";
    /**
     * course_id leads the index, which serves the course_id-only lookups in updateStoreSubjects.
     */
    private static final String STORE_COURSE_TABLE_INDEX_CREATE_SQL = "CREATE INDEX IF NOT EXISTS StoreCoursesIndex ON StoreCourses (course_id, subject_id)";

    private static final int STORE_DB_VERSION = 1;

    /**
     * The indexes read in queryStoreSubjects depend on this column order, so a column added here
     * must be read at the matching index.
     */
    private static final String STORE_COURSE_QUERY_ALL_SQL = "SELECT course_id, course_title, course_code, course_introduction, course_objective, course_cover, course_link, course_price, course_download, course_extract, course_status, course_size, course_progress FROM StoreCourses WHERE subject_id = ? ORDER BY course_id ASC ";

    private static final String STORE_SUBJECT_QUERY_ALL_SQL = "SELECT subject_id, subject_category FROM StoreSubjects ORDER BY subject_id ASC";

    private StoreDatabseHelper mDatabaseHelper;

    /**
     * Built on the first request and then reused, so its callback and token are fixed at that
     * time.
     */
    private StoreLoader mStoreLoader;

    /**
     * Replaced on each request, so an answer still pending goes to the newest caller.
     */
    private StoreManagerCallback mStoreManagerCallback;

    /**
     * Null means the next getStoreSubjects reads the database again.
     */
    private ArrayList<StoreSubject> mStoreSubjects;

    /**
     * Carries the server timestamp from the timestamp answer to the course answer, where it is
     * saved.
     */
    private String mTimestamp;

    /**
     * On the first open of a user's file, creates both tables and their indexes; IF NOT EXISTS
     * keeps a repeated run from failing.
     */
    private class StoreDatabseHelper extends SQLiteOpenHelper
    {

        public StoreDatabseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(STORE_SUBJECT_TABLE_CREATE_SQL);
            db.execSQL(STORE_SUBJECT_TABLE_INDEX_CREATE_SQL);
            db.execSQL(STORE_COURSE_TABLE_CREATE_SQL);
            db.execSQL(STORE_COURSE_TABLE_INDEX_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }

    }

    /**
     * Needs a logged-in user from AccountManager, whose ID picks the database file; the schema
     * version comes from TskApplication.DBVERSION.
     */
    public StoreManager(Context context)
    {
        mContext = context.getApplicationContext();
        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
        mDatabaseHelper = new StoreDatabseHelper(mContext, String.format(STORE_DB_FILENAME, accountManager.getUser().getUserID()), null, TskApplication.DBVERSION);
    }

    /**
     * Loads from the database on the first call and returns that same list afterwards, until a
     * fetched course list resets it.
     */
    public ArrayList<StoreSubject> getStoreSubjects()
    {
        if (mStoreSubjects == null)
        {
            mStoreSubjects = queryStoreSubjects();
        }
        return mStoreSubjects;
    }

    /**
     * On the first call, builds the loader with the current user's token and its callback; later
     * calls cancel the running request and reuse it. Every call then starts again from the
     * timestamp request.
     */
    public void requestStoreSubjects(StoreManagerCallback storeManagerCallback)
    {
        mStoreManagerCallback = storeManagerCallback;
        if (mStoreLoader == null)
        {
            mStoreLoader = new StoreLoader(mContext);
            AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            mStoreLoader.setToken(accountManager.getUser().getToken());
            mStoreLoader.setStoreLoaderCallback(new StoreLoader.StoreLoaderCallback()
            {

                @Override
                public void onStoreTimestampSucceed(String timestamp)
                {
                    //request courses
                    // per user, as the store database is
                    SharedPreferences preference = TskApplication.getInstance().getSharePref("user");
                    // The timestamp is saved once its courses are stored, so a later call with the
                    // same server timestamp takes the no-fetch branch.
                    String storeTimestamp = preference.getString("BankAppSharedPreferenceKeyStoreTimestamp", "");
                    if (!storeTimestamp.equals(timestamp))
                    {
                        // Kept until the courses are stored, so a failed course fetch saves no
                        // timestamp and the next request fetches again.
                        mTimestamp = timestamp;
                        mStoreLoader.requestCourses();
                    }
                    else
                    {
                        // Unchanged timestamp: no courses are fetched, and the caller gets the
                        // stored subjects.
                        if (mStoreManagerCallback != null)
                        {
                            mStoreManagerCallback.onStoreSubjectsRequestSucceed(getStoreSubjects());
                        }
                    }
                }

                @Override
                public void onStoreTimestampFail(String errorMsg)
                {
                    if (mStoreManagerCallback != null)
                    {
                        mStoreManagerCallback.onStoreSubjectsRequestFail(errorMsg);
                    }
                }

                @Override
                public void onStoreCoursesSucceed(ArrayList<StoreSubject> storeSubjects)
                {
                    // update database with store subjects
                    updateStoreSubjects(storeSubjects);
                    // Clears the cache so the next getStoreSubjects reads the merged rows from the
                    // database.
                    mStoreSubjects = null;
                    SharedPreferences.Editor editor = TskApplication.getInstance().getSharePref("user").edit();
                    // Saved after the database write, so if updateStoreSubjects throws, the old
                    // timestamp remains and the courses are fetched again.
                    editor.putString("BankAppSharedPreferenceKeyStoreTimestamp", mTimestamp);
                    editor.commit();
                    if (mStoreManagerCallback != null)
                    {
                        // The caller gets the fetched list, not the database contents; subjects
                        // stored earlier but absent from this fetch stay in the database but are
                        // not in this list.
                        mStoreManagerCallback.onStoreSubjectsRequestSucceed(storeSubjects);
                    }
                }

                @Override
                public void onStoreCoursesFail(String errorMsg)
                {
                    if (mStoreManagerCallback != null)
                    {
                        mStoreManagerCallback.onStoreSubjectsRequestFail(errorMsg);
                    }
                }
            });
        }
        else
        {
            // Stops the request in flight before a new timestamp request replaces it.
            mStoreLoader.cancel();
        }
        mStoreLoader.requestTimestamp();
    }

    /**
     * A request still running answers no one.
     */
    public void onDestroy()
    {
        if (mStoreLoader != null)
        {
            mStoreLoader.cancel();
        }
    }

    /**
     * Merges the list into the database: each subject is matched by subject_id and each course by
     * course_id, then inserted or updated. Nothing is deleted, so rows missing from the list
     * remain. Each write runs on its own, with no transaction, and the method returns true
     * whenever it completes. An empty list opens and closes the database without writing.
     */
    private boolean updateStoreSubjects(ArrayList<StoreSubject> storeSubjects)
    {
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        for (int i = 0, size = storeSubjects.size(); i < size; ++i)
        {
            StoreSubject storeSubject = storeSubjects.get(i);

            int count = 0;
            Cursor cursor = database.rawQuery("SELECT count(*) FROM StoreSubjects WHERE subject_id = ?", new String[]
            { storeSubject.getId() });
            // count(*) yields one row; count stays 0 only if no row is read.
            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();

            // A subject with ID "3" seen for the first time is inserted; on a later fetch, only
            // its category is updated.
            if (count == 0)
            {
                ContentValues values = new ContentValues();
                values.put("subject_id", storeSubject.getId());
                values.put("subject_category", storeSubject.getCategory());

                database.insert("StoreSubjects", null, values);
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("subject_category", storeSubject.getCategory());

                database.update("StoreSubjects", values, "subject_id = ?", new String[]
                { storeSubject.getId() });
            }
            ArrayList<StoreCourse> storeCourses = storeSubject.getCourses();
            for (int j = 0, courseSize = storeCourses.size(); j < courseSize; ++j)
            {
                StoreCourse storeCourse = storeCourses.get(j);

                // Reset because count still holds the subject's count or the previous course's
                // count.
                count = 0;
                // Existence is checked by course_id alone, as is the update below, which also moves
                // the course to this subject.
                Cursor storeCourseCursor = database.rawQuery("SELECT count(*) FROM StoreCourses WHERE course_id = ?", new String[]
                { storeCourse.getId() });
                if (storeCourseCursor.moveToNext())
                {
                    count = storeCourseCursor.getInt(0);
                }
                storeCourseCursor.close();

                if (count == 0)
                {
                    ContentValues values = new ContentValues();
                    values.put("subject_id", storeSubject.getId());
                    values.put("course_id", storeCourse.getId());
                    values.put("course_title", storeCourse.getTitle());
                    values.put("course_code", storeCourse.getCode());
                    values.put("course_introduction", storeCourse.getIntroduction());
                    values.put("course_objective", storeCourse.getObjective());
                    values.put("course_cover", storeCourse.getCover());
                    values.put("course_link", storeCourse.getLink());
                    values.put("course_price", storeCourse.getPrice());
                    values.put("course_download", storeCourse.getDownload());
                    values.put("course_extract", storeCourse.getExtract());
                    values.put("course_status", storeCourse.getStatus());
                    values.put("course_size", storeCourse.getSize());
                    values.put("course_progress", storeCourse.getProgress());

                    database.insert("StoreCourses", null, values);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("subject_id", storeSubject.getId());
                    values.put("course_title", storeCourse.getTitle());
                    values.put("course_code", storeCourse.getCode());
                    values.put("course_introduction", storeCourse.getIntroduction());
                    values.put("course_objective", storeCourse.getObjective());
                    values.put("course_cover", storeCourse.getCover());
                    values.put("course_link", storeCourse.getLink());
                    values.put("course_price", storeCourse.getPrice());
                    values.put("course_download", storeCourse.getDownload());
                    values.put("course_extract", storeCourse.getExtract());
                    values.put("course_status", storeCourse.getStatus());
                    values.put("course_size", storeCourse.getSize());
                    values.put("course_progress", storeCourse.getProgress());
                    database.update("StoreCourses", values, "course_id = ?", new String[]
                    { storeCourse.getId() });
                }
            }
        }
        // Closing here means every call reopens the database through the helper.
        database.close();
        return true;
    }

    /**
     * Builds the subject list in two passes: first every subject row, then one course query per
     * subject. IDs are TEXT, so order is by characters; "10" sorts before "9". Courses whose
     * subject_id matches no subject row are not returned.
     */
    private ArrayList<StoreSubject> queryStoreSubjects()
    {
        ArrayList<StoreSubject> allStoreSubjects = new ArrayList<StoreSubject>();
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        Cursor cursor = database.rawQuery(STORE_SUBJECT_QUERY_ALL_SQL, null);
        while (cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String category = cursor.getString(1);

            StoreSubject storeSubject = new StoreSubject();
            storeSubject.setId(id);
            storeSubject.setCategory(category);
            allStoreSubjects.add(storeSubject);
        }
        cursor.close();

        // The course queries run after the subject cursor is closed, so only one cursor is open at
        // a time.
        for (int i = 0, size = allStoreSubjects.size(); i < size; ++i)
        {
            StoreSubject storeSubject = allStoreSubjects.get(i);
            Cursor storeCourseCursor = database.rawQuery(STORE_COURSE_QUERY_ALL_SQL, new String[]
            { storeSubject.getId() });
            ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();
            while (storeCourseCursor.moveToNext())
            {
                // Indexes follow the column order in STORE_COURSE_QUERY_ALL_SQL. Index 6 is
                // course_link and index 8 is course_download.
                String cid = storeCourseCursor.getString(0);
                String title = storeCourseCursor.getString(1);
                String code = storeCourseCursor.getString(2);
                String intr = storeCourseCursor.getString(3);
                String objective = storeCourseCursor.getString(4);
                String cover = storeCourseCursor.getString(5);
                String link = storeCourseCursor.getString(6);
                float price = storeCourseCursor.getFloat(7);
                String download = storeCourseCursor.getString(8);
                String extract = storeCourseCursor.getString(9);
                int status = storeCourseCursor.getInt(10);
                int courseSize = storeCourseCursor.getInt(11);
                int progress = storeCourseCursor.getInt(12);

                StoreCourse storeCourse = new StoreCourse();
                storeCourse.setId(cid);
                storeCourse.setTitle(title);
                storeCourse.setCode(code);
                storeCourse.setIntroduction(intr);
                storeCourse.setObjective(objective);
                storeCourse.setCover(cover);
                storeCourse.setLink(link);
                storeCourse.setPrice(price);
                storeCourse.setDownload(download);
                storeCourse.setExtract(extract);
                storeCourse.setStatus(status);
                storeCourse.setSize(courseSize);
                storeCourse.setProgress(progress);

                storeCourses.add(storeCourse);
            }
            // A subject with no course rows gets an empty list, not null.
            storeSubject.setCourses(storeCourses);
            storeCourseCursor.close();
        }

        database.close();
        return allStoreSubjects;
    }

}
