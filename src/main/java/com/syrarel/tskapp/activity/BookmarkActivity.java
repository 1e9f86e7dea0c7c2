/*
 * Lists the bookmarks of one course, chosen by the position passed in the intent, and lets the
 * user open or delete them. The rows come from the bookmark map of the course's entry in
 * RecordManager.getRecordCourse(), keyed by course id, and are rebuilt in every onResume. A tap
 * turns the bookmark's lesson, section and page ids into indexes and opens CourseLearnActivity
 * there. The delete icon asks for confirmation, sends a delete request and, on success, removes
 * the mark from the record maps and the list. The adapter's notifyDataSetChanged switches between
 * the list and an empty view.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseBookmark;
import com.syrarel.tskapp.util.DateUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends BaseActivity {
	private GenericHeaderView mGenericHeaderView;
	/**
	 * Rows shown by the adapter. Their order follows the HashMap's key iteration, which is not
	 * sorted by date or page.
	 */
	private ArrayList<StoreCourseBookmark> mStoreCourseBookMarks;
	private ListView mBookmarksListView;
	private BookmarksListViewAdapter mBookmarksListViewAdapter;
	private StoreCourse mStoreCourse;
	/**
	 * Position from the intent, -1 if absent. It is passed unchanged to CourseLearnActivity.
	 */
	private int mStoreCoursePosition;
	private View mBookmarksEmptyView;
	/**
	 * Row whose delete dialog opened last, read when that dialog is confirmed.
	 */
	private int mDialogPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmarkactivitylayout);
		
		mStoreCoursePosition = this.getIntent().getIntExtra(
				IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		
		mGenericHeaderView = (GenericHeaderView)findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle("书签列表");
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		mStoreCourseBookMarks = new ArrayList<StoreCourseBookmark>();
		StoreCourseBookmark data = null;
		HashMap<String, StoreCourseBookmark> bookMarkMap = RecordManager
				.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getBookMarks();
		if(bookMarkMap != null){
			Iterator<String> it = bookMarkMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				data = bookMarkMap.get(key);
				mStoreCourseBookMarks.add(data);
			}
		}

		mBookmarksEmptyView = this
				.findViewById(R.id.course_bookmarks_empty_view);
		mBookmarksListView = (ListView) this
				.findViewById(R.id.course_bookmarks_listview);
		mBookmarksListViewAdapter = new BookmarksListViewAdapter();
		mBookmarksListView.setAdapter(mBookmarksListViewAdapter);
		mBookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StoreCourseBookmark bookmark = mStoreCourseBookMarks
						.get(position);

				// Map the bookmark's lesson/section/page ids to their indexes
				int lessonIndex = bookmark.getLesson();
				// Each lookup stops at the first matching lesson and section. A section without
				// pages uses the section index as the page index. A zip course's lesson sections
				// are its pages, so its page is looked up among them.
				int sectionIndex = bookmark.getSection();
				int pageIndex = bookmark.getPage();
				ArrayList<Lesson> courseLesson = mStoreCourse.getCourse()
						.getLessons();
				// The lesson is matched by parsing its string id as an integer. If no lesson
				// matches, the bookmark's raw ids go out unchanged as indexes. If the lesson
				// matches but no section does, only lessonIndex is converted.
				for (int i = 0; i < courseLesson.size(); i++) {
					if (Integer.valueOf(courseLesson.get(i).getId()).intValue() == lessonIndex) {
						lessonIndex = courseLesson.get(i).getIndex();
						ArrayList<LessonSection> sections = courseLesson.get(i)
								.getSections();
						for (int j = 0; j < sections.size(); j++) {
							if (bookmark.getSection() == sections.get(j)
									.getId()) {
								sectionIndex = sections.get(j).getIndex();
								ArrayList<LessonSection> pages = mStoreCourse.isZipCourse() ? sections : sections.get(j)
										.getPages();
								if (pages != null && pages.size() > 0) {
									for (int k = 0; k < pages.size(); k++) {
										if (pageIndex == pages.get(k).getId()) {
											pageIndex = pages.get(k).getIndex();
											break;
										}
									}
								}else{
									pageIndex = sectionIndex;
								}
								break;
							}
						}
						break;
					}
				}

				// Example: a bookmark with lesson 12, section 40 and page 41, where lesson 12 has
				// index 2, section 40 has index 0 and page 41 has index 1, opens lesson 2, section
				// 0, page 1.
				Intent intent = new Intent(BookmarkActivity.this,
						CourseLearnActivity.class);
				intent.putExtra(
						IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
						lessonIndex);
				intent.putExtra(
						IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
						sectionIndex);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, pageIndex);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
						mStoreCoursePosition);
				startActivity(intent);
			}

		});

		// Shows the list or the empty view for the rows loaded above. onResume, which follows
		// onCreate, loads them again.
		mBookmarksListViewAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refilled from the record map each time the activity returns to the front, so the rows
		// match the map then.
		mStoreCourseBookMarks.clear();
		StoreCourseBookmark data = null;
		HashMap<String, StoreCourseBookmark> bookMarkMap = RecordManager
				.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getBookMarks();
		if(bookMarkMap != null){
			Iterator<String> it = bookMarkMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				data = bookMarkMap.get(key);
				mStoreCourseBookMarks.add(data);
			}
		}

		mBookmarksListViewAdapter.notifyDataSetChanged();

	}
	/**
	 * 删除书签
	 * 
	 * @param position
	 * @throws JSONException 
	 */
	private void deleteBookmark(int position) throws JSONException {
		// Sends the bookmark's lesson, section and page ids with the course and user ids as a
		// one-element JSON array. Local records change only when deleteMarks calls
		// onDeleteSuccessed. onDeleteFailed shows a toast and leaves the list as it was. The ids
		// are final so the callback can use them.
		final StoreCourseBookmark mark = mStoreCourseBookMarks.get(position);				
		final int noteLessonIndex = mark.getLesson();
		final int noteSectionIndex = mark.getSection();
		 final int noteLessonPageIndex = mark.getPage();
		int noteCourseIndex = Integer.valueOf(mStoreCourse.getId());
		int noteUserIndex = Integer.valueOf(mUser.getUserID());
		JSONArray data =  new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("courseID", noteCourseIndex);
		obj.put("userID", noteUserIndex);
		obj.put("lessonID", noteLessonIndex);
		obj.put("sectionID", noteSectionIndex);
		obj.put("pageID", noteLessonPageIndex);
		data.put(obj);
		ManagerFactory.managerFactory().courseManager()
		.deleteMarks(new CourseManager.NoteAndBookMarkCallback() {
			
			@Override
			public void onDeleteSuccessed() {
		// The key joins lesson, section and page ids: lesson 3, section 7 and page 12 give
		// "3;7;12".
		RecordManager
				.getRecordCourse()
				.get(Integer.valueOf(mStoreCourse.getId()))
				.removeMark(
						String.format("%d;%d;%d", noteLessonIndex,
								noteSectionIndex, noteLessonPageIndex));
		// The study record may lack this course, so it is checked before the mark is removed there
		// as well.
		if(RecordManager.getStudyRecordCourse().containsKey(
				Integer.valueOf(mStoreCourse.getId())))
		RecordManager
				.getStudyRecordCourse()
				.get(Integer.valueOf(mStoreCourse.getId()))
				.removeMark(
						String.format("%d;%d;%d", noteLessonIndex,
								noteSectionIndex, noteLessonPageIndex));
		// Removes the deleted bookmark's own row, wherever another dialog has moved mDialogPosition.
		mStoreCourseBookMarks.remove(mark);
		mBookmarksListViewAdapter.notifyDataSetChanged();
	}
			
			@Override
			public void onDeleteFailed() {
				Toast.makeText(BookmarkActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
			}
		}, data);		

	}

	/**
	 * Reads rows straight from mStoreCourseBookMarks, and the item id is just the position.
	 */
	private class BookmarksListViewAdapter extends BaseAdapter {
		public BookmarksListViewAdapter() {

		}

		@Override
		public int getCount() {
			return mStoreCourseBookMarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mStoreCourseBookMarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the page's index within its section (a zip course's within its lesson), or the
		 * section index when the section has no pages. Returns 0 when nothing matches. The lesson
		 * is matched by comparing its string id with the bookmark lesson as text.
		 */
		private int getPageIndex(int position) {
			ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
			StoreCourseBookmark bookMark = mStoreCourseBookMarks.get(position);
										
			for (int i = 0; i < lessons.size(); i++) {
				Lesson lesson = lessons.get(i);
				if (lesson.getId().equals(
						bookMark.getLesson() + "")) {
					ArrayList<LessonSection> sections = lesson.getSections();
					for (int j = 0; j < sections.size(); j++) {
						LessonSection section = sections.get(j);
						if (section.getId() == bookMark
								.getSection()) {
						ArrayList<LessonSection> pages = mStoreCourse.isZipCourse() ? sections : section.getPages();
						if(pages == null||pages.size() == 0){
							return section.getIndex();
						}else{
						for(int k = 0;k<pages.size();k++){
							if(pages.get(k).getId()==bookMark.getPage()){
								return pages.get(k).getIndex();
							}
						}
						}break;
					}
				}
				break;
			}
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call and gives it the position that its delete icon
			// reports.
			BookmarksListViewItem view = new BookmarksListViewItem(
					BookmarkActivity.this);

			StoreCourseBookmark bookmark = mStoreCourseBookMarks.get(position);
			int index = getPageIndex(position);
			String dateString = DateUtil.toDateString(bookmark.getDate());

			// The title is the bookmark text, its date and a 1-based page number, so page index 0
			// shows as 1. The page string resource needs one integer placeholder after the "%s "
			// prefix that the date fills.
			view.setTitle(String.format("%s %s",bookmark.getText(), String.format(
					"%s "+BookmarkActivity.this.getResources().getString(
							R.string.course_menu_bookmarks_page_number),
					dateString, index + 1)));
			view.setPosition(position);
			view.setOnDeleteListener(new OnDeleteListener() {
				@Override
				public void onDelete(View v, int position) {
					// Kept in a field because the dialog's button runs later. Opening another
					// row's dialog overwrites it.
					mDialogPosition = position;

					AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
					builder.setMessage(R.string.course_menu_bookmarks_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A JSONException while building the request is only logged,
									// so no request is sent and the row stays.
									try {
										deleteBookmark(mDialogPosition);
									} catch (JSONException e) {										
										e.printStackTrace();
									}								
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.create().show();
				}

			});
			return view;
		}

		/**
		 * Each call chooses between the list and the empty view by row count, changing a
		 * visibility only when it differs, then lets the base class refresh the rows.
		 */
		@Override
		public void notifyDataSetChanged() {
			if (getCount() > 0) {
				if (mBookmarksEmptyView.getVisibility() != View.GONE) {
					mBookmarksEmptyView.setVisibility(View.GONE);
				}
				if (mBookmarksListView.getVisibility() != View.VISIBLE) {
					mBookmarksListView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mBookmarksEmptyView.getVisibility() != View.VISIBLE) {
					mBookmarksEmptyView.setVisibility(View.VISIBLE);
				}
				if (mBookmarksListView.getVisibility() != View.GONE) {
					mBookmarksListView.setVisibility(View.GONE);
				}
			}
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Row view that inflates its layout into itself and reports delete taps with the position set
	 * by the adapter.
	 */
	private class BookmarksListViewItem extends LinearLayout {
		private int mPosition;
		private TextView mTitleTextView;
		private ImageView mDeleteImageView;
		private OnDeleteListener mOnDeleteListener;

		public BookmarksListViewItem(Context context) {
			super(context);
			initView(context);

		}

		public BookmarksListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);

		}

		private void initView(Context context) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the root attaches the inflated layout as a child of this
			// LinearLayout.
			View view = inflater.inflate(
					R.layout.coursemenuactivity_bookmarklistview_item, this);
			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);
			mDeleteImageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// With no listener set, taps on the delete icon do nothing.
					if (mOnDeleteListener != null) {
						mOnDeleteListener.onDelete(BookmarksListViewItem.this,
								mPosition);
					}
				}
			});
		}

		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}

		public void setPosition(int position) {
			this.mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener l) {
			this.mOnDeleteListener = l;
		}

	}

	/**
	 * Callback from a row's delete icon to the adapter, carrying the row view and its list
	 * position.
	 */
	private interface OnDeleteListener {
		void onDelete(View v, int position);
	}
}
