package com.syrarel.tskapp.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Study record of a lesson, with its sections by section id.
 */
public class Lesson implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mLessonID;
  private HashMap<Integer, Section> mSections = new HashMap<Integer, Section>();

  public void setLessonID(int mLessonID)
  {
    this.mLessonID = mLessonID;
  }

  public HashMap<Integer, Section> getSections()
  {
    return mSections;
  }

}
