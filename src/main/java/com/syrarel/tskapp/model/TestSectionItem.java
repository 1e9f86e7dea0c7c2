package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Base test section entry. Its type is fixed when it is constructed.
 */
public class TestSectionItem implements Serializable
{

  private static final long serialVersionUID   = 1L;
  public static final int   TEST_SECTION_ITEM_TYPE_OPTION        = 0;

  private int               type;

  public TestSectionItem(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

}
