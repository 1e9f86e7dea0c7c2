/*
 * Base LinearLayout for the lesson page item views. setLessonSectionItem stores the item and at
 * once calls the subclass's onSectionItemLayout to build the children. The course, section and
 * lesson setters only store references, so anything read during layout, such as mLesson in the
 * image view, must be set before the item.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.StoreCourse;

public abstract class CourseLearnPageItemView extends LinearLayout {
	protected LessonSectionItem mLessonSectionItem;
	/**
	 * Kept separately because children are created from it during layout.
	 */
	protected Context mContext;
	protected StoreCourse mStoreCourse;
	protected LessonSection mLessonSection;
	protected Lesson mLesson;
	public interface CourseLearnPageItemViewCallback {
		void onClickGlossary(CourseLearnPageItemView courseLearnPageItemView , String glossary);
	}
	
	/**
	 * Protected so subclasses can report glossary clicks to whoever registered.
	 */
	protected CourseLearnPageItemViewCallback mCourseLearnPageItemViewCallback;
	public void setCourseLearnPageItemViewCallback(CourseLearnPageItemViewCallback _courseLearnPageItemViewCallback) {
		mCourseLearnPageItemViewCallback = _courseLearnPageItemViewCallback;
	}
	
	public CourseLearnPageItemView(Context context) {
		super(context);
		mContext = context;
	}

	public CourseLearnPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public void setLessonSectionItem(LessonSectionItem lessonSectionItem) {
		mLessonSectionItem = lessonSectionItem;
		// Layout runs on every call, and the subclasses shown append children without clearing
		// them.
		onSectionItemLayout();
	}
	
	public LessonSectionItem getLessonSectionItem() {
		return mLessonSectionItem;
	}
	
	public StoreCourse getmStoreCourse() {
		return mStoreCourse;
	}

	public void setmStoreCourse(StoreCourse mStoreCourse) {
		this.mStoreCourse = mStoreCourse;
	}

	public LessonSection getmLessonSection() {
		return mLessonSection;
	}

	public void setmLessonSection(LessonSection mLessonSection) {
		this.mLessonSection = mLessonSection;
	}

	public Lesson getLesson() {
		return mLesson;
	}

	public void setLesson(Lesson mLesson) {
		this.mLesson = mLesson;
	}
	
	protected abstract void onSectionItemLayout();
}
