/*
 * Keeps two in-memory progress trees (Course to Lesson to Section to Page, each level keyed by
 * integer ID), each mirrored in the ACache course-records cache: "record" holds the full study
 * record and "syncRecord" holds entries still waiting to be synced. The getters load a map lazily
 * from the cache and fall back to an empty map. The init methods create missing tree nodes, and
 * the setters write a map back to the cache and adopt it. Callers edit the maps in place and raise
 * mUpdate; update() then saves copies on a background thread, while onDestroy() saves
 * synchronously and drops both maps.
 */
package com.syrarel.tskapp.manager;

import android.annotation.SuppressLint;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Lesson;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.afinal.simplecache.ACache;

@SuppressLint("UseSparseArrays")
public class RecordManager
{
    /**
     * Full progress tree; null until the first getRecordCourse() call and again after onDestroy().
     */
    public static HashMap<Integer, Course> recordCourse;
    
    /**
     * Progress not yet synced, shaped like recordCourse; syncSuccessed() and onDestroy() reset it
     * to null so the next getter reloads it or starts empty.
     */
    public static HashMap<Integer, Course> studyRecordCourse;

    /**
     * Dirty flag: update() and onDestroy() write to the cache only while it is true, and both
     * clear it. Nothing in this class sets it to true.
     */
    public static boolean mUpdate = false;

    public static HashMap<Integer, Course> getRecordCourse()
    {
        // Only the first call, or the first after onDestroy(), reads the cache; later calls return
        // the same map object, so edits made through it are shared.
        if (recordCourse == null)
        {
            try
            {
                recordCourse = (HashMap<Integer, Course>) ACache.getCourseRecordsCache()
                        .getAsObject("record");
            }
            catch (Exception e)
            {
                // Unreadable cache: drop the stored timestamp and the cached records
                String key = ManagerFactory.managerFactory().accountManager().getUser()
                        .getUserID()
                        + "_recordtimestamp";
                TskApplication.getInstance().getSharePref("record").edit().remove(key).commit();
                ACache.getCourseRecordsCache().remove("record");
            }
        }

        // Reached when the cache had no "record" entry or when reading it failed, since the catch
        // leaves the field null. The stored timestamp is dropped with the records, so no timestamp
        // survives for records that are gone.
        if (recordCourse == null)
        {
            recordCourse = new HashMap<Integer, Course>();
            String key = ManagerFactory.managerFactory().accountManager().getUser()
                    .getUserID()
                    + "_recordtimestamp";
            TskApplication.getInstance().getSharePref("record").edit().remove(key).commit();
            ACache.getCourseRecordsCache().remove("record");
        }

        return recordCourse;
    }

    /**
     * Removes the old cache entry before putting the new one, then makes the argument the live map
     * that later edits go into.
     */
    public static void setRecordCourse(HashMap<Integer, Course> recordCourseArg)
    {
        ACache.getCourseRecordsCache().remove("record");
        ACache.getCourseRecordsCache().put("record", recordCourseArg);
        recordCourse = recordCourseArg;
    }

    /**
     * Loads lazily like getRecordCourse(), but a missing entry only clears its cache key and
     * involves no timestamp.
     */
    public static HashMap<Integer, Course> getStudyRecordCourse()
    {

        if (studyRecordCourse == null)
        {
            studyRecordCourse = (HashMap<Integer, Course>) ACache.getCourseRecordsCache()
                    .getAsObject("syncRecord");
        }

        if (studyRecordCourse == null)
        {
            studyRecordCourse = new HashMap<Integer, Course>();
            ACache.getCourseRecordsCache().remove("syncRecord");
        }
        LogUtil.err("size=" + studyRecordCourse.size());
        return studyRecordCourse;
    }

    /**
     * A null argument is ignored, leaving both the cache entry and the field as they were. Being
     * synchronized, it cannot interleave with onDestroy() or the block run by update()'s thread.
     */
    public static synchronized void setStudyRecordCourse(HashMap<Integer, Course> studyRecordCourseArg)
    {
        if (studyRecordCourseArg != null)
        {
            if (studyRecordCourseArg != null)
            {
                LogUtil.err("setStudyRecordCourse size = " + studyRecordCourseArg.size());
            }
            else
            {
                LogUtil.err("setStudyRecordCourse null");
            }
            ACache.getCourseRecordsCache().remove("syncRecord");
            ACache.getCourseRecordsCache().put("syncRecord", studyRecordCourseArg);
            studyRecordCourse = studyRecordCourseArg;
        }

    }

