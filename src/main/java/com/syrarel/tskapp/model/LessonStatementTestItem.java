/*
 * Holds a statement test as three parallel lists set by callers; the constructor fixes the type to
 * code 9, and all three lists start null.
 */
package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Statement test: one answer per statement, compared with the selection at the same index.
 */
public class LessonStatementTestItem extends LessonSectionItem
{

  /**
   * Answer i belongs to statement i and is matched with selection i; the three lists are not
   * checked for equal size here.
   */
  private ArrayList<Integer> mAnswers;
  private ArrayList<Integer> mSelections;
  private ArrayList<String>  mStatements;

  public LessonStatementTestItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_STATEMENT_TEST);
  }

  public ArrayList<Integer> getAnswers()
  {
    return mAnswers;
  }

  public void setAnswers(ArrayList<Integer> mAnswers)
  {
    this.mAnswers = mAnswers;
  }

  public ArrayList<Integer> getSelections()
  {
    return mSelections;
  }

  public void setSelections(ArrayList<Integer> mSelections)
  {
    this.mSelections = mSelections;
  }

  public ArrayList<String> getStatements()
  {
    return mStatements;
  }

  public void setStatements(ArrayList<String> mStatements)
  {
    this.mStatements = mStatements;
  }

}
