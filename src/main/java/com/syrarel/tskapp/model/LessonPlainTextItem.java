/*
 * Holds one plain text block of a page; the constructor fixes its type to code 1, and the text
 * starts null.
 */
package com.syrarel.tskapp.model;

/**
 * Plain text on a page.
 */
public class LessonPlainTextItem extends LessonSectionItem
{

  private String mText;

  public LessonPlainTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT);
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
