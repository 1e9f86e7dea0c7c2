/*
 * Serializable option question holding the question text, lists of option strings, images and
 * audios, integer answers and selections, a score, and an optional list of nested questions of the
 * same type. Each list is null until its setter is called. Setters store the given list itself, so
 * later changes by the caller show in this question.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Option question of a practice item. A question with a sub-question list is a group; the
 * sub-list is null for a plain question. Selections are null until the learner picks one.
 */
public class LessonLEIPracticeQuestion implements Serializable
{

  /**
   * Fixed serialization version, keeping stored questions readable while it stays unchanged.
   */
  private static final long serialVersionUID = 1L;

  private int mID;
  private String mQuestion;
  private ArrayList<String> mOptions;
  private ArrayList<String> mImages;
  private ArrayList<String> mAudios;
  /**
   * Correct answers as integers; this class does no comparison with the selections, so any scoring
   * happens in the caller.
   */
  private ArrayList<Integer> mAnswers;
  private ArrayList<Integer> mSelections;
  /**
   * Plain stored value that this class never computes; it starts at 0.
   */
  private int mScore;
  /**
   * A group keeps its parts here, and each part can carry its own sub-questions, so walking a
   * group needs a null check at every level.
   */
  private ArrayList<LessonLEIPracticeQuestion> mSubQuestionList;

  public int getID()
  {
    return mID;
  }

  public void setID(int mID)
  {
    this.mID = mID;
  }

  public String getQuestion()
  {
    return mQuestion;
  }

  public void setQuestion(String mQuestion)
  {
    this.mQuestion = mQuestion;
  }

  public ArrayList<String> getOptions()
  {
    return mOptions;
  }

  public void setOptions(ArrayList<String> mOptions)
  {
    this.mOptions = mOptions;
  }

  public ArrayList<String> getImages()
  {
    return mImages;
  }

  public void setImages(ArrayList<String> mImages)
  {
    this.mImages = mImages;
  }

  public ArrayList<String> getAudios()
  {
    return mAudios;
  }

  public void setAudios(ArrayList<String> mAudios)
  {
    this.mAudios = mAudios;
  }

  public ArrayList<Integer> getAnswers()
  {
    return mAnswers;
  }

  public void setAnswers(ArrayList<Integer> mAnswers)
  {
    this.mAnswers = mAnswers;
  }

  public ArrayList<Integer> getSelections()
  {
    return mSelections;
  }

  public void setSelections(ArrayList<Integer> mSelections)
  {
    this.mSelections = mSelections;
  }

  public int getScore()
  {
    return mScore;
  }

  public void setScore(int mScore)
  {
    this.mScore = mScore;
  }

  public ArrayList<LessonLEIPracticeQuestion> getSubQuestionList()
  {
    return mSubQuestionList;
  }

  /**
   * A non-null list makes this question a group; passing null makes it a plain question again.
   */
  public void setSubQuestionList(ArrayList<LessonLEIPracticeQuestion> mSubQuestionList)
  {
    this.mSubQuestionList = mSubQuestionList;
  }

}
