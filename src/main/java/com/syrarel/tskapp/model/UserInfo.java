/*
 * Holds the signed-in user's identity, token, organisation and classes, and writes them back out
 * as JSON. Callers fill it through setters and addClass. addClass both appends to the class list
 * and may move the current class, so the order in which classes are added decides which one is
 * current. userJsonStr reads these fields directly, including those of the nested OrgInfo and
 * ClassInfo, and always writes a classes array but writes org only when it is set.
 */
package com.syrarel.tskapp.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The signed-in user with the login fields the server sends: organisation, classes and push
 * tags. The current class is the first active class, or the first class while none is active;
 * it is null for a user without classes.
 */
public class UserInfo implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * isStu compares the role with this value; any other role, including 0 when unset, is not a
   * student.
   */
  public static final int ROLE_STUDENT = 1;
  /**
   * addClass prefers a class with this status when it picks the current class.
   */
  public static final int CLASS_STATUS_ACTIVE = 1;

  private String mUserID;
  private String mLoginName;
  private String mPassword;
  private String mName;
  private int mRole;
  /**
   * Stored as a boolean; userJsonStr writes it as the string "1" for true and "0" for false.
   */
  private boolean mSex;
  private String mStudentID;
  private String mToken;
  private String mTimestamp;
  /**
   * Push tags kept as a set, so duplicate tags collapse; null until set.
   */
  private HashSet<String> mPushTags;
  private OrgInfo mOrg;
  /**
   * Created with the object, so addClass and userJsonStr never meet a null list; it starts empty.
   */
  private ArrayList<ClassInfo> mClasses = new ArrayList<ClassInfo>();
  /**
   * Refers to one element of mClasses, not a copy of it.
   */
  private ClassInfo mCurrentClass;

  /**
   * Organisation (school) of the user.
   */
  public static class OrgInfo implements Serializable
  {

    private static final long serialVersionUID = 1L;

    private int mId;
    private String mOrgName;

    public OrgInfo(int id, String orgName)
    {
      this.mId = id;
      this.mOrgName = orgName;
    }

    public int getId()
    {
      return mId;
    }

    public String getOrgName()
    {
      return mOrgName;
    }

    public void setOrgName(String mOrgName)
    {
      this.mOrgName = mOrgName;
    }

  }

  /**
   * Class the user belongs to, with its teacher.
   */
  public static class ClassInfo implements Serializable
  {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Integer, so getClassID returns an object; the constructor and the setter take an
     * int, so it is never null after construction.
     */
    private Integer mClassID;
    private String mClassName;
    private String mClassCode;
    private int mClassStatus;
    private int mTeaID;
    private String mTeaName;

    public ClassInfo(int classID, String className, String classCode, int classStatus, int teaID,
        String teaName)
    {
      this.mClassID = classID;
      this.mClassName = className;
      this.mClassCode = classCode;
      this.mClassStatus = classStatus;
      this.mTeaID = teaID;
      this.mTeaName = teaName;
    }

    public Integer getClassID()
    {
      return mClassID;
    }

    public void setClassID(int mClassID)
    {
      this.mClassID = mClassID;
    }

    public void setClassName(String mClassName)
    {
      this.mClassName = mClassName;
    }

    public void setClassCode(String mClassCode)
    {
      this.mClassCode = mClassCode;
    }

    public void setTeaName(String mTeaName)
    {
      this.mTeaName = mTeaName;
    }

  }

  public String getUserID()
  {
    return mUserID;
  }

  public void setUserID(String mUserID)
  {
    this.mUserID = mUserID;
  }

  public String getLoginName()
  {
    return mLoginName;
  }

  public void setLoginName(String mLoginName)
  {
    this.mLoginName = mLoginName;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public void setPassword(String mPassword)
  {
    this.mPassword = mPassword;
  }

  public String getName()
  {
    return mName;
  }

  public void setName(String mName)
  {
    this.mName = mName;
  }

  public void setRole(int mRole)
  {
    this.mRole = mRole;
  }

  public boolean isStu()
  {
    return mRole == ROLE_STUDENT;
  }

  public void setSex(boolean mSex)
  {
    this.mSex = mSex;
  }

  public String getStudentID()
  {
    return mStudentID;
  }

  public void setStudentID(String mStudentID)
  {
    this.mStudentID = mStudentID;
  }

  public String getToken()
  {
    return mToken;
  }

  public void setToken(String mToken)
  {
    this.mToken = mToken;
  }

  public String getTimestamp()
  {
    return mTimestamp;
  }

  public void setTimestamp(String mTimestamp)
  {
    this.mTimestamp = mTimestamp;
  }

  public HashSet<String> getPushTags()
  {
    return mPushTags;
  }

  public void setPushTags(HashSet<String> mPushTags)
  {
    this.mPushTags = mPushTags;
  }

  public OrgInfo getOrg()
  {
    return mOrg;
  }

  /**
   * Replaces any earlier organisation with a new OrgInfo rather than editing the existing one.
   */
  public void setOrg(int id, String name)
  {
    this.mOrg = new OrgInfo(id, name);
  }

  public void addClass(int classID, String className, String classCode, int classStatus, int teaID,
      String teaName)
  {
    ClassInfo classInfo = new ClassInfo(classID, className, classCode, classStatus, teaID, teaName);
    mClasses.add(classInfo);
    // The current class changes only when none is set yet, or when the current one is inactive and
    // the new one is active. For example, adding inactive A, then active B, then active C leaves B
    // current: A is taken first, B replaces inactive A, and C does not replace active B.
    if (mCurrentClass == null
        || (mCurrentClass.mClassStatus != CLASS_STATUS_ACTIVE && classStatus == CLASS_STATUS_ACTIVE))
    {
      mCurrentClass = classInfo;
    }
  }

  public ClassInfo getCurrentClass()
  {
    return mCurrentClass;
  }

  /**
   * The user as JSON text for web pages, with the names the server uses at login. The password
   * is left out.
   */
  public String userJsonStr()
  {
    JSONObject user = new JSONObject();
    try
    {
      // With org.json, putting a null value removes the key, so any string field that is still
      // null is simply absent from the output.
      user.put("userID", mUserID);
      user.put("loginName", mLoginName);
      user.put("name", mName);
      user.put("role", mRole);
      // Written as the text "1" or "0", not as a JSON boolean.
      user.put("sex", mSex ? "1" : "0");
      user.put("studentID", mStudentID);
      user.put("token", mToken);
      user.put("timestamp", mTimestamp);
      // The org key is left out entirely when no organisation was set.
      if (mOrg != null)
      {
        JSONObject org = new JSONObject();
        org.put("id", mOrg.mId);
        org.put("name", mOrg.mOrgName);
        user.put("org", org);
      }
      // The classes array is always written, and it is empty for a user without classes.
      JSONArray classes = new JSONArray();
      for (ClassInfo classInfo : mClasses)
      {
        JSONObject classObj = new JSONObject();
        classObj.put("classID", classInfo.mClassID);
        classObj.put("className", classInfo.mClassName);
        classObj.put("classCode", classInfo.mClassCode);
        classObj.put("classStatus", classInfo.mClassStatus);
        classObj.put("teaID", classInfo.mTeaID);
        classObj.put("teaName", classInfo.mTeaName);
        classes.put(classObj);
      }
      user.put("classes", classes);
    }
    catch (JSONException e)
    {
      // On a JSONException the error is printed and the object built so far is still returned, so
      // the result may lack the keys that come later.
      e.printStackTrace();
    }
    return user.toString();
  }

}
