/*
 * Runs two separate jobs on one SyncLoader each: downloading study records and uploading the
 * user's learning data. Each loader is built on first use with the current user's token and ID,
 * and is set to null when its job ends, so the next request builds a new one. The download asks
 * for a record timestamp, compares it with "<userId>_recordtimestamp" in the "record" preferences,
 * and downloads only when needed. The upload starts with learning records; the callback for a
 * notes finish starts bookmarks on the same loader.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.loader.SyncLoader;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Drives two SyncLoader jobs, each with its own loader: downloading study records when their
 * timestamp changes, and uploading records, notes and bookmarks.
 */
public class SyncManager
{

    /**
     * Sync results go to the callback from requestSync and study-record results to the one from
     * requestStudyRecord, so one caller may leave the other group of methods empty.
     */
    public interface SyncManagerCallback
    {

        public void onSyncRequestFinish();

        public void onSyncRequestFail(String errorMsg);

        public void onRequestStudyRecordTimestampFinish();

        public void onRequestStudyRecordFinish();

        public void onRequestStudyRecordTimestampFail();

        public void onRequestStudyRecordFail();

    }

    private Context mContext;

    private SyncLoader mSyncLoader;

    /**
     * Non-null while a download is in progress; set to null on every outcome.
     */
    private SyncLoader mStudyRecordLoader;

    private SyncManagerCallback mSyncManagerCallback;

    /**
     * Kept apart from mSyncManagerCallback, so starting an upload does not redirect study-record
     * results.
     */
    private SyncManagerCallback mStudyRecordCallback;

    /**
     * The course of the latest requestSync; null stands for a full sync.
     */
    private StoreCourse mStoreCourse;

