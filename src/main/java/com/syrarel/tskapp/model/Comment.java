package com.syrarel.tskapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Parcelable course comment with its author and reply count. The date may be null.
 */
public class Comment implements Parcelable
{

  private String mId;
  private String mContent;
  private String mCourseId;
  private int mReplyCount;
  private String mUserId;
  private String mUserName;
  private Date mDate;

  public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>()
  {

    @Override
    public Comment createFromParcel(Parcel source)
    {
      // Reads follow writeToParcel's order; a date of -1 stands for null.
      Comment comment = new Comment();
      comment.setId(source.readString());
      comment.setContent(source.readString());
      comment.setCourseId(source.readString());
      comment.setReplyCount(source.readInt());
      comment.setUserId(source.readString());
      comment.setUserName(source.readString());
      long date = source.readLong();
      comment.setDate(date == -1 ? null : new Date(date));
      return comment;
    }

    @Override
    public Comment[] newArray(int size)
    {
      return new Comment[size];
    }
  };

  public String getId()
  {
    return mId;
  }

  public void setId(String mId)
  {
    this.mId = mId;
  }

  public void setContent(String mContent)
  {
    this.mContent = mContent;
  }

  public void setCourseId(String mCourseId)
  {
    this.mCourseId = mCourseId;
  }

  public void setReplyCount(int mReplyCount)
  {
    this.mReplyCount = mReplyCount;
  }

  public void setUserId(String mUserId)
  {
    this.mUserId = mUserId;
  }

  public void setUserName(String mUserName)
  {
    this.mUserName = mUserName;
  }

  public void setDate(Date mDate)
  {
    this.mDate = mDate;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mId);
    dest.writeString(mContent);
    dest.writeString(mCourseId);
    dest.writeInt(mReplyCount);
    dest.writeString(mUserId);
    dest.writeString(mUserName);
    dest.writeLong(mDate == null ? -1 : mDate.getTime());
  }

}
