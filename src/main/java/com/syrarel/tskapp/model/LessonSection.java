/*
 * Holds one node of a lesson tree, either a section or a page. A section uses its pages list and a
 * page uses its items list. Pages are LessonSection objects themselves, so the same class nests.
 * All state is plain fields set by callers, with no check of the type codes. The class is
 * Serializable with a fixed id, so its fields form its stored form.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section of a lesson, or a page of a section: a section holds pages, a page holds items. Page
 * types: 0 default, 3 image, 4 video, 5 audio, 6 practice.
 */
public class LessonSection implements Serializable
{

  /**
   * A fixed id stops Java serialization from deriving one from the class shape; renaming or
   * retyping fields can still break reading older streams.
   */
  private static final long serialVersionUID = 1L;

  private int mId;
  private int mIndex;
  private String mTitle;
  private int mType;
  /**
   * Child pages of a section, each one a LessonSection; null until setPages is called.
   */
  private ArrayList<LessonSection> mPages;
  /**
   * Page items of mixed subclasses, all stored as the base LessonSectionItem; null until set.
   */
  private ArrayList<LessonSectionItem> mItems;
  /**
   * Boolean flags default to false until their setters are called.
   */
  private boolean mIsPracticeSection;
  private boolean mSubmited;
  private int mPracticeCount;
  /**
   * A float, so a score can hold fractions such as 87.5.
   */
  private float mScore;
  private int mProgress;
  private int mRecordCount;

  public int getId()
  {
    return mId;
  }

  public void setId(int mId)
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

  public int getType()
  {
    return mType;
  }

  public void setType(int mType)
  {
    this.mType = mType;
  }

  public ArrayList<LessonSection> getPages()
  {
    return mPages;
  }

  public void setPages(ArrayList<LessonSection> mPages)
  {
    this.mPages = mPages;
  }

  public ArrayList<LessonSectionItem> getItems()
  {
    return mItems;
  }

  public void setItems(ArrayList<LessonSectionItem> mItems)
  {
    this.mItems = mItems;
  }

  public boolean isIsPracticeSection()
  {
    return mIsPracticeSection;
  }

  public void setIsPracticeSection(boolean mIsPracticeSection)
  {
    this.mIsPracticeSection = mIsPracticeSection;
  }

  public boolean isSubmited()
  {
    return mSubmited;
  }

  public void setSubmited(boolean mSubmited)
  {
    this.mSubmited = mSubmited;
  }

  public void setPracticeCount(int mPracticeCount)
  {
    this.mPracticeCount = mPracticeCount;
  }

  public void setmScore(float mScore)
  {
    this.mScore = mScore;
  }

  public int getmProgress()
  {
    return mProgress;
  }

  public int getRecordCount()
  {
    return mRecordCount;
  }

}
