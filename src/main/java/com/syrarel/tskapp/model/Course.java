/*
 * Serializable and cloneable course holding scalar settings, a lesson list and a glossary list.
 * The lesson list stays null until setLessons is called. The glossary list exists from
 * construction and has no setter, so callers add terms to the list returned by getGlossaries.
 * clone yields a copy that owns a separate lesson list but shares everything else.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Content of a store course: its lessons, glossary and pass rules (minimum page ratio in percent
 * and pass mark).
 */
public class Course implements Serializable, Cloneable
{

  /**
   * Fixed serialization version, so cached courses stay readable as long as it is unchanged.
   */
  private static final long serialVersionUID = 1L;

  private String mId;
  private String mTitle;
  private String mCover;
  private String mIntroduction;
  private String mObjective;
  private int mMinratio;
  private int mPassmark;
  private Date mCreateDate;
  private Date mExpireDate;
  private ArrayList<Lesson> mLessons;
  /**
   * Built with the object, so a newly created course never returns null from getGlossaries.
   */
  private ArrayList<Glossary> mGlossaries = new ArrayList<Glossary>();

  public String getId()
  {
    return mId;
  }

  public void setId(String mId)
  {
    this.mId = mId;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String mTitle)
  {
    this.mTitle = mTitle;
  }

  public String getCover()
  {
    return mCover;
  }

  public void setCover(String mCover)
  {
    this.mCover = mCover;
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

  public int getMinratio()
  {
    return mMinratio;
  }

  public void setMinratio(int mMinratio)
  {
    this.mMinratio = mMinratio;
  }

  public int getPassmark()
  {
    return mPassmark;
  }

  public void setPassmark(int mPassmark)
  {
    this.mPassmark = mPassmark;
  }

  public void setCreateDate(Date mCreateDate)
  {
    this.mCreateDate = mCreateDate;
  }

  public Date getExpireDate()
  {
    return mExpireDate;
  }

  public void setExpireDate(Date mExpireDate)
  {
    this.mExpireDate = mExpireDate;
  }

  /**
   * May return null when no list was set; the returned list is this course's own, not a copy.
   */
  public ArrayList<Lesson> getLessons()
  {
    return mLessons;
  }

  public void setLessons(ArrayList<Lesson> mLessons)
  {
    this.mLessons = mLessons;
  }

  public ArrayList<Glossary> getGlossaries()
  {
    return mGlossaries;
  }

  /**
   * Copies the course with its own lesson list, so lessons can be removed from the copy without
   * touching this course. The lessons themselves are shared.
   */
  @Override
  public Course clone()
  {
    try
    {
      // super.clone copies each field by reference, including the glossary list and both dates.
      Course course = (Course) super.clone();
      if (mLessons != null)
      {
        // The new list holds the same Lesson objects: removing a lesson from the copy leaves this
        // course's list at its full size, but changing a lesson's status shows in both courses.
        course.mLessons = new ArrayList<Lesson>(mLessons);
      }
      return course;
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot happen because the class implements Cloneable; AssertionError turns the checked
      // exception into an unchecked one.
      throw new AssertionError(e);
    }
  }

}
