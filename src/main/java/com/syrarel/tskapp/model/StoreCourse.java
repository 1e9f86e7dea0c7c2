/*
 * Holds one course entry, combining its catalogue fields, its local download state and the user's
 * study data for it. Most members are plain accessors. The course type defaults to the zip code,
 * so isZipCourse returns true until a caller sets another type. Notes and bookmarks are created
 * lazily by their getters and so never come back null, while the page-index and records maps stay
 * null until they are set. Setters store references as given, and the class is Serializable with a
 * fixed id.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Course of the store or of the user's courses. Status: 0 not available, 1 available, 2
 * downloading, 3 downloaded and parsed, 4 structure changed. A zip course comes as one package
 * unpacked to the extract directory; any other course is built from the structure the server
 * sends, and its lessons download their resources one by one.
 */
public class StoreCourse implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Course type of a zip course. Courses without a type from the server are zip courses too.
   */
  public static final int COURSE_TYPE_ZIP = 0;

  private String mId;
  private int mIndex;
  private String mTitle;
  private String mCode;
  private String mIntroduction;
  private String mObjective;
  private String mLink;
  private String mCover;
  /**
   * Price is a float, so a value such as 9.9 is held only approximately.
   */
  private float mPrice;
  /**
   * Kept as the text it was set with and not parsed, unlike mLimit, which is a Date.
   */
  private String mStructModifyDate;
  /**
   * Null until setLimit is called.
   */
  private Date mLimit;
  /**
   * Status code from 0 to 4 as listed above; nothing here checks that range.
   */
  private int mStatus;
  private int mProgress;
  /**
   * A long, so sizes beyond Integer.MAX_VALUE (about 2.1 billion) still fit.
   */
  private long mSize;
  /**
   * Download and extract locations are plain strings; both are null until set.
   */
  private String mDownload;
  private String mExtract;
  private int mInUCC;
  /**
   * Starts at COURSE_TYPE_ZIP; because that constant equals the int default of 0, a new course
   * whose type was never set reads as zip.
   */
  private int mCourseType = COURSE_TYPE_ZIP;
  private Course mCourse;
  /**
   * Maps a string key to a page index; null until setLastLearnPageIndex is called, and
   * getLastLearnPageIndex does not create it.
   */
  private HashMap<String, Integer> mLastLearnPageIndex;
  /**
   * Maps an integer key to one StoreCourseRecord; null until set, unlike notes and bookmarks.
   */
  private HashMap<Integer, StoreCourseRecord> mRecords;
  /**
   * Each key holds a list, so one position can carry several notes.
   */
  private HashMap<Integer, ArrayList<StoreCourseNote>> mNotes;
  private ArrayList<StoreCourseBookmark> mBookmarks;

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

  public String getCode()
  {
    return mCode;
  }

  public void setCode(String mCode)
  {
    this.mCode = mCode;
  }

  public String getIntroduction()
  {
    return mIntroduction;
  }

  public void setIntroduction(String mIntroduction)
  {
    this.mIntroduction = mIntroduction;
  }

  public String getObjective()
  {
    return mObjective;
  }

  public void setObjective(String mObjective)
  {
    this.mObjective = mObjective;
  }

  public String getLink()
  {
    return mLink;
  }

  public void setLink(String mLink)
  {
    this.mLink = mLink;
  }

  public String getCover()
  {
    return mCover;
  }

  public void setCover(String mCover)
  {
    this.mCover = mCover;
  }

  public float getPrice()
  {
    return mPrice;
  }

  public void setPrice(float mPrice)
  {
    this.mPrice = mPrice;
  }

  public String getStructModifyDate()
  {
    return mStructModifyDate;
  }

  public void setStructModifyDate(String mStructModifyDate)
  {
    this.mStructModifyDate = mStructModifyDate;
  }

  public Date getLimit()
  {
    return mLimit;
  }

  public void setLimit(Date mLimit)
  {
    this.mLimit = mLimit;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public void setStatus(int mStatus)
  {
    this.mStatus = mStatus;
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

  public void setSize(long mSize)
  {
    this.mSize = mSize;
  }

  public String getDownload()
  {
    return mDownload;
  }

  public void setDownload(String mDownload)
  {
    this.mDownload = mDownload;
  }

  public String getExtract()
  {
    return mExtract;
  }

  public void setExtract(String mExtract)
  {
    this.mExtract = mExtract;
  }

  public int getInUCC()
  {
    return mInUCC;
  }

  public void setInUCC(int mInUCC)
  {
    this.mInUCC = mInUCC;
  }

  public int getCourseType()
  {
    return mCourseType;
  }

  public void setCourseType(int mCourseType)
  {
    this.mCourseType = mCourseType;
  }

  public boolean isZipCourse()
  {
    // Compares with 0 only; for example, a course type of 1 gives false, and an unset type gives
    // true.
    return mCourseType == COURSE_TYPE_ZIP;
  }

  public Course getCourse()
  {
    return mCourse;
  }

  public void setCourse(Course mCourse)
  {
    this.mCourse = mCourse;
  }

  public HashMap<String, Integer> getLastLearnPageIndex()
  {
    return mLastLearnPageIndex;
  }

  public void setLastLearnPageIndex(HashMap<String, Integer> mLastLearnPageIndex)
  {
    this.mLastLearnPageIndex = mLastLearnPageIndex;
  }

  public HashMap<Integer, StoreCourseRecord> getRecords()
  {
    return mRecords;
  }

  public void setRecords(HashMap<Integer, StoreCourseRecord> mRecords)
  {
    this.mRecords = mRecords;
  }

  /**
   * Notes by lesson position. Created empty on first use.
   */
  public HashMap<Integer, ArrayList<StoreCourseNote>> getNotes()
  {
    // The first call allocates the map and stores it in the field, so later calls return that same
    // map and entries a caller puts into it persist.
    if (mNotes == null)
    {
      mNotes = new HashMap<Integer, ArrayList<StoreCourseNote>>();
    }
    return mNotes;
  }

  /**
   * Created empty on first use.
   */
  public ArrayList<StoreCourseBookmark> getBookmarks()
  {
    // Same lazy creation as getNotes: the list is made once and that same list is returned
    // afterwards.
    if (mBookmarks == null)
    {
      mBookmarks = new ArrayList<StoreCourseBookmark>();
    }
    return mBookmarks;
  }

}
