package com.syrarel.tskapp.model;

/**
 * Audio on a page shown with its text.
 */
public class LessonLEIAudioTextItem extends LessonLEIAudioItem
{

  private String mText;

  public LessonLEIAudioTextItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT);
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
