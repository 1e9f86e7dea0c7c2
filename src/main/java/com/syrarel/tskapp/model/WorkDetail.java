/*
 * Holds one homework with its id, title, status and the works submitted for it. SubmitedWork is a
 * non-static inner class, so each work belongs to a WorkDetail instance and is created through
 * one. The submitted list exists from construction, and getSubmitWorks returns that same list, so
 * adding to or reordering it changes this object.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Homework with the works submitted for it, newest first. Work status 1 means submitted.
 */
public class WorkDetail implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String mId;
  private String mTitle;
  private int mWorkStatus;
  /**
   * Null until setReadedWork is called; it is a single reference and is not checked against the
   * submitted list.
   */
  private SubmitedWork mReadedWork;
  /**
   * Never null; this class does not sort it, so its order is whatever order callers insert.
   */
  private ArrayList<SubmitedWork> mSubmitWorks = new ArrayList<SubmitedWork>();

  /**
   * One submitted work: the local or remote file, the path the upload returned, the recording
   * length, its status and whether it was deleted.
   */
  public class SubmitedWork implements Serializable
  {

    private static final long serialVersionUID = 1L;

    /**
     * As an inner class, a work must be created as detail.new SubmitedWork(...), and serialising
     * it also writes its enclosing WorkDetail.
     */
    private Date mSubmitDate;
    private String mFileName;
    private String mRemoteFilePath;
    private String mFileUrl;
    private String mRecordTime;
    private int mStatus;
    private String mDesc;
    /**
     * setDel only flips this flag; it does not remove the work from mSubmitWorks. It is false at
     * construction.
     */
    private boolean mDel;

    /**
     * Leaves mDesc null and mDel false; the other fields come from the arguments.
     */
    public SubmitedWork(Date submitDate, String fileName, String remoteFilePath, String fileUrl,
        String recordTime, int status)
    {
      this.mSubmitDate = submitDate;
      this.mFileName = fileName;
      this.mRemoteFilePath = remoteFilePath;
      this.mFileUrl = fileUrl;
      this.mRecordTime = recordTime;
      this.mStatus = status;
    }

    public String getFileName()
    {
      return mFileName;
    }

    public String getRemoteFilePath()
    {
      return mRemoteFilePath;
    }

    public String getFileUrl()
    {
      return mFileUrl;
    }

    public int getStatus()
    {
      return mStatus;
    }

    public void setDesc(String mDesc)
    {
      this.mDesc = mDesc;
    }

    public boolean isDel()
    {
      return mDel;
    }

    public void setDel(boolean mDel)
    {
      this.mDel = mDel;
    }

  }

  public WorkDetail(String id, String title)
  {
    this.mId = id;
    this.mTitle = title;
  }

  public String getId()
  {
    return mId;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setWorkStatus(int mWorkStatus)
  {
    this.mWorkStatus = mWorkStatus;
  }

  public void setReadedWork(SubmitedWork mReadedWork)
  {
    this.mReadedWork = mReadedWork;
  }

  public ArrayList<SubmitedWork> getSubmitWorks()
  {
    return mSubmitWorks;
  }

}
