package com.syrarel.tskapp.model;

/**
 * Audio on a page. The audio is the resource URL or path, a key of the lesson resource map.
 */
public class LessonLEIAudioItem extends LessonSectionItem
{

  private String mAudio;

  public LessonLEIAudioItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO);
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
