package com.syrarel.tskapp.model;

/**
 * Note the learner writes on a page. It is appended as the page's last item, with type 0.
 */
public class LessonNoteTextItem extends LessonSectionItem
{

  private String mText;

  public LessonNoteTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT);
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
