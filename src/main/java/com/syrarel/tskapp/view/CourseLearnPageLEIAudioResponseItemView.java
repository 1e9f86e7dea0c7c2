/*
 * Shows one of several text responses at a time, and lets the learner swipe between them, play the
 * response audio, record their own attempt and play that attempt back, or play a model track.
 * onSectionItemLayout builds the view tree and sets mPronunciationIndex, so it must run before any
 * other method. One MediaPlayer and one MediaRecorder live in fields, and their non-null state is
 * the playing and recording state. mAudioPlayerMode records which button started playback, so that
 * icons can be restored later. After every start, stop or page change, checkControlStatus
 * recomputes the buttons and the status text.
 */
package com.syrarel.tskapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.model.LessonLEIAudioResponse;
import com.syrarel.tskapp.model.LessonLEIAudioResponseItem;
import com.syrarel.tskapp.test.TestRecorder;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.StyleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CourseLearnPageLEIAudioResponseItemView extends CourseLearnPageItemView {
	
	/**
	 * Each Started/Finished pair brackets playback, recording or a touch on the text. The
	 * TouchPage pair fires when a swipe tries to go before the first response (Started) or past
	 * the last one (Finished).
	 */
	public interface CourseLearnPageLEIAudioResponseItemViewCallback {
		
		public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView view);
		public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView view);
		
		public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView view);
		public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView view);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView view);
		public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView view);
		
		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView view);
		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView view);
	}

	/**
	 * Both thresholds are raw pixels on MotionEvent coordinates. A drag that drifts more than 20
	 * px vertically scrolls the text. Otherwise, a horizontal move of more than 50 px turns the
	 * page.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 20;

	/**
	 * Holds the pixel value of the 200 dip minimum. It is recomputed in each constructor from that
	 * context and shared by all instances, because the field is static. It is used as the minimum
	 * height of the text frame.
	 */
	private static int DIRECTION_TEXT_VIEW_HEIGHT_MIN;

	private static final int DIRECTION_TEXT_VIEW_HEIGHT_MIN_DIP = 200;

	/**
	 * The work happens in onScroll, which GestureDetector calls repeatedly during a drag. In every
	 * call e1 is the original down event, so distances are measured from the start of the gesture,
	 * not between successive calls.
	 */
	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1,
				MotionEvent e2, float distanceX,
				float distanceY) {
			try {
				// Drags are ignored while recording, after a page turn has already fired in this
				// touch, and while the old page's snapshot is still sliding. mGesturePerforming
				// limits each touch to one page turn and is cleared on ACTION_UP or ACTION_CANCEL.
				if (mAudioRecorder != null ||
						mGesturePerforming == true ||
						mLessonLEIPronunciationItemSnapView.getVisibility() == View.VISIBLE) {
					return true;
				}
				
				// Vertical drift is checked first, so a diagonal drag that moves more than 20 px
				// up or down scrolls the text and never turns the page.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					// vertical drag scrolls the text
					float y = e1.getY() - e2.getY();
					// mScrollY is the text's scroll offset captured at ACTION_DOWN, so the text
					// follows the finger from where it began. For example, starting at scrollY 40
					// and moving the finger up 60 px gives scrollTo(0, 100).
					y += mScrollY;
					mLessonLEIPronunciationItemTextView.scrollTo(0, (int)y);
				} else {
					// A finger moving left by more than 50 px goes to the next response, and
					// moving right goes to the previous one. The scroll is reset to the top
					// because the text is now different.
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
						mGesturePerforming = true;
						performPageDown();
						mLessonLEIPronunciationItemTextView.scrollTo(0, 0);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						mGesturePerforming = true;
						performPageUp();
						mLessonLEIPronunciationItemTextView.scrollTo(0, 0);
					}
				}
			} catch (Exception e) {
				// Any exception during the gesture is printed and swallowed, and the event still
				// counts as consumed.
				e.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * Scroll offset of the text view at the start of the current touch, and 0 between touches.
	 */
	private int mScrollY;
	
	private int mIconImageViewItemWidth;
	private int mIconImageViewItemHeight;
	
	/**
	 * Set once a page turn fires in a touch, so later onScroll calls in the same drag do nothing.
	 */
	private boolean mGesturePerforming;
	/**
	 * The response being recorded, captured when recording starts so that a record path generated
	 * for it is stored on that object.
	 */
	private LessonLEIAudioResponse mLessonLEIPronunciation; 

	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;

	private ImageView mVoiceIconImageView;
	private ImageView mMicrophoneIconImageView;
	private ImageView mPlayIconImageView;
	private ImageView mDialogIconImageView;
	
	private View mDialogSpacingView;

	/**
	 * 0 when idle. 1 means audio from the voice button, 2 the student's record from the play
	 * button, 3 audio to be followed by the record, 4 that following record, and 5 the model from
	 * the dialog button.
	 */
	private int mAudioPlayerMode;
	/**
	 * Null whenever nothing is playing. startAudioPlaying and stopAudioPlaying are the only places
	 * that set it.
	 */
	private MediaPlayer mAudioPlayer;
	/**
	 * Null whenever not recording. isAudioRecording and the onScroll guard rely on this.
	 */
	private MediaRecorder mAudioRecorder;
	/**
	 * Any message delivered to this handler stops the current recording. It is dropped when
	 * recording stops.
	 */
	private Handler mAudioRecorderHandler;

	/**
	 * The frame that holds the text, kept so that adjustDirectionViewHeight can resize it.
	 */
	private FrameLayout mDirectionTextViewLayout;

	/**
	 * Column that holds the text, status line and practice bar. Page turns draw it into a bitmap.
	 */
	private LinearLayout mLessonLEIPronunciationItemView;
	private CourseLearnPageLEIAudioResponseItemTextView mLessonLEIPronunciationItemTextView;
	private TextView mLessonLEIPronunciationItemStatusView;
	private RelativeLayout mLessonLEIPronunciationItemIndicatorViewLayout;
	private ImageView mLessonLEIPronunciationItemIndicatorView;
	/**
	 * Overlay that shows a bitmap of the previous page while it slides out. It is hidden
	 * otherwise.
	 */
	private ImageView mLessonLEIPronunciationItemSnapView;
	private PageControlView mLessonLEIPronunciationItemPageView;

	/**
	 * These views are created only when the section asks for recordings, and stay null otherwise.
	 * setStatus checks content before using them.
	 */
	private RelativeLayout practiceLayout;// 复读训练
	private TextView content;
	private TextView status;

	private TextView tv;

	/**
	 * Index into the response list. The page methods keep it between 0 and size minus 1.
	 */
	private int mPronunciationIndex;
	
	private CourseLearnPageLEIAudioResponseItemViewCallback mCallback;

	/**
	 * No views are built here. The tree is created in onSectionItemLayout.
	 */
	public CourseLearnPageLEIAudioResponseItemView(Context context) {
		super(context);
		DIRECTION_TEXT_VIEW_HEIGHT_MIN = MetrisUtil.dip2Pixel(
				context, DIRECTION_TEXT_VIEW_HEIGHT_MIN_DIP);
	}
	
	public CourseLearnPageLEIAudioResponseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DIRECTION_TEXT_VIEW_HEIGHT_MIN = MetrisUtil.dip2Pixel(
				context, DIRECTION_TEXT_VIEW_HEIGHT_MIN_DIP);
	}
	
	/**
	 * Requires the section item to be a LessonLEIAudioResponseItem with at least one response,
	 * otherwise get(0) fails. Builds a grey outer column that holds the text frame, the icon bar
	 * and the page dots. The text frame is a FrameLayout that stacks the text column, the
	 * indicator layer and the snapshot overlay.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		
		// The four icon buttons are 30 dip squares.
		mIconImageViewItemWidth = MetrisUtil.dip2Pixel(
				mContext, 30);
		mIconImageViewItemHeight = MetrisUtil.dip2Pixel(
				mContext, 30);
		
		LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
		ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();

		// Every layout pass starts on the first response with no gesture in progress.
		mGesturePerforming = false;
		mPronunciationIndex = 0;
		LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
		
		LinearLayout lessonLEIPronunciationItemViewLayout = new LinearLayout(mContext);
		lessonLEIPronunciationItemViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIPronunciationItemViewLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonLEIPronunciationItemViewLayoutParam.weight = 1;
		lessonLEIPronunciationItemViewLayoutParam.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing());
		lessonLEIPronunciationItemViewLayout.setLayoutParams(lessonLEIPronunciationItemViewLayoutParam);
		lessonLEIPronunciationItemViewLayout.setBackgroundColor(Color.rgb(208, 208, 208));
		addView(lessonLEIPronunciationItemViewLayout);
		
		FrameLayout lessonLEIPronunciationItemTextViewLayout = new FrameLayout(mContext);
		LinearLayout.LayoutParams lessonLEIPronunciationItemTextViewLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonLEIPronunciationItemTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), 0);
		lessonLEIPronunciationItemTextViewLayout.setLayoutParams(lessonLEIPronunciationItemTextViewLayoutParam);
		lessonLEIPronunciationItemTextViewLayout.setBackgroundColor(Color.rgb(239, 239, 239));
		// Keeps the text area at least 200 dip tall even for short text.
		lessonLEIPronunciationItemTextViewLayout.setMinimumHeight(DIRECTION_TEXT_VIEW_HEIGHT_MIN);
		lessonLEIPronunciationItemViewLayout.addView(lessonLEIPronunciationItemTextViewLayout);

		mDirectionTextViewLayout = lessonLEIPronunciationItemTextViewLayout;

		mLessonLEIPronunciationItemView = new LinearLayout(mContext);
		mLessonLEIPronunciationItemView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIPronunciationItemTextDisplayViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mLessonLEIPronunciationItemView.setLayoutParams(lessonLEIPronunciationItemTextDisplayViewLayoutParams);
		lessonLEIPronunciationItemTextViewLayout.addView(mLessonLEIPronunciationItemView);
		
		mLessonLEIPronunciationItemTextView = new CourseLearnPageLEIAudioResponseItemTextView(mContext);
		mLessonLEIPronunciationItemTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		// A null text shows as empty rather than being passed to setText.
		mLessonLEIPronunciationItemTextView.setText(lessonLEIPronunciation.getText() == null ? "" : lessonLEIPronunciation.getText());
		// The size bounds are converted from 28 and 20 sp to pixels before being passed in.
		mLessonLEIPronunciationItemTextView.setMaxTextSize(MetrisUtil.sp2ToPixelF(mContext, 28));
		mLessonLEIPronunciationItemTextView.setMinTextSize(MetrisUtil.sp2ToPixelF(mContext, 20));
		mLessonLEIPronunciationItemTextView.setGravity(Gravity.CENTER);
		mLessonLEIPronunciationItemTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
		LinearLayout.LayoutParams lessonLEIPronunciationItemTextViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		lessonLEIPronunciationItemTextViewParam.weight = 1;
		mLessonLEIPronunciationItemTextView.setLayoutParams(lessonLEIPronunciationItemTextViewParam);

		mLessonLEIPronunciationItemTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mLessonLEIPronunciationItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mLessonLEIPronunciationItemTextView.setMinHeight(300);

		// Glossary highlights in the text are passed on to the page-level callback from the base
		// class, if one is set.
		mLessonLEIPronunciationItemTextView.
			setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			
				@Override
				public void onGlossaryHighlighted(HightlightTextView view, String glossary) {
					if (mCourseLearnPageItemViewCallback != null) {
						mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPageLEIAudioResponseItemView.this, glossary);
					}
				}
			});
		mLessonLEIPronunciationItemView.addView(mLessonLEIPronunciationItemTextView);
		mLessonLEIPronunciationItemStatusView = new TextView(mContext);
		LinearLayout.LayoutParams lessonLEIPronunciationItemStatusViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonLEIPronunciationItemStatusViewParam.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing());
		mLessonLEIPronunciationItemStatusView.setLayoutParams(lessonLEIPronunciationItemStatusViewParam);
		mLessonLEIPronunciationItemStatusView.setGravity(Gravity.CENTER);
		mLessonLEIPronunciationItemStatusView.setTextColor(Color.rgb(150, 150, 150));
		mLessonLEIPronunciationItemStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mLessonLEIPronunciationItemView.addView(mLessonLEIPronunciationItemStatusView);
		// The practice bar appears only when the section requires at least one recording. Its text
		// comes from setStatus.
		if (mLessonSection != null && mLessonSection.getRecordCount() > 0) {
			practiceLayout = new RelativeLayout(mContext);
			practiceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(mContext, 40)));
			practiceLayout.setBackgroundColor(Color.rgb(255, 153, 51));
			content = new TextView(mContext);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			content.setLayoutParams(p);
			content.setTextColor(Color.WHITE);
			practiceLayout.addView(content);

			status = new TextView(mContext);
			RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			p1.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
			p1.addRule(RelativeLayout.CENTER_VERTICAL);
			status.setLayoutParams(p1);
			status.setTextColor(Color.WHITE);
			status.setTextSize(10);
			status.setGravity(Gravity.CENTER);
			status.setPadding(10, 5, 10, 5);
			practiceLayout.addView(status);
			mLessonLEIPronunciationItemView.addView(practiceLayout);
			// Runs before the play icon exists, so the practice count cannot enable that button
			// yet.
			setStatus();
		}
		mLessonLEIPronunciationItemIndicatorViewLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams lessonLEIPronunciationItemIndicatorViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mLessonLEIPronunciationItemIndicatorViewLayout.setLayoutParams(lessonLEIPronunciationItemIndicatorViewLayoutParams);
		// Starts GONE. IndicatorViewAnimationListener toggles its visibility.
		mLessonLEIPronunciationItemIndicatorViewLayout.setVisibility(View.GONE);
		lessonLEIPronunciationItemTextViewLayout.addView(mLessonLEIPronunciationItemIndicatorViewLayout);
		
		mLessonLEIPronunciationItemIndicatorView = new ImageView(mContext);
		RelativeLayout.LayoutParams lessonLEIPronunciationItemIndicatorViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lessonLEIPronunciationItemIndicatorViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLessonLEIPronunciationItemIndicatorView.setLayoutParams(lessonLEIPronunciationItemIndicatorViewParams);
		mLessonLEIPronunciationItemIndicatorViewLayout.addView(mLessonLEIPronunciationItemIndicatorView);

		mLessonLEIPronunciationItemSnapView = new ImageView(mContext);
		LinearLayout.LayoutParams lessonLEIPronunciationItemSnapViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		mLessonLEIPronunciationItemSnapView.setLayoutParams(lessonLEIPronunciationItemSnapViewParam);
		// Stays GONE until the first page turn puts a snapshot in it.
		mLessonLEIPronunciationItemSnapView.setVisibility(View.GONE);
		lessonLEIPronunciationItemTextViewLayout.addView(mLessonLEIPronunciationItemSnapView);

		mGestureDetector = new GestureDetector(new FlingGestureDetector());
		// On ACTION_DOWN it saves the scroll offset and reports a touch start. On ACTION_UP or
		// ACTION_CANCEL it resets the offset and the gesture flag and reports the touch end. Every
		// event is then fed to the detector, and returning true makes the text view consume all
		// touches.
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mScrollY = mLessonLEIPronunciationItemTextView.getScrollY();
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchStarted(
								CourseLearnPageLEIAudioResponseItemView.this);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					mScrollY = 0;
					if (mGesturePerforming) {
						mGesturePerforming = false;
					}
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchFinished(
								CourseLearnPageLEIAudioResponseItemView.this);
					}
				}
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};
		mLessonLEIPronunciationItemTextView.setOnTouchListener(mGestureListener);

		// The icons are separated by spacers weighted 1, 2, 2, 2 and 1. The spacers absorb the
		// free width, so hiding the dialog icon together with its spacer re-centres the remaining
		// three icons.
		LinearLayout iconViewsLayout = new LinearLayout(mContext);
		iconViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams iconViewsLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				MetrisUtil.dip2Pixel(mContext, 55));
		iconViewsLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		iconViewsLayout.setLayoutParams(iconViewsLayoutParam);
		iconViewsLayout.setBackgroundResource(R.drawable.lei_video_view_background);
		lessonLEIPronunciationItemViewLayout.addView(iconViewsLayout);

		TextView spacingTextView = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spacingTextViewLayoutParam.weight = 1;
		spacingTextView.setLayoutParams(spacingTextViewLayoutParam);
		iconViewsLayout.addView(spacingTextView);
		
		mVoiceIconImageView = new ImageView(mContext);
		LinearLayout.LayoutParams mVoiceIconImageViewLayoutParam = new LinearLayout.LayoutParams(
				mIconImageViewItemWidth, mIconImageViewItemHeight);
		mVoiceIconImageViewLayoutParam.setMargins(0, 0, 0, 0);
		mVoiceIconImageViewLayoutParam.gravity = Gravity.CENTER;
		mVoiceIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_original);
		mVoiceIconImageView.setLayoutParams(mVoiceIconImageViewLayoutParam);
		iconViewsLayout.addView(mVoiceIconImageView);
		// Toggles playback. The mode is set before startAudioPlaying because onPrepared reads it
		// to choose which icon to swap. checkControlStatus then locks the other buttons at once,
		// since the player exists even before it is prepared.
		mVoiceIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAudioPlaying()) {
					stopAudioPlaying();
				} else {
					mAudioPlayerMode = 1;
					LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
					ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
					LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
					startAudioPlaying(lessonLEIPronunciation.getAudio());
				}
				checkControlStatus();
			}
		});

		TextView spacingTextView1 = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam1 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spacingTextViewLayoutParam1.weight = 2;
		spacingTextView1.setLayoutParams(spacingTextViewLayoutParam1);
		iconViewsLayout.addView(spacingTextView1);

		mMicrophoneIconImageView = new ImageView(mContext);
		LinearLayout.LayoutParams mRecordIconImageViewLayoutParam = new LinearLayout.LayoutParams(
				mIconImageViewItemWidth, mIconImageViewItemHeight);
		mRecordIconImageViewLayoutParam.setMargins(0, 0, 0, 0);
		mRecordIconImageViewLayoutParam.gravity = Gravity.CENTER;
		mMicrophoneIconImageView.setImageResource(R.drawable.course_learn_pronunciation_start_record);
		mMicrophoneIconImageView.setLayoutParams(mRecordIconImageViewLayoutParam);
		iconViewsLayout.addView(mMicrophoneIconImageView);
		mMicrophoneIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When TestRecorder.allowRecorder returns false, the click is handed to
				// showInstalledAppDetails instead of recording.
				if (isAudioRecording()) {
					stopAudioRecording();
				} else {
					if (TestRecorder.allowRecorder()) {
						startAudioRecording();
					} else {
						TskApplication.getInstance().showInstalledAppDetails(mContext);
					}
				}
				checkControlStatus();
			}
		});
		
		TextView spacingTextView2 = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam2 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spacingTextViewLayoutParam2.weight = 2;
		spacingTextView2.setLayoutParams(spacingTextViewLayoutParam2);
		iconViewsLayout.addView(spacingTextView2);

		mPlayIconImageView = new ImageView(mContext);
		LinearLayout.LayoutParams mPlayIconImageViewLayoutParam = new LinearLayout.LayoutParams(
				mIconImageViewItemWidth, mIconImageViewItemHeight);
		mPlayIconImageViewLayoutParam.setMargins(0, 0, 0, 0);
		mPlayIconImageViewLayoutParam.gravity = Gravity.CENTER;
		mPlayIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_dialog);
		mPlayIconImageView.setLayoutParams(mPlayIconImageViewLayoutParam);
		iconViewsLayout.addView(mPlayIconImageView);
		mPlayIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If anything is playing, a click stops it. Otherwise, the saved record path is
				// looked up under a key such as "7_2_3_0_record" for course 7, lesson 2, section 3
				// and response 0.
				if (isAudioPlaying()) {
					stopAudioPlaying();
				} else {
					LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
					ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
					LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
					String playback = lessonLEIPronunciation.getPlayback();
					String key = mStoreCourse.getId() + "_" + mLesson.getIndex() +
							"_" + mLessonSection.getIndex() + "_" + mPronunciationIndex + "_record";
					SharedPreferences pref = TskApplication.getInstance().getSharePref("speaking");
					// A value found in the context's own "speaking" preferences is moved into the
					// application's "speaking" preferences and removed from the first, so that
					// later reads use one place.
					String tempRecord = mContext.getSharedPreferences("speaking", Context.MODE_PRIVATE).getString(key, null);
					if(tempRecord != null){
						pref.edit().putString(key, tempRecord).commit();//存入用户共享文件
						mContext.getSharedPreferences("speaking", Context.MODE_PRIVATE).edit().remove(key).commit();//删除游客共享文件
					}
					String savedRecord = pref.getString(key, null);
					// For "student" playback, only the recording plays: the item's record first,
					// then the saved path. In every other case, mode 3 plays the audio, and
					// onCompletion follows it with the record.
					if (playback != null && playback.equals("student")) {
						if (lessonLEIPronunciation.getRecord() != null && lessonLEIPronunciation.getRecord().length() > 0) {
							mAudioPlayerMode = 2;
							startAudioPlaying(lessonLEIPronunciation.getRecord());
						} else if (savedRecord != null && !savedRecord.equals("")) {
							mAudioPlayerMode = 2;
							startAudioPlaying(savedRecord);
						} else {
							// Neither source has a recording, so a message is shown and nothing
							// plays.
							Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
						}
					} else {
						if (lessonLEIPronunciation.getRecord() != null && lessonLEIPronunciation.getRecord().length() > 0) {
							mAudioPlayerMode = 3;
							startAudioPlaying(lessonLEIPronunciation.getAudio());
						} else if (savedRecord != null && !savedRecord.equals("")) {
							// The saved record becomes the item's record, which onCompletion plays.
							mAudioPlayerMode = 3;
							lessonLEIPronunciation.setRecord(savedRecord);
							startAudioPlaying(lessonLEIPronunciation.getAudio());
						} else {
							Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				checkControlStatus();
			}
		});
		
		// This spacer is hidden and shown together with the dialog icon.
		mDialogSpacingView = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam3 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spacingTextViewLayoutParam3.weight = 2;
		mDialogSpacingView.setLayoutParams(spacingTextViewLayoutParam3);
		iconViewsLayout.addView(mDialogSpacingView);
		
		mDialogIconImageView = new ImageView(mContext);
		LinearLayout.LayoutParams mDialogIconImageViewLayoutParam = new LinearLayout.LayoutParams(
				mIconImageViewItemWidth, mIconImageViewItemHeight);
		mDialogIconImageViewLayoutParam.setMargins(0, 0, 0, 0);
		mDialogIconImageViewLayoutParam.gravity = Gravity.CENTER;
		mDialogIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_model);
		mDialogIconImageView.setLayoutParams(mDialogIconImageViewLayoutParam);
		iconViewsLayout.addView(mDialogIconImageView);
		mDialogIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAudioPlaying()) {
					stopAudioPlaying();
				} else {
					LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
					ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
					LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
					// The model track plays only when the current response has a non-empty model
					// path.
					if (lessonLEIPronunciation.getModel() != null && lessonLEIPronunciation.getModel().length() > 0) {
						mAudioPlayerMode = 5;
						startAudioPlaying(lessonLEIPronunciation.getModel());
					} else {
						Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
					}
				}
				
				checkControlStatus();
			}
		});
		// The dialog button shows only when the first response has a model. The page methods
		// repeat this check for each response.
		String model = lessonLEIPronunciation.getModel();
		if (model != null && model.length() > 0) {
			mDialogIconImageView.setVisibility(VISIBLE);
			mDialogSpacingView.setVisibility(VISIBLE);
		} else {
			mDialogIconImageView.setVisibility(GONE);
			mDialogSpacingView.setVisibility(GONE);
		}

		TextView spacingTextView3 = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam4 = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spacingTextViewLayoutParam4.weight = 1;
		spacingTextView3.setLayoutParams(spacingTextViewLayoutParam4);
		iconViewsLayout.addView(spacingTextView3);


		mLessonLEIPronunciationItemPageView = new PageControlView(mContext);
		LinearLayout.LayoutParams lessonLEIPronunciationItemPageViewParam = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					MetrisUtil.dip2Pixel(mContext, 10));
		lessonLEIPronunciationItemPageViewParam.setMargins(StyleUtil.getLearnPageMargin(), 
				StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		mLessonLEIPronunciationItemPageView.setLayoutParams(lessonLEIPronunciationItemPageViewParam);
		// One page dot per response.
		mLessonLEIPronunciationItemPageView.setTotalPage(lessonLEIPronunciations.size());
		lessonLEIPronunciationItemViewLayout.addView(mLessonLEIPronunciationItemPageView);

		// Starts idle, so checkControlStatus enables the buttons from the first response's audio
		// and record paths.
		mAudioPlayerMode = 0;
		checkControlStatus();
	}
	
	/**
	 * Updates the practice bar for the current response. It migrates the "_count" key between the
	 * two "speaking" preference stores the same way the play button migrates the record key, but
	 * only when the stored count is above 0.
	 */
	private void setStatus() {
		if (content != null) {
			int cnt = mLessonSection.getRecordCount();
			SharedPreferences pref = TskApplication.getInstance().getSharePref("speaking");
			String key = mStoreCourse.getId() + "_" + mLesson.getIndex()
					+ "_" + mLessonSection.getIndex() + "_" + mPronunciationIndex + "_count";
			int tempCnt = mContext.getSharedPreferences("speaking", Context.MODE_PRIVATE).getInt(key, 0);
			if(tempCnt > 0){
				pref.edit().putInt(key, tempCnt).commit();//存入用户共享文件
				mContext.getSharedPreferences("speaking", Context.MODE_PRIVATE).edit().remove(key).commit();//删除游客共享文件
			}
			int practisedCnt = pref.getInt(key, 0);
			// Shows the required count next to the practised count.
			content.setText("您需要练习" + cnt + "次，已练习" + practisedCnt + "次");
			// During page turns, checkControlStatus runs after this and sets the play button again
			// from the record path.
			if (practisedCnt > 0 && mPlayIconImageView != null) {
				setButtonEnabled(mPlayIconImageView, true);
			}
			// For example, 3 required and 1 practised gives the not-done badge, and 3 practised
			// gives the done badge.
			if (practisedCnt >= cnt) {
				status.setBackgroundResource(R.drawable.juxing_practice_yes);
				status.setText("已完成");
			} else {
				status.setBackgroundResource(R.drawable.juxing_practice_no);
				status.setText("未完成");
			}
		}
	}
	
	/**
	 * At the last response, this only reports TouchPageFinished. Otherwise it snapshots the
	 * current content, stops any recording or playback that belongs to the old response, moves the
	 * index forward, fills in the new response, and animates the snapshot out while the new text
	 * slides in.
	 */
	private void performPageDown() {
		LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
		ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
		if (mPronunciationIndex < lessonLEIPronunciations.size() - 1) {
			// The snapshot is drawn before setText, so it shows the old text. Bitmap.createBitmap
			// throws if the view has zero width or height, and onScroll's catch absorbs that.
			Bitmap snapshotBitmap = Bitmap.createBitmap(mLessonLEIPronunciationItemView.getWidth(), mLessonLEIPronunciationItemView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(snapshotBitmap);
			mLessonLEIPronunciationItemView.draw(canvas);
			mLessonLEIPronunciationItemSnapView.setImageBitmap(snapshotBitmap);

			mLessonLEIPronunciationItemSnapView.setVisibility(View.VISIBLE);
			
			// Recording and playback are stopped before the index changes, while the old response
			// is still current.
			if (isAudioRecording()) {
				stopAudioRecording();
			}
			if (isAudioPlaying()) {
				stopAudioPlaying();
			}
			
			mPronunciationIndex++;
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
			mLessonLEIPronunciationItemTextView.setMaxTextSize(MetrisUtil.sp2ToPixelF(mContext, 28));
			mLessonLEIPronunciationItemTextView.setMinTextSize(MetrisUtil.sp2ToPixelF(mContext, 20));
			mLessonLEIPronunciationItemTextView.setText(lessonLEIPronunciation.getText());
			setStatus();
			String model = lessonLEIPronunciation.getModel();
			if (model != null && model.length() > 0) {
				mDialogIconImageView.setVisibility(View.VISIBLE);
				mDialogSpacingView.setVisibility(View.VISIBLE);
			} else {
				mDialogIconImageView.setVisibility(View.GONE);
				mDialogSpacingView.setVisibility(View.GONE);
			}

			checkControlStatus();
			
			// The page dot moves only when the outgoing slide ends. The overlay is then made
			// INVISIBLE rather than VISIBLE, which lets onScroll accept swipes again.
			Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out);
			animationOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mLessonLEIPronunciationItemSnapView.setVisibility(View.INVISIBLE);
					mLessonLEIPronunciationItemPageView.setCurrentPage(mPronunciationIndex);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mLessonLEIPronunciationItemSnapView.startAnimation(animationOut);

			Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in);
			animationIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mLessonLEIPronunciationItemTextView.startAnimation(animationIn);

		} else {
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(
						CourseLearnPageLEIAudioResponseItemView.this);
			}
		}

	}
	
	/**
	 * Mirror of performPageDown. At index 0 it reports TouchPageStarted. Otherwise it moves back
	 * one response and uses the right-sliding animations.
	 */
	private void performPageUp() {
		LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
		ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
		if (mPronunciationIndex > 0) {
			Bitmap snapshotBitmap = Bitmap.createBitmap(mLessonLEIPronunciationItemView.getWidth(), mLessonLEIPronunciationItemView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(snapshotBitmap);
			mLessonLEIPronunciationItemView.draw(canvas);
			mLessonLEIPronunciationItemSnapView.setImageBitmap(snapshotBitmap);

			mLessonLEIPronunciationItemSnapView.setVisibility(View.VISIBLE);
			
			if (isAudioRecording()) {
				stopAudioRecording();
			}
			if (isAudioPlaying()) {
				stopAudioPlaying();
			}
			
			mPronunciationIndex--;
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
			mLessonLEIPronunciationItemTextView.setMaxTextSize(MetrisUtil.sp2ToPixelF(mContext, 28));
			mLessonLEIPronunciationItemTextView.setMinTextSize(MetrisUtil.sp2ToPixelF(mContext, 20));
			mLessonLEIPronunciationItemTextView.setText(lessonLEIPronunciation.getText());
			setStatus();
			String model = lessonLEIPronunciation.getModel();
			if (model != null && model.length() > 0) {
				mDialogIconImageView.setVisibility(View.VISIBLE);
				mDialogSpacingView.setVisibility(View.VISIBLE);
			} else {
				mDialogIconImageView.setVisibility(View.GONE);
				mDialogSpacingView.setVisibility(View.GONE);
			}

			checkControlStatus();
			
			Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
			animationOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mLessonLEIPronunciationItemSnapView.setVisibility(View.INVISIBLE);
					mLessonLEIPronunciationItemPageView.setCurrentPage(mPronunciationIndex);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mLessonLEIPronunciationItemSnapView.startAnimation(animationOut);
			
			Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);
			animationIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mLessonLEIPronunciationItemTextView.startAnimation(animationIn);
			
		} else {
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(
						CourseLearnPageLEIAudioResponseItemView.this);
			}
		}
	}

	/**
	 * The owner registers here for play, record, touch and page-edge events. Passing null stops
	 * all these events.
	 */
	public void setCourseLearnPageLEIAudioResponseItemViewCallback(
			CourseLearnPageLEIAudioResponseItemViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Does nothing if a player already exists. Opens the path through a FileInputStream and passes
	 * its descriptor to the player. A missing file shows a message. Any failure leaves
	 * mAudioPlayer null, so the view stays idle. Otherwise preparation is asynchronous, and
	 * playback starts in onPrepared.
	 */
	private void startAudioPlaying(String file) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				mAudioPlayer.setDataSource(fis.getFD());
			} catch (FileNotFoundException e) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			// onPrepared starts playback, reports PlayStarted and swaps the stop icon onto the
			// button matching the current mode.
			if (mAudioPlayer != null) {
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mAudioPlayer.start();
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayStarted(
									CourseLearnPageLEIAudioResponseItemView.this);
						}
						if (mAudioPlayerMode == 1) {
							mVoiceIconImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_play);
							setButtonEnabled(mVoiceIconImageView, true);
						} else if (mAudioPlayerMode == 2) {
							mPlayIconImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_play);
							setButtonEnabled(mPlayIconImageView, true);
						} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
							mPlayIconImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_play);
							setButtonEnabled(mPlayIconImageView, true);
						} else if (mAudioPlayerMode == 5) {
							mDialogIconImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_play);
							setButtonEnabled(mDialogIconImageView, true);
						}
					}
				});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Mode 3 chains into the record: stopAudioPlaying resets the mode to 0 and
						// reports PlayFinished, then mode 4 plays the item's record. For example,
						// audio, then completion, then mode 4 record, then completion, then idle.
						// Any other mode simply stops.
						if (mAudioPlayerMode == 3) {
							stopAudioPlaying();
							LessonLEIAudioResponseItem lessonLEIPronunciationItem = 
									(LessonLEIAudioResponseItem) getLessonSectionItem();
							ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = 
									lessonLEIPronunciationItem.getResponses();
							LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
							mAudioPlayerMode = 4;
							startAudioPlaying(lessonLEIPronunciation.getRecord());
						} else {
							stopAudioPlaying();
						}
						checkControlStatus();
					}
				});
			}
		}
	}

	/**
	 * Does nothing when no player exists. Otherwise it stops and releases the player, puts back
	 * the play icon of the button that started it, resets the mode to 0, refreshes the controls
	 * and reports PlayFinished.
	 */
	public void stopAudioPlaying() {
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			if (mAudioPlayerMode == 1) {
				mVoiceIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_original);
			} else if (mAudioPlayerMode == 2) {
				mPlayIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_dialog);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mPlayIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_dialog);
			} else if (mAudioPlayerMode == 5) {
				mDialogIconImageView.setImageResource(R.drawable.course_learn_pronunciation_play_model);
			}
			mAudioPlayerMode = 0;
			checkControlStatus();
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(
						CourseLearnPageLEIAudioResponseItemView.this);
			}
		}
	}

	/**
	 * True from a successful startAudioPlaying until release, including while the player is still
	 * preparing.
	 */
	public boolean isAudioPlaying() {
		return mAudioPlayer != null;
	}

	/**
	 * Does nothing if a recorder already exists. Source, output format and encoder are set in the
	 * order MediaRecorder requires, before the output file and prepare. The recording goes to the
	 * response's record path. A response without one gets a new timestamped .amr file under
	 * course_record, and that path is stored on the response so the play button can find it.
	 */
	@SuppressLint("SimpleDateFormat")
	public void startAudioRecording() {
		if (mAudioRecorder == null) {
			mAudioRecorder = new MediaRecorder();
			mAudioRecorder.setAudioSource(
					MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
			mLessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
			String record = mLessonLEIPronunciation.getRecord();
			File dir = new File(String.format("%s/course_record",
					ApplicationUtil.getSpaceDirectory(mContext)));
			// mkdir creates only the last directory, so the space directory must already exist.
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (record == null || record.equals("")) {
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				record = String.format("%s/course_record/course_record_%s.amr", 
						ApplicationUtil.getSpaceDirectory(mContext), formatter.format(date));
				mLessonLEIPronunciation.setRecord(record);
			}
			mAudioRecorder.setOutputFile(mLessonLEIPronunciation.getRecord());
			// If prepare fails, the recorder is released and cleared, so isAudioRecording stays
			// false and the caller's checkControlStatus shows the idle state.
			try {
				mAudioRecorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				mAudioRecorder.release();
				mAudioRecorder = null;
				return;
			}
			// The Handler is bound to the looper of the calling thread. handleMessage stops the
			// recording and refreshes the buttons.
			mAudioRecorderHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					stopAudioRecording();
					checkControlStatus();
				}
			};
			mMicrophoneIconImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_record);
			mAudioRecorder.start();
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(
						CourseLearnPageLEIAudioResponseItemView.this);
			}
			showIndicatorView(true);
		}
	}

	/**
	 * Does nothing when not recording. Otherwise it stops and releases the recorder, drops the
	 * handler, restores the microphone icon, refreshes the controls and reports RecordFinished.
	 */
	public void stopAudioRecording() {
		if (mAudioRecorder != null) {
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
			mAudioRecorderHandler = null;
			mMicrophoneIconImageView.setImageResource(R.drawable.course_learn_pronunciation_start_record);
			checkControlStatus();
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(
						CourseLearnPageLEIAudioResponseItemView.this);
			}
			hideIndicatorView(true);
		}
	}

	public boolean isAudioRecording() {
		return mAudioRecorder != null;
	}

	/**
	 * Three states. While playing, only the button that started playback stays enabled, so it can
	 * stop it, and modes 3 and 4 share that state. While recording, only the microphone stays
	 * enabled. When idle, voice and microphone need an audio path, play also needs a record path,
	 * and the dialog button is enabled because its visibility already depends on the model.
	 */
	private void checkControlStatus() {
		if (isAudioPlaying()) {
			if (mAudioPlayerMode == 1) {
				setButtonEnabled(mVoiceIconImageView, true);

				setButtonEnabled(mMicrophoneIconImageView, false);
				setButtonEnabled(mPlayIconImageView, false);
				setButtonEnabled(mDialogIconImageView, false);
				showStatusText(R.string.course_learn_page_pronunciation_audioresponse_playing_orginal);
			} else if (mAudioPlayerMode == 2) {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, false);
				setButtonEnabled(mPlayIconImageView, true);
				setButtonEnabled(mDialogIconImageView, false);
				showStatusText(R.string.course_learn_page_pronunciation_audioresponse_playing_dialog);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, false);
				setButtonEnabled(mPlayIconImageView, true);
				setButtonEnabled(mDialogIconImageView, false);
				showStatusText(R.string.course_learn_page_pronunciation_audioresponse_playing_dialog);
			} else if (mAudioPlayerMode == 5) {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, false);
				setButtonEnabled(mPlayIconImageView, false);
				setButtonEnabled(mDialogIconImageView, true);
				showStatusText(R.string.course_learn_page_pronunciation_audioresponse_playing_model);
			}
		} else if (isAudioRecording()) {
			setButtonEnabled(mVoiceIconImageView, false);
			setButtonEnabled(mMicrophoneIconImageView, true);
			setButtonEnabled(mPlayIconImageView, false);
			setButtonEnabled(mDialogIconImageView, false);
			showStatusText(R.string.course_learn_page_pronunciation_audioresponse_recording);
		} else {
			// For example, audio "a" with an empty record enables voice and microphone and
			// disables play.
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(mPronunciationIndex);
			String audio = lessonLEIPronunciation.getAudio();
			String record = lessonLEIPronunciation.getRecord();
			if (audio != null && audio.length() > 0) {
				setButtonEnabled(mVoiceIconImageView, true);
				setButtonEnabled(mMicrophoneIconImageView, true);
				if (record != null && record.length() > 0) {
					setButtonEnabled(mPlayIconImageView, true);
				} else {
					setButtonEnabled(mPlayIconImageView, false);
				}
			} else {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, false);
				setButtonEnabled(mPlayIconImageView, false);
			}
			setButtonEnabled(mDialogIconImageView, true);
			hideStatusText();
		}
	}

	/**
	 * Fades in only when the status line is not already visible. Otherwise it just swaps the text,
	 * so consecutive states do not restart the fade.
	 */
	private void showStatusText(int text) {
		if (mLessonLEIPronunciationItemStatusView.getVisibility() != View.VISIBLE) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			fadeInAnimation.setDuration(500);
			mLessonLEIPronunciationItemStatusView.setText(text);
			mLessonLEIPronunciationItemStatusView.setVisibility(View.VISIBLE);
			mLessonLEIPronunciationItemStatusView.clearAnimation();
			mLessonLEIPronunciationItemStatusView.startAnimation(fadeInAnimation);
		} else {
			mLessonLEIPronunciationItemStatusView.setText(text);
		}
	}

	/**
	 * After a 500 ms fade the line becomes INVISIBLE, which keeps its space so the layout does not
	 * jump, and its text is cleared.
	 */
	private void hideStatusText() {
		if (mLessonLEIPronunciationItemStatusView.getVisibility() == View.VISIBLE) {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
			fadeOutAnimation.setDuration(500);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mLessonLEIPronunciationItemStatusView.setVisibility(View.INVISIBLE);
					mLessonLEIPronunciationItemStatusView.setText("");
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mLessonLEIPronunciationItemStatusView.clearAnimation();
			mLessonLEIPronunciationItemStatusView.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * For a show animation, the indicator layer is made visible when it starts. For a hide
	 * animation, it becomes GONE only when it ends, so the fade-out is seen.
	 */
	private class IndicatorViewAnimationListener implements Animation.AnimationListener {
		boolean mIsShow;
		IndicatorViewAnimationListener(boolean show) { mIsShow = show; }
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mIsShow == false) {
				mLessonLEIPronunciationItemIndicatorViewLayout.setVisibility(View.GONE);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow == true) {
				mLessonLEIPronunciationItemIndicatorViewLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Only buttons whose state actually changes are touched, so repeated checkControlStatus calls
	 * do not restart animations. The same 200 ms fade-in plays whether a button is being enabled
	 * or disabled.
	 */
	private void setButtonEnabled(View button, boolean enabled) {
		if (button.isEnabled() != enabled) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			fadeInAnimation.setDuration(200);
			button.setEnabled(enabled);
			button.clearAnimation();
			button.startAnimation(fadeInAnimation);
		}
	}

	private void showIndicatorView(boolean animated) {
	}

	private void hideIndicatorView(boolean animated) {
	}
	
	/**
	 * Grows the text frame by the given pixels relative to its current laid-out height, and a
	 * negative value shrinks it. For example, 400 plus 120 gives 520. The cast holds because the
	 * frame's parameters were created as LinearLayout.LayoutParams.
	 */
	public void adjustDirectionViewHeight(int height) {
		LinearLayout.LayoutParams directionTextViewLayoutParam = 
			(LinearLayout.LayoutParams) mDirectionTextViewLayout.getLayoutParams();
			directionTextViewLayoutParam.height = 
				mDirectionTextViewLayout.getHeight() + height;
			mDirectionTextViewLayout.setLayoutParams(directionTextViewLayoutParam);
	}
}
