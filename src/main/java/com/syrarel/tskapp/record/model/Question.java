/*
 * Holds one recorded answer: the question id, the answer text and the score it earned, all set by
 * callers.
 */
package com.syrarel.tskapp.record.model;

import java.io.Serializable;

/**
 * Recorded answer and score of one question.
 */
public class Question implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mQuestionID;
  /**
   * Answer kept as a single string whatever the question type; null until set.
   */
  private String mAnswer;
  /**
   * Score as an int; reads 0 until set.
   */
  private int mQuestioniScore;

  public int getQuestionID()
  {
    return mQuestionID;
  }

  public void setQuestionID(int mQuestionID)
  {
    this.mQuestionID = mQuestionID;
  }

  public String getAnswer()
  {
    return mAnswer;
  }

  public void setAnswer(String mAnswer)
  {
    this.mAnswer = mAnswer;
  }

  public int getQuestioniScore()
  {
    return mQuestioniScore;
  }

  public void setQuestioniScore(int mQuestioniScore)
  {
    this.mQuestioniScore = mQuestioniScore;
  }

}
