/*
 * Holds one tag as an int id and a title set by callers, starting at 0 and null, and it is
 * Serializable so it can be passed or stored whole.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Question bank tag (chapter) with its id and title.
 */
public class QuestionTag implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mId;
  private String mTitle;

  public int getId()
  {
    return mId;
  }

  public void setId(int mId)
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

}
