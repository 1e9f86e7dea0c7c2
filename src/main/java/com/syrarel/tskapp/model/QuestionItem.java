package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Option of a question: its text and index. Also used as a (title, count) pair.
 */
public class QuestionItem implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String mItemText;
  private int mIndex;

  public QuestionItem()
  {
  }

  public QuestionItem(String itemText, int index)
  {
    this.mItemText = itemText;
    this.mIndex = index;
  }

  public String getItemText()
  {
    return mItemText;
  }

  public void setItemText(String mItemText)
  {
    this.mItemText = mItemText;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public void setIndex(int mIndex)
  {
    this.mIndex = mIndex;
  }

}
