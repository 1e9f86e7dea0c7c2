/*
 * Section item of the flash type; its flash URL can be set, but this class has no getter.
 */
package com.syrarel.tskapp.model;

/**
 * Flash content on a page.
 */
public class LessonFlashItem extends LessonSectionItem
{

  private String mFlashUrl;

  public LessonFlashItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_FLASH);
  }

  public void setFlashUrl(String mFlashUrl)
  {
    this.mFlashUrl = mFlashUrl;
  }

}
