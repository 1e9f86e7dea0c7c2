/*
 * Holds one page's study record: a completion flag, study time, score and recorded answers keyed
 * by integer. The answers map is created empty along with the object.
 */
package com.syrarel.tskapp.record.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Study record of a page. Complete is 1 when the page is done; study time is in seconds.
 */
public class Page implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mPageID;
  /**
   * 1 marks the page done; any other value, including the default 0, means not done.
   */
  private int mComplete;
  /**
   * Whole seconds in an int, so 90 means one and a half minutes.
   */
  private int mPageStudyTime;
  private int mScore;
  /**
   * Holds record.model.Question from this package, the recorded answer type, not the question bank
   * class.
   */
  private HashMap<Integer, Question> mQuestions = new HashMap<Integer, Question>();

  public void setPageID(int mPageID)
  {
    this.mPageID = mPageID;
  }

  public int getComplete()
  {
    return mComplete;
  }

  public void setComplete(int mComplete)
  {
    this.mComplete = mComplete;
  }

  public int getPageStudyTime()
  {
    return mPageStudyTime;
  }

  public void setPageStudyTime(int mPageStudyTime)
  {
    this.mPageStudyTime = mPageStudyTime;
  }

  public int getScore()
  {
    return mScore;
  }

  public void setScore(int mScore)
  {
    this.mScore = mScore;
  }

  public HashMap<Integer, Question> getQuestions()
  {
    return mQuestions;
  }

}
