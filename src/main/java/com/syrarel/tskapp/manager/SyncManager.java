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
 * Drives two SyncLoader jobs that share one loader field: downloading study records when their
 * timestamp changes, and uploading records, notes and bookmarks.
 */
public class SyncManager
{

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

    private SyncManagerCallback mSyncManagerCallback;

    private StoreCourse mStoreCourse;

    public SyncManager(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Asks for the record timestamp first. The full record is downloaded only when the stored and
     * received timestamps differ or either one is invalid.
     */
    public void requestStudyRecord(SyncManagerCallback callback)
    {
        mSyncManagerCallback = callback;
        if (mSyncLoader == null)
        {
            mSyncLoader = new SyncLoader(mContext);
            final AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
            mSyncLoader.setToken(accountManager.getUser().getToken());
            mSyncLoader.setUserId(accountManager.getUser().getUserID());

            mSyncLoader.setRequestLoaderCallback(new SyncLoader.RequestLoaderCallback()
            {

                @Override
                public void onRequestRecordTimestampSuccess(String timestamp)
                {
                    // The key is per user: user "42" uses "42_recordtimestamp" in the "record"
                    // preferences.
                    String share_key = accountManager.getUser().getUserID() + "_recordtimestamp";
                    SharedPreferences preference = TskApplication.getInstance().getSharePref("record");
                    String recordTimestamp = preference.getString(share_key, null);

                    if (StringUtil.valid(recordTimestamp) && StringUtil.valid(timestamp))
                    {
                        // Same timestamp: finishes only if RecordManager returns records;
                        // otherwise the timestamp is requested again instead of downloading.
                        if (recordTimestamp.equals(timestamp))
                        {
                            HashMap<Integer, Course> recordCourses = RecordManager.getRecordCourse();
                            if (recordCourses != null)
                            {
                                mSyncManagerCallback.onRequestStudyRecordFinish();
                                // Dropping the loader makes the next request build a new one with
                                // the then-current token and user ID.
                                mSyncLoader = null;
                            }
                            else
                                mSyncLoader.requestStudyRecordTimestamp();
                        }
                        else
                        {
                            // The new timestamp is stored before the download starts, so it is
                            // already saved when the download runs.
                            preference.edit().putString(share_key, timestamp).commit();
                            if (mSyncLoader != null)
                                mSyncLoader.requestStudyRecord();
                        }
                    }
                    else
                    {
                        preference.edit().putString(share_key, timestamp).commit();
                        if (mSyncLoader != null)
                            mSyncLoader.requestStudyRecord();
                    }
                }

                @Override
                public void onRequestRecordTimestampFail()
                {
                    RecordManager.getRecordCourse();
                    mSyncManagerCallback.onRequestStudyRecordTimestampFail();
                    mSyncLoader = null;
                }

                @Override
                public void onRequestRecordSuccess()
                {
                    RecordManager.getRecordCourse();
                    mSyncManagerCallback.onRequestStudyRecordFinish();
                    mSyncLoader = null;
                }

                @Override
                public void onRequestRecordFail()
                {
                    RecordManager.getRecordCourse();
                    mSyncManagerCallback.onRequestStudyRecordFail();
                    mSyncLoader = null;
                }
            });
        }
        mSyncLoader.requestStudyRecordTimestamp();
    }

    /**
     * A null storeCourse syncs everything; otherwise only that course is synced. The callback reads
     * mStoreCourse, so it sees the course from the latest call.
     */
    public void requestSync(StoreCourse storeCourse, SyncManagerCallback syncManagerCallback)
    {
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
        // Set on every request: the loader may be the one requestStudyRecord built, which has none.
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
                    // The course id must be a decimal integer string, or Integer.valueOf
                    // throws NumberFormatException.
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
                // Notes finishing starts the bookmark upload, so bookmarks always follow
                // notes.
                mSyncLoader.syncLearningBookmarks();
            }

            @Override
            public void onPackageLearningNotesSyncFail(String errorString)
            {
                if (mSyncManagerCallback != null)
                {
                    mSyncManagerCallback.onSyncRequestFail(null);
                }
            }

            @Override
            public void onPackageLearningBookmarksSyncFinish()
            {
                if (mSyncManagerCallback != null)
                    mSyncManagerCallback.onSyncRequestFinish();
            }

            @Override
            public void onPackageLearningBookmarksSyncFail(String errorString)
            {
                if (mSyncManagerCallback != null)
                    mSyncManagerCallback.onSyncRequestFail(null);
            }
        });
        mSyncLoader.setStoreCourse(mStoreCourse);
        try
        {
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
     * Cancels without clearing the loader, so the next request reuses and cancels it again.
     */
    public void cancelSync()
    {
        if (mSyncLoader != null)
            mSyncLoader.cancel();
    }

    public void setSyncManagerCallback(SyncManagerCallback syncManagerCallback)
    {
        mSyncManagerCallback = syncManagerCallback;
    }

    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

}
