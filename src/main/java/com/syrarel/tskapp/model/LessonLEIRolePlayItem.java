package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Role play: the learner picks a speaker and plays that speaker's part of the dialogs. A selection
 * below 0 means no speaker is picked yet.
 */
public class LessonLEIRolePlayItem extends LessonSectionItem
{

  private int mSpeaker;
  private int mSelection = -1;
  private String mVideo;
  private String mTranscript;
  private ArrayList<LessonLEIRolePlayDialog> mSpeakerDialogs = new ArrayList<LessonLEIRolePlayDialog>();

  public LessonLEIRolePlayItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY);
  }

  public int getSpeaker()
  {
    return mSpeaker;
  }

  public void setSpeaker(int mSpeaker)
  {
    this.mSpeaker = mSpeaker;
  }

  public int getSelection()
  {
    return mSelection;
  }

  public void setSelection(int mSelection)
  {
    this.mSelection = mSelection;
  }

  public String getVideo()
  {
    return mVideo;
  }

  public void setVideo(String mVideo)
  {
    this.mVideo = mVideo;
  }

  public String getTranscript()
  {
    return mTranscript;
  }

  public void setTranscript(String mTranscript)
  {
    this.mTranscript = mTranscript;
  }

  public ArrayList<LessonLEIRolePlayDialog> getSpeakerDialogs()
  {
    return mSpeakerDialogs;
  }

}
