/*
 * Holds one note: lesson, section and page ints locate its page, plus the note text and an
 * optional date. All of them are set by callers and default to 0 and null.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Note on a page, keyed in the records by "lessonId;sectionId;pageId". The date may be null.
 */
public class StoreCourseNote implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * These three ids make up the record key; for example, lesson 1, section 3 and page 12 would
   * give "1;3;12".
   */
  private int mLesson;
  private int mSection;
  private int mPage;
  /**
   * The note's own text; null until setText is called.
   */
  private String mText;
  private Date mDate;

  public int getLesson()
  {
    return mLesson;
  }

  public void setLesson(int mLesson)
  {
    this.mLesson = mLesson;
  }

  public int getSection()
  {
    return mSection;
  }

  public void setSection(int mSection)
  {
    this.mSection = mSection;
  }

  public int getPage()
  {
    return mPage;
  }

  public void setPage(int mPage)
  {
    this.mPage = mPage;
  }

  public String getText()
  {
    return mText;
  }

  public void setText(String mText)
  {
    this.mText = mText;
  }

  public Date getDate()
  {
    return mDate;
  }

  public void setDate(Date mDate)
  {
    this.mDate = mDate;
  }

}
