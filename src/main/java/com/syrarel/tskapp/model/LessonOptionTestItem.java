/*
 * Holds one option test on a lesson page as plain bean state that callers fill and read. The
 * constructor fixes the item type, so code that reads the base type can tell this item apart from
 * other page items. Each setter stores the reference it receives, so a caller that later changes a
 * list it passed in also changes what the matching getter returns.
 */
package com.syrarel.tskapp.model;

import java.util.ArrayList;

/**
 * Option test on a lesson page, with option texts, images, audios, answers and selections. All of
 * them are null until their setters are called.
 */
public class LessonOptionTestItem extends LessonSectionItem
{

  /**
   * Question text shown above the options; null until setQuestion is called.
   */
  private String            mQuestion;
  private ArrayList<String> mOptions;
  private ArrayList<String> mImages;
  private ArrayList<String> mAudios;

  /**
   * Answers and selections are integer lists, while options, images and audios are string lists;
   * nothing here checks that their sizes or indexes line up.
   */
  private ArrayList<Integer> mAnswers;
  private ArrayList<Integer> mSelections;

  private String            mFeedback;

  public LessonOptionTestItem()
  {
    // Passes code 8, so getType on this item always returns LESSON_SECTION_ITEM_TYPE_OPTION_TEST.
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_OPTION_TEST);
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

  public String getFeedback()
  {
    return mFeedback;
  }

  public void setFeedback(String mFeedback)
  {
    this.mFeedback = mFeedback;
  }

}
