package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.Glossary;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIRolePlayDialog;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.model.LessonNoteTextItem;
import com.syrarel.tskapp.model.LessonOptionTestItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.LessonStatementTestItem;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreCourseBookmark;
import com.syrarel.tskapp.model.StoreCourseNote;
import com.syrarel.tskapp.model.StoreCourseRecord;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Question;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.test.TestRecorder;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.StyleUtil;
import com.syrarel.tskapp.view.CourseLearnPageItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIPracticeItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.tskapp.view.CourseLearnPageView;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CourseLearnActivity extends BaseActivity
{
	/**
	 * Request codes that onActivityResult tells apart: a directory pick jumps to a page, an
	 * option-test result turns to the next page, and a full-screen video result resumes an inline
	 * video item.
	 */
	private static final int COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST = 0;
	private static final int COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST = 1;
	private static final int COURSE_LEARN_ACTIVITY_VIDEO_REQUEST = 2;

	/**
	 * Thresholds in pixels for FlingGestureDetector: a drag turns the page only when it moves more
	 * than 50 sideways while drifting no more than 20 vertically, so a drag from x=300 to x=240
	 * with 10 px of drift goes to the next page.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 20;

	/**
	 * Fed from dispatchTouchEvent, not from a view's touch listener, so page-turn drags are seen
	 * before the scroll view and page items get the event.
	 */
	private GestureDetector mGestureDetector;

	private StoreCourse mStoreCourse;

	/**
	 * Position of the course in the course manager's list, taken from the intent and passed
	 * unchanged to every child activity this screen starts.
	 */
	private int mStoreCoursePosition;

	private Lesson mLesson;
	/**
	 * Index into the course's lessons; mCurrentLessonSectionIndex falls back to it when the intent
	 * carries no section index.
	 */
	private int mLessonPosition;
	private int mCurrentLessonSectionIndex;
	/**
	 * Zero-based index into mPages of the page on screen; only the page-turn methods and the
	 * directory result change it, and onDestroy saves it.
	 */
	private int mPageIndex;
	private ArrayList<LessonSection> mLessonSections;
	/**
	 * For a normal course these are the pages of the current section; for a zip course they are
	 * the lesson's sections themselves, so each section is shown as one page.
	 */
	private ArrayList<LessonSection> mPages;
	/**
	 * Note record for the page on screen, or null; set when a note is created or loaded on a page
	 * turn, and the code that leaves a page writes the edited text into it or deletes an empty
	 * note before clearing it.
	 */
	private StoreCourseNote mStoreCourseNote;
	private MediaPlayer mVideoPlayer;
	/**
	 * Playback position to seek to once the player is prepared; -1 means none, and a value of 0 or
	 * more makes onResume reopen the video controls.
	 */
	private int mVideoPlayerLastPosition;
	private Timer mVideoPlayerTimer;
	private Handler mVideoPlayerHandler;
	/**
	 * True while the user drags the video seek bar, so the timer handler does not move the bar
	 * under the finger and dispatchTouchEvent skips page-turn gestures.
	 */
	private boolean mVideoPlayerSeeking;
	private String mVideoFile;
	/**
	 * Item view the in-activity player was playing for; when it is a role-play or video item,
	 * closing the player hands playback back to that item through resumeVideoPlaying.
	 */
	private CourseLearnPageItemView mVideoPlayerItemView;
	/**
	 * Key into the course's last-learn-page map, made of lesson position and section index, so
	 * lesson 2, section 3 gives "2-3".
	 */
	private String mLessonSectionStr;

	private ScrollView mCourseLearnPageScrollView;
	private CourseLearnPageView mCourseLearnPageView;
	private LinearLayout mCourseToolbarButtons;

	/**
	 * The three role-play answer rows; A, B and C map to selections 0, 1 and 2 when the overlay's
	 * button is pressed.
	 */
	private View mLEIRolePlayOptionAView;
	private ImageView mLEIRolePlayOptionAImageView;
	private TextView mLEIRolePlayOptionATextView;
	private View mLEIRolePlayOptionBView;
	private ImageView mLEIRolePlayOptionBImageView;
	private TextView mLEIRolePlayOptionBTextView;
	private View mLEIRolePlayOptionCView;
	private ImageView mLEIRolePlayOptionCImageView;
	private TextView mLEIRolePlayOptionCTextView;
	private Button mLEIRolePlayOptionButton;

	/**
	 * Holds a bitmap of the old page during a turn; while it is visible FlingGestureDetector
	 * swallows drags so a second turn cannot start mid-animation.
	 */
	private ImageView mCourseLearnSnapImaveView;
	/**
	 * Item views now playing LEI audio, recording, or playing inline video; a non-null reference
	 * is itself the "active" flag that the isCourseLEI methods test.
	 */
	private CourseLearnPageItemView mCourseLearnPageAudioPlayView;
	private CourseLearnPageItemView mCourseLearnPageAudioRecordView;
	private CourseLearnPageItemView mCourseLearnPageVideoPlayView;
	/**
	 * Role-play item whose option overlay is open or whose recording stage started; many handlers
	 * set it back to the selecting stage and clear it before doing anything else.
	 */
	private CourseLearnPageLEIRolePlayItemView mCourseLearnPageLEIRolePlayItemView;
	/**
	 * Set when the option-test answer screen is started so that onResume re-applies style settings
	 * and re-renders the page on return.
	 */
	private boolean mUpdateNeeded;
	private TextView mPageNumberTextView;
	/**
	 * Message 0 on this handler hides the page-number label; showPageView posts it 3 seconds after
	 * the label appears.
	 */
	private Handler mPageNumberHandler;
	private RelativeLayout mVideoViewLayout;
	private SeekBar mCourseVideoControlProgressBar;
	private TextView mCourseVideoControlProgressTextView;
	private ImageButton mCourseVideoControlButton;
	private SurfaceView mVideoSufaceView;
	private RelativeLayout mFontViewLayout;
	private LinearLayout mFontSeekBarLayout;
	private SeekBar mFontSeekBar;
	private RelativeLayout mSyncViewLayout;
	private Button mSyncButton;
	private TextView mSyncTextView;
	private RelativeLayout mRuleViewLayout;
	private TextView mRuleDetailTextView;
	private RelativeLayout mGlossaryViewLayout;
	private TextView mGlossaryTextView;
	private RelativeLayout mLEIRolePlayViewLayout;
	private ImageButton mCourseBookmarkButton;
	private RelativeLayout mCourseAudioControlLayout;
	private ProgressBar mCourseAudioControlProgressBar;
	private TextView mCourseAudioControlProgressTextView;
	/**
	 * Player for course audio with its own progress timer; page turns, the directory result and
	 * onDestroy release it through stopCourseAudio.
	 */
	private MediaPlayer mAudioPlayer;
	private Timer mAudioPlayerTimer;
	private Handler mAudioPlayerHandler;
	private ImageView mCourseBackButton;
	private ImageView mCourseNextButton;
	private ImageView mCourseNoteButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.courselearnactivity);

		StyleUtil.checkSettingUpdate(this);

		Intent intent = getIntent();

		// A missing extra reads as -1; the section and page indices are given defaults below,
		// while the course and lesson positions are used as they come.
		mStoreCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);

		mLessonPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, -1);

		mCurrentLessonSectionIndex = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);

		mPageIndex = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, -1);

		// Without a section index the lesson position doubles as the section index.
		if (mCurrentLessonSectionIndex == -1)
		{
			mCurrentLessonSectionIndex = mLessonPosition;
		}

		mLessonSectionStr = mLessonPosition + "-" + mCurrentLessonSectionIndex;

		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = mLesson.getSections();

		// Zip courses show each section as a page; others page through the chosen section's pages.
		if (!mStoreCourse.isZipCourse())
		{
			mPages = mLessonSections.get(mCurrentLessonSectionIndex).getPages();
		}
		else
		{
			mPages = mLessonSections;
		}

		// umeng mobclick
		pageStayBeginTime = System.currentTimeMillis();
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("userId", mUser.getUserID());
		map1.put("courseId", mStoreCourse.getId());
		MobclickAgent.onEvent(this, "COURSE_OPEN", map1);
		// end of umeng

		if (mPageIndex == -1)
		{
			HashMap<String, Integer> lastLearnPageIndexMap = mStoreCourse.getLastLearnPageIndex();
			if (lastLearnPageIndexMap != null)
			{

				if (lastLearnPageIndexMap.containsKey(mLessonSectionStr))
				{
					mPageIndex = lastLearnPageIndexMap.get(mLessonSectionStr);
				}
			}
			else
			{
				mStoreCourse.setLastLearnPageIndex(new HashMap<String, Integer>());
			}

		}

		// Neither the intent nor the saved map gave a page, so the lesson opens at its first page.
		if (mPageIndex == -1)
		{
			mPageIndex = 0;
		}

		// Notes and bookmarks are keyed by "lessonId;sectionId;pageId", so lesson 5, section 12,
		// page 40 gives "5;12;40"; the result may be null when the page has no note.
		mStoreCourseNote = RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
				.getNote(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections.get(mCurrentLessonSectionIndex)
						.getId(), mPages.get(mPageIndex).getId()));

		mCourseToolbarButtons = (LinearLayout) findViewById(R.id.course_learn_toolbar_layout);

		final View activityRootView = findViewById(R.id.course_learn_activity_layout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// hide the toolbar while the soft keyboard takes up the screen
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				// The root view is taller than the activity's own area by the keyboard height, so
				// a gap of more than 100 px, such as 1920 against 1100, counts as the keyboard
				// being up.
				if (heightDiff > 100)
				{
					mCourseToolbarButtons.setVisibility(View.GONE);
				}
				else
				{
					mCourseToolbarButtons.setVisibility(View.VISIBLE);
				}
			}
		});

		// Keeps the keyboard from opening by itself when the screen first shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mCourseBookmarkButton = (ImageButton) findViewById(R.id.course_learn_page_bookmark_imageview);
		// One press does one thing: it first pauses the in-activity video, resets a role play, or
		// stops LEI audio, video or recording, in that order, and only when nothing is active does
		// it toggle the bookmark.
		mCourseBookmarkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideAudioControl(false);

				if (mVideoPlayer != null)
				{
					pauseCourseVideo();
				}
				else if (mCourseLearnPageLEIRolePlayItemView != null)
				{
					mCourseLearnPageLEIRolePlayItemView
							.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
					mCourseLearnPageLEIRolePlayItemView = null;
				}
				else if (isCourseLEIAudioPlaying())
				{
					stopCourseLEIAudioPlaying();
				}
				else if (isCourseLEIVideoPlaying())
				{
					stopCourseLEIVideoPlaying();
				}
				else if (isCourseLEIAudioRecording())
				{
					stopCourseLEIAudioRecording();
				}
				else
				{
					StoreCourseBookmark storeCourseBookmark = null;
					// No bookmark under this page's key means the press adds one; otherwise it
					// removes the existing one.
					if (RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
							.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
									mLessonSections.get(mCurrentLessonSectionIndex).getId(),
									mPages.get(mPageIndex).getId())) == null)
					{
						Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
						ArrayList<LessonSection> lessonSections = lesson.getSections();
						LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);

						storeCourseBookmark = new StoreCourseBookmark();
						// a zip course's sections are its pages: the bookmark names the page
						storeCourseBookmark.setText(mStoreCourse.isZipCourse() ? mPages.get(mPageIndex).getTitle()
								: lessonSection.getTitle());
						storeCourseBookmark.setPage(mPages.get(mPageIndex).getId());
						// The date recorded is the moment of the press.
						storeCourseBookmark.setDate(new Date());
						storeCourseBookmark.setLesson(Integer.valueOf(mLesson.getId()));
						storeCourseBookmark.setSection(mLessonSections.get(mCurrentLessonSectionIndex).getId());

						mCourseBookmarkButton.setSelected(true);

						Toast.makeText(getApplicationContext(), R.string.course_learn_page_bookmark_add,
								Toast.LENGTH_SHORT).show();
						int lessonID = Integer.valueOf(mLesson.getId());
						int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
						int pageID = mPages.get(mPageIndex).getId();
						// Every write to the records in this class is preceded by initPage with
						// the course, lesson, section and page ids.
						RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID, sectionID,
								pageID);

						// The same bookmark object goes into both record trees under the same key.
						RecordManager
								.getRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.putMark(
										String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
												mLessonSections.get(mCurrentLessonSectionIndex).getId(),
												mPages.get(mPageIndex).getId()), storeCourseBookmark);

						RecordManager
								.getStudyRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.putMark(
										String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
												mLessonSections.get(mCurrentLessonSectionIndex).getId(),
												mPages.get(mPageIndex).getId()), storeCourseBookmark);
					}
					else
					{
						// Removal from the record course is unguarded, unlike the study record
						// below.
						RecordManager
								.getRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.removeMark(
										String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
												mLessonSections.get(mCurrentLessonSectionIndex).getId(),
												mPages.get(mPageIndex).getId()));
						// as BookmarkActivity does: the study record only when the course is in it
						if (RecordManager.getStudyRecordCourse().containsKey(Integer.valueOf(mStoreCourse.getId())))
							RecordManager
									.getStudyRecordCourse()
									.get(Integer.valueOf(mStoreCourse.getId()))
									.removeMark(
											String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
													mLessonSections.get(mCurrentLessonSectionIndex).getId(),
													mPages.get(mPageIndex).getId()));

						mCourseBookmarkButton.setSelected(false);

						Toast.makeText(getApplicationContext(), R.string.course_learn_page_bookmark_remove,
								Toast.LENGTH_SHORT).show();

					}
				}
			}
		});

		// Sets the bookmark button's state for the starting page; page turns and the directory
		// result repeat this check for the new page.
		if (RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
				.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections.get(mCurrentLessonSectionIndex)
						.getId(), mPages.get(mPageIndex).getId())) != null)
		{
			mCourseBookmarkButton.setSelected(true);
		}
		else
		{
			mCourseBookmarkButton.setSelected(false);
		}

		mCourseBackButton = (ImageView) findViewById(R.id.course_learn_toolbar_back);
		mCourseNextButton = (ImageView) findViewById(R.id.course_learn_toolbar_next);

		mCourseBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				performPageUp();
			}
		});

		mCourseNextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				performPageDown();
			}
		});

		mCourseNoteButton = (ImageView) findViewById(R.id.course_learn_toolbar_note);

		// Uses the same one-action-per-press order as the bookmark button before it adds or opens
		// the note.
		mCourseNoteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideAudioControl(false);

				if (mVideoPlayer != null)
				{
					pauseCourseVideo();
				}
				else if (mCourseLearnPageLEIRolePlayItemView != null)
				{
					mCourseLearnPageLEIRolePlayItemView
							.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
					mCourseLearnPageLEIRolePlayItemView = null;
				}
				else if (isCourseLEIAudioPlaying())
				{
					stopCourseLEIAudioPlaying();
				}
				else if (isCourseLEIVideoPlaying())
				{
					stopCourseLEIVideoPlaying();
				}
				else if (isCourseLEIAudioRecording())
				{
					stopCourseLEIAudioRecording();
				}
				else
				{
					// At most one note item trails the page: a new empty note item is added only
					// when the last item is not already a note, and the page is re-rendered to
					// show it.
					LessonSection lessonSection = mPages.get(mPageIndex);
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
					LessonSectionItem lastLessonSectionItem = null;
					if (lessonSectionItems.size() == 0)
					{
						lastLessonSectionItem = null;
					}
					else
					{
						lastLessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
					}

					if (lastLessonSectionItem == null || lastLessonSectionItem.getType() != LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT)
					{
						LessonNoteTextItem lessonNoteTextItem = new LessonNoteTextItem();
						lessonSectionItems.add(lessonNoteTextItem);

						mCourseLearnPageView.setLessonSection(mLesson.getTitle(), lessonSection);
						// A fresh note with empty text is stored in both record trees at once; if
						// it stays empty, leaving the page or confirming removes it again.
						mStoreCourseNote = new StoreCourseNote();

						int lessonID = Integer.valueOf(mLesson.getId());
						int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
						int pageID = mPages.get(mPageIndex).getId();
						mStoreCourseNote.setLesson(lessonID);
						mStoreCourseNote.setSection(sectionID);
						mStoreCourseNote.setPage(pageID);
						mStoreCourseNote.setText("");
						RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID, sectionID,
								pageID);

						RecordManager
								.getRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.putNote(
										String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
												mLessonSections.get(mCurrentLessonSectionIndex).getId(),
												mPages.get(mPageIndex).getId()), mStoreCourseNote);
						RecordManager
								.getStudyRecordCourse()
								.get(Integer.valueOf(mStoreCourse.getId()))
								.putNote(
										String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
												mLessonSections.get(mCurrentLessonSectionIndex).getId(),
												mPages.get(mPageIndex).getId()), mStoreCourseNote);
					}

					// Posted so the scroll runs after the view has laid out the newly added note
					// item, then editing starts at the bottom of the page.
					mCourseLearnPageScrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							mCourseLearnPageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							mCourseLearnPageView.startNoteEdit();
						}
					});

					// umeng
					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put("userId", mUser.getUserID());
					map1.put("userName", mUser.getName());
					map1.put("courseID", mStoreCourse.getCourse().getId());
					MobclickAgent.onEvent(CourseLearnActivity.this, "ADD_NOTE", map1);
					// end of umeng
				}
			}
		});

		mCourseAudioControlLayout = (RelativeLayout) findViewById(R.id.course_learn_page_audio_control_layout);
		mCourseAudioControlProgressBar = (ProgressBar) findViewById(R.id.course_learn_page_audio_control_progressbar);
		mCourseAudioControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_audio_control_textview);

		mCourseLearnSnapImaveView = (ImageView) findViewById(R.id.course_learn_page_snapshot_imageview);
		mCourseLearnPageScrollView = (ScrollView) findViewById(R.id.course_learn_page_scrollview);
		mPageNumberTextView = (TextView) findViewById(R.id.course_learn_page_number_textview);
		mCourseLearnPageView = (CourseLearnPageView) findViewById(R.id.course_learn_page_view);

		// The page height is the screen less 50 dp and the status bar; if 50 dp is 150 px and the
		// status bar is 75 px, a 1920 px screen gives 1695.
		int courseLearnPagePageViewHeight = MetrisUtil.screenHeightInPixels(this)
				- MetrisUtil.dip2Pixel(this, 50) - MetrisUtil.statusHeightInPixels(this);

		mCourseLearnPageView.setPageHeight(courseLearnPagePageViewHeight);

		mCourseLearnPageView.setStoreCourse(mStoreCourse, mLessonPosition);
		// All page items report user actions through this callback; it starts child screens, shows
		// overlays, records results and keeps the references to the active media views.
		mCourseLearnPageView.setCourseLearnPageViewCallback(new CourseLearnPageView.CourseLearnPageViewCallback()
		{
			@Override
			public void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView itemView,
					LessonLEIRolePlayItem lessonSectionItem)
			{
				// Role-play transcripts go through the same empty check and screen as other
				// transcripts.
				onShowCourseTranscript(mCourseLearnPageView, lessonSectionItem.getTranscript());
			}

			@Override
			public void onSubmitCourseLEIPractice(CourseLearnPageView view, LessonLEIPracticeItem lessonSectionItem)
			{
				Intent intent = new Intent(CourseLearnActivity.this, CourseLearnLEIPracticeAnswerActivity.class);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, mLessonPosition);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, mCurrentLessonSectionIndex);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, mPageIndex);
				intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT,
						lessonSectionItem.getIndex());
				startActivity(intent);
			}

			@Override
			public void onShowCourseTranscript(CourseLearnPageView view, String content)
			{
				// A null or empty transcript only shows a toast and starts no screen.
				if (content != null && content.length() > 0)
				{
					Intent intent = new Intent(CourseLearnActivity.this, CourseLearnTranscriptActivity.class);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, mLessonPosition);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, mCurrentLessonSectionIndex);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, mPageIndex);
					intent.putExtra(IntentExtraKeys.COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING, content);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.course_learn_page_lei_empty_transcript,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onClickCourseGlossary(CourseLearnPageView view, String termString)
			{
				// Linear search for the first glossary entry whose name equals the tapped term
				// exactly; no match shows nothing.
				ArrayList<Glossary> glossaryArrayList = mStoreCourse.getCourse().getGlossaries();
				for (Glossary glossary : glossaryArrayList)
				{
					if (glossary.getName() != null && glossary.getName().equals(termString))
					{
						showGlossaryView(true, glossary.getContent());
						break;
					}
				}
			}

			@Override
			public void onSubmitCourseStatementTest(CourseLearnPageView view, LessonStatementTestItem lessonSectionItem)
			{
				// The test passes only when each answer equals the selection at the same index, so
				// answers [1,0,1] against selections [1,0,0] fail at index 2; the loop runs over
				// the answer list's length.
				boolean testPassed = true;
				ArrayList<Integer> answerList = lessonSectionItem.getAnswers();
				ArrayList<Integer> selectionList = lessonSectionItem.getSelections();
				for (int i = 0; i < answerList.size(); i++)
				{
					Integer answer = answerList.get(i);
					Integer selection = selectionList.get(i);
					if (answer.intValue() != selection.intValue())
					{
						testPassed = false;
						break;
					}
				}

				if (testPassed)
				{
					// On a pass, the section index is added to the lesson's record inside the
					// stored course, creating the record map, lesson record and list when missing.
					HashMap<Integer, StoreCourseRecord> lessonRecords = mStoreCourse.getRecords();
					if (lessonRecords == null)
					{
						lessonRecords = new HashMap<Integer, StoreCourseRecord>();
						mStoreCourse.setRecords(lessonRecords);
					}

					StoreCourseRecord courseRecord = lessonRecords.get(mLessonPosition);
					if (courseRecord == null)
					{
						courseRecord = new StoreCourseRecord();
						lessonRecords.put(mLessonPosition, courseRecord);
					}

					ArrayList<Integer> sectionRecords = courseRecord.getPages();
					if (sectionRecords == null)
					{
						sectionRecords = new ArrayList<Integer>();
						courseRecord.setPages(sectionRecords);
					}

					// Saves the course only when the section index is new, so passing the same
					// test again writes nothing.
					if (!sectionRecords.contains(mCurrentLessonSectionIndex))
					{
						sectionRecords.add(mCurrentLessonSectionIndex);

						ManagerFactory.managerFactory().courseManager().updateStoreCourse(mStoreCourse, false);
					}
				}
			}

			@Override
			public void onConfirmCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonSectionItem)
			{
				if (mStoreCourseNote != null)
				{
					String noteText = lessonSectionItem.getText();
					// An empty confirmed note is deleted: the trailing note item goes from the
					// page and both record trees, and the page is re-rendered without it.
					if (noteText.length() == 0)
					{
						LessonSection lessonSection = mPages.get(mPageIndex);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonSectionItem lastLessonSectionItem = lessonSectionItems.get(lessonSection.getItems()
								.size() - 1);
						if (lastLessonSectionItem instanceof LessonNoteTextItem)
						{
							lessonSectionItems.remove(lessonSectionItems.size() - 1);

							setLessonSection();

							// A failure while removing the note from the records is printed; the
							// note item is already gone from the page and the reference is still
							// cleared below.
							try
							{
								int lessonID = Integer.valueOf(mLesson.getId());
								int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
								int pageID = mPages.get(mPageIndex).getId();
								RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID,
										sectionID, pageID);

								RecordManager
										.getRecordCourse()
										.get(Integer.valueOf(mStoreCourse.getId()))
										.removeNote(
												String.format(
														"%d;%d;%d",
														Integer.valueOf(mLesson.getId()),
														mLessonSections.get(mCurrentLessonSectionIndex).getId(),
														mPages.get(mPageIndex).getId()));
								RecordManager
										.getStudyRecordCourse()
										.get(Integer.valueOf(mStoreCourse.getId()))
										.removeNote(
												String.format(
														"%d;%d;%d",
														Integer.valueOf(mLesson.getId()),
														mLessonSections.get(mCurrentLessonSectionIndex).getId(),
														mPages.get(mPageIndex).getId()));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						mStoreCourseNote = null;
					}
					else
					{
						// A non-empty note keeps its object and gets the new text and the current
						// time.
						mStoreCourseNote.setDate(Calendar.getInstance().getTime());
						mStoreCourseNote.setText(noteText);
					}

					// After confirming, one active LEI activity is stopped, checked in the order
					// audio, video, recording.
					if (isCourseLEIAudioPlaying())
					{
						stopCourseLEIAudioPlaying();
					}
					else if (isCourseLEIVideoPlaying())
					{
						stopCourseLEIVideoPlaying();
					}
					else if (isCourseLEIAudioRecording())
					{
						stopCourseLEIAudioRecording();
					}
				}
			}

			@Override
			public void onSelectCourseImage(CourseLearnPageView view, String image)
			{
				Intent intent = new Intent(CourseLearnActivity.this, CourseLearnImageActivity.class);
				intent.putExtra(IntentExtraKeys.COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING, image);
				startActivity(intent);
			}

			@Override
			public void onSubmitCourseOptionTest(CourseLearnPageView view, LessonOptionTestItem lessonSectionItem)
			{
				ArrayList<Integer> selections = lessonSectionItem.getSelections();
				// Without any selection the answer screen is not opened and a dialog asks for one.
				if (selections != null && selections.size() > 0)
				{
					Intent intent = new Intent(CourseLearnActivity.this, CourseLearnOptionTestAnswerActivity.class);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, mLessonPosition);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, mCurrentLessonSectionIndex);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, mPageIndex);
					intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT,
							lessonSectionItem.getIndex());
					startActivityForResult(intent, COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST);

					// On return, onResume re-renders the page, and a RESULT_OK result also turns
					// to the next page.
					mUpdateNeeded = true;
				}
				else
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CourseLearnActivity.this);
					alertDialogBuilder.setMessage(R.string.course_learn_page_option_error_message);
					alertDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}

			@Override
			public void onRequestCourseTurnPage(CourseLearnPageItemView itemView, boolean turnToNextPage)
			{
				if (turnToNextPage)
				{
					performPageDown();
				}
				else
				{
					performPageUp();
				}
			}

			@Override
			public void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView itemView,
					LessonLEIRolePlayItem lessonSectionItem, int speaker)
			{
				// umeng
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.put("userId", mUser.getUserID());
				map1.put("courseId", mStoreCourse.getId());
				MobclickAgent.onEvent(CourseLearnActivity.this, "COURSE_ROLE_PLAY", map1);
				// end of umeng

				lessonSectionItem.setSpeaker(speaker);
				// The chosen speaker is stored on the item before the overlay reads it to pick
				// that speaker's lines.
				showLEIRolePlayView(true, itemView);
			}

			@Override
			public void onPlayCourseVideo(CourseLearnPageItemView itemView, String videoFile, int position)
			{
				mVideoFile = videoFile;

				// A null or empty path starts nothing; the full-screen player gets the path and
				// start position, and its result resumes the inline item in onActivityResult.
				if (mVideoFile != null && !mVideoFile.equals(""))
				{
					Intent startVideoPlay = new Intent(CourseLearnActivity.this, VideoPlayActivity.class);
					startVideoPlay.putExtra("filePath", mVideoFile);
					startVideoPlay.putExtra("position", position);
					startActivityForResult(startVideoPlay, COURSE_LEARN_ACTIVITY_VIDEO_REQUEST);
				}
			}

			@Override
			public void onPlayCourseLEIAudio(CourseLearnPageItemView itemView, boolean on)
			{
				// Starting playback first stops every other active LEI audio, video or recording,
				// so one item at a time holds the audio; turning off only drops the reference.
				if (on)
				{
					if (isCourseLEIAudioPlaying())
					{
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying())
					{
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording())
					{
						stopCourseLEIAudioRecording();
					}

					mCourseLearnPageAudioPlayView = itemView;
				}
				else
				{
					mCourseLearnPageAudioPlayView = null;
				}
			}

			@Override
			public void onRecordCourseLEIAudio(CourseLearnPageItemView itemView, boolean on)
			{
				// Recording follows the same rule: everything else active stops first, and off
				// just clears the reference.
				if (on)
				{
					if (isCourseLEIAudioPlaying())
					{
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying())
					{
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording())
					{
						stopCourseLEIAudioRecording();
					}

					mCourseLearnPageAudioRecordView = itemView;
				}
				else
				{
					mCourseLearnPageAudioRecordView = null;
				}
			}

			@Override
			public void onPlayCourseLEIVideo(CourseLearnPageItemView itemView, boolean on)
			{
				// Video playback follows the same rule; the reference also lets onPause and
				// onResume pair playAudio(true) and playAudio(false) on the item.
				if (on)
				{
					if (isCourseLEIAudioPlaying())
					{
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying())
					{
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording())
					{
						stopCourseLEIAudioRecording();
					}
					mCourseLearnPageVideoPlayView = itemView;
				}
				else
				{
					mCourseLearnPageVideoPlayView = null;
				}
			}

			@Override
			public void onSubmit(ArrayList<Question> rightQuestions)
			{
				// Records a submitted practice page: each question is stored under its id in both
				// trees, and the page score is the share of questions with a positive score,
				// truncated, so 2 of 3 gives 66; an empty list gives 0/0 as a float, NaN, which
				// the int cast turns into 0.
				int lessonID = Integer.valueOf(mStoreCourse.getCourse().getLessons().get(mLessonPosition).getId());
				int sectionID = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getSections()
						.get(mCurrentLessonSectionIndex).getId();
				// The submitted flag lets countPageView count a practice page as complete.
				mPages.get(mPageIndex).setSubmited(true);
				int pageID = mPages.get(mPageIndex).getId();
				RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID, sectionID,
						pageID);
				int rightNumber = 0;
				for (int i = 0; i < rightQuestions.size(); i++)
				{
					if (rightQuestions.get(i).getQuestioniScore() > 0)
						rightNumber++;
					RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons()
							.get(lessonID).getSections().get(sectionID).getPages().get(pageID).getQuestions()
							.put(rightQuestions.get(i).getQuestionID(), rightQuestions.get(i));

					RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID)
							.getSections().get(sectionID).getPages().get(pageID).getQuestions()
							.put(rightQuestions.get(i).getQuestionID(), rightQuestions.get(i));
				}
				int pageScore = (int) ((((float) rightNumber / rightQuestions.size()) * 100));
				RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID)
						.getSections().get(sectionID).getPages().get(pageID).setScore(pageScore);
				RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID)
						.getSections().get(sectionID).getPages().get(pageID).setScore(pageScore);
				HashMap<Integer, Page> pages = RecordManager.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID).getSections().get(sectionID).getPages();
				// The section score averages the scores of the practice pages that have a record:
				// pages scoring 66 and 100 give 166 / 200 * 100 = 83, and no such page leaves 0.
				int sectionScore = 0;
				float totalScore = 0;
				int totalPageSubmited = 0;
				for (int i = 0; i < mPages.size(); i++)
				{
					if (mPages.get(i).isIsPracticeSection()
							&& pages.containsKey(Integer.valueOf(mPages.get(i).getId())))
					{
						totalPageSubmited++;
						sectionScore += 100;
						totalScore += pages.get(Integer.valueOf(mPages.get(i).getId())).getScore();
					}
				}
				if (totalPageSubmited > 0)
				{
					sectionScore = (int) (totalScore / sectionScore * 100);
				}
				RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(lessonID)
						.getSections().get(sectionID).setSectionScore(sectionScore);
				RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons()
						.get(lessonID).getSections().get(sectionID).setSectionScore(sectionScore);
			}
		});

		// Page-turn drags are recognised by FlingGestureDetector's onScroll.
		mGestureDetector = new GestureDetector(new FlingGestureDetector());

		// Touching the page ends note editing and hides the keyboard; returning false lets the
		// scroll view still scroll.
		mCourseLearnPageScrollView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mCourseLearnPageView.isNoteEditing())
				{
					mCourseLearnPageView.stopNoteEdit();
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				return false;
			}
		});

		mPageNumberHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				hidePageView(true);
			}
		};

		// First render of the starting page, scrolled to the top with its page number shown
		// briefly.
		setLessonSection();

		mCourseLearnPageScrollView.fullScroll(View.FOCUS_UP);
		showPageView(true);

		mVideoViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_video_view_layout);
		mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id.course_learn_page_video_control_seekbar);
		mCourseVideoControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_video_control_textview);

		// On release the bar position maps back to time: progress 250 of a 1000 maximum on a
		// 120000 ms video seeks to 30000 ms; the flag is cleared and the label refreshed at once
		// instead of waiting up to a second for the timer.
		mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekbar)
			{
				int progress = seekbar.getProgress();
				int duration = mVideoPlayer.getDuration();
				int position = progress * duration / mCourseVideoControlProgressBar.getMax();

				mVideoPlayer.seekTo(position);

				mVideoPlayerSeeking = false;

				mVideoPlayerHandler.sendEmptyMessage(0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar)
			{
				mVideoPlayerSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
			{
			}
		});

		// Consuming the down event keeps the rest of the gesture in the video layer, and a tap
		// pauses playback, which shows the play button.
		mVideoViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean result = false;

				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					result = true;
					if (isCourseVideoPlaying())
					{
						pauseCourseVideo();
					}
					break;
				default:
					break;
				}

				return result;
			}
		});

		mFontViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_font_view_layout);
		mFontSeekBarLayout = (LinearLayout) findViewById(R.id.course_learn_page_font_seekbar_layout);
		mFontSeekBar = (SeekBar) findViewById(R.id.course_learn_page_font_seekbar);

		// A tap outside the font slider closes the overlay.
		mFontViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideFontView(true);
				}

				return true;
			}
		});

		// A tap picks one of three font levels by which third of the width it falls in: x=200 on a
		// 900 px layout is 0.22, so level 0.
		mFontSeekBarLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					float location = event.getX() / mFontViewLayout.getWidth();

					boolean updateProgress = false;
					if (location < 0.33f)
					{
						if (mFontSeekBar.getProgress() != 0)
						{
							mFontSeekBar.setProgress(0);

							updateProgress = true;
						}
					}
					else if (location > 0.66f)
					{
						if (mFontSeekBar.getProgress() != 2)
						{
							mFontSeekBar.setProgress(2);

							updateProgress = true;
						}
					}
					else
					{
						if (mFontSeekBar.getProgress() != 1)
						{
							mFontSeekBar.setProgress(1);

							updateProgress = true;
						}
					}

					// Only a changed level is applied: the slider is disabled until the overlay
					// has slid out, the level is saved, styles are reloaded and the page is
					// re-rendered in the new size.
					if (updateProgress)
					{
						mFontSeekBar.setEnabled(false);
						SharedPreferences sharedPreference = getSharedPreferences(
								ApplicationSettings.SHARED_USER_PREFERNECE_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreference.edit();
						editor.putInt("BankAppSharedPreferenceKeySettingFont", mFontSeekBar.getProgress());
						editor.commit();

						hideFontView(true);

						StyleUtil.checkSettingUpdate(CourseLearnActivity.this);

						setLessonSection();
					}
				}

				return true;
			}
		});

		mFontSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekbar)
			{
				SharedPreferences sharedPreference = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
						MODE_PRIVATE);
				// A dragged value is applied only when it differs from the saved level, which
				// reads as 1 when never saved.
				int settingFont = sharedPreference.getInt("BankAppSharedPreferenceKeySettingFont", 1);
				if (seekbar.getProgress() != settingFont)
				{
					SharedPreferences.Editor editor = sharedPreference.edit();
					editor.putInt("BankAppSharedPreferenceKeySettingFont", seekbar.getProgress());
					editor.commit();

					hideFontView(true);

					StyleUtil.checkSettingUpdate(CourseLearnActivity.this);

					setLessonSection();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
			{
			}
		});

		mSyncViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_sync_view_layout);
		mSyncButton = (Button) findViewById(R.id.course_learn_page_sync_button);
		mSyncTextView = (TextView) findViewById(R.id.course_learn_page_sync_textview);

		mSyncViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideSyncView(true);
				}

				return true;
			}
		});

		mSyncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// The sync label shows the last sync date from preferences, or an empty-state text when
		// none is saved.
		SharedPreferences sharedPreference = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
				MODE_PRIVATE);
		String syncDateString = sharedPreference.getString("BankAppSharedPreferenceKeySettingSyncDate", null);

		if (syncDateString != null)
		{
			mSyncTextView.setText(String.format(
					getResources().getString(R.string.main_menu_statistics_sync_date), syncDateString));
		}
		else
		{
			mSyncTextView.setText(R.string.main_menu_setting_sync_empty);
		}

		mRuleViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_rule_view_layout);
		mRuleDetailTextView = (TextView) findViewById(R.id.course_learn_page_rule_detail_textview);

		// The rule text is filled with the course's minimum share of pages to view, written as a
		// percent, and its pass mark.
		String courseRuleString = String
				.format("必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。\n在课程内容的任意页点击左下角的单元目录图标即可查看该单元下所有页面的完成情况。",
						mStoreCourse.getCourse().getMinratio(), mStoreCourse.getCourse().getPassmark());
		mRuleDetailTextView.setText(courseRuleString);

		mRuleViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideRuleView(true);
				}

				return true;
			}
		});

		mGlossaryViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_glossary_view_layout);
		mGlossaryTextView = (TextView) findViewById(R.id.course_learn_page_glossary_title_textview);

		mGlossaryViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideGlossaryView(true);
				}

				return true;
			}
		});

		mLEIRolePlayViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_lei_role_play_view_layout);
		mLEIRolePlayOptionAView = (View) findViewById(R.id.course_learn_page_lei_role_play_a_layout);
		mLEIRolePlayOptionAImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_a_imageview);
		mLEIRolePlayOptionATextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_a_textview);
		mLEIRolePlayOptionBView = (View) findViewById(R.id.course_learn_page_lei_role_play_b_layout);
		mLEIRolePlayOptionBImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_b_imageview);
		mLEIRolePlayOptionBTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_b_textview);
		mLEIRolePlayOptionCView = (View) findViewById(R.id.course_learn_page_lei_role_play_c_layout);
		mLEIRolePlayOptionCImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_c_imageview);
		mLEIRolePlayOptionCTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_c_textview);
		mLEIRolePlayOptionButton = (Button) findViewById(R.id.course_learn_page_lei_role_play_button);

		// Swallows every touch so the page under the role-play overlay cannot be used while it is
		// open.
		mLEIRolePlayViewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// The three rows act as radio buttons: tapping an unselected row selects it and clears the
		// other two, and tapping the selected row changes nothing.
		mLEIRolePlayOptionAView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mLEIRolePlayOptionAImageView.isSelected())
				{
					if (mLEIRolePlayOptionAImageView.isSelected())
					{
						mLEIRolePlayOptionAImageView.setSelected(false);
					}
					else
					{
						mLEIRolePlayOptionAImageView.setSelected(true);
					}

					mLEIRolePlayOptionBImageView.setSelected(false);
					mLEIRolePlayOptionCImageView.setSelected(false);
				}
			}

		});

		// Mirrors the row's pressed state onto its text; returning false lets the click listener
		// still fire.
		mLEIRolePlayOptionAView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mLEIRolePlayOptionATextView.setPressed(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					mLEIRolePlayOptionATextView.setPressed(false);
				}

				return false;
			}
		});

		mLEIRolePlayOptionBView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mLEIRolePlayOptionBImageView.isSelected())
				{
					if (mLEIRolePlayOptionBImageView.isSelected())
					{
						mLEIRolePlayOptionBImageView.setSelected(false);
					}
					else
					{
						mLEIRolePlayOptionBImageView.setSelected(true);
					}

					mLEIRolePlayOptionAImageView.setSelected(false);
					mLEIRolePlayOptionCImageView.setSelected(false);
				}
			}
		});

		mLEIRolePlayOptionBView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mLEIRolePlayOptionBTextView.setPressed(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					mLEIRolePlayOptionBTextView.setPressed(false);
				}

				return false;
			}
		});

		mLEIRolePlayOptionCView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mLEIRolePlayOptionCImageView.isSelected())
				{
					if (mLEIRolePlayOptionCImageView.isSelected())
					{
						mLEIRolePlayOptionCImageView.setSelected(false);
					}
					else
					{
						mLEIRolePlayOptionCImageView.setSelected(true);
					}

					mLEIRolePlayOptionAImageView.setSelected(false);
					mLEIRolePlayOptionBImageView.setSelected(false);
				}
			}
		});

		mLEIRolePlayOptionCView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mLEIRolePlayOptionCTextView.setPressed(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					mLEIRolePlayOptionCTextView.setPressed(false);
				}

				return false;
			}
		});

		// The selected row becomes the item's selection (A=0, B=1, C=2); with no row selected the
		// item's selection stays as it was.
		mLEIRolePlayOptionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LessonLEIRolePlayItem lessonSectionItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView
						.getLessonSectionItem();
				if (mLEIRolePlayOptionAImageView.isSelected())
				{
					lessonSectionItem.setSelection(0);
				}
				else if (mLEIRolePlayOptionBImageView.isSelected())
				{
					lessonSectionItem.setSelection(1);
				}
				else if (mLEIRolePlayOptionCImageView.isSelected())
				{
					lessonSectionItem.setSelection(2);
				}

				// When TestRecorder reports recording not allowed, the app's installed-app details
				// screen opens and the overlay stays; otherwise the overlay closes and the item
				// moves to its recording stage.
				if (!TestRecorder.allowRecorder())
				{
					TskApplication.getInstance().showInstalledAppDetails(CourseLearnActivity.this);
				}
				else
				{
					hideLEIRolePlayView(true);

					mCourseLearnPageLEIRolePlayItemView
							.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING);
				}
			}
		});

		// Starts with no saved video position, no video item and no pending re-render.
		mVideoPlayerLastPosition = -1;
		mVideoPlayerItemView = null;

		mUpdateNeeded = false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The directory returns the chosen page under the section-position extra; a missing value
		// or the page already shown changes nothing.
		if (requestCode == COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				int pageIndex = data.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);
				if (pageIndex != -1 && mPageIndex != pageIndex)
				{
					// Before jumping, course audio and video are released and their controls
					// reset, the role play returns to selecting, and all LEI audio, video and
					// recording stop.
					if (mAudioPlayer != null)
					{
						stopCourseAudio();

						hideAudioControl(false);
						resetAudioControl();
					}
					if (mVideoPlayer != null)
					{
						stopCourseVideo();

						hideVideoControl(false);
						resetVideoControl();
					}
					if (mCourseLearnPageLEIRolePlayItemView != null)
					{
						mCourseLearnPageLEIRolePlayItemView
								.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
						mCourseLearnPageLEIRolePlayItemView = null;
					}

					if (isCourseLEIAudioPlaying())
					{
						stopCourseLEIAudioPlaying();
					}
					if (isCourseLEIVideoPlaying())
					{
						stopCourseLEIVideoPlaying();
					}
					if (isCourseLEIAudioRecording())
					{
						stopCourseLEIAudioRecording();
					}

					// The note on the page being left is kept with its text or removed when empty,
					// as the page-turn methods do.
					if (mStoreCourseNote != null)
					{
						ArrayList<LessonSection> lessonSections = mStoreCourse.getCourse().getLessons()
								.get(mLessonPosition).getSections();
						LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
						ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
						LessonSectionItem lastLessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
						LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) lastLessonSectionItem;
						String noteText = lessonNoteTextItem.getText();
						if (noteText != null)
						{
							if (noteText.length() > 0)
							{
								mStoreCourseNote.setText(noteText);
							}
							else
							{
								lessonSectionItems.remove(lastLessonSectionItem);

								int lessonID = Integer.valueOf(mLesson.getId());
								int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
								int pageID = mPages.get(mPageIndex).getId();
								String noteKey = String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections
										.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId());

								RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID,
										sectionID, pageID);
								RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
										.removeNote(noteKey);
								RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
										.removeNote(noteKey);
							}
						}
						mStoreCourseNote = null;
					}

					// Time is charged before the index changes, so it goes to the page being left.
					countPageView();

					mPageIndex = pageIndex;

					setLessonSection();

					mCourseLearnPageScrollView.scrollTo(0, 0);

					showPageView(true);

					if (RecordManager
							.getRecordCourse()
							.get(Integer.valueOf(mStoreCourse.getId()))
							.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
									mLessonSections.get(mCurrentLessonSectionIndex).getId(),
									mPages.get(mPageIndex).getId())) != null)
					{
						mCourseBookmarkButton.setSelected(true);
					}
					else
					{
						mCourseBookmarkButton.setSelected(false);
					}
				}
			}
		}
		else if (requestCode == COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				performPageDown();
			}
		}
		else if (requestCode == COURSE_LEARN_ACTIVITY_VIDEO_REQUEST && resultCode == RESULT_OK
				&& mCourseLearnPageVideoPlayView instanceof CourseLearnPageLEIVideoItemView)
		{
			// The inline video that went full screen goes on from where full screen stopped,
			// once onResume has run.
			final CourseLearnPageLEIVideoItemView videoItemView = (CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView;
			// A missing position extra reads as -1; the reference is cleared before the posted
			// resume runs.
			final int position = data.getIntExtra("position", -1);
			mCourseLearnPageVideoPlayView = null;
			mCourseLearnPageView.post(new Runnable()
			{
				@Override
				public void run()
				{
					videoItemView.resumeVideoPlaying(position);
				}
			});
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (mVideoPlayer != null)
		{
			// The current position is read before the player is released; role-play and video
			// items then get playback handed back through resumeVideoPlaying(-1).
			mVideoPlayerLastPosition = mVideoPlayer.getCurrentPosition();
			CourseLearnPageItemView temp = null;
			if (mVideoPlayerItemView != null)
			{
				LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
				// 21: role play item, 19: video item
				if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY
						|| lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
				{
					temp = mVideoPlayerItemView;
				}
			}

			stopCourseVideo();

			hideVideoControl(false);
			resetVideoControl();

			if (temp != null)
			{
				LessonSectionItem lessonSectionItem = temp.getLessonSectionItem();
				if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY)
				{
					((CourseLearnPageLEIRolePlayItemView) temp).resumeVideoPlaying(-1);
				}
				else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
				{
					((CourseLearnPageLEIVideoItemView) temp).resumeVideoPlaying(-1);
				}
			}
		}

		// A role play in progress returns to its selecting stage when the screen is no longer
		// visible.
		if (mCourseLearnPageLEIRolePlayItemView != null)
		{
			mCourseLearnPageLEIRolePlayItemView
					.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mStoreCourse.getLastLearnPageIndex() == null)
		{
			mStoreCourse.setLastLearnPageIndex(new HashMap<String, Integer>());
		}
		// Saving the page under the lesson-section key lets the next open without a page extra
		// resume here.
		mStoreCourse.getLastLearnPageIndex().put(mLessonSectionStr, mPageIndex);

		if (mAudioPlayer != null)
		{
			stopCourseAudio();
		}

		if (mVideoPlayer != null)
		{
			stopCourseVideo();
		}

		if (mCourseLearnPageLEIRolePlayItemView != null)
		{
			mCourseLearnPageLEIRolePlayItemView
					.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}

		if (isCourseLEIAudioPlaying())
		{
			stopCourseLEIAudioPlaying();
		}
		if (isCourseLEIVideoPlaying())
		{
			stopCourseLEIVideoPlaying();
		}
		if (isCourseLEIAudioRecording())
		{
			stopCourseLEIAudioRecording();
		}

		// Hides the page number at once, with no animation.
		hidePageView(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RecordManager.mUpdate = true;

		// A live player resumes; with no player but a saved position the controls reopen, and
		// showing them starts playback again.
		if (mVideoPlayer != null)
		{
			playCourseVideo();
		}
		else if (mVideoPlayerLastPosition >= 0)
		{
			showVideoControl(true);
		}

		// Set after the option-test screen was started: styles are re-read and the page
		// re-rendered, and the bookmark state is checked again.
		if (mUpdateNeeded)
		{
			mUpdateNeeded = false;

			StyleUtil.checkSettingUpdate(this);

			setLessonSection();

			showPageView(true);

			if (RecordManager
					.getRecordCourse()
					.get(Integer.valueOf(mStoreCourse.getId()))
					.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
							mLessonSections.get(mCurrentLessonSectionIndex).getId(),
							mPages.get(mPageIndex).getId())) != null)
			{
				mCourseBookmarkButton.setSelected(true);
			}
			else
			{
				mCourseBookmarkButton.setSelected(false);
			}
		}

		// Paired with the playAudio(true) call onPause makes on the same video item.
		if (isCourseLEIVideoPlaying() && mCourseLearnPageVideoPlayView != null)
		{
			LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
			if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
			{
				((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(false);
			}
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Course audio and in-activity video pause, the role play resets and LEI recording stops
		// whenever the screen loses focus.
		hideAudioControl(false);

		if (mVideoPlayer != null)
		{
			pauseCourseVideo();
		}

		if (mCourseLearnPageLEIRolePlayItemView != null)
		{
			mCourseLearnPageLEIRolePlayItemView
					.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
			mCourseLearnPageLEIRolePlayItemView = null;
		}

		if (isCourseLEIAudioPlaying())
		{

		}
		if (isCourseLEIVideoPlaying() && mCourseLearnPageVideoPlayView != null)
		{
			LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
			if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
			{
				((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(true);
			}
		}
		if (isCourseLEIAudioRecording())
		{
			stopCourseLEIAudioRecording();
		}

		// An edited note is saved or, when empty, removed from the page and both record trees; the
		// reference is cleared either way, so it is not reused on return.
		if (mStoreCourseNote != null)
		{
			LessonSection lessonSection = mPages.get(mPageIndex);
			ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
			LessonSectionItem lastLessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
			if (lastLessonSectionItem instanceof LessonNoteTextItem)
			{
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) lastLessonSectionItem;
				String noteText = lessonNoteTextItem.getText();
				if (noteText != null)
				{
					if (noteText.length() > 0)
					{
						mStoreCourseNote.setText(noteText);
					}
					else
					{
						lessonSectionItems.remove(lastLessonSectionItem);

						int lessonID = Integer.valueOf(mLesson.getId());
						int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
						int pageID = mPages.get(mPageIndex).getId();
						String noteKey = String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections
								.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId());

						RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID,
								sectionID, pageID);
						RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).removeNote(noteKey);
						RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
								.removeNote(noteKey);
					}
				}
			}
			mStoreCourseNote = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Each back press charges the stay so far to the current page, even when the press is
			// consumed below.
			countPageView();

			hideAudioControl(false);

			if (mVideoPlayer != null)
			{
				int tempPosition = 0;
				CourseLearnPageItemView temp = null;
				// For role-play and video items the position is kept so playback goes back to the
				// item where it stopped.
				if (mVideoPlayerItemView != null)
				{
					LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
					if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY
							|| lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
					{
						tempPosition = mVideoPlayer.getCurrentPosition();
						temp = mVideoPlayerItemView;
					}
				}

				// A video not owned by an item that is playing is only paused with a hint, and the
				// back press ends there; a second press closes it.
				if (temp == null && isCourseVideoPlaying())
				{
					pauseCourseVideo();

					// prompt
					Toast.makeText(getApplicationContext(), R.string.course_learn_page_back_during_video_message,
							Toast.LENGTH_SHORT).show();
					return result;
				}

				stopCourseVideo();

				hideVideoControl(true);
				resetVideoControl();

				if (temp != null)
				{
					LessonSectionItem lessonSectionItem = temp.getLessonSectionItem();
					if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY)
					{
						((CourseLearnPageLEIRolePlayItemView) temp).resumeVideoPlaying(tempPosition);
						return result;
					}
					else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
					{
						((CourseLearnPageLEIVideoItemView) temp).resumeVideoPlaying(tempPosition);
						return result;
					}
				}
				// Any branch that handles back returns true so the activity stays open; only when
				// nothing is open or active does the default handling run.
				return result;
			}
			else if (isLEIRolePlayViewShown())
			{
				mCourseLearnPageLEIRolePlayItemView
						.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;

				hideLEIRolePlayView(true);
				return result;
			}
			else if (isCourseLEIAudioPlaying())
			{
				stopCourseLEIAudioPlaying();
				return result;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
				return result;
			}
			else if (isCourseLEIAudioRecording())
			{
				stopCourseLEIAudioRecording();
				return result;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu key first closes an open overlay; while the role-play overlay is open it is
			// consumed without closing it.
			if (isFontViewShown())
			{
				hideFontView(true);
				return result;
			}
			else if (isSyncViewShown())
			{
				hideSyncView(true);
				return result;
			}
			else if (isRuleViewShown())
			{
				hideRuleView(true);
				return result;
			}
			else if (isGlossaryViewShown())
			{
				hideGlossaryView(true);
				return result;
			}
			else if (isLEIRolePlayViewShown())
			{
				return result;
			}
			else if (isCourseLEIAudioPlaying())
			{
				stopCourseLEIAudioPlaying();
				return result;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
				return result;
			}
			else if (isCourseLEIAudioRecording())
			{
				stopCourseLEIAudioRecording();
				return result;
			}

		}

		result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No items are added here; the ids 2, 3 and 4 handled below open the font, sync and rule
		// overlays.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 2:
			showFontView(true);
			break;
		case 3:
			showSyncView(true);
			break;
		case 4:
			showRuleView(true);
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Wall-clock start and end in milliseconds of the current page visit.
	 */
	private long pageStayBeginTime = 0;
	private long pageStayEndTime = 0;

	private void countPageView()
	{
		// Note editing ends before the visit is recorded.
		if (mCourseLearnPageView.isNoteEditing())
		{
			mCourseLearnPageView.stopNoteEdit();

		}

		pageStayEndTime = System.currentTimeMillis();
		// Whole seconds, truncated: a stay of 95400 ms adds 95.
		long timeStay = (pageStayEndTime - pageStayBeginTime) / 1000;

		int lessonID = Integer.valueOf(mLesson.getId());
		int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
		int pageID = mPages.get(mPageIndex).getId();
		RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID, sectionID, pageID);

		int pageCompleted = 0;

		LessonSection lessonSection = mPages.get(mPageIndex);
		// Practice pages count as complete only after their answers were submitted; other pages
		// are complete as soon as they are left.
		if (lessonSection.isIsPracticeSection())
		{
			if (lessonSection.isSubmited())
			{
				pageCompleted = 1;
			}
			else
			{
				pageCompleted = 0;
			}
		}
		else
		{
			pageCompleted = 1;
		}

		Section section = RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons()
				.get(lessonID).getSections().get(sectionID);
		section.setStudyTime((int) (section.getStudyTime() + timeStay));
		Page page = section.getPages().get(pageID);
		// Completion is written only while not yet 1, so a completed page is never set back to
		// incomplete.
		if (page.getComplete() != 1)
		{
			page.setComplete(pageCompleted);
		}
		page.setPageStudyTime((int) (page.getPageStudyTime() + timeStay));
		Section sectionStudy = RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
				.getLessons().get(lessonID).getSections().get(sectionID);
		sectionStudy.setStudyTime((int) (sectionStudy.getStudyTime() + timeStay));
		Page pageStudy = sectionStudy.getPages().get(pageID);
		if (pageStudy.getComplete() != 1)
		{
			pageStudy.setComplete(pageCompleted);
		}

		pageStudy.setPageStudyTime((int) (pageStudy.getPageStudyTime() + timeStay));

		// Restarts the clock so the next page is timed from now.
		pageStayBeginTime = System.currentTimeMillis();
	}

	private void showPageView(boolean animation)
	{
		// Cancels any pending hide so an earlier timer cannot hide the label just shown.
		mPageNumberHandler.removeMessages(0);

		// One-based position and total, so index 0 of 12 pages shows "1-12".
		mPageNumberTextView.setText(String.format("%d-%d", mPageIndex + 1, mPages.size()));

		if (mPageNumberTextView.getVisibility() != View.VISIBLE)
		{
			if (animation)
			{
				mPageNumberTextView.setVisibility(View.VISIBLE);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				fadeInAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The 3 second hide timer starts after the fade-in ends; the non-animated
						// path only makes the label visible.
						mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mPageNumberTextView.startAnimation(fadeInAnimation);
			}
			else
			{
				mPageNumberTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// An already visible label gets a fresh 3 seconds.
			mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
		}
	}

	private void hidePageView(boolean animation)
	{
		if (mPageNumberTextView.getVisibility() == View.VISIBLE)
		{
			mPageNumberHandler.removeMessages(0);

			if (animation)
			{
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				fadeOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mPageNumberTextView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mPageNumberTextView.startAnimation(fadeOutAnimation);
			}
			else
			{
				mPageNumberTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showFontView(boolean animation)
	{
		if (mFontViewLayout.getVisibility() != View.VISIBLE)
		{
			// The slider may still be disabled from saving a level, so it is re-enabled before the
			// overlay opens.
			mFontSeekBar.setEnabled(true);

			if (animation)
			{
				mFontViewLayout.setVisibility(View.VISIBLE);

				Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mFontViewLayout.startAnimation(slideInAnimation);
			}
			else
			{
				mFontViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideFontView(boolean animation)
	{
		if (mFontViewLayout.getVisibility() == View.VISIBLE)
		{
			if (animation)
			{
				Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				slideOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mFontViewLayout.setVisibility(View.GONE);

						// Re-enabled once the overlay is fully gone, after a level was saved while
						// it slid out.
						mFontSeekBar.setEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationStart(Animation animation)
					{

					}
				});
				mFontViewLayout.startAnimation(slideOutAnimation);
			}
			else
			{
				mFontViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isFontViewShown()
	{
		// A view still running an animation counts as shown, so a key press during a slide is
		// treated as closing it.
		if (mFontViewLayout.getVisibility() == View.VISIBLE || mFontViewLayout.getAnimation() != null)
		{
			return true;
		}

		return false;
	}

	private void showSyncView(boolean animation)
	{
		if (mSyncViewLayout.getVisibility() != View.VISIBLE)
		{
			if (animation)
			{
				mSyncViewLayout.setVisibility(View.VISIBLE);

				Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mSyncViewLayout.startAnimation(slideInAnimation);
			}
			else
			{
				mSyncViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideSyncView(boolean animation)
	{
		if (mSyncViewLayout.getVisibility() == View.VISIBLE)
		{
			if (animation)
			{
				Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				slideOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mSyncViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationStart(Animation animation)
					{

					}
				});
				mSyncViewLayout.startAnimation(slideOutAnimation);
			}
			else
			{
				mSyncViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isSyncViewShown()
	{
		if (mSyncViewLayout.getVisibility() == View.VISIBLE || mSyncViewLayout.getAnimation() != null)
		{
			return true;
		}

		return false;
	}

	private void showRuleView(boolean animation)
	{
		if (mRuleViewLayout.getVisibility() != View.VISIBLE)
		{
			if (animation)
			{
				mRuleViewLayout.setVisibility(View.VISIBLE);

				Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mRuleViewLayout.startAnimation(slideInAnimation);
			}
			else
			{
				mRuleViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideRuleView(boolean animation)
	{
		if (mRuleViewLayout.getVisibility() == View.VISIBLE)
		{
			if (animation)
			{
				Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				slideOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mRuleViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationStart(Animation animation)
					{

					}
				});
				mRuleViewLayout.startAnimation(slideOutAnimation);
			}
			else
			{
				mRuleViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isRuleViewShown()
	{
		if (mRuleViewLayout.getVisibility() == View.VISIBLE || mRuleViewLayout.getAnimation() != null)
		{
			return true;
		}

		return false;
	}

	private void showGlossaryView(boolean animation, String glossary)
	{
		// The text is replaced even when the overlay is already open, so a second term updates it
		// in place.
		mGlossaryTextView.setText(glossary);

		if (mGlossaryViewLayout.getVisibility() != View.VISIBLE)
		{
			if (animation)
			{
				mGlossaryViewLayout.setVisibility(View.VISIBLE);

				Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mGlossaryViewLayout.startAnimation(slideInAnimation);
			}
			else
			{
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideGlossaryView(boolean animation)
	{
		if (mGlossaryViewLayout.getVisibility() == View.VISIBLE)
		{
			if (animation)
			{
				Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				slideOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mGlossaryViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mGlossaryViewLayout.startAnimation(slideOutAnimation);
			}
			else
			{
				mGlossaryViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isGlossaryViewShown()
	{
		if (mGlossaryViewLayout.getVisibility() == View.VISIBLE || mGlossaryViewLayout.getAnimation() != null)
		{
			return true;
		}

		return false;
	}

	private void showLEIRolePlayView(boolean animation, CourseLearnPageLEIRolePlayItemView itemView)
	{
		// Opens only when hidden; the item view is remembered first, even if no dialog below
		// matches the speaker and the overlay stays closed.
		if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE)
		{
			mCourseLearnPageLEIRolePlayItemView = itemView;

			LessonLEIRolePlayItem lessonSectionItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView
					.getLessonSectionItem();
			ArrayList<LessonLEIRolePlayDialog> lessonLEIRolePlayDialogs = lessonSectionItem.getSpeakerDialogs();

			for (int i = 0; i < lessonLEIRolePlayDialogs.size(); i++)
			{
				LessonLEIRolePlayDialog lessonLEIRolePlayDialog = lessonLEIRolePlayDialogs.get(i);
				if (lessonLEIRolePlayDialog.getSpeaker() == lessonSectionItem.getSpeaker())
				{
					ArrayList<String> dialogs = lessonLEIRolePlayDialog.getHelpscripts();

					// With no selection yet, the first row is preselected.
					if (lessonSectionItem.getSelection() < 0)
					{
						lessonSectionItem.setSelection(0);
					}
					// Rows A and B take the first two help lines; row C's text is set empty and it
					// is selected for any selection other than 0 or 1.
					for (int j = 0; j < dialogs.size(); j++)
					{
						if (j == 0)
						{
							String a = dialogs.get(j);

							mLEIRolePlayOptionATextView.setText(a);
							mLEIRolePlayOptionAImageView.setSelected(lessonSectionItem.getSelection() == 0);
						}
						else if (j == 1)
						{
							String b = dialogs.get(j);

							mLEIRolePlayOptionBTextView.setText(b);
							mLEIRolePlayOptionBImageView.setSelected(lessonSectionItem.getSelection() == 1);
						}
						else if (j == 2)
						{
							String c = "";

							mLEIRolePlayOptionCTextView.setText(c);
							mLEIRolePlayOptionCImageView
									.setSelected(lessonSectionItem.getSelection() != 0
											&& lessonSectionItem.getSelection() != 1);
						}
					}

					if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE)
					{
						if (animation)
						{
							mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);

							Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
							mLEIRolePlayViewLayout.startAnimation(slideInAnimation);
						}
						else
						{
							mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
						}
					}

					return;
				}
			}
		}
	}

	private void hideLEIRolePlayView(boolean animation)
	{
		if (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE)
		{
			if (animation)
			{
				Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				slideOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mLEIRolePlayViewLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mLEIRolePlayViewLayout.startAnimation(slideOutAnimation);
			}
			else
			{
				mLEIRolePlayViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isLEIRolePlayViewShown()
	{
		if (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE || mLEIRolePlayViewLayout.getAnimation() != null)
		{
			return true;
		}

		return false;
	}

	private void hideAudioControl(boolean animation)
	{
		// Audio pauses before its controls hide; INVISIBLE keeps the layout space.
		if (mCourseAudioControlLayout.getVisibility() == View.VISIBLE)
		{
			pauseCourseAudio();

			if (animation)
			{
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				fadeOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mCourseAudioControlLayout.startAnimation(fadeOutAnimation);
			}
			else
			{
				mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void resetAudioControl()
	{
		mCourseAudioControlProgressBar.setProgress(0);
		mCourseAudioControlProgressTextView.setText("00:00");
	}

	private void pauseCourseAudio()
	{
		if (mAudioPlayer != null)
		{
			if (mAudioPlayer.isPlaying())
			{
				mAudioPlayer.pause();
			}
		}
	}

	private void stopCourseAudio()
	{
		// The timer is cancelled before the handler's messages are dropped, so no new progress
		// message arrives for a released player.
		if (mAudioPlayerTimer != null)
		{
			mAudioPlayerTimer.cancel();
			mAudioPlayerTimer.purge();
			mAudioPlayerTimer = null;
		}
		if (mAudioPlayerHandler != null)
		{
			mAudioPlayerHandler.removeMessages(0);
			mAudioPlayerHandler = null;
		}

		if (mAudioPlayer != null)
		{
			if (mAudioPlayer.isPlaying())
			{
				mAudioPlayer.stop();
			}

			mAudioPlayer.release();
			mAudioPlayer = null;
		}
	}

	private void showVideoControl(boolean animation)
	{
		if (mVideoViewLayout.getVisibility() != View.VISIBLE)
		{
			// With animation, playback starts only after the fade-in ends, and the progress
			// widgets then fade in over 500 ms using one shared animation.
			if (animation)
			{
				mVideoViewLayout.setVisibility(View.VISIBLE);
				mCourseVideoControlProgressTextView.setVisibility(View.INVISIBLE);
				mCourseVideoControlProgressBar.setVisibility(View.INVISIBLE);

				Animation showAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				showAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						playCourseVideo();

						mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
						mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);

						Animation postAnimation = AnimationUtils.loadAnimation(CourseLearnActivity.this,
								android.R.anim.fade_in);
						postAnimation.setDuration(500);

						mCourseVideoControlProgressTextView.startAnimation(postAnimation);
						mCourseVideoControlProgressBar.startAnimation(postAnimation);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mVideoViewLayout.startAnimation(showAnimation);
			}
			else
			{
				mVideoViewLayout.setVisibility(View.VISIBLE);
				mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
				mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);

				playCourseVideo();
			}
		}
	}

	private void hideVideoControl(boolean animation)
	{
		if (mVideoViewLayout.getVisibility() == View.VISIBLE)
		{
			// Pauses first; the animated path also releases the player and resets its controls
			// when the fade ends.
			pauseCourseVideo();

			if (animation)
			{
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				fadeOutAnimation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mVideoViewLayout.setVisibility(View.GONE);

						stopCourseVideo();

						hideVideoControl(false);
						resetVideoControl();
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mVideoViewLayout.startAnimation(fadeOutAnimation);
			}
			else
			{
				mVideoViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private void resetVideoControl()
	{
		// Back to "no saved position, no owning item", which also stops onResume from reopening
		// the controls.
		mVideoPlayerLastPosition = -1;
		mVideoPlayerItemView = null;
	}

	private void playCourseVideo()
	{
		// The first call builds the player, timer, handler, surface and play button; later calls
		// only resume a paused player and hide that button.
		if (mVideoPlayer == null)
		{
			mVideoPlayer = new MediaPlayer();
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// At the end of the video the player is torn down and a role-play or video
					// item gets control back with position -1.
					CourseLearnPageItemView temp = null;
					if (mVideoPlayerItemView != null)
					{
						LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
						if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY
								|| lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
						{
							temp = mVideoPlayerItemView;
						}
					}

					stopCourseVideo();

					hideVideoControl(true);
					resetVideoControl();

					if (temp != null)
					{
						LessonSectionItem lessonSectionItem = temp.getLessonSectionItem();
						if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY)
						{
							((CourseLearnPageLEIRolePlayItemView) temp).resumeVideoPlaying(-1);
						}
						else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
						{
							((CourseLearnPageLEIVideoItemView) temp).resumeVideoPlaying(-1);
						}
					}
				}
			});
			mVideoPlayerTimer = new Timer();
			// The timer runs on a background thread and only posts message 0, so the UI work
			// happens on the handler's thread; before start isPlaying is false, so nothing is sent
			// before the handler is assigned.
			mVideoPlayerTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (mVideoPlayer != null && mVideoPlayer.isPlaying())
					{
						mVideoPlayerHandler.sendEmptyMessage(0);
					}
				}
			}, 0, 1 * 1000);
			mVideoPlayerHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);

					if (!mVideoPlayerSeeking && mVideoPlayer != null)
					{
						int currentTime = mVideoPlayer.getCurrentPosition();
						int totalTime = mVideoPlayer.getDuration();

						if (totalTime > 0)
						{
							// The bar is scaled to its maximum: 30000 ms of 120000 with a 1000
							// maximum gives 250; the label shows time left, here 90 s as "01:30",
							// and nothing updates until the duration is known.
							long position = mCourseVideoControlProgressBar.getMax() * currentTime / totalTime;
							mCourseVideoControlProgressBar.setProgress((int) position);

							long left = (totalTime - currentTime) / 1000;
							long minute = left / 60;
							long second = left - minute * 60;

							mCourseVideoControlProgressTextView.setText(String.format("%02d:%02d", minute, second));
						}
					}
				}
			};

			mVideoSufaceView = new SurfaceView(this);

			LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			surfaceViewLayoutParams.setMargins(0, 0, 0, 0);
			surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mVideoSufaceView.setLayoutParams(surfaceViewLayoutParams);
			// The player can only render into the surface once it exists, so loading the source
			// waits for surfaceCreated.
			mVideoSufaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceDestroyed(SurfaceHolder holder)
				{
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					mVideoPlayer.setDisplay(mVideoSufaceView.getHolder());

					FileInputStream videoPlayStream = null;

					try
					{
						if (mVideoFile.startsWith("http://"))
						{
							mVideoPlayer.setDataSource(mVideoFile);
						}
						else
						{
							videoPlayStream = new FileInputStream(mVideoFile);
							mVideoPlayer.setDataSource(videoPlayStream.getFD());
						}

						mVideoPlayer.prepareAsync();

						mVideoPlayer.setOnPreparedListener(new OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								// The surface is sized to the full window width keeping the
								// video's aspect ratio, so a 640x360 video on a 1080 px wide
								// window gets 1080x607.
								int videoWidth = mVideoPlayer.getVideoWidth();
								int videoHeight = mVideoPlayer.getVideoHeight();
								int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
								int windowHeight = (int) ((float) videoHeight / videoWidth * windowWidth);

								LayoutParams surfaceViewLayoutParams = (LayoutParams) mVideoSufaceView
										.getLayoutParams();
								surfaceViewLayoutParams.width = windowWidth;
								surfaceViewLayoutParams.height = windowHeight;
								mVideoSufaceView.setLayoutParams(surfaceViewLayoutParams);

								// A saved position is applied once and then cleared, so later
								// prepares start from the beginning.
								if (mVideoPlayerLastPosition >= 0)
								{
									mVideoPlayer.seekTo(mVideoPlayerLastPosition);
									mVideoPlayerLastPosition = -1;
								}

								mVideoPlayerHandler.sendEmptyMessage(0);
								mVideoPlayer.start();
							}
						});
					}
					catch (IllegalArgumentException e1)
					{
						e1.printStackTrace();
					}
					catch (IllegalStateException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// The stream is closed once the descriptor has been handed to the player.
					if (videoPlayStream != null)
					{
						try
						{
							videoPlayStream.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
				}
			});
			mVideoViewLayout.addView(mVideoSufaceView);

			mCourseVideoControlButton = new ImageButton(this);

			LayoutParams imageButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			imageButtonLayoutParams.setMargins(0, 0, 0, 0);
			imageButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mCourseVideoControlButton.setLayoutParams(imageButtonLayoutParams);
			mCourseVideoControlButton.setImageResource(R.drawable.course_learn_video_play);
			mCourseVideoControlButton.setBackgroundColor(android.R.color.transparent);
			// The play button stays hidden while playing; pauseCourseVideo shows it and a tap
			// resumes.
			mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			mVideoViewLayout.addView(mCourseVideoControlButton);
			mCourseVideoControlButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playCourseVideo();
				}
			});
		}
		else
		{
			if (!mVideoPlayer.isPlaying())
			{
				mVideoPlayer.start();

				mCourseVideoControlButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void pauseCourseVideo()
	{
		if (mVideoPlayer != null)
		{
			if (mVideoPlayer.isPlaying())
			{
				mVideoPlayer.pause();

				mCourseVideoControlButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isCourseVideoPlaying()
	{
		if (mVideoPlayer != null)
		{
			return mVideoPlayer.isPlaying();
		}

		return false;
	}

	private void stopCourseVideo()
	{
		// Everything built in playCourseVideo is torn down, including the surface and button, so
		// the next call builds them afresh.
		if (mVideoPlayerTimer != null)
		{
			mVideoPlayerTimer.cancel();
			mVideoPlayerTimer.purge();
			mVideoPlayerTimer = null;
		}
		if (mVideoPlayerHandler != null)
		{
			mVideoPlayerHandler.removeMessages(0);
			mVideoPlayerHandler = null;
		}

		if (mVideoPlayer != null)
		{
			if (mVideoPlayer.isPlaying())
			{
				mVideoPlayer.stop();
			}

			mVideoPlayer.release();
			mVideoPlayer = null;

			mVideoViewLayout.removeView(mVideoSufaceView);
			mVideoSufaceView = null;

			mVideoViewLayout.removeView(mCourseVideoControlButton);
			mCourseVideoControlButton = null;

		}
	}

	private boolean isCourseLEIAudioPlaying()
	{
		if (mCourseLearnPageAudioPlayView != null)
		{
			return true;
		}
		return false;
	}

	private void stopCourseLEIAudioPlaying()
	{
		// Stops playback through the concrete view for the item's type; this method leaves the
		// reference set, and only onPlayCourseLEIAudio with false clears it in this class.
		if (mCourseLearnPageAudioPlayView != null)
		{
			LessonSectionItem lessonSectionItem = mCourseLearnPageAudioPlayView.getLessonSectionItem();
			// 18: audio, 22: audio text, 17: audio response, 20: practice
			if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO)
			{
				((CourseLearnPageLEIAudioItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			}
			else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT)
			{
				((CourseLearnPageLEIAudioTextItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			}
			else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE)
			{
				((CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			}
			else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE)
			{
				((CourseLearnPageLEIPracticeItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
			}
		}
	}

	private boolean isCourseLEIVideoPlaying()
	{
		if (mCourseLearnPageVideoPlayView != null)
		{
			return true;
		}

		return false;
	}

	private void stopCourseLEIVideoPlaying()
	{
		// Unlike the audio case, the reference is cleared here right after the item is told to
		// stop.
		if (mCourseLearnPageVideoPlayView != null)
		{
			LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
			if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY)
			{
				((CourseLearnPageLEIRolePlayItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
			}
			else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO)
			{
				((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
			}

			mCourseLearnPageVideoPlayView = null;
		}
	}

	private boolean isCourseLEIAudioRecording()
	{
		if (mCourseLearnPageAudioRecordView != null)
		{
			return true;
		}
		return false;
	}

	private void stopCourseLEIAudioRecording()
	{
		// Only audio-response items record; the reference is left set and is cleared when
		// onRecordCourseLEIAudio is called with false.
		if (mCourseLearnPageAudioRecordView != null)
		{
			LessonSectionItem lessonSectionItem = mCourseLearnPageAudioRecordView.getLessonSectionItem();
			if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE)
			{
				((CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioRecordView).stopAudioRecording();
			}
		}
	}

	private void performPageDown()
	{
		if (mPageIndex < mPages.size() - 1)
		{
			// While an LEI activity is active, a turn request only ends it (role play, then video,
			// audio, recording), and the next request turns the page.
			if (mCourseLearnPageLEIRolePlayItemView != null)
			{
				mCourseLearnPageLEIRolePlayItemView
						.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
			}
			else if (isCourseLEIAudioPlaying())
			{
				stopCourseLEIAudioPlaying();
			}
			else if (isCourseLEIAudioRecording())
			{
				stopCourseLEIAudioRecording();
			}
			else
			{
				// Draws the visible part of the page into a bitmap, shifting by the scroll offset,
				// so the old page can slide out over the new one.
				Bitmap snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(),
						mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas();
				canvas.setBitmap(snapshotBitmap);
				canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
				mCourseLearnPageView.draw(canvas);

				mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
				mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);

				if (mAudioPlayer != null)
				{
					stopCourseAudio();

					hideAudioControl(false);
					resetAudioControl();
				}
				if (mVideoPlayer != null)
				{
					stopCourseVideo();

					hideVideoControl(false);
					resetVideoControl();
				}

				// The cast relies on the page's last item being the note item whenever
				// mStoreCourseNote is set; non-empty text is kept and an empty note removed.
				if (mStoreCourseNote != null)
				{
					LessonSection lessonSection = mPages.get(mPageIndex);
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
					LessonSectionItem lastLessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
					LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) lastLessonSectionItem;
					String noteText = lessonNoteTextItem.getText();
					if (noteText != null)
					{
						if (noteText.length() > 0)
						{
							mStoreCourseNote.setText(noteText);
						}
						else
						{
							lessonSectionItems.remove(lastLessonSectionItem);
							int lessonID = Integer.valueOf(mLesson.getId());
							int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
							int pageID = mPages.get(mPageIndex).getId();
							String noteKey = String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections
									.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId());
							RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID,
									sectionID, pageID);
							RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).removeNote(noteKey);
							RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
									.removeNote(noteKey);
						}
					}
					mStoreCourseNote = null;
				}

				// Time is charged to the page being left, before the index moves.
				countPageView();

				mPageIndex++;

				setLessonSection();

				mCourseLearnPageScrollView.scrollTo(0, 0);

				showPageView(true);

				if (RecordManager
						.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId()))
						.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
								mLessonSections.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId())) != null)
				{
					mCourseBookmarkButton.setSelected(true);
				}
				else
				{
					mCourseBookmarkButton.setSelected(false);
				}

				// Loads the new page's note, or null when it has none.
				mStoreCourseNote = RecordManager
						.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId()))
						.getNote(
								String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
										mLessonSections.get(mCurrentLessonSectionIndex).getId(),
										mPages.get(mPageIndex).getId()));

				// The snapshot slides out to the left and hides when done, while the real page
				// slides in.
				Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
				animationOut.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

				});
				mCourseLearnSnapImaveView.startAnimation(animationOut);

				Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
				animationIn.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

				});
				mCourseLearnPageScrollView.startAnimation(animationIn);
			}
		}
		else
		{
			// On the last page a request still ends a role play or video first; otherwise a toast
			// says the lesson has ended.
			if (mCourseLearnPageLEIRolePlayItemView != null)
			{
				mCourseLearnPageLEIRolePlayItemView
						.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.course_learn_page_end_of_lesson, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Mirror of performPageDown towards the previous page, with right-hand slide animations.
	 */
	public void performPageUp()
	{
		if (mPageIndex > 0)
		{
			if (mCourseLearnPageLEIRolePlayItemView != null)
			{
				mCourseLearnPageLEIRolePlayItemView
						.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
			}
			else if (isCourseLEIAudioPlaying())
			{
				stopCourseLEIAudioPlaying();
			}
			else if (isCourseLEIAudioRecording())
			{
				stopCourseLEIAudioRecording();
			}
			else
			{
				Bitmap snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(),
						mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas();
				canvas.setBitmap(snapshotBitmap);
				canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
				mCourseLearnPageView.draw(canvas);

				mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
				mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);

				if (mAudioPlayer != null)
				{
					stopCourseAudio();

					hideAudioControl(false);
					resetAudioControl();
				}
				if (mVideoPlayer != null)
				{
					stopCourseVideo();

					hideVideoControl(false);
					resetVideoControl();
				}

				if (mStoreCourseNote != null)
				{
					LessonSection lessonSection = mPages.get(mPageIndex);
					ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
					LessonSectionItem lastLessonSectionItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
					LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) lastLessonSectionItem;
					if (lessonNoteTextItem.getText() != null)
					{
						String noteText = lessonNoteTextItem.getText();
						if (noteText.length() > 0)
						{
							mStoreCourseNote.setText(noteText);
						}
						else
						{
							lessonSectionItems.remove(lastLessonSectionItem);
							int lessonID = Integer.valueOf(mLesson.getId());
							int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
							int pageID = mPages.get(mPageIndex).getId();
							String noteKey = String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()), mLessonSections
									.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId());
							RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), lessonID,
									sectionID, pageID);
							RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).removeNote(noteKey);
							RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId()))
									.removeNote(noteKey);
						}
					}
					mStoreCourseNote = null;
				}

				countPageView();

				mPageIndex--;

				setLessonSection();

				mCourseLearnPageScrollView.scrollTo(0, 0);

				showPageView(true);
				if (RecordManager
						.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId()))
						.getMark(String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
								mLessonSections.get(mCurrentLessonSectionIndex).getId(), mPages.get(mPageIndex).getId())) != null)
				{
					mCourseBookmarkButton.setSelected(true);
				}
				else
				{
					mCourseBookmarkButton.setSelected(false);
				}

				mStoreCourseNote = RecordManager
						.getRecordCourse()
						.get(Integer.valueOf(mStoreCourse.getId()))
						.getNote(
								String.format("%d;%d;%d", Integer.valueOf(mLesson.getId()),
										mLessonSections.get(mCurrentLessonSectionIndex).getId(),
										mPages.get(mPageIndex).getId()));

				Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
				animationOut.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				mCourseLearnSnapImaveView.startAnimation(animationOut);

				Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
				animationIn.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

				});
				mCourseLearnPageScrollView.startAnimation(animationIn);
			}
		}
		else
		{
			if (mCourseLearnPageLEIRolePlayItemView != null)
			{
				mCourseLearnPageLEIRolePlayItemView
						.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
				mCourseLearnPageLEIRolePlayItemView = null;
			}
			else if (isCourseLEIVideoPlaying())
			{
				stopCourseLEIVideoPlaying();
			}
			else
			{
				// At the first page a toast tells the reader this is already the first page.
				Toast.makeText(getApplicationContext(), "已是第一页", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean result = true;

		// With the font, rule or video layer open, a seek in progress, or the page view handling
		// its own gesture, events go straight to the views with no page-turn detection.
		if (mFontViewLayout.getVisibility() == View.VISIBLE || mRuleViewLayout.getVisibility() == View.VISIBLE
				|| mVideoViewLayout.getVisibility() == View.VISIBLE || mVideoPlayerSeeking
				|| mCourseLearnPageView.isHandleGesuture())
		{
			result = super.dispatchTouchEvent(ev);
		}
		else
		{
			// A drag the detector takes as a turn is not passed on to the views, and the method
			// returns true.
			if (mGestureDetector.onTouchEvent(ev))
			{
				// consumed by the page-turn gesture
			}
			else
			{
				result = super.dispatchTouchEvent(ev);
			}
		}

		return result;
	}

	private void setLessonSection()
	{
		// A zip course's page is headed with the lesson title, others with the current section's
		// title.
		if (mStoreCourse.isZipCourse())
		{
			mCourseLearnPageView.setLessonSection(mLesson.getTitle(), mPages.get(mPageIndex));
		}
		else
		{
			mCourseLearnPageView.setLessonSection(mLessonSections.get(mCurrentLessonSectionIndex).getTitle(),
					mPages.get(mPageIndex));
		}
	}

	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			try
			{
				// Drags are swallowed while a turn animation's snapshot is on screen, so one drag
				// cannot turn two pages.
				if (mCourseLearnSnapImaveView.getVisibility() == View.VISIBLE)
				{
					return true;
				}
				else
				{
					// Compares the total movement from the down event to now, so a drag from x=300
					// to x=240 with 10 px vertical drift turns to the next page, and the reverse
					// turns back.
					if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH)
					{
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
						{
							performPageDown();
							return true;
						}
						else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
						{
							performPageUp();
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure here is printed and the event falls to the default scroll handling.
				e.printStackTrace();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

}
