/*
 * Serializable name and content pair, one per term, kept in a course's glossary list.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Glossary term of a course and its explanation.
 */
public class Glossary implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String mName;
  private String mContent;

  public String getName()
  {
    return mName;
  }

  public void setName(String mName)
  {
    this.mName = mName;
  }

  public String getContent()
  {
    return mContent;
  }

  public void setContent(String mContent)
  {
    this.mContent = mContent;
  }

}