    public SyncManager(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Asks for the record timestamp first. The full record is downloaded only when the stored and
     * received timestamps differ, either one is invalid, or no records are held; the received
     * timestamp is stored once the download succeeds.
     */
    public void requestStudyRecord(SyncManagerCallback callback)
    {
        // Overwritten on each call, so a download already running reports to the newest caller.
        mStudyRecordCallback = callback;
        // A loader that still exists is reused without being cancelled and simply asked for the
        // timestamp again.
        if (mStudyRecordLoader == null)
        {
            mStudyRecordLoader = new SyncLoader(mContext);
            final AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            mStudyRecordLoader.setToken(accountManager.getUser().getToken());
            mStudyRecordLoader.setUserId(accountManager.getUser().getUserID());

            mStudyRecordLoader.setRequestLoaderCallback(new SyncLoader.RequestLoaderCallback()
            {

                // The server's timestamp, stored once the records it stands for are downloaded.
                private String mTimestamp;

                @Override
                public void onRequestRecordTimestampSuccess(String timestamp)
                {
                    // The key is per user, so a user with ID 7 reads "7_recordtimestamp".
                    String share_key = accountManager.getUser().getUserID() + "_recordtimestamp";
                    SharedPreferences preference = TskApplication.getInstance().getSharePref("record");
                    String recordTimestamp = preference.getString(share_key, null);

                    if (StringUtil.valid(recordTimestamp) && StringUtil.valid(timestamp))
                    {
                        // Same timestamp: finishes only if RecordManager holds records;
                        // otherwise they are downloaded.
                        if (recordTimestamp.equals(timestamp))
                        {
                            HashMap<Integer, Course> recordCourses = RecordManager.getRecordCourse();
                            if (!recordCourses.isEmpty())
                            {
                                // Nothing is downloaded and no timestamp is written, since the
                                // stored one already matches.
                                mStudyRecordCallback.onRequestStudyRecordFinish();
                                // Releasing the loader lets the next request build a new one with
                                // the then-current user's token.
                                mStudyRecordLoader = null;
                            }
                            else
                            {
                                mTimestamp = timestamp;
                                mStudyRecordLoader.requestStudyRecord();
                            }
                        }
                        else
                        {
                            mTimestamp = timestamp;
                            if (mStudyRecordLoader != null)
                                mStudyRecordLoader.requestStudyRecord();
                        }
                    }
                    else
                    {
                        // When either timestamp fails StringUtil.valid, the records are always
                        // downloaded.
                        mTimestamp = timestamp;
                        if (mStudyRecordLoader != null)
                            mStudyRecordLoader.requestStudyRecord();
                    }
                }

                @Override
                public void onRequestRecordTimestampFail()
                {
                    // RecordManager.getRecordCourse is called here as on the other outcomes; its
                    // result is not used.
                    RecordManager.getRecordCourse();
                    mStudyRecordCallback.onRequestStudyRecordTimestampFail();
                    mStudyRecordLoader = null;
                }

                @Override
                public void onRequestRecordSuccess()
                {
                    RecordManager.getRecordCourse();
                    // Written only after a successful download, so a failure keeps the old
                    // timestamp and the next request compares against it.
                    TskApplication.getInstance().getSharePref("record").edit()
                            .putString(accountManager.getUser().getUserID() + "_recordtimestamp", mTimestamp).commit();
                    mStudyRecordCallback.onRequestStudyRecordFinish();
                    mStudyRecordLoader = null;
                }

                @Override
                public void onRequestRecordFail()
                {
                    RecordManager.getRecordCourse();
                    mStudyRecordCallback.onRequestStudyRecordFail();
                    mStudyRecordLoader = null;
                }
            });
        }
        mStudyRecordLoader.requestStudyRecordTimestamp();
    }

    /**
     * A null storeCourse syncs everything; otherwise only that course is synced. The callback reads
     * mStoreCourse, so it sees the course from the latest call.
     */
    public void requestSync(StoreCourse storeCourse, SyncManagerCallback syncManagerCallback)
    {
        // Both fields are overwritten before any loader work, so a restarted sync reports to the
        // newest callback for the newest course.
        mSyncManagerCallback = syncManagerCallback;
        mStoreCourse = storeCourse;

        if (mSyncLoader == null)
        {
            mSyncLoader = new SyncLoader(mContext);
            final AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            mSyncLoader.setToken(accountManager.getUser().getToken());
            mSyncLoader.setUserId(accountManager.getUser().getUserID());
        }
        else
        {
            // Restarting reuses the existing loader. The token and user ID stay as they were when
            // the loader was built.
            mSyncLoader.cancel();
        }
        // Set on every request, as the loader is reused.
        mSyncLoader.setSyncLoaderCallback(new SyncLoader.SyncLoaderCallback()
        {

            @Override
            public void onPackageLearningRecordsSyncFinish()
            {
                // Sync Finish
                if (mStoreCourse == null)
                {
                    RecordManager.syncSuccessed();
                }
                else
                {
                    // The course ID string is parsed as an integer, "12" giving 12; an ID that is
                    // not a number throws NumberFormatException.
                    RecordManager.syncOneCourseSuccessed(Integer.valueOf(mStoreCourse.getId()));
                }

                if (mSyncManagerCallback != null)
                {
                    mSyncManagerCallback.onSyncRequestFinish();
                }

                mSyncLoader = null;
            }

            @Override
            public void onPackageLearningRecordsSyncFail(String errorString)
            {
                if (mSyncManagerCallback != null)
                {
                    mSyncManagerCallback.onSyncRequestFail(null);
                }
                mSyncLoader = null;
            }

            @Override
            public void onPackageLearningNotesSyncFinish()
            {
                // Bookmarks follow notes on the same loader, and their callbacks end the job.
                mSyncLoader.syncLearningBookmarks();
            }

            @Override
            public void onPackageLearningNotesSyncFail(String errorString)
            {
                if (mSyncManagerCallback != null)
                {
                    mSyncManagerCallback.onSyncRequestFail(null);
                }
                mSyncLoader = null;
            }

            @Override
            public void onPackageLearningBookmarksSyncFinish()
            {
                if (mSyncManagerCallback != null)
                    mSyncManagerCallback.onSyncRequestFinish();
                mSyncLoader = null;
            }

            @Override
            public void onPackageLearningBookmarksSyncFail(String errorString)
            {
                if (mSyncManagerCallback != null)
                    mSyncManagerCallback.onSyncRequestFail(null);
                mSyncLoader = null;
            }
        });
        // Set after the callback, so the loader has both before syncLearningRecords starts.
        mSyncLoader.setStoreCourse(mStoreCourse);
        try
        {
            // On a JSONException the loader is not released, so the next requestSync cancels and
            // reuses it.
            mSyncLoader.syncLearningRecords();
        }
        catch (JSONException e)
        {
            if (mSyncManagerCallback != null)
                mSyncManagerCallback.onSyncRequestFail(null);
            e.printStackTrace();
        }
    }

    /**
     * Keeps the loader, so the next requestSync reuses it after calling cancel again.
     */
    public void cancelSync()
    {
        if (mSyncLoader != null)
            mSyncLoader.cancel();
    }

    /**
     * Passing null silences sync results, since every sync callback checks for null first.
     */
    public void setSyncManagerCallback(SyncManagerCallback syncManagerCallback)
    {
        mSyncManagerCallback = syncManagerCallback;
    }

    /**
     * Null before any requestSync and after one for a full sync.
     */
    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

}
