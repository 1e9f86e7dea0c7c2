/*
 * Holds one lazily created instance of each app manager behind a process-wide singleton, all built
 * with the stored application context. checkManagerFactory must store a context before the first
 * managerFactory() call, because the constructor receives the static mContext; the first call also
 * initializes StyleUtil with it. Each accessor creates its manager on first use and returns the
 * same one until performLogout or cancelAllDownload drops it, after which the next call builds a
 * fresh one. performLogout tears the managers down, and cancelAllDownload stops every package and
 * lesson download.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.util.StyleUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagerFactory
{
    /**
     * Created by the first managerFactory() call and kept from then on.
     */
    private static ManagerFactory mManagerFactory;
    /**
     * Static so that it can be stored before the singleton exists; only the first context stored
     * is kept.
     */
    private static Context mContext;
    
    private AccountManager mAccountManager;
    private StoreManager mStoreManager;
    private CourseManager mCourseManager;
    private SyncManager mSyncManager;
    private PackageManagerPool mPackageManagerPool;
    private LessonManagerPool mLessonManagerPool;
    private ImageManager mImageManager;
    private CommentManager mCommentManager;
    private PayManager mPayManager;
    private FeedsManager mFeedsManager;
    private DetailManager mDetailMananger;
    private MessageManager mMessageManager;
    private QuestionManager mQuestionManager;
    
    /**
     * Set by callers and cleared on logout.
     */
    private Class mTaskActivity;
    
    private ManagerFactory(Context context)
    {
        if (mContext == null)
        {
            mContext = context.getApplicationContext();
        }
    }
    
    /**
     * The first call builds the singleton from the stored context and runs StyleUtil.initialize
     * once; later calls return the same instance.
     */
    public static ManagerFactory managerFactory()
    {
        if (mManagerFactory == null)
        {
            mManagerFactory = new ManagerFactory(mContext);
            StyleUtil.initialize(mContext);
        }
        
        return mManagerFactory;
    }
    
    /**
     * Stores the application context only while none is stored; later contexts are ignored.
     */
    public static void checkManagerFactory(Context context)
    {
        if (mContext == null)
        {
            mContext = context.getApplicationContext();
        }
        
    }
    
    public Class getTaskActivity()
    {
        return mTaskActivity;
    }
    
    public void setTaskActivity(Class taskActivity)
    {
        this.mTaskActivity = taskActivity;
    }
    
    /**
     * Every accessor below follows this pattern: it creates its manager with the shared context on
     * the first call, then returns the cached instance.
     */
    public AccountManager accountManager()
    {
        if (mAccountManager == null)
        {
            mAccountManager = new AccountManager(mContext);
        }
        
        return mAccountManager;
    }
    
    public StoreManager storeManager()
    {
        if (mStoreManager == null)
        {
            mStoreManager = new StoreManager(mContext);
        }
        
        return mStoreManager;
    }
    
    public CourseManager courseManager()
    {
        if (mCourseManager == null)
        {
            mCourseManager = new CourseManager(mContext);
        }
        
        return mCourseManager;
    }
    
    public SyncManager syncManager()
    {
        if (mSyncManager == null)
        {
            mSyncManager = new SyncManager(mContext);
        }
        
        return mSyncManager;
    }
    
    public PackageManagerPool packageManagerPool()
    {
        if (mPackageManagerPool == null)
        {
            mPackageManagerPool = new PackageManagerPool(mContext);
        }
        
        return mPackageManagerPool;
    }
    
    /**
     * LessonManager goes through this pool for its finish bookkeeping.
     */
    public LessonManagerPool lessonManagerPool()
    {
        if (mLessonManagerPool == null)
        {
            mLessonManagerPool = new LessonManagerPool(mContext);
        }
        
        return mLessonManagerPool;
    }
    
    public ImageManager imageManager()
    {
        if (mImageManager == null)
        {
            mImageManager = new ImageManager(mContext);
        }
        
        return mImageManager;
    }
    
    public CommentManager commentManager()
    {
        if (mCommentManager == null)
        {
            mCommentManager = new CommentManager(mContext);
        }
        
        return mCommentManager;
    }
    
    public PayManager payManager()
    {
        if (mPayManager == null)
        {
            mPayManager = new PayManager(mContext);
        }
        
        return mPayManager;
    }
    
    public FeedsManager feedbackManager()
    {
        if (mFeedsManager == null)
        {
            mFeedsManager = new FeedsManager(mContext);
        }
        
        return mFeedsManager;
    }
    
    public DetailManager detailMananger()
    {
        if (mDetailMananger == null)
        {
            mDetailMananger = new DetailManager(mContext);
        }
        
        return mDetailMananger;
    }
    
    public MessageManager getMessageManager()
    {
        if (mMessageManager == null)
        {
            mMessageManager = new MessageManager(mContext);
        }
        return mMessageManager;
    }
    
    public QuestionManager getQuestionManager()
    {
        if (mQuestionManager == null)
        {
            mQuestionManager = new QuestionManager(mContext);
        }
        
        return mQuestionManager;
    }
    
    public Context getContext()
    {
        return mContext;
    }
    
    /**
     * Replaces the cached course manager, so courseManager() returns this one instead of building
     * its own.
     */
    public void setCourseManager(CourseManager courseManager)
    {
        this.mCourseManager = courseManager;
    }
    
    /**
     * Managers are dropped first, the store manager once its request is stopped, and downloads are
     * then cancelled; the course manager is dropped once it has stored its courses and stopped its
     * course list request. The account manager is reset and dropped last, so the next
     * accountManager() call reads a fresh user.
     */
    public void performLogout()
    {
        if (mStoreManager != null)
        {
            mStoreManager.onDestroy();
        }
        mStoreManager = null;
        mSyncManager = null;
        mImageManager = null;
        mCommentManager = null;
        mPayManager = null;
        mFeedsManager = null;
        mTaskActivity = null;
        mMessageManager = null;
        
        cancelAllDownload();
        
        if (mCourseManager != null)
        {
            mCourseManager.updateMyStoreCourses();
            mCourseManager.onDestroy();
        }
        mCourseManager = null;
        
        RecordManager.onDestroy();
        
        if (mAccountManager != null)
        {
            mAccountManager.performReset();
        }
        
        mAccountManager = null;
    }
    
    /**
     * Cancels every package manager and drops the package pool, then cancels each lesson manager
     * and empties the lesson map.
     */
    public void cancelAllDownload()
    {
        if (mPackageManagerPool != null)
        {
            ArrayList<PackageManager> packages = mPackageManagerPool.getPackageManagers();
            for (PackageManager packageManager : packages)
            {
                packageManager.cancelPackageRequest();
            }
            
            mPackageManagerPool = null;
        }
        
        if (mLessonManagerPool != null)
        {
            HashMap<String, LessonManager> managers = mLessonManagerPool.getLessonManagerMap();
            if (managers != null)
            {
                // LessonManager.cancelPackageRequest does not touch the pool, so the key set is
                // not modified while it is iterated; the map is cleared only after the loop.
                for (String key : managers.keySet())
                {
                    managers.get(key).cancelPackageRequest();
                }
                
                managers.clear();
            }
            
            mPackageManagerPool = null;
        }
    }
}
