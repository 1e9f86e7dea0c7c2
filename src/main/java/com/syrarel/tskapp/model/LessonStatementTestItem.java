package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Statement test: one answer per statement, compared with the selection at the same index.
 */
public class LessonStatementTestItem extends LessonSectionItem
{

  private ArrayList<Integer> mAnswers;
  private ArrayList<Integer> mSelections;

  public LessonStatementTestItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_STATEMENT_TEST);
  }

  public ArrayList<Integer> getAnswers()
  {
    return mAnswers;
  }

  public ArrayList<Integer> getSelections()
  {
    return mSelections;
  }

}
