/*
 * Holds one question bank question as bean state that callers fill through setters. It carries the
 * question's text, type, scope, tag, difficulty and right answer, along with its option items. For
 * a group question it also holds a list of child questions of this same class, so groups can nest.
 * Nothing here validates the type code against the values listed above.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Question bank question. Types: 1 and 2 choice (several answers when the right answer holds
 * ";"), 3 and 5 fill-in, 4 true/false, 12 ordering. A group question holds child questions.
 */
public class Question implements Serializable
{

  /**
   * A fixed id stops Java serialization from deriving one from the class shape.
   */
  private static final long serialVersionUID = 1L;

  /**
   * mId and mQuestionID are separate fields, and only mQuestionID can be read back here.
   */
  private int mId;
  private int mQuestionID;
  private String mTitle;
  /**
   * Type code as listed above; an unset type reads as 0, which is none of those values.
   */
  private int mType;
  private int mScope;
  private int mTagType;
  private int mHardLevel;
  private String mContent;
  /**
   * Right answer as one string; for example, "A;C" contains ";" and so marks a choice question
   * with several answers.
   */
  private String mRightAnswer;
  private String mAnswerXq;
  private String mAnswerJiex;
  /**
   * Integer score; unset reads as 0.
   */
  private int mScore;
  private boolean mStore;
  private String mMyAnswer;
  /**
   * Submission date; null while unset.
   */
  private Date mSubmitDate;
  /**
   * A long, so large time totals cannot overflow the way an int could.
   */
  private long mTotalTime;
  /**
   * Option items, each with a text and an index; null until setItems is called.
   */
  private ArrayList<QuestionItem> mItems;
  /**
   * Child questions of a group; null for a question that is not a group unless a caller sets a
   * list.
   */
  private ArrayList<Question> mChildQuestions;

  public void setId(int mId)
  {
    this.mId = mId;
  }

  public int getQuestionID()
  {
    return mQuestionID;
  }

  public void setQuestionID(int mQuestionID)
  {
    this.mQuestionID = mQuestionID;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setTitle(String mTitle)
  {
    this.mTitle = mTitle;
  }

  public int getType()
  {
    return mType;
  }

  public void setType(int mType)
  {
    this.mType = mType;
  }

  public int getScope()
  {
    return mScope;
  }

  public void setScope(int mScope)
  {
    this.mScope = mScope;
  }

  public int getTagType()
  {
    return mTagType;
  }

  public void setTagType(int mTagType)
  {
    this.mTagType = mTagType;
  }

  public int getHardLevel()
  {
    return mHardLevel;
  }

  public void setHardLevel(int mHardLevel)
  {
    this.mHardLevel = mHardLevel;
  }

  public String getContent()
  {
    return mContent;
  }

  public void setContent(String mContent)
  {
    this.mContent = mContent;
  }

  public String getRightAnswer()
  {
    return mRightAnswer;
  }

  public void setRightAnswer(String mRightAnswer)
  {
    this.mRightAnswer = mRightAnswer;
  }

  public String getAnswerXq()
  {
    return mAnswerXq;
  }

  public void setAnswerXq(String mAnswerXq)
  {
    this.mAnswerXq = mAnswerXq;
  }

  public String getAnswerJiex()
  {
    return mAnswerJiex;
  }

  public void setAnswerJiex(String mAnswerJiex)
  {
    this.mAnswerJiex = mAnswerJiex;
  }

  public int getScore()
  {
    return mScore;
  }

  public void setScore(int mScore)
  {
    this.mScore = mScore;
  }

  public boolean isStore()
  {
    return mStore;
  }

  public void setStore(boolean mStore)
  {
    this.mStore = mStore;
  }

  public String getMyAnswer()
  {
    return mMyAnswer;
  }

  public Date getSubmitDate()
  {
    return mSubmitDate;
  }

  public long getTotalTime()
  {
    return mTotalTime;
  }

  public ArrayList<QuestionItem> getItems()
  {
    return mItems;
  }

  public void setItems(ArrayList<QuestionItem> mItems)
  {
    this.mItems = mItems;
  }

  public ArrayList<Question> getChildQuestions()
  {
    return mChildQuestions;
  }

  public void setChildQuestions(ArrayList<Question> mChildQuestions)
  {
    this.mChildQuestions = mChildQuestions;
  }

}
