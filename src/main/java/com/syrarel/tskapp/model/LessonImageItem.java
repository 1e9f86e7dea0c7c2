package com.syrarel.tskapp.model;

/**
 * Image on a page. The image is the resource URL, a key of the lesson resource map, or in a zip
 * course the extracted file's path.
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
