/*
 * One instance serves four requests: the package download, the notes, the bookmarks and a
 * download-count report. Each request method sets mPackageLoaderType before starting, and
 * handleResponse, handleSucceed and handleFail read it to pick what to parse and which callback to
 * call. An instance therefore handles one request at a time, and starting another overwrites the
 * type. The download is extracted on a worker thread with the outcome posted to the main thread,
 * while notes and bookmarks are parsed into the store course. The store course must be set first,
 * and the user id too for the three backend requests.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseBookmark;
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.util.DownloadUtil;
import com.syrarel.tskapp.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a course package (the store course's link) to its download path and extracts it into
 * its extract directory; also fetches the course's notes and bookmarks and reports the download.
 */
public class PackageLoader extends BaseLoader
{
    public interface PackageLoaderCallback
    {
        void onPackageDownloadRequestFinish();

        void onPackageDownloadRequestProcess(long downloadBytes);

        void onPackageDownloadRequestFail(String info);

        void onPackageLearningRecordsRequestFinish();

        void onPackageLearningRecordsRequestFail(String info);

        void onPackageLearningNotesRequestFinish();

        void onPackageLearningNotesRequestFail(String info);

        void onPackageLearningBookmarksRequestFinish();

        void onPackageLearningBookmarksRequestFail(String info);

        void onPackageDownloadCountRequestFinish();

        void onPackageDownloadCountRequestFail(String info);
    }

    /**
     * Filled with the backend host, the store course id and the user id, in that order; host H,
     * course 12 and user u7 give "H/course/notes/12/u7".
     */
    private final String PACKAGE_LOADER_NOTES_FORMAT = "%s/course/notes/%s/%s";
    private final String PACKAGE_LOADER_BOOKMARKS_FORMAT = "%s/course/bookmarks/%s/%s";
    private final String PACKAGE_LOADER_DOWNLOAD_COUNT_FORMAT = "%s/course/downloads/%s/%s";

    /**
     * Request kinds; they are only compared with mPackageLoaderType.
     */
    private final int PACKAGE_LOADER_TYPE_DOWNLOAD = 1;
    private final int PACKAGE_LOADER_TYPE_NOTES = 2;
    private final int PACKAGE_LOADER_TYPE_BOOKMARKS = 3;
    private final int PACKAGE_LOADER_TYPE_DOWNLOAD_COUNT = 4;

    private PackageLoaderCallback mPackageLoaderCallback;
    private int mPackageLoaderType;
    /**
     * Must be set before the notes, bookmarks or count request; a null id is formatted as the text
     * "null" in the URL.
     */
    private String mUserId;

    public PackageLoader(Context context)
    {
        super(context);
    }

    public void setUserId(String userId)
    {
        this.mUserId = userId;
    }

    public void setPackageLoaderCallback(PackageLoaderCallback callback)
    {
        this.mPackageLoaderCallback = callback;
    }

    public void requestPackage()
    {
        mPackageLoaderType = PACKAGE_LOADER_TYPE_DOWNLOAD;
        setUrl(getStoreCourse().getLink());
        // The package lands at the store course's download path, the same path handleSucceed
        // extracts from.
        executeFile(getStoreCourse().getDownload());
    }

    public void requestDownloadCount()
    {
        mPackageLoaderType = PACKAGE_LOADER_TYPE_DOWNLOAD_COUNT;
        setUrl(String.format(PACKAGE_LOADER_DOWNLOAD_COUNT_FORMAT, BACKEND_SERVICE_HOST, getStoreCourse().getId(), mUserId));
        // The ids travel in the URL, so the POST body is empty.
        executePost("");
    }

    public void requestLearningNotes()
    {
        mPackageLoaderType = PACKAGE_LOADER_TYPE_NOTES;
        setUrl(String.format(PACKAGE_LOADER_NOTES_FORMAT, BACKEND_SERVICE_HOST, getStoreCourse().getId(), mUserId));
        executeGet();
    }

    public void requestLearningBookmarks()
    {
        mPackageLoaderType = PACKAGE_LOADER_TYPE_BOOKMARKS;
        setUrl(String.format(PACKAGE_LOADER_BOOKMARKS_FORMAT, BACKEND_SERVICE_HOST, getStoreCourse().getId(), mUserId));
        executeGet();
    }

    @Override
    public void handleContentLength(long contentLength)
    {
        // The response's length fills in only when the course has no size yet.
        if (getStoreCourse().getSize() <= 0)
        {
            getStoreCourse().setSize(contentLength);
        }
    }

    @Override
    public void handleProcess(long progress)
    {
        // Forwarded to the download progress callback whatever the request kind.
        if (mPackageLoaderCallback != null)
        {
            mPackageLoaderCallback.onPackageDownloadRequestProcess(progress);
        }
    }

