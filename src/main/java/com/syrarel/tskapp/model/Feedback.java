/*
 * Serializable record pairing one piece of user feedback with its reply. Values are set one by
 * one, and every field except the user id can be read back.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Feedback the user sent and the reply to it. Dates are kept as the server's text.
 */
public class Feedback implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mUserID;
  private String mDateTime;
  private String mFeedbackContent;
  /**
   * Reply date and content stay null until a reply is set, so callers must handle a missing reply.
   */
  private String mReplyDate;
  private String mReplyContent;

  public void setUserID(int mUserID)
  {
    this.mUserID = mUserID;
  }

  public String getDateTime()
  {
    return mDateTime;
  }

  public void setDateTime(String mDateTime)
  {
    this.mDateTime = mDateTime;
  }

  public String getFeedbackContent()
  {
    return mFeedbackContent;
  }

  public void setFeedbackContent(String mFeedbackContent)
  {
    this.mFeedbackContent = mFeedbackContent;
  }

  public String getReplyDate()
  {
    return mReplyDate;
  }

  public void setReplyDate(String mReplyDate)
  {
    this.mReplyDate = mReplyDate;
  }

  public String getReplyContent()
  {
    return mReplyContent;
  }

  public void setReplyContent(String mReplyContent)
  {
    this.mReplyContent = mReplyContent;
  }

}
