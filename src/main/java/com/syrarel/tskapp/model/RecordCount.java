package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Study record count. The course manager's record-count methods take and return it.
 */
public class RecordCount implements Serializable
{

  private static final long serialVersionUID = 1L;

}
