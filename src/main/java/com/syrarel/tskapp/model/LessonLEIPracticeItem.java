package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Practice on a page: the option questions of a zip course, or the question bank questions of
 * another course. Both lists start empty.
 */
public class LessonLEIPracticeItem extends LessonSectionItem
{

  private ArrayList<LessonLEIPracticeQuestion> mQuestions = new ArrayList<LessonLEIPracticeQuestion>();
  private ArrayList<Question> mTskQuestions = new ArrayList<Question>();

  public LessonLEIPracticeItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE);
  }

  public ArrayList<LessonLEIPracticeQuestion> getQuestions()
  {
    return mQuestions;
  }

  public ArrayList<Question> getTskQuestions()
  {
    return mTskQuestions;
  }

  public void setTskQuestions(ArrayList<Question> mTskQuestions)
  {
    this.mTskQuestions = mTskQuestions;
  }

}
