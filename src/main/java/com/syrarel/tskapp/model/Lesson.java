package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Lesson of a course. Download status: 0 idle, 1 downloaded, 2 downloading, 3 paused, 4 shown
 * as finished loading. A zip lesson comes as one package; any other lesson downloads each
 * resource of its resource map (URL to local path, null until fetched) and counts as downloaded
 * once every resource is fetched. A lesson status of 0 means the teacher closed the lesson.
 */
public class Lesson implements Serializable
{

  private static final long serialVersionUID = 1L;

  public static final int LESSON_STATUS_DOWNLOADED = 1;

  private String mId;
  private int mIndex;
  private String mTitle;
  private int mLessonStatus;
  private String mResourceDownloadLink;
  private Date mExpireDate;
  private String mExtract;
  private ArrayList<LessonSection> mSections;
  private HashMap<String, String> mLessonResourceMap;
  private int mStatus;
  private int mProgress;
  private long mSize;
  private long mLength;
  private int mScore;
  private boolean mChecked;

  public String getId()
  {
    return mId;
  }

  public void setId(String mId)
  {
    this.mId = mId;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public void setIndex(int mIndex)
  {
    this.mIndex = mIndex;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String mTitle)
  {
    this.mTitle = mTitle;
  }

  public int getLessonStatus()
  {
    return mLessonStatus;
  }

  public void setLessonStatus(int mLessonStatus)
  {
    this.mLessonStatus = mLessonStatus;
  }

  public void setResourceDownloadLink(String mResourceDownloadLink)
  {
    this.mResourceDownloadLink = mResourceDownloadLink;
  }

  public Date getExpireDate()
  {
    return mExpireDate;
  }

  public void setExpireDate(Date mExpireDate)
  {
    this.mExpireDate = mExpireDate;
  }

  public String getExtract()
  {
    return mExtract;
  }

  public void setExtract(String mExtract)
  {
    this.mExtract = mExtract;
  }

  public ArrayList<LessonSection> getSections()
  {
    return mSections;
  }

  public void setSections(ArrayList<LessonSection> mSections)
  {
    this.mSections = mSections;
  }

  /**
   * Creates an empty map when none is set, so callers never receive null.
   */
  public HashMap<String, String> getLessonResourceMap()
  {
    if (mLessonResourceMap == null)
    {
      mLessonResourceMap = new HashMap<String, String>();
    }
    return mLessonResourceMap;
  }

  public void setLessonResourceMap(HashMap<String, String> mLessonResourceMap)
  {
    this.mLessonResourceMap = mLessonResourceMap;
  }

  /**
   * A lesson of another course than a zip course is downloaded (1) once every resource of its map
   * is fetched; otherwise, and for a zip course, the status set last is returned.
   */
  public int getStatus(boolean isZip)
  {
    if (!isZip && !getLessonResourceMap().containsValue(null))
    {
      return LESSON_STATUS_DOWNLOADED;
    }
    return mStatus;
  }

  public void setStatus(int mStatus)
  {
    this.mStatus = mStatus;
  }

  /**
   * Percentage of the resource map already fetched; 100 when there is nothing to fetch.
   */
  public int getDownloadProgress()
  {
    HashMap<String, String> resourceMap = getLessonResourceMap();
    if (resourceMap.size() == 0)
    {
      return 100;
    }
    int fetched = 0;
    for (String path : resourceMap.values())
    {
      if (path != null)
      {
        fetched++;
      }
    }
    return fetched * 100 / resourceMap.size();
  }

  /**
   * Marks every resource as not fetched, so the next download fetches them all again.
   */
  public void reDownloadSource()
  {
    HashMap<String, String> resourceMap = getLessonResourceMap();
    for (String key : resourceMap.keySet())
    {
      resourceMap.put(key, null);
    }
  }

  public int getProgress()
  {
    return mProgress;
  }

  public void setProgress(int mProgress)
  {
    this.mProgress = mProgress;
  }

  public long getSize()
  {
    return mSize;
  }

  public long getLength()
  {
    return mLength;
  }

  public void setLength(long mLength)
  {
    this.mLength = mLength;
  }

  public int getScore()
  {
    return mScore;
  }

  /**
   * True when any section of the lesson is a practice section.
   */
  public boolean containPractice()
  {
    if (mSections != null)
    {
      for (LessonSection section : mSections)
      {
        if (section.isIsPracticeSection())
        {
          return true;
        }
      }
    }
    return false;
  }

  public void setChecked(boolean mChecked)
  {
    this.mChecked = mChecked;
  }

}
