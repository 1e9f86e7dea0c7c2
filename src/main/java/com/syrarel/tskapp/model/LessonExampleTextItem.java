/*
 * Section item holding one text, tagged with the example-text type constant through the superclass
 * constructor.
 */
package com.syrarel.tskapp.model;

/**
 * Example text on a page.
 */
public class LessonExampleTextItem extends LessonSectionItem
{

  private String mText;

  public LessonExampleTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT);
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
