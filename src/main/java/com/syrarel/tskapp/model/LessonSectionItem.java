/*
 * Serves as the base of every page item and holds the item's type code, id and position. The type
 * is set once through the constructor and has no setter, so each subclass picks it by passing one
 * of the constants below. Code that reads items can branch on getType to know which subclass it
 * holds.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Base lesson page item. Its type is fixed when it is constructed; each subclass passes its own
 * type code, which CourseLearnActivity compares.
 */
public class LessonSectionItem implements Serializable
{

  private static final long serialVersionUID   = 1L;
  /**
   * The codes are not contiguous: they run 0 to 9 and then 17 to 22, so they cannot serve directly
   * as dense array indexes.
   */
  public static final int   LESSON_SECTION_ITEM_TYPE_NOTE_TEXT          = 0;
  public static final int   LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT         = 1;
  public static final int   LESSON_SECTION_ITEM_TYPE_IMAGE              = 2;
  public static final int   LESSON_SECTION_ITEM_TYPE_HTML               = 3;
  public static final int   LESSON_SECTION_ITEM_TYPE_FLASH              = 4;
  public static final int   LESSON_SECTION_ITEM_TYPE_DID_YOU_KNOW_TEXT  = 5;
  public static final int   LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT       = 6;
  public static final int   LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT     = 7;
  public static final int   LESSON_SECTION_ITEM_TYPE_OPTION_TEST        = 8;
  public static final int   LESSON_SECTION_ITEM_TYPE_STATEMENT_TEST     = 9;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE = 17;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_AUDIO          = 18;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_VIDEO          = 19;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE       = 20;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY      = 21;
  public static final int   LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT     = 22;

  /**
   * Has no setter, so it keeps the constructor's value for the object's whole life.
   */
  private int               type;
  private int               mId;
  private int               mIndex;

  /**
   * The only constructor, so every subclass must call super with a code; for example, the option
   * test passes 8 and plain text passes 1.
   */
  public LessonSectionItem(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public int getId()
  {
    return mId;
  }

  public void setId(int mId)
  {
    this.mId = mId;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public void setIndex(int mIndex)
  {
    this.mIndex = mIndex;
  }

}
