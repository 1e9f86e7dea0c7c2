/*
 * Fetches one lesson's resource archive and unpacks it: requestLesson downloads to the path
 * archivePath derives, and handleSucceed extracts from that same path on a new thread, then posts
 * the outcome to the main thread. Progress and failures go straight to the callback. The lesson
 * must be set on the loader before requestLesson, and with no callback set, results are dropped.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrarel.tskapp.model.Lesson;

/**
 * Downloads a lesson's resource archive (its resourceDownloadLink) next to its extract directory
 * and extracts it there.
 */
public class LessonLoader extends BaseLoader
{
    /**
     * Finish is reported only after extraction succeeds, not when the download ends.
     */
    public interface LessonLoaderCallback
    {
        void onLessonDownloadRequestFinish();

        void onLessonDownloadRequestProcess(long size);

        void onLessonDownloadRequestFail(String error);
    }

    private LessonLoaderCallback mLessonLoaderCallback;
    private String mUserId;

    public LessonLoader(Context context)
    {
        super(context);
    }

    public void setUserId(String userId)
    {
        this.mUserId = userId;
    }

    public void setLessonLoaderCallback(LessonLoaderCallback callback)
    {
        this.mLessonLoaderCallback = callback;
    }

    public void requestLesson()
    {
        // The URL is set before executeFile starts the transfer.
        setUrl(getLesson().getResourceDownloadLink());
        executeFile(archivePath(getLesson()));
    }

    private static String archivePath(Lesson lesson)
    {
        // For an extract directory ".../lesson-01" the archive is ".../lesson-01.zip", beside the
        // directory; download and extraction both use this, so they always agree on the file.
        return lesson.getExtract() + ".zip";
    }

    @Override
    public void handleContentLength(long contentLength)
    {
        // The size from the response fills in only when the lesson has none yet (zero or less), so
        // a known size is kept.
        if (getLesson().getSize() <= 0)
        {
            getLesson().setSize(contentLength);
        }
    }

    @Override
    public void handleProcess(long progress)
    {
        if (mLessonLoaderCallback != null)
        {
            mLessonLoaderCallback.onLessonDownloadRequestProcess(progress);
        }
    }

    @Override
    public boolean handleResponse(String response)
    {
        // Nothing is parsed; every response is accepted.
        return true;
    }

    @Override
    public void handleSucceed()
    {
        final Lesson lesson = getLesson();
        // Built here so the extraction thread can post its outcome back to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread()
        {
            public void run()
            {
                final boolean extracted = PackageLoader.extractZip(archivePath(lesson), lesson.getExtract());
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Checked on the main thread at posting time, so clearing the callback
                        // during extraction drops the outcome.
                        if (mLessonLoaderCallback == null)
                        {
                            return;
                        }
                        if (extracted)
                        {
                            mLessonLoaderCallback.onLessonDownloadRequestFinish();
                        }
                        else
                        {
                            mLessonLoaderCallback.onLessonDownloadRequestFail(ERROR_CODE_EXTRACT);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void handleFail()
    {
        if (mLessonLoaderCallback != null)
        {
            mLessonLoaderCallback.onLessonDownloadRequestFail(err_msg);
        }
    }

    @Override
    public void handleDestroy()
    {
    }

    @Override
    public void handleCancel()
    {
    }
}
