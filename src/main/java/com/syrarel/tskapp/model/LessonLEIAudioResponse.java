package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * One response of an audio response item: its text, model audio, the learner's recording and who
 * is played back ("student" plays the recording).
 */
public class LessonLEIAudioResponse implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String mText;
  private String mAudio;
  private String mModel;
  private String mPlayback;
  private String mRecord;

  public String getText()
  {
    return mText;
  }

  public void setText(String mText)
  {
    this.mText = mText;
  }

  public String getAudio()
  {
    return mAudio;
  }

  public void setAudio(String mAudio)
  {
    this.mAudio = mAudio;
  }

  public String getModel()
  {
    return mModel;
  }

  public void setModel(String mModel)
  {
    this.mModel = mModel;
  }

  public String getPlayback()
  {
    return mPlayback;
  }

  public void setPlayback(String mPlayback)
  {
    this.mPlayback = mPlayback;
  }

  public String getRecord()
  {
    return mRecord;
  }

  public void setRecord(String mRecord)
  {
    this.mRecord = mRecord;
  }

}