    /**
     * Notes come as SyncLoader uploads them: [{"<lesson index>": [{text, lesson, section, page}]}];
     * bookmarks as [{date, lessonid, page, text}].
     */
    @Override
    public boolean handleResponse(String response)
    {
        try
        {
            StoreCourse storeCourse = getStoreCourse();
            if (mPackageLoaderType == PACKAGE_LOADER_TYPE_NOTES)
            {
                JSONArray lessons = new JSONArray(response);
                for (int i = 0; i < lessons.length(); i++)
                {
                    JSONObject notesInLesson = lessons.getJSONObject(i);
                    Iterator<String> keys = notesInLesson.keys();
                    while (keys.hasNext())
                    {
                        String lessonIndex = keys.next();
                        JSONArray notesArray = notesInLesson.getJSONArray(lessonIndex);
                        // A fresh list per lesson key, so notes of different lessons never mix.
                        ArrayList<StoreCourseNote> notes = new ArrayList<StoreCourseNote>();
                        for (int j = 0; j < notesArray.length(); j++)
                        {
                            JSONObject noteObj = notesArray.getJSONObject(j);
                            StoreCourseNote note = new StoreCourseNote();
                            note.setText(JsonUtil.getString(noteObj, "text"));
                            note.setLesson(JsonUtil.getInt(noteObj, "lesson"));
                            note.setSection(JsonUtil.getInt(noteObj, "section"));
                            note.setPage(JsonUtil.getInt(noteObj, "page"));
                            notes.add(note);
                        }
                        // put replaces the list of this lesson only, so stored notes for lessons
                        // missing from the response stay. With lessons 0 and 2 stored and a
                        // response for lesson 1, all three are held afterwards. A key that is not
                        // integer text makes Integer.valueOf throw, and the catch returns false.
                        storeCourse.getNotes().put(Integer.valueOf(lessonIndex), notes);
                    }
                }
            }
            else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_BOOKMARKS)
            {
                JSONArray bookmarks = new JSONArray(response);
                // Unlike notes, bookmarks are replaced as a whole; a parse error midway leaves
                // only those read so far.
                storeCourse.getBookmarks().clear();
                for (int i = 0; i < bookmarks.length(); i++)
                {
                    JSONObject bookmarkObj = bookmarks.getJSONObject(i);
                    StoreCourseBookmark bookmark = new StoreCourseBookmark();
                    // The date is read as milliseconds since the epoch.
                    bookmark.setDate(new Date(JsonUtil.getLong(bookmarkObj, "date")));
                    bookmark.setLesson(JsonUtil.getInt(bookmarkObj, "lessonid"));
                    bookmark.setPage(JsonUtil.getInt(bookmarkObj, "page"));
                    bookmark.setText(JsonUtil.getString(bookmarkObj, "text"));
                    storeCourse.getBookmarks().add(bookmark);
                }
            }
            // For the download and count kinds nothing is read and true is returned.
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception while parsing returns false.
            return false;
        }
    }

    @Override
    public void handleSucceed()
    {
        // Extraction runs on a new thread; the callback is reached only through the main-thread
        // handler.
        if (mPackageLoaderType == PACKAGE_LOADER_TYPE_DOWNLOAD)
        {
            // Captured before the thread starts, so extraction uses the course that was current on
            // success.
            final StoreCourse storeCourse = getStoreCourse();
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread()
            {
                public void run()
                {
                    final boolean extracted = extractZip(storeCourse.getDownload(), storeCourse.getExtract());
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // Checked on the main thread when the outcome is posted, so a callback
                            // cleared during extraction gets nothing.
                            if (mPackageLoaderCallback == null)
                            {
                                return;
                            }
                            if (extracted)
                            {
                                mPackageLoaderCallback.onPackageDownloadRequestFinish();
                            }
                            else
                            {
                                // A failed extraction is reported as a download failure.
                                mPackageLoaderCallback.onPackageDownloadRequestFail(ERROR_CODE_EXTRACT);
                            }
                        }
                    });
                }
            }.start();
            // Keeps the download kind from reaching the branches below.
            return;
        }
        if (mPackageLoaderCallback == null)
        {
            return;
        }
        if (mPackageLoaderType == PACKAGE_LOADER_TYPE_NOTES)
        {
            mPackageLoaderCallback.onPackageLearningNotesRequestFinish();
        }
        else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_BOOKMARKS)
        {
            mPackageLoaderCallback.onPackageLearningBookmarksRequestFinish();
        }
        else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_DOWNLOAD_COUNT)
        {
            mPackageLoaderCallback.onPackageDownloadCountRequestFinish();
        }
    }

    @Override
    public void handleFail()
    {
        if (mPackageLoaderCallback == null)
        {
            return;
        }
        // Failures go to the fail method matching the last request kind.
        if (mPackageLoaderType == PACKAGE_LOADER_TYPE_DOWNLOAD)
        {
            mPackageLoaderCallback.onPackageDownloadRequestFail(err_msg);
        }
        else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_NOTES)
        {
            mPackageLoaderCallback.onPackageLearningNotesRequestFail(err_msg);
        }
        else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_BOOKMARKS)
        {
            mPackageLoaderCallback.onPackageLearningBookmarksRequestFail(err_msg);
        }
        else if (mPackageLoaderType == PACKAGE_LOADER_TYPE_DOWNLOAD_COUNT)
        {
            mPackageLoaderCallback.onPackageDownloadCountRequestFail(err_msg);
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

    /**
     * Extracts the archive into extractPath (password "syrarel" when encrypted) and deletes it.
     * Entries that would land outside extractPath are skipped. Returns false on any failure.
     */
    static boolean extractZip(String zipPath, String extractPath)
    {
        try
        {
            ZipFile zipFile = new ZipFile(zipPath);
            if (zipFile.isEncrypted())
            {
                zipFile.setPassword("syrarel");
            }
            List<?> headers = zipFile.getFileHeaders();
            // The header list is untyped, so each element is cast to FileHeader.
            for (Object header : headers)
            {
                FileHeader fileHeader = (FileHeader) header;
                // A skipped entry does not make the extraction fail; true is still returned.
                if (!DownloadUtil.isInsideDirectory(extractPath, fileHeader.getFileName()))
                {
                    continue;
                }
                zipFile.extractFile(fileHeader, extractPath);
            }
            // The archive is removed only after the loop finishes; an exception before this point
            // leaves it on disk.
            new File(zipPath).delete();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
