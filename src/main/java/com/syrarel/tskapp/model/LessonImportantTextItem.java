/*
 * Section item holding one text, tagged with the important-text type constant through the
 * superclass constructor.
 */
package com.syrarel.tskapp.model;

/**
 * Important text on a page.
 */
public class LessonImportantTextItem extends LessonSectionItem
{

  private String mText;

  public LessonImportantTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT);
  }

  public String getText()
  {
    return mText;
  }

  public void setText(String mText)
  {
    this.mText = mText;
  }

}
