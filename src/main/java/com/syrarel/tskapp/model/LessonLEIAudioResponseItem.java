package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Audio response exercise: the learner listens to each response's model audio and records an own
 * answer.
 */
public class LessonLEIAudioResponseItem extends LessonSectionItem
{

  private ArrayList<LessonLEIAudioResponse> mResponses = new ArrayList<LessonLEIAudioResponse>();

  public LessonLEIAudioResponseItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE);
  }

  public ArrayList<LessonLEIAudioResponse> getResponses()
  {
    return mResponses;
  }

}
