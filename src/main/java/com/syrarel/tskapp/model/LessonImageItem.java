package com.syrarel.tskapp.model;

/**
 * Image on a page. The image is the resource URL or path, a key of the lesson resource map.
 */
public class LessonImageItem extends LessonSectionItem
{

  private String mImage;

  public LessonImageItem()
  {
    super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMAGE);
  }

  public String getImage()
  {
    return mImage;
  }

  public void setImage(String mImage)
  {
    this.mImage = mImage;
  }

}