    /**
     * Creates only the missing levels on the path course, lesson, section, page, so existing
     * progress is never replaced, and afterwards every get(...) along that path is non-null. For
     * example, with course 3 present but no lesson 7, the call (3, 7, 1, 2) adds lesson 7, section
     * 1 and page 2 under the existing course.
     */
    public static void initStudyPage(int courseID, int lessonID, int sectionID, int pageID)
    {
        if (!getRecordCourse().containsKey(courseID))
        {
            getRecordCourse().put(courseID, new Course());
        }
        if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID))
        {
            getRecordCourse().get(courseID).getLessons().put(lessonID, new Lesson());
        }
        if (!getRecordCourse().get(courseID).getLessons().get(lessonID).getSections().containsKey(sectionID))
        {
            getRecordCourse().get(courseID).getLessons().get(lessonID).getSections()
                    .put(sectionID, new Section());
        }
        if (!getRecordCourse().get(courseID).getLessons().get(lessonID).getSections().get(sectionID)
                .getPages().containsKey(pageID))
        {
            getRecordCourse().get(courseID).getLessons().get(lessonID).getSections().get(sectionID)
                    .getPages().put(pageID, new Page());
        }
    }

    /**
     * Same node creation as initStudyPage(), stopping at the lesson level.
     */
    public static void initStudyLesson(int courseID, int lessonID)
    {
        if (!getRecordCourse().containsKey(courseID))
        {
            getRecordCourse().put(courseID, new Course());
        }
        if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID))
        {
            getRecordCourse().get(courseID).getLessons().put(lessonID, new Lesson());
        }
    }

    /**
     * Same node creation as initStudyPage(), stopping at the section level.
     */
    public static void initStudySection(int courseID, int lessonID, int sectionID)
    {
        if (!getRecordCourse().containsKey(courseID))
        {
            getRecordCourse().put(courseID, new Course());
        }
        if (!getRecordCourse().get(courseID).getLessons().containsKey(lessonID))
        {
            getRecordCourse().get(courseID).getLessons().put(lessonID, new Lesson());
        }
        if (!getRecordCourse().get(courseID).getLessons().get(lessonID).getSections().containsKey(sectionID))
        {
            getRecordCourse().get(courseID).getLessons().get(lessonID).getSections()
                    .put(sectionID, new Section());
        }
    }

    /**
     * Same node creation as initStudyPage(), applied to the pending-sync map instead of the full
     * record.
     */
    private static void initRecordPage(int courseID, int lessonID, int sectionID, int pageID)
    {
        if (!getStudyRecordCourse().containsKey(courseID))
        {
            getStudyRecordCourse().put(courseID, new Course());
        }
        if (!getStudyRecordCourse().get(courseID).getLessons().containsKey(lessonID))
        {
            getStudyRecordCourse().get(courseID).getLessons().put(lessonID, new Lesson());
        }
        if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID).getSections().containsKey(sectionID))
        {
            getStudyRecordCourse().get(courseID).getLessons().get(lessonID).getSections()
                    .put(sectionID, new Section());
        }
        if (!getStudyRecordCourse().get(courseID).getLessons().get(lessonID).getSections().get(sectionID)
                .getPages().containsKey(pageID))
        {
            getStudyRecordCourse().get(courseID).getLessons().get(lessonID).getSections()
                    .get(sectionID).getPages().put(pageID, new Page());
        }
    }

    /**
     * Ensures the page exists in both trees, so callers can write progress into each without null
     * checks.
     */
    public static void initPage(int courseID, int lessonID, int sectionID, int pageID)
    {
        initStudyPage(courseID, lessonID, sectionID, pageID);
        initRecordPage(courseID, lessonID, sectionID, pageID);
    }

    /**
     * Drops the pending map from both the cache and memory; the next getStudyRecordCourse() then
     * finds no entry and starts empty.
     */
    public static void syncSuccessed()
    {
        LogUtil.err("syncSuccessed");
        ACache.getCourseRecordsCache().remove("syncRecord");
        studyRecordCourse = null;

    }

    /**
     * Removes one synced course from the pending map and saves the rest. If the map was never
     * loaded, nothing happens.
     */
    public static void syncOneCourseSuccessed(int storeCourseID)
    {
        if (studyRecordCourse != null)
        {
            Set<Integer> courseIDs = studyRecordCourse.keySet();

            for (Iterator<Integer> iterator = courseIDs.iterator(); iterator.hasNext();)
            {
                int courseID = iterator.next();
                // Breaking right after the remove stops the iterator from advancing over a key set
                // that has changed, which would throw ConcurrentModificationException. For
                // example, keys {4, 9} with storeCourseID 9 leave {4}.
                if (courseID == storeCourseID)
                {
                    studyRecordCourse.remove(courseID);
                    break;
                }
            }
            setStudyRecordCourse(studyRecordCourse);
            
            
        }
    }

    /**
     * The thread writes copies taken on the caller's thread, so records edited there meanwhile
     * are never written half-changed, and it writes under the same lock as onDestroy(). The flag
     * is cleared whether or not a write happened.
     */
    public static synchronized void update()
    {
        final HashMap<Integer, Course> record = copy(recordCourse);
        // A null field gives a null copy, which is why studyRecord is checked before it is
        // written.
        final HashMap<Integer, Course> studyRecord = copy(studyRecordCourse);
        new Thread()
        {
            public void run()
            {
                synchronized (RecordManager.class)
                {
                    if (mUpdate)
                    {
                        ACache.getCourseRecordsCache().remove("record");
                        ACache.getCourseRecordsCache().put("record", record);
                        if (studyRecord != null)
                        {
                            ACache.getCourseRecordsCache().remove("syncRecord");
                            ACache.getCourseRecordsCache().put("syncRecord", studyRecord);
                        }
                        LogUtil.err("update");
                    }
                    mUpdate = false;
                }
            }
        }.start();

    }

    /**
     * Deep-copies the map by serializing it to a byte array and reading it back, so Course and
     * everything it references must be Serializable. Any failure prints the stack trace and
     * returns null.
     */
    private static HashMap<Integer, Course> copy(HashMap<Integer, Course> map)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(map);
            out.close();
            return (HashMap<Integer, Course>) new ObjectInputStream(new ByteArrayInputStream(
                    bytes.toByteArray())).readObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isPageComplete(int courseID, int lessonID, int sectionID, int pageID)
    {
        // Goes through getRecordCourse(), so recordCourse and the whole path are non-null when the
        // next line reads them. Only a complete value of exactly 1 counts as done.
        initStudyPage(courseID, lessonID, sectionID, pageID);
        int complete = recordCourse.get(courseID).getLessons().get(lessonID).getSections().get(sectionID)
                .getPages().get(pageID).getComplete();
        return complete == 1;
    }

    /**
     * Returns whole minutes, rounded down: 125 stored seconds give 2. A missing course, lesson or
     * section throws inside the try and yields 0.
     */
    public static int sectionStudyTime(int courseID, int lessonID, int sectionID)
    {
        int studyTime4Second = 0;
        try
        {
            studyTime4Second = getRecordCourse().get(courseID).getLessons().get(lessonID).getSections()
                    .get(sectionID).getStudyTime();
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        return studyTime4Second / 60;
    }

    public static int sectionScore()
    {

        return 0;
    }

    /**
     * Saves both maps through the setters only when the dirty flag is set, then releases them.
     * Because a background block from update() holds the same lock, it either finishes first or
     * runs afterwards with mUpdate already false and writes nothing.
     */
    public synchronized static void onDestroy()
    {
        if (mUpdate)
        {
            setRecordCourse(recordCourse);
            setStudyRecordCourse(studyRecordCourse);
        }

        if (studyRecordCourse != null)
        {
            // clear() empties the shared map object itself, so any references still held elsewhere
            // see it empty. The copies taken by update() are separate objects and are not
            // affected.
            studyRecordCourse.clear();
            studyRecordCourse = null;
        }

        if (recordCourse != null)
        {
            recordCourse.clear();
            recordCourse = null;
        }

        mUpdate = false;
    }
}
