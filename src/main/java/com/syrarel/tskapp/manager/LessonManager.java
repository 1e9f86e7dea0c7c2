/*
 * Downloads one lesson of a store course and reports progress, completion and failure through
 * LessonManagerCallback, while keeping the lesson's status and progress fields current.
 * requestLesson picks one of two paths. Zip courses go to a reused LessonLoader whose callback
 * updates the lesson. Other courses start a worker thread that fetches each entry of the lesson's
 * resource map with getFile and posts messages 0 (progress) and 1 (finish) to a Handler on the
 * calling thread. On finish, both paths cancel and remove the pool entry registered under
 * "courseId-lessonId" and set the course manager's mUpdate flag, and cancelPackageRequest stops
 * whichever path is running.
 */
package com.syrarel.tskapp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.tskapp.loader.LessonLoader;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class LessonManager
{
    /**
     * onLessonRequestProcess receives a byte count from the zip path, but the lesson's
     * getDownloadProgress() value from the thread path.
     */
    public interface LessonManagerCallback
    {
        public void onLessonRequestProcess(int size);
        public void onLessonRequestFinish();
        public void onLessonRequestFail(String error);
    }
    
    /**
     * Read once in the constructor; its token and user id are copied into the loader only when the
     * loader is first created.
     */
    private UserInfo mUser;
    /**
     * Created on the first zip request and reused by later ones; cancelPackageRequest drops it.
     */
    private LessonLoader mLessonLoader;
    
    private LessonManagerCallback mLessonManagerCallback;
    /**
     * Created for each non-zip request; cancelPackageRequest nulls it together with the thread,
     * and the worker tests it for null before each post.
     */
    private Handler mLessonDownloadHandler;
    private Context mContext;
    private Thread mLessonDownloadThread;
    private StoreCourse mStoreCourse;
    private Lesson mLesson;
    /**
     * Loop guard for the worker thread: set true just before the thread starts and false by
     * cancelPackageRequest, which stops the loop at its next check.
     */
    private boolean mRunning;
    
    public LessonManager(Context context)
    {
        // Keeps the application context rather than the one passed in, and shares it with the
        // loader.
        this.mContext = context.getApplicationContext();
        mUser = ManagerFactory.managerFactory().accountManager().getUser();
    }
    
    /**
     * Overwrites the course, lesson and callback of any earlier request, and sets status 2 before
     * either path starts; status becomes 1 after finish and 0 after a fail or cancel.
     */
    public void requestLesson(final StoreCourse storeCourse, final Lesson lesson,
            LessonManagerCallback callback)
    {
        this.mLessonManagerCallback = callback;
        this.mStoreCourse = storeCourse;
        this.mLesson = lesson;
        this.mLesson.setStatus(2);
        
        if (storeCourse.isZipCourse())
        {
            if (mLessonLoader == null)
            {
                mLessonLoader = new LessonLoader(mContext);
                mLessonLoader.setToken(mUser.getToken());
                mLessonLoader.setUserId(mUser.getUserID());
                // The callback is registered once, with the first loader, and reads mLesson and
                // mStoreCourse when it is called, so it follows whatever later requests store in
                // them.
                mLessonLoader.setLessonLoaderCallback(new LessonLoader.LessonLoaderCallback()
                {
                    @Override
                    public void onLessonDownloadRequestFinish()
                    {
                        mLesson.setStatus(1);
                        mLesson.setProgress(98);
                        if (mLessonManagerCallback != null)
                        {
                            mLessonManagerCallback.onLessonRequestFinish();
                        }
                        
                        // The caller is notified before this cancel because cancelPackageRequest
                        // clears mLessonManagerCallback and the loader.
                        ManagerFactory
                                .managerFactory()
                                .lessonManagerPool()
                                .getLessonManager(
                                        mStoreCourse.getId() + "-" + mLesson.getId())
                                .cancelPackageRequest();
                        
                        ManagerFactory
                                .managerFactory()
                                .lessonManagerPool().removeLessonManager(
                                        mStoreCourse.getId() + "-" + mLesson.getId());
                        // cancelPackageRequest set status 0; the downloaded lesson stays 1.
                        mLesson.setStatus(1);
                        
                        // Both finish paths set this flag on the shared course manager.
                        ManagerFactory.managerFactory().courseManager().mUpdate = true;
                    }
                    
                    @Override
                    public void onLessonDownloadRequestProcess(long size)
                    {
                        // With no known size no percentage can be computed, so only 0 is reported
                        // and the lesson's progress is left unchanged.
                        if (mLesson.getSize() > 0)
                        {
                            // Example: 500 of 1000 bytes gives 50, while 990 gives 99, which is
                            // capped to 97 so that progress stays below the 98 set on finish.
                            double p = size * 100.0d / mLesson.getSize();
                            if (p > 97.0)
                            {
                                p = 97;
                            }
                            mLesson.setProgress((int) p);
                            
                            if (mLessonManagerCallback != null)
                            {
                                // Passes the raw byte count, not the percentage.
                                mLessonManagerCallback.onLessonRequestProcess((int) size);
                            }
                        }
                        else
                        {
                            if (mLessonManagerCallback != null)
                            {
                                mLessonManagerCallback.onLessonRequestProcess(0);
                            }
                        }
                    }
                    
                    @Override
                    public void onLessonDownloadRequestFail(String error)
                    {
                        mLesson.setStatus(0);
                        if (mLessonManagerCallback != null)
                        {
                            mLessonManagerCallback.onLessonRequestFail(error);
                        }
                    }
                });
            }
            else
            {
                // An existing loader is cancelled first, so the new course and lesson replace its
                // running request.
                mLessonLoader.cancel();
            }
            
            this.mLessonLoader.setStoreCourse(mStoreCourse);
            this.mLessonLoader.setLesson(mLesson);
            this.mLessonLoader.requestLesson();
        }
        else
        {
            // new Handler() binds to the calling thread's Looper, so requestLesson needs a thread
            // that has one; dispatchMessage then runs there, not on the worker.
            this.mLessonDownloadHandler = new Handler()
            {
                
                @Override
                public void dispatchMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 0:
                            // The progress value is read from the lesson itself; the message
                            // carries none.
                            mLessonManagerCallback.onLessonRequestProcess(lesson
                                    .getDownloadProgress());
                            
                            break;
                        case 1:
                            mLessonManagerCallback.onLessonRequestFinish();
                            
                            // Unlike the zip path, the lookup is guarded here, since the pool's
                            // HashMap returns null for an absent key.
                            if(ManagerFactory
                                    .managerFactory()
                                    .lessonManagerPool().hasLessonManager(
                                            mStoreCourse.getId() + "-" + mLesson.getId())){
                                ManagerFactory
                                        .managerFactory()
                                        .lessonManagerPool()
                                        .getLessonManager(
                                                mStoreCourse.getId() + "-" + mLesson.getId())
                                        .cancelPackageRequest();
                                
                                ManagerFactory
                                        .managerFactory()
                                        .lessonManagerPool().removeLessonManager(
                                                mStoreCourse.getId() + "-" + mLesson.getId());
                            }
                            
                            ManagerFactory.managerFactory().courseManager().mUpdate = true;
                            
                            break;
                        
                        case 2:
                            // String concatenation turns a null msg.obj into "null".
                            String error = msg.obj + "";
                            mLessonManagerCallback.onLessonRequestFail(error);
                            break;
                        
                        default:
                            break;
                    }
                }
            };
            
            mLessonDownloadThread = new Thread()
            {
                @Override
                public void run()
                {
                    // Only keys mapped to null are downloaded; a failed download leaves the value
                    // null.
                    HashMap<String, String> resourcemap = lesson.getLessonResourceMap();
                    Iterator<String> iterator = resourcemap.keySet().iterator();
                    
                    if (mLessonDownloadHandler != null)
                    {
                        // An initial progress post, so the caller hears back before the first file
                        // arrives.
                        mLessonDownloadHandler.sendEmptyMessage(0);
                    }
                    
                    while (mRunning && iterator.hasNext())
                    {
                        String key = iterator.next();
                        // Keys that are empty or contain no slash have no file name to take, so
                        // they are mapped to "" and are not downloaded.
                        if (key.equals("") || key.lastIndexOf("/") == -1)
                        {
                            // Replacing the value of a key already present is not a structural
                            // change to a HashMap, so the iterator stays valid.
                            resourcemap.put(key, "");
                        }
                        else
                        {
                            if (resourcemap.get(key) == null)
                            {
                                // The slash is kept: a key ending in "/img/a.png" gives "/a.png",
                                // which is appended to the lesson's getExtract() path.
                                String fileName = key
                                        .substring(key.lastIndexOf("/"), key.length());
                                fileName = lesson.getExtract() + fileName;
                                boolean result = getFile(key, fileName);
                                if (result)
                                {
                                    resourcemap.put(key, fileName);
                                }
                            }
                        }
                        
                        // mRunning is checked again so that no progress is posted after a cancel.
                        if (mRunning && mLessonDownloadHandler != null)
                        {
                            mLessonDownloadHandler.sendEmptyMessage(0);
                        }
                    }
                    
                    // The finish message is sent only when the loop ran out of keys rather than
                    // being cancelled, and it is sent even if some downloads failed.
                    if (mRunning && mLessonDownloadHandler != null)
                    {
                        mLessonDownloadHandler.sendEmptyMessage(1);
                    }
                    
                }
            };
            
            // Set before start so that the worker's first loop test sees true.
            mRunning = true;
            mLessonDownloadThread.start();
        }
    }
    
    /**
     * Resumes a download into filename from the bytes already on disk; returns true once the file
     * is complete or was already complete, and false when the space check fails or an I/O error
     * occurs.
     */
    @SuppressLint("NewApi")
    public boolean getFile(String urlpath, String filename)
    {
        InputStream input = null;
        RandomAccessFile output = null;
        HttpURLConnection httpUrl = null;
        
        try
        {
            File file = new File(filename);
            // An empty file is created so that file.length() below is 0 for a fresh download.
            if (!file.exists())
            {
                file.createNewFile();
            }
            
            // Lets network calls run on whatever thread calls this without StrictMode flagging
            // them; the policy stays set for that thread afterwards.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            
            URL url = new URL(urlpath);
            // This first connection is used only for the total size, and the file counts as
            // complete when that size equals the length on disk; an unknown size is -1, which
            // never matches.
            int contentLength = url.openConnection().getContentLength();
            if (contentLength == file.length())
            {
                return true;
            }
            
            // Resume the download from the bytes already on disk
            url = new URL(urlpath);
            httpUrl = (HttpURLConnection) url.openConnection();
            httpUrl.setConnectTimeout(5000);
            httpUrl.setAllowUserInteraction(true);
            // Example: with 400 bytes on disk and contentLength 1000, the header sent is "bytes=400-1000".
            httpUrl.setRequestProperty("Range", "bytes=" + file.length() + "-" + contentLength);
            
            // Whole mebibytes of the ranged response, rounded down: 3,000,000 bytes gives 2, and
            // anything under 1,048,576 gives 0.
            int fileSize = httpUrl.getContentLength() / (1024 * 1024);
            
            boolean available = ApplicationUtil.checkSpaceAvailability(mContext, fileSize);
            if (!available)
            {
                LogUtil.err("\u5185\u5b58\u4e0d\u8db3\uff01");
                return false;
            }
            
            output = new RandomAccessFile(filename, "rw");
            // A server that ignores the Range answers 200 with the whole file, written from the start.
            if (httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK) {
                output.setLength(0);
            }
            // File.length() queries the disk again, so after setLength(0) this seeks to 0, and
            // otherwise to the end of the partial file.
            output.seek(file.length());
            
            byte[] buffer = new byte[1024];
            input = httpUrl.getInputStream();
            int len = 0;
            
            // Copies in 1 KB chunks until end of stream; a read error goes to the IOException
            // branch and returns false, leaving the partial file for the next resume.
            while ((len = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, len);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Errors while closing are only printed and do not change the return value.
            try
            {
                if (httpUrl != null)
                {
                    httpUrl.disconnect();
                }
                if (output != null)
                {
                    output.close();
                }
                if (input != null)
                {
                    input.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return true;
    }
    
    /**
     * Each step checks for null first, so a second call only repeats the flag, status and callback
     * resets.
     */
    public void cancelPackageRequest()
    {
        // The worker sees this at its next loop check.
        mRunning = false;
        
        if (mLessonLoader != null)
        {
            mLessonLoader.cancel();
            mLessonLoader.setLessonLoaderCallback(null);
            mLessonLoader = null;
        }
        
        if (mLessonDownloadHandler != null)
        {
            // Drops progress and finish messages that are already queued, so they are not
            // dispatched after the cancel.
            mLessonDownloadHandler.removeMessages(0);
            mLessonDownloadHandler.removeMessages(1);
        }
        
        if (mLessonDownloadThread != null)
        {
            mLessonDownloadThread.interrupt();
            mLessonDownloadThread = null;
            // Nulling the handler also stops the worker's posts, since each one tests it for null.
            mLessonDownloadHandler = null;
        }
        
        if (mLesson != null)
        {
            mLesson.setStatus(0);
        }
        
        // The caller must set a new callback or make a new request to hear from this manager
        // again.
        mLessonManagerCallback = null;
    }
    
    public void setLessonManagerCallback(LessonManagerCallback lessonManagerCallback)
    {
        this.mLessonManagerCallback = lessonManagerCallback;
    }

    public Lesson getLesson()
    {
        return mLesson;
    }
    
    public void setLesson(Lesson lesson)
    {
        this.mLesson = lesson;
    }

    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }
}
