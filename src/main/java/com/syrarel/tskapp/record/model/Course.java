/*
 * Holds a course's study record: lessons keyed by lesson id, plus notes and bookmarks keyed by a
 * composite string. The note and mark methods are thin wrappers over two HashMaps. A put with an
 * existing key replaces the entry, a get of an unknown key returns null, and a remove of an
 * unknown key does nothing.
 */
package com.syrarel.tskapp.record.model;

import com.syrarel.tskapp.model.StoreCourseBookmark;
import com.syrarel.tskapp.model.StoreCourseNote;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Study record of a course: its lessons by lesson id, and its notes and bookmarks keyed by
 * "lessonId;sectionId;pageId". All maps exist from the start.
 */
public class Course implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int mCourseID;
  /**
   * Getters return these live maps, so changes made through them and through the put and remove
   * methods act on the same state.
   */
  private HashMap<Integer, Lesson> mLessons = new HashMap<Integer, Lesson>();
  private HashMap<String, StoreCourseNote> mNotes = new HashMap<String, StoreCourseNote>();
  private HashMap<String, StoreCourseBookmark> mBookMarks = new HashMap<String, StoreCourseBookmark>();

  public void setCourseID(int mCourseID)
  {
    this.mCourseID = mCourseID;
  }

  public HashMap<Integer, Lesson> getLessons()
  {
    return mLessons;
  }

  public HashMap<String, StoreCourseNote> getNotes()
  {
    return mNotes;
  }

  /**
   * For example, the key "1;2;3" finds the note on lesson 1, section 2, page 3.
   */
  public StoreCourseNote getNote(String key)
  {
    return mNotes.get(key);
  }

  public void putNote(String key, StoreCourseNote note)
  {
    mNotes.put(key, note);
  }

  public void removeNote(String key)
  {
    mNotes.remove(key);
  }

  public HashMap<String, StoreCourseBookmark> getBookMarks()
  {
    return mBookMarks;
  }

  public StoreCourseBookmark getMark(String key)
  {
    return mBookMarks.get(key);
  }

  public void putMark(String key, StoreCourseBookmark bookmark)
  {
    mBookMarks.put(key, bookmark);
  }

  public void removeMark(String key)
  {
    mBookMarks.remove(key);
  }

}
