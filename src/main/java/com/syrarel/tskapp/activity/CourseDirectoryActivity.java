/*
 * Lists the entries of one lesson of a stored course and opens the learning screen for the entry
 * tapped. The course, lesson and section positions arrive as intent extras. For zip courses the
 * rows are the lesson's sections; otherwise they are the pages of the chosen section, held in the
 * same list. Each row reads its completion, score and study time from RecordManager's record map,
 * and onResume refreshes the list so these are read again after returning from learning.
 */
package com.syrarel.tskapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseDirectoryActivity extends BaseActivity
{

	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private ListView mDiretoryListView;
	private DiretoryListViewAdapter mDiretoryListViewAdapter;

	private int mStoreCoursePosition;
	/**
	 * Positions read from the intent, -1 when missing; both are forwarded unchanged with every row
	 * click.
	 */
	private int mLessonPosition;
	private int mSectionPostion;
	/**
	 * Row data for the adapter: the lesson's sections for zip courses, or the chosen section's
	 * pages otherwise.
	 */
	private ArrayList<LessonSection> mLessonSections;
	/**
	 * Notes of the current lesson keyed by page; when two notes share a page, the later one in the
	 * list replaces the earlier.
	 */
	private HashMap<Integer, StoreCourseNote> mLessonNotes;
	private StoreCourse mStoreCourse;
	private Lesson mLesson;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to run before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedirectoryactivity);

		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
		mLessonPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, -1);
		mSectionPostion = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		// 获得课程的当前课
		mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		// 获得课程的当前课的节
		mLessonSections = mLesson.getSections();
		// 非zip课程改为取当前节的页
		if (!mStoreCourse.isZipCourse())
		{
			// The page list replaces the section list, so from here on every row and every click
			// position refers to a page of the section at mSectionPostion.
			mLessonSections = mLessonSections.get(mSectionPostion).getPages();
		}
		mLessonNotes = new HashMap<Integer, StoreCourseNote>();

		HashMap<Integer, ArrayList<StoreCourseNote>> storeNotes = mStoreCourse.getNotes();

		if (storeNotes != null)
		{
			// Notes are grouped by lesson position; a missing map or a missing group leaves the
			// note map empty.
			ArrayList<StoreCourseNote> note = storeNotes.get(mLessonPosition);
			if (note != null)
			{
				for (StoreCourseNote storeCourseNote : note)
				{
					int page = storeCourseNote.getPage();
					mLessonNotes.put(page, storeCourseNote);
				}
			}
		}
		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(mLesson.getTitle());
		mDiretoryListView = (ListView) findViewById(R.id.course_directory_listview);
		mDiretoryListViewAdapter = new DiretoryListViewAdapter();
		// 显示当前课的节（非zip课程为当前节的页）
		mDiretoryListView.setAdapter(mDiretoryListViewAdapter);

		mDiretoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(CourseDirectoryActivity.this, CourseLearnActivity.class);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, mLessonPosition);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, mSectionPostion);
				// The tapped row index is sent as the page position, together with the unchanged
				// course, lesson and section positions.
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The refresh makes each visible row call setLessonSection again, which reads completion,
		// score and study time anew from the record map.
		if (mDiretoryListViewAdapter != null)
			mDiretoryListViewAdapter.notifyDataSetChanged();
	}

	private class DiretoryListViewAdapter extends BaseAdapter
	{

		public DiretoryListViewAdapter()
		{
			super();
		}

		@Override
		public int getCount()
		{
			// 当前课程选择的课的节的数量
			return mLessonSections.size();
		}

		@Override
		public Object getItem(int position)
		{
			// 当前课程选择的课的节
			return mLessonSections.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LessonSection lessonSection = mLessonSections.get(position);
			DiretoryListViewItem itemView = null;
			// Recycled rows are reused as they are, so setLessonSection must reset everything it
			// may have set for an earlier row.
			if (convertView == null)
			{
				itemView = new DiretoryListViewItem(CourseDirectoryActivity.this);
			}
			else
			{
				itemView = (DiretoryListViewItem) convertView;
			}
			itemView.setLessonSection(lessonSection);
			return itemView;
		}
	}

	private class DiretoryListViewItem extends LinearLayout
	{
		private TextView mStudyTimeTextView;
		private ImageView mRecordImageView;
		private TextView mDescriptionTextView;
		private TextView mScoreTextView;

		private LessonSection mLessonSection;
		private Context mContext;

		public DiretoryListViewItem(Context context)
		{
			super(context);
			mContext = context;
			initView();
		}

		public DiretoryListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mContext = context;
			initView();
		}

		private void initView()
		{
			LayoutInflater layoutInflater = null;
			View view = null;

			layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this as root attaches the item layout inside the LinearLayout, so the
			// child views are looked up under the returned view.
			view = layoutInflater.inflate(R.layout.coursedirectoryactivity_directorylistview_item, this);
			mStudyTimeTextView = (TextView) view.findViewById(R.id.listview_time_textview);
			mRecordImageView = (ImageView) view.findViewById(R.id.listview_record_imageview);
			mDescriptionTextView = (TextView) view.findViewById(R.id.listview_description_textview);
			mScoreTextView = (TextView) view.findViewById(R.id.score_textview);
		}

		public void setLessonSection(LessonSection lessonSection)
		{
			mLessonSection = lessonSection;
			mDescriptionTextView.setText(lessonSection.getTitle());
			// Hidden first because a recycled row may still show the mark from a previous entry;
			// it becomes visible again only for a completed page.
			mRecordImageView.setVisibility(View.INVISIBLE);

			// 获得某一课
			int lessonID = Integer.valueOf(mStoreCourse.getCourse().getLessons().get(mLessonPosition).getId());

			// 获得某一节
			int sectionID = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getSections().get(mSectionPostion).getId();
			
			// 获得某一页
			int pageID = lessonSection.getId();

			// initPage gets the same course, lesson, section and page ids that the chained lookup
			// below uses to reach this row's Page. lessonID and sectionID come from the activity's
			// lesson and section positions, and pageID comes from this row's entry.
			RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID, sectionID, pageID);

			// 取出课程章节页等Map对象
			HashMap<Integer, Course> RecordCourse = RecordManager.getRecordCourse();

			// The record map is nested by id: course id, then lesson id, then section id, then
			// page id.
			Page page = RecordCourse.get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID).getSections().get(sectionID).getPages().get(pageID);

			// A complete value of 1 marks the page as done and shows the record image.
			if (page.getComplete() == 1)
				mRecordImageView.setVisibility(View.VISIBLE);

			// Only practice sections show a score, in green with the 分 suffix; other rows get gray
			// placeholder text.
			if (lessonSection.isIsPracticeSection())
			{
				mScoreTextView.setTextColor(getResources().getColor(R.color.green_tsk));
				mScoreTextView.setText(page.getScore() + "分");
			}
			else
			{
				mScoreTextView.setTextColor(Color.rgb(85, 85, 85));
				mScoreTextView.setText("暂未统计");
			}

			// The page's stored study time is formatted by TimeUtil.secondToString.
			mStudyTimeTextView.setText(TimeUtil.secondToString(page.getPageStudyTime()));
		}
	}
}
