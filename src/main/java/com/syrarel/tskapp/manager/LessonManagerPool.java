/*
 * Holds the lesson managers of running downloads in a map keyed by "courseId-lessonId", the same
 * key LessonManager builds when it removes an entry on finish.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import java.util.HashMap;

public class LessonManagerPool
{
    
    private HashMap<String, LessonManager> mLessonManagersMap;
    private final int DOWNLOADEDCOUNT = 3;
    private Context mContext;
    
    public LessonManagerPool(Context context)
    {
        mLessonManagersMap = new HashMap<String, LessonManager>();
    }
    
    public void addLessonManager(LessonManager lessonManager)
    {
        // Example: course 7 with lesson 12 gives "7-12"; a second manager for the same pair
        // replaces the first.
        String key = String.format("%s-%s",
                lessonManager.getStoreCourse().getId(),
                lessonManager.getLesson().getId());
        mLessonManagersMap.put(key, lessonManager);
    }
    
    public void removeLessonManager(String courseLessonkey)
    {
        mLessonManagersMap.remove(courseLessonkey);
    }
    
    public boolean hasLessonManager(String courseLessonkey)
    {
        return mLessonManagersMap.containsKey(courseLessonkey);
    }
    
    public LessonManager getLessonManager(String courseLessonkey)
    {
        return mLessonManagersMap.get(courseLessonkey);
    }
    
    public HashMap<String, LessonManager> getLessonManagerMap()
    {
        return mLessonManagersMap;
    }
    
    /**
     * True while fewer than DOWNLOADEDCOUNT (3) managers are held.
     */
    public boolean canAddDownload()
    {
        return mLessonManagersMap == null
                || mLessonManagersMap.size() < DOWNLOADEDCOUNT;
    }
}
