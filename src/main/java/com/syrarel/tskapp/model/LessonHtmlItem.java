package com.syrarel.tskapp.model;

/**
 * Inline HTML markup shown on a page, kept in its html url.
 */
public class LessonHtmlItem extends LessonSectionItem
{

  private String mHtmlUrl;

  public LessonHtmlItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_HTML);
  }

  public String getHtmlUrl()
  {
    return mHtmlUrl;
  }

  public void setHtmlUrl(String mHtmlUrl)
  {
    this.mHtmlUrl = mHtmlUrl;
  }

}
