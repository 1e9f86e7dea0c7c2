package com.syrarel.tskapp.model;

/**
 * Video on a page, with its cover image, direction text and transcript. The video is the resource
 * URL, a key of the lesson resource map, or in a zip course the extracted file's path.
 */
public class LessonLEIVideoItem extends LessonSectionItem
{

  private String mVideo;
  private String mCover;
  private String mDirection;
  private String mTranscript;

  public LessonLEIVideoItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO);
  }

  public String getVideo()
  {
    return mVideo;
  }

  public void setVideo(String mVideo)
  {
    this.mVideo = mVideo;
  }

  public String getCover()
  {
    return mCover;
  }

  public void setCover(String mCover)
  {
    this.mCover = mCover;
  }

  public String getDirection()
  {
    return mDirection;
  }

  public void setDirection(String mDirection)
  {
    this.mDirection = mDirection;
  }

  public String getTranscript()
  {
    return mTranscript;
  }

  public void setTranscript(String mTranscript)
  {
    this.mTranscript = mTranscript;
  }

}
