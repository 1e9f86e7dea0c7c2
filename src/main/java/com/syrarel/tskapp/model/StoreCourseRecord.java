/*
 * Holds one lesson's passed section positions as a list of integers; the list is null until set
 * and is stored by reference.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Passed section positions of one lesson.
 */
public class StoreCourseRecord implements Serializable
{

  private static final long serialVersionUID = 1L;

  private ArrayList<Integer> mPages;

  public ArrayList<Integer> getPages()
  {
    return mPages;
  }

  public void setPages(ArrayList<Integer> mPages)
  {
    this.mPages = mPages;
  }

}
