/*
 * Holds one section's study figures (time, score, completion status, whether it has practice) and
 * its pages keyed by page id. Every field is read and written through plain accessors, and the
 * class can be stored with Java serialization.
 */
package com.syrarel.tskapp.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Study record of a section, with its pages by page id. Study time is in seconds.
 */
public class Section implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mSectionID;
  private int mStudyTime;
  private int mSectionScore;
  private int mCompletionstatus;
  private boolean mContainPractice;
  /**
   * The map starts empty and is never replaced here, so getPages never gives null. Callers add and
   * remove pages directly on the returned map.
   */
  private HashMap<Integer, Page> mPages = new HashMap<Integer, Page>();

  public void setSectionID(int mSectionID)
  {
    this.mSectionID = mSectionID;
  }

  public int getStudyTime()
  {
    return mStudyTime;
  }

  public void setStudyTime(int mStudyTime)
  {
    this.mStudyTime = mStudyTime;
  }

  public int getSectionScore()
  {
    return mSectionScore;
  }

  public void setSectionScore(int mSectionScore)
  {
    this.mSectionScore = mSectionScore;
  }

  public int getCompletionstatus()
  {
    return mCompletionstatus;
  }

  public void setCompletionstatus(int mCompletionstatus)
  {
    this.mCompletionstatus = mCompletionstatus;
  }

  public boolean isContainPractice()
  {
    return mContainPractice;
  }

  public void setContainPractice(boolean mContainPractice)
  {
    this.mContainPractice = mContainPractice;
  }

  public HashMap<Integer, Page> getPages()
  {
    return mPages;
  }

}
