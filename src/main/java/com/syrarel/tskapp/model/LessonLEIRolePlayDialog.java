package com.syrarel.tskapp.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One line of a role play: the speaker who says it and the help scripts shown for it.
 */
public class LessonLEIRolePlayDialog implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mSpeaker;
  private ArrayList<String> mHelpscripts = new ArrayList<String>();

  public int getSpeaker()
  {
    return mSpeaker;
  }

  public void setSpeaker(int mSpeaker)
  {
    this.mSpeaker = mSpeaker;
  }

  public ArrayList<String> getHelpscripts()
  {
    return mHelpscripts;
  }

}
