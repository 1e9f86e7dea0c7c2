/*
 * Holds one subject's id, category, course list and index, and carries them between Android
 * components as a Parcelable. writeToParcel writes id, category, course list and index in that
 * order, and CREATOR reads them back in the same order through the setters, so the two sequences
 * must change together. The fields start as empty strings, an empty list and 0 rather than null.
 */
package com.syrarel.tskapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StoreSubject implements Parcelable {

  private String mId = "";
  private String mCategory = "";
  private ArrayList<StoreCourse> mCourses = new ArrayList<StoreCourse>();
  private int mIndex = 0;

  public static final Parcelable.Creator<StoreSubject> CREATOR =
      new Parcelable.Creator<StoreSubject>() {

        @Override
        public StoreSubject createFromParcel(Parcel source) {
          String id = source.readString();
          String category = source.readString();
          ArrayList<StoreCourse> courses = new ArrayList<StoreCourse>();
          // The StoreCourse class loader lets readList rebuild the course elements that writeList
          // stored; the list is freshly created so the rebuilt subject never shares it with
          // another object.
          source.readList(courses, StoreCourse.class.getClassLoader());
          int index = source.readInt();

          StoreSubject subject = new StoreSubject();

          subject.setId(id);
          subject.setCategory(category);
          subject.setCourses(courses);
          subject.setIndex(index);

          return subject;
        }

        @Override
        public StoreSubject[] newArray(int size) {
          return new StoreSubject[size];
        }
      };

  public String getId() {
    return mId;
  }

  public void setId(String mId) {
    this.mId = mId;
  }

  public String getCategory() {
    return mCategory;
  }

  public void setCategory(String mCategory) {
    this.mCategory = mCategory;
  }

  /**
   * Returns the stored list itself, so a caller's changes affect this subject.
   */
  public ArrayList<StoreCourse> getCourses() {
    return mCourses;
  }

  /**
   * Keeps the given list reference rather than copying it.
   */
  public void setCourses(ArrayList<StoreCourse> mCourses) {
    this.mCourses = mCourses;
  }

  public int getIndex() {
    return mIndex;
  }

  public void setIndex(int mIndex) {
    this.mIndex = mIndex;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(mId);
    dest.writeString(mCategory);
    // writeList stores each element with writeValue, which is the form readList in CREATOR
    // expects.
    dest.writeList(mCourses);
    dest.writeInt(mIndex);
  }
}
