/*
 * Serializable bean for one chat message, filled field by field through its setters; in this class
 * only the message id and the new flag can be read back, and every other field starts at its Java
 * default (null, 0 or false) until set.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Class chat message. Type 1 is a voice message with its URL and length. Message type true means
 * the message comes from another user.
 */
public class ChatMsgEntity implements Serializable
{

  /**
   * Fixed serialization version; changing it makes messages serialized under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1L;

  private int mMsgid;
  private String mDate;
  private String mName;
  private String mText;
  private boolean mNew;
  private int mType;
  /**
   * Length of the voice message, which only has a meaning when the type is 1.
   */
  private int mVoicetime;
  private String mVoiceurl;
  private int mSex;
  private boolean mStu;
  private boolean mMsgType;

  public int getMsgid()
  {
    return mMsgid;
  }

  public void setMsgid(int mMsgid)
  {
    this.mMsgid = mMsgid;
  }

  public void setDate(String mDate)
  {
    this.mDate = mDate;
  }

  public void setName(String mName)
  {
    this.mName = mName;
  }

  public void setText(String mText)
  {
    this.mText = mText;
  }

  public boolean isNew()
  {
    return mNew;
  }

  public void setNew(boolean mNew)
  {
    this.mNew = mNew;
  }

  public void setType(int mType)
  {
    this.mType = mType;
  }

  public void setVoicetime(int mVoicetime)
  {
    this.mVoicetime = mVoicetime;
  }

  public void setVoiceurl(String mVoiceurl)
  {
    this.mVoiceurl = mVoiceurl;
  }

  public void setSex(int mSex)
  {
    this.mSex = mSex;
  }

  public void setStu(boolean mStu)
  {
    this.mStu = mStu;
  }

  public void setMsgType(boolean mMsgType)
  {
    this.mMsgType = mMsgType;
  }

}
