/*
 * Section item holding one text; the superclass constructor receives the did-you-know type
 * constant, so the item can be told apart from other items.
 */
package com.syrarel.tskapp.model;

/**
 * "Did you know" text on a page.
 */
public class LessonDidYouKnowTextItem extends LessonSectionItem
{

  private String mText;

  public LessonDidYouKnowTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_DID_YOU_KNOW_TEXT);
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
