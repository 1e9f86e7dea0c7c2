package com.syrarel.tskapp.model;

/**
 * Audio on a page. The audio is the resource URL, a key of the lesson resource map, or in a zip
 * course the extracted file's path.
 */
public class LessonLEIAudioItem extends LessonSectionItem
{

  private String mAudio;

  public LessonLEIAudioItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO);
  }

  protected LessonLEIAudioItem(int type)
  {
    super(type);
  }

  public String getAudio()
  {
    return mAudio;
  }

  public void setAudio(String mAudio)
  {
    this.mAudio = mAudio;
  }

}
