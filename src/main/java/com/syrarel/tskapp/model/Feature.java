/*
 * Serializable holder for a feature's name, description, icon URL and web page URL, filled through
 * setters; this class itself offers no getters.
 */
package com.syrarel.tskapp.model;

import java.io.Serializable;

/**
 * Feature shown in the app, opened as a web page.
 */
public class Feature implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String mFeatureName;
  private String mDesc;
  private String mIconUrl;
  private String mFeatureWebUrl;

  public void setFeatureName(String mFeatureName)
  {
    this.mFeatureName = mFeatureName;
  }

  public void setDesc(String mDesc)
  {
    this.mDesc = mDesc;
  }

  public void setIconUrl(String mIconUrl)
  {
    this.mIconUrl = mIconUrl;
  }

  public void setFeatureWebUrl(String mFeatureWebUrl)
  {
    this.mFeatureWebUrl = mFeatureWebUrl;
  }

}
