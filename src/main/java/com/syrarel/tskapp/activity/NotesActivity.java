/*
 * Lists the notes saved for one course and lets the user open or delete them. The course is
 * fetched from courseManager by the position extra. Its notes are copied from
 * RecordManager.getRecordCourse(), keyed by course id, into mStoreCourseNotes in onCreate and
 * again in every onResume. Tapping a row turns the note's lesson, section and page ids into
 * indexes and starts CourseLearnActivity. The delete icon asks for confirmation, sends a JSON
 * payload to courseManager.deleteNotes and, on success, removes the note from both record maps and
 * from the list. The adapter's notifyDataSetChanged switches between the list and the empty view.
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
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * 课程的笔记列表
 * 
 */

public class NotesActivity extends BaseActivity {
	private StoreCourse mStoreCourse;

	/**
	 * Defaults to -1 when the extra is absent. The same value selects the course here and is
	 * forwarded to CourseLearnActivity.
	 */
	private int mStoreCoursePosition;
	private View mNotesEmptyView;

	private GenericHeaderView mGenericHeaderView;

	// 笔记ListView
	private ListView mNotesListView;
	private NotesListViewAdapter mNotesListViewAdapter;

	private ArrayList<StoreCourseNote> mStoreCourseNotes;
	/**
	 * Holds the row whose delete dialog opened last, read when the confirm button is pressed.
	 */
	private int mDialogPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notesactivitylayout);

		//获取传递过来的课程位置
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra(
				IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);

		mStoreCourse = ManagerFactory
				.managerFactory()
				.courseManager()
				.getMyStoreCourse(mStoreCoursePosition);

		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle("笔记列表");
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mNotesEmptyView = findViewById(R.id.course_notes_empty_view);
		mStoreCourseNotes = new ArrayList<StoreCourseNote>();

		// The notes come from a HashMap, so the order of the list follows the map's iteration
		// order, not the order the notes were saved.
		HashMap<String, StoreCourseNote> storeCourseNotes = RecordManager
				.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getNotes();

		// 得到笔记的数据
		if (storeCourseNotes != null) {
			Iterator<String> storeCourseNotesIterator = storeCourseNotes
					.keySet().iterator();
			while (storeCourseNotesIterator.hasNext()) {
				String key = storeCourseNotesIterator.next();
				mStoreCourseNotes.add(storeCourseNotes.get(key));
			}
		}
		mNotesListView = (ListView) findViewById(R.id.course_notes_listview);
		mNotesListViewAdapter = new NotesListViewAdapter();

		mNotesListView.setAdapter(mNotesListViewAdapter);
		mNotesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The note stores lesson, section and page ids, which this loop turns into
						// the indexes passed to CourseLearnActivity. Example: lesson "12" at index
						// 0, section 34 at index 2 with no pages gives lesson 0, section 2, page
						// 2. A zip course's page is such a section: its page is looked up among the
						// lesson's sections. When no lesson matches, all three stay as raw ids.
						// When the page id is not found, the page stays a raw id.
						StoreCourseNote storeCourseNote = mStoreCourseNotes
								.get(position);
						int courseLesson = storeCourseNote.getLesson();
						int courseLessonSection = storeCourseNote.getSection();
						int courseLessonPage = storeCourseNote.getPage();
						ArrayList<Lesson> lessons = mStoreCourse.getCourse()
								.getLessons();
						// 将笔记中的课时、章节、页面 ID 转换为对应的索引
						for (int i = 0; i < lessons.size(); i++) {
							Lesson lesson = lessons.get(i);
							// Integer.valueOf is unboxed for the comparison with an int, so the
							// ids are compared by value.
							if (Integer.valueOf(lesson.getId()) == courseLesson) {
								courseLesson = lesson.getIndex();

								ArrayList<LessonSection> lessonSections = lesson
										.getSections();
								for (int j = 0; j < lessonSections.size(); j++) {
									LessonSection section = lessonSections
											.get(j);
									if (storeCourseNote.getSection() == section
											.getId()) {
										courseLessonSection = section.getIndex();
										ArrayList<LessonSection> lessonPages = mStoreCourse.isZipCourse() ? lessonSections : section
												.getPages();
										if (lessonPages != null
												&& lessonPages.size() > 0) {
											for (int k = 0; k < lessonPages
													.size(); k++) {
												LessonSection page = lessonPages
														.get(k);
												if (courseLessonPage == page
														.getId()) {
													courseLessonPage = page
															.getIndex();
													break;
												}
											}
											// The section search stops after the pages are
											// scanned, whether or not the page id matched.
											break;
										} else {
											courseLessonPage = courseLessonSection;
											break;
										}

									}
								}
								// Only the first lesson whose id matches is used.
								break;
							}
						}

						Intent intent = new Intent(NotesActivity.this,
								CourseLearnActivity.class);
						intent.putExtra(
								IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT,
								courseLessonPage);
						intent.putExtra(
								IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT,
								courseLessonSection);
						intent.putExtra(
								IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT,
								courseLesson);

						// The course position is forwarded so that CourseLearnActivity opens the
						// same course from courseManager.
						intent.putExtra(
								IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT,
								mStoreCoursePosition);
						startActivity(intent);

					}
				});

		// Sets the empty-view or list visibility before the first layout, based on the notes
		// loaded above.
		mNotesListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns null when no lesson id matches; setLesson then leaves the lesson text as inflated.
	 */
	private Lesson getLesson(int id) {
		ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
		for (int i = 0; i < lessons.size(); i++) {
			Lesson lesson = lessons.get(i);
			if (Integer.valueOf(lesson.getId()) == id) {
				return lesson;
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared and rebuilt from the record map, so notes added or removed by other
		// screens show up when this one resumes.
		mStoreCourseNotes.clear();
		HashMap<String, StoreCourseNote> storeCourseNotes = RecordManager
				.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getNotes();
		if (storeCourseNotes != null) {
			Iterator<String> storeCourseNotesIterator = storeCourseNotes
					.keySet().iterator();
			while (storeCourseNotesIterator.hasNext()) {
				String key = storeCourseNotesIterator.next();
				mStoreCourseNotes.add(storeCourseNotes.get(key));
			}
		}
		mNotesListViewAdapter.notifyDataSetChanged();
	}

	private class NotesListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mStoreCourseNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return mStoreCourseNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Gives the zero-based page index used in a row's label. The lesson is matched by
		 * comparing its string id with the note's lesson plus "", for example "12" against 12. It
		 * returns the section index when the section has no pages, and 0 when the lesson, section
		 * or page is not found. A page with id 7 at index 3 returns 3, and the label shows 4.
		 */
		private int getPageIndex(int position) {
			ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
			StoreCourseNote note = mStoreCourseNotes.get(position);
			for (int i = 0; i < lessons.size(); i++) {
				Lesson lesson = lessons.get(i);
				if (lesson.getId().equals(note.getLesson() + "")) {
					ArrayList<LessonSection> sections = lesson.getSections();
					for (int j = 0; j < sections.size(); j++) {
						LessonSection section = sections.get(j);
						if (section.getId() == note.getSection()) {
							ArrayList<LessonSection> pages = mStoreCourse.isZipCourse() ? sections : section.getPages();
							if (pages == null || pages.size() == 0) {
								return section.getIndex();
							}
							for (int k = 0; k < pages.size(); k++) {
								LessonSection page = pages.get(k);
								if (page.getId() == note.getPage()) {
									return page.getIndex();
								}
							}
							break;
						}
					}
					break;
				}
			}
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new item view is built for every row, and convertView is not reused.
			NotesListViewItem itemView = new NotesListViewItem(NotesActivity.this);

			StoreCourseNote storeCourseNote = mStoreCourseNotes.get(position);

			int index = getPageIndex(position);

			// The row title is the note text followed by the page-number resource formatted with
			// index + 1.
			itemView.setTitle(String.format("%s %s", storeCourseNote.getText(),
					String.format(NotesActivity.this.getResources().getString(R.string.course_menu_notes_page_number),
					(index + 1))));

			itemView.setLesson(storeCourseNote.getLesson());
			itemView.setPosition(position);

			itemView.setOnDeleteListener(new OnDeleteListener() {

				@Override
				public void onDelete(View v, int position) {
					// The position is stored in a field because the dialog's confirm listener runs
					// later and reads it from there.
					mDialogPosition = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NotesActivity.this);
					builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									try {
										// A JSONException from building the payload is only
										// printed; the note stays in the list.
										deleteNote(mDialogPosition);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					builder.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
			return itemView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Visibility is changed only when it differs, before the base class notifies the
			// ListView.
			if (getCount() > 0) {
				if (mNotesEmptyView.getVisibility() != View.GONE) {
					mNotesEmptyView.setVisibility(View.GONE);
				}
				if (mNotesListView.getVisibility() != View.VISIBLE) {
					mNotesListView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mNotesEmptyView.getVisibility() != View.VISIBLE) {
					mNotesEmptyView.setVisibility(View.VISIBLE);
				}
				if (mNotesListView.getVisibility() != View.GONE) {
					mNotesListView.setVisibility(View.GONE);
				}
			}
			super.notifyDataSetChanged();
		}

	}

	private class NotesListViewItem extends LinearLayout {

		private ImageView mDeleteImageView;

		private TextView mTitleTextView;
		private TextView mLessonTextView;
		private int mPosition;

		private OnDeleteListener mOnDeleteListener;

		public NotesListViewItem(Context context) {
			super(context);
			initView(context);
		}

		public NotesListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(
					R.layout.coursemenuactivity_notelistview_item, this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mLessonTextView = (TextView) view
					.findViewById(R.id.listview_lesson_textview);
			mDeleteImageView = (ImageView) view
					.findViewById(R.id.listview_setting_hotline);

			// The delete icon forwards this item and its stored position to the listener set
			// through setOnDeleteListener.
			mDeleteImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnDeleteListener != null) {
						mOnDeleteListener.onDelete(NotesListViewItem.this, mPosition);
					}
				}
			});
		}

		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}

		public void setLesson(int id) {
			Lesson lesson = getLesson(id);
			if (lesson != null) {
				mLessonTextView.setText(lesson.getTitle());
			}
		}

		public void setPosition(int position) {

			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
			mOnDeleteListener = onDeleteListener;
		}
	}

	private interface OnDeleteListener {

		void onDelete(View view, int position);
	}

	private void deleteNote(int position) throws JSONException {
		final StoreCourseNote storeCourseNote = mStoreCourseNotes.get(position);
		final int lesson = storeCourseNote.getLesson();
		final int section = storeCourseNote.getSection();
		final int page = storeCourseNote.getPage();

		// The course id is stored as a string and parsed here; Integer.valueOf throws
		// NumberFormatException for non-numeric text.
		int courseId = Integer
				.valueOf(mStoreCourse.getId());
		JSONArray data = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		// The payload is a one-element JSONArray holding the course id, mUser's user id and the
		// note's lesson, section and page ids.
		jsonObject.put("courseID", courseId);
		jsonObject.put("userID", Integer.valueOf(mUser.getUserID()));
		jsonObject.put("lessonID", lesson);
		jsonObject.put("sectionID", section);
		jsonObject.put("pageID", page);
		data.put(jsonObject);

		ManagerFactory
				.managerFactory()
				.courseManager()
				.deleteNotes(new CourseManager.NoteAndBookMarkCallback() {

					@Override
					public void onDeleteSuccessed() {
						// The record key is built as "lesson;section;page", so lesson 12, section
						// 34 and page 5 give "12;34;5".
						RecordManager
								.getRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.removeNote(
										String.format("%d;%d;%d", lesson,
												section, page));
						// The study record is only updated when it already has an entry for this
						// course.
						if (RecordManager.getStudyRecordCourse().containsKey(
								Integer.valueOf(mStoreCourse.getId()))) {
							RecordManager
									.getStudyRecordCourse()
									.get(Integer.valueOf(mStoreCourse.getId()))
									.removeNote(
											String.format("%d;%d;%d", lesson,
													section, page));
						}
						// The deleted note's own row is removed, not the one mDialogPosition
						// names when the callback arrives.
						mStoreCourseNotes.remove(storeCourseNote);
						// Refreshing shows the empty view once the last note is gone.
						mNotesListViewAdapter.notifyDataSetChanged();
					}

					@Override
					public void onDeleteFailed() {
						// On failure the list and both record maps stay unchanged, and only a
						// short toast appears.
						Toast.makeText(NotesActivity.this, "删除失败！",
								Toast.LENGTH_SHORT).show();
					}
				}, data);
	}
}
