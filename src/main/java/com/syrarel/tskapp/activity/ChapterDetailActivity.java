/*
 * Shows one lesson of a stored course as a list of its sections, with a grid of page cells in each
 * row. The course and lesson are chosen by two position extras in the launching intent and looked
 * up through the course manager. init then builds mArrayList, one list of empty placeholder maps
 * per section, whose size sets that row's cell count. ListViewAdapter fills each row from the
 * lesson model and from progress records in RecordManager, and passes the row's placeholder list
 * and section to a GridViewAdapter. Tapping a cell's control layout opens CourseLearnActivity at
 * that section and page, and onResume rebinds the rows so the records are read again.
 */
package com.syrarel.tskapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.TimeUtil;
import com.syrarel.tskapp.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView mCourseNameTextView;
	private TextView mChapterNameTextView;
	private ListView mSectionListView;
	
	private StoreCourse mStoreCourse;
	private Lesson mLesson;
	/**
	 * Shared by every grid cell: GridViewAdapter.getView overwrites it with the page it is
	 * binding, so it only holds a meaningful value during that call.
	 */
	private LessonSection mCurrentPage;
	/**
	 * Same list as mLesson.getSections(); updateView indexes it by row position to get section ids
	 * and the practice flag.
	 */
	private ArrayList<LessonSection> mLessonSections;
	
	/**
	 * Number of section rows; init sets it before initData reads it as its loop bound.
	 */
	private int mSectionSize;
	private int mStoreCoursePosition;
	private int mLessonPosition;
	
	/**
	 * One entry per section row, each holding one empty map per grid cell, so only the inner list
	 * sizes matter to the adapters.
	 */
	private ArrayList<ArrayList<HashMap<String,Object>>> mArrayList;
	private ListViewAdapter mListViewAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapterdetailactivity);
		this.init();
	}
	
	public void init(){
		this.mCourseNameTextView = (TextView)this.findViewById(R.id.course_name);
		this.mChapterNameTextView = (TextView)this.findViewById(R.id.chapter_name);
		this.mSectionListView = (ListView)this.findViewById(R.id.section_listview);
		
		Intent intent = getIntent();
		// Both positions index the course manager's stored courses and that course's lesson list;
		// the same two values are forwarded unchanged when a page is opened.
		this.mStoreCoursePosition = intent.getIntExtra(
				IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
		this.mLessonPosition = intent
				.getIntExtra(
						IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
						-1);
		mStoreCourse = ManagerFactory
				.managerFactory()
				.courseManager()
				.getMyStoreCourse(this.mStoreCoursePosition);
		mLessonSections = mStoreCourse.getCourse().getLessons()
				.get(this.mLessonPosition).getSections();
		mLesson = mStoreCourse.getCourse().getLessons()
				.get(this.mLessonPosition);
		mCourseNameTextView.setText(this.mStoreCourse.getTitle());
		mChapterNameTextView.setText(this.mStoreCourse.getCourse().getLessons()
				.get(this.mLessonPosition).getTitle());
		

		this.mSectionSize = mLesson.getSections().size();
		initData();
		// The adapter takes its reference to mArrayList in its constructor, so initData has to run
		// first.
		this.mListViewAdapter = new ListViewAdapter(this);
		this.mSectionListView.setAdapter(mListViewAdapter);
		this.mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});
		
	}
	
	/**
	 * Builds one placeholder list per section. For a non-zip course a row gets one map per page of
	 * that section; for a zip course every row gets one map per section of the lesson. Example: a
	 * lesson with 3 sections whose first has 5 pages gives a first list of 5 maps normally, but of
	 * 3 maps for a zip course.
	 */
	private void initData() {
		this.mArrayList = new ArrayList<ArrayList<HashMap<String, Object>>>();
		ArrayList<HashMap<String, Object>> arrayListForEveryGridView;
		ArrayList<LessonSection> pages;
		for (int i = 0; i < this.mSectionSize; i++) {
			arrayListForEveryGridView = new ArrayList<HashMap<String, Object>>();
			if (mStoreCourse.isZipCourse()) {
				pages = mLesson.getSections();
			} else {
				pages = mLesson.getSections().get(i).getPages();
			}
			for (int j = 0; j < pages.size(); j++) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				arrayListForEveryGridView.add(hashMap);
			}
			this.mArrayList.add(arrayListForEveryGridView);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Rebinding the rows re-reads study time, scores and page completion from RecordManager,
		// so progress recorded while the activity was in the background is shown.
		if (mListViewAdapter != null) {
			mListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds one row per section: study time, score text, section name with an alternating
	 * background, and the nested page grid.
	 */
	public class ListViewAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<ArrayList<HashMap<String, Object>>> mList;
		
		public ListViewAdapter(Context context){
			this.mList = mArrayList;
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Fills one row from the section at this position. The record section is looked up by
		 * store-course id, then lesson id, then section id, and any exception along that chain
		 * leaves _section null, which the steps below treat as no progress, e.g. a study time of
		 * 0.
		 */
		private void updateView(TextView sectionStudyTimeTextView,
				TextView sectionScoreYesTextView,
				TextView sectionScoreNoTextView,
				NoScrollGridView pageGridView,TextView sectionNameTextView,
				RelativeLayout controlBackgroundLayout,
				int position){
			ArrayList<HashMap<String, Object>> arrayListForEveryGridView = this.mList
					.get(position);
			Section _section = null;
			try{
				_section = RecordManager.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId())).getLessons()
						.get(Integer.valueOf(mLesson.getId())).getSections()
						.get(mLessonSections.get(position).getId());
			}catch(Exception e){
				
			}

			if(sectionStudyTimeTextView != null){
				sectionStudyTimeTextView.setText(_section == null ? TimeUtil.timeToString(0l) : TimeUtil.timeToString(_section.getStudyTime()));
			}
		
			// A completion status of 1 shows the yes score view, anything else the no view.
			// Practice sections show their recorded score with the 分 suffix, so a score of 80
			// shows 80分. Other sections show a fixed 100分 when complete and 0分 otherwise, and a
			// practice section with no record shows 0分.
			if(_section != null && _section.getCompletionstatus() == 1){
				sectionScoreNoTextView.setVisibility(View.GONE);
				sectionScoreYesTextView.setVisibility(View.VISIBLE);
				if (mLessonSections.get(position).isIsPracticeSection()) {
					sectionScoreYesTextView.setText(_section.getSectionScore() + "分");
				}else{
					sectionScoreYesTextView.setText("100分");
				}
				
			}else{
				sectionScoreNoTextView.setVisibility(View.VISIBLE);
				sectionScoreYesTextView.setVisibility(View.GONE);
				if (mLessonSections.get(position).isIsPracticeSection()) {
					sectionScoreNoTextView.setText((_section == null ? 0 : _section.getSectionScore()) + "分");
				}else{
					sectionScoreNoTextView.setText("0分");
				}
				
			}
			
			if(pageGridView != null){
				// Row views are recycled, so a grid that already has an adapter is pointed at this
				// row's placeholder list and section and refreshed, instead of getting a new
				// adapter.
				if(pageGridView.getAdapter() == null){
					GridViewAdapter gridViewAdapter = new GridViewAdapter(mContext, arrayListForEveryGridView,
							mLesson.getSections().get(position));
					pageGridView.setAdapter(gridViewAdapter);
				}else{
					((GridViewAdapter)pageGridView.getAdapter()).setSection(arrayListForEveryGridView, mLesson.getSections().get(position));
					((GridViewAdapter)pageGridView.getAdapter()).notifyDataSetChanged();
				}

			}
			
			
			if(sectionNameTextView != null){
				sectionNameTextView.setText(mLesson.getSections().get(position).getTitle());
				
				// Odd rows get a light grey (243, 243, 243) and even rows white, so row 0 is white
				// and row 1 is grey.
				if(position%2 == 1)
				controlBackgroundLayout.setBackgroundColor(Color.rgb(243, 243, 243));
				else
				controlBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.white));
				
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The row layout is inflated once and then reused; its child views are looked up again
			// on each call rather than cached.
			if(convertView == null){
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.section_item, null,false);
			}
			
			this.updateView((TextView)convertView.findViewById(R.id.section_study_time), (TextView)convertView.findViewById(R.id.section_score_yes),
					(TextView)convertView.findViewById(R.id.section_score_no), 
					(NoScrollGridView)convertView.findViewById(R.id.page_gridview), (TextView)convertView.findViewById(R.id.section_name),
					(RelativeLayout)convertView.findViewById(R.id.control_background_layout),position);
			
			return convertView;
		}
		
	}
	
	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Shows the pages of one section as grid cells. The cell count comes from the placeholder
	 * list, and the page data comes from mSection.getPages() at the same index.
	 */
	public class GridViewAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<HashMap<String,Object>> mList;
		private LessonSection mSection;
		
		public GridViewAdapter(Context context, ArrayList<HashMap<String,Object>> arrayList, LessonSection section){
			this.mContext = context;
			mList = arrayList;
			mSection = section;
		}
		
		/**
		 * Used when a recycled row's grid is rebound; the caller calls notifyDataSetChanged
		 * afterwards to redraw it.
		 */
		public void setSection(ArrayList<HashMap<String,Object>> list,LessonSection section){
			this.mList = list;
			mSection = section;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// ViewHolder keeps the cell's child views in the view tag on first inflation, so
			// recycled cells skip findViewById.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.page_gridview_item, null, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.page_imageview);
				holder.pageTextView1 = (TextView)convertView.findViewById(R.id.page_textview1);
				holder.pageTextView2 = (TextView)convertView.findViewById(R.id.page_textview2);
				holder.listenerControlLayout = (LinearLayout)convertView.findViewById(R.id.listener_control_layout);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(mList != null){
				// The page is taken from the section model at the cell's index while getCount uses
				// the placeholder list, so each cell index must exist in the section's page list.
				mCurrentPage = mSection.getPages() == null? null : mSection.getPages().get(position);
			if (mCurrentPage != null) {
				if(holder.imageView !=null){
					// A record page with complete equal to 1 gets the done_ variant of its type's
					// icon, otherwise the plain one.
					if (RecordManager.getRecordCourse()
							.get(Integer.valueOf(mStoreCourse.getId())).getLessons()
							.get(Integer.valueOf(mLesson.getId())).getSections()
							.get(mSection.getId()).getPages()
							.get(mCurrentPage.getId()).getComplete() == 1) {
						// Types 3, 6 and 4 each select their own drawable, and any other type
						// falls back to the one used for 3.
						switch (mCurrentPage.getType()) {
						case 3: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.done_pic));
						}
							break;
						case 6: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.done_exercise));
						}
							break;
						case 4: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.done_video));
						}
							break;
						default: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.done_pic));
						}
							break;
						}
					} else {
						switch (mCurrentPage.getType()) {
						case 3: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pic));
						}
							break;
						case 6: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.exercise));
						}
							break;
						case 4: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.video));
						}
							break;
						default: {
							holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pic));
						}
							break;
						}
					}
				}
				
				// Practice pages show a progress/total pair, progress from getmProgress and total
				// as the number of items, e.g. 2 and 5 appear as 2/5. Other pages hide both
				// numbers and the slash view.
				if(mCurrentPage.isIsPracticeSection()){
					holder.pageTextView1.setVisibility(View.VISIBLE);
					if (holder.pageTextView1 != null && mCurrentPage != null)
						holder.pageTextView1.setText(String.valueOf(mCurrentPage.getmProgress()));
					if(holder.pageTextView2 != null && mCurrentPage != null  && mCurrentPage.isIsPracticeSection())
						holder.pageTextView2.setText(String.valueOf(mCurrentPage.getItems().size()));
					holder.pageTextView2.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.page_textview_slash).setVisibility(View.VISIBLE);
				}else{
					holder.pageTextView1.setVisibility(View.GONE);
					holder.pageTextView2.setVisibility(View.GONE);
					convertView.findViewById(R.id.page_textview_slash).setVisibility(View.GONE);
				}
				
				if(holder.listenerControlLayout != null){
					// Each bind replaces the previous listener, so a recycled cell opens the page
					// it now shows. position is captured at bind time, while mSection is read from
					// the adapter when the tap happens.
					holder.listenerControlLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChapterDetailActivity.this, CourseLearnActivity.class);
							intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
							intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, mLessonPosition);
							// The section is passed by its own index value and the page by its
							// cell position in the grid.
							intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, mSection.getIndex());
							intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, position);
							startActivity(intent);
	
						}
					});
				}
				
			}
			}
			return convertView;
		}
		
		/**
		 * Child views of one grid cell, kept as the cell view's tag.
		 */
		private class ViewHolder{
			ImageView imageView;
			TextView pageTextView1;
			TextView pageTextView2;
			LinearLayout listenerControlLayout;
		}
		
	}
	
}
