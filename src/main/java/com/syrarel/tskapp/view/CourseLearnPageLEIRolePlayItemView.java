/*
 * Builds a role-play lesson item as a vertical stack: a video frame with a play button laid over
 * it, a hidden script line, one button per speaker and an optional transcript button. Tapping the
 * overlay plays the dialogue. Tapping a speaker stops playback and passes the speaker to the
 * callback, and the owner later calls setStage. The recording stage shows the matching help
 * script, restarts the video from 0 and records the microphone to a file named after the item id.
 * The selecting stage stops the recorder and the player and hides the script. A non-null
 * mVideoPlayer means a play is in progress, and the overlay stays hidden for as long as it exists.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.LessonLEIRolePlayDialog;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.MediaUtil;
import com.syrarel.tskapp.util.StyleUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lesson item view for a role play: the dialogue video, one button per speaker and a transcript
 * button. Picking a speaker goes to the owner, which lets the learner choose a help script and
 * then sets the recording stage: the video plays from the start with the chosen script shown
 * while the learner's voice is recorded. The selecting stage stops both.
 */
public class CourseLearnPageLEIRolePlayItemView extends CourseLearnPageLEIItemView {

	/**
	 * Stage values for getStage and setStage. Every layout starts in the selecting stage. setStage
	 * treats any value other than recording as selecting.
	 */
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING = 0;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING = 1;

	/**
	 * Events raised to the owner; in this document the page view forwards them. PlayStarted is
	 * sent when a player is created and PlayFinished when stopVideoPlaying releases one, so the
	 * two come in pairs.
	 */
	public interface CourseLearnPageLEIRolePlayItemViewCallback {
		void onCourseLearnPageLEIRolePlayItemViewSpeakerSelected(CourseLearnPageLEIRolePlayItemView view, int speaker);

		void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(CourseLearnPageLEIRolePlayItemView view);

		void onCourseLearnPageLEIRolePlayItemViewPlayStarted(CourseLearnPageLEIRolePlayItemView view);

		void onCourseLearnPageLEIRolePlayItemViewPlayFinished(CourseLearnPageLEIRolePlayItemView view);
	}

	private CourseLearnPageLEIRolePlayItemViewCallback mCallback;
	private int mStage;
	/**
	 * Non-null from the start of a play until stopVideoPlaying releases it, including while it is
	 * still preparing. isVideoPlaying and the early return in startVideoPlaying both rely on this.
	 */
	private MediaPlayer mVideoPlayer;
	/**
	 * Non-null only while a recording runs. startAudioRecording sets it back to null when setup
	 * fails, so stopAudioRecording only ever stops a recorder that was started.
	 */
	private MediaRecorder mAudioRecorder;
	private SurfaceView mVideoSurfaceView;
	private ImageButton mVideoImageButton;
	private TextView mScriptTextView;

	public CourseLearnPageLEIRolePlayItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIRolePlayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCourseLearnPageLEIRolePlayItemViewCallback(CourseLearnPageLEIRolePlayItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		// Views are added top to bottom: video frame, script line, speaker row, then the
		// transcript button when there is a transcript.
		setOrientation(VERTICAL);
		LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();
		mStage = COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING;

		FrameLayout videoLayout = new FrameLayout(mContext);
		LinearLayout.LayoutParams videoLayoutParam = new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(),
				getVideoImageViewParamsHeight());
		videoLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		videoLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		videoLayout.setLayoutParams(videoLayoutParam);
		videoLayout.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
		addView(videoLayout);

		mVideoSurfaceView = new SurfaceView(mContext);
		mVideoSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoLayout.addView(mVideoSurfaceView);

		// The button fills the same frame as the surface and lies on top of it. It covers the
		// video until a play starts and comes back when the play stops.
		mVideoImageButton = new ImageButton(mContext);
		mVideoImageButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mVideoImageButton.setBackgroundColor(Color.TRANSPARENT);
		mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
		mVideoImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay always plays from the beginning; only resumeVideoPlaying passes a
				// seek position.
				startVideoPlaying(0);
			}
		});
		videoLayout.addView(mVideoImageButton);

		mScriptTextView = new TextView(mContext);
		LinearLayout.LayoutParams scriptParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scriptParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		mScriptTextView.setLayoutParams(scriptParam);
		mScriptTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mScriptTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mScriptTextView.setVisibility(View.GONE);
		addView(mScriptTextView);

		// One button per speaker, in the order the speakers first appear in the dialogue.
		LinearLayout speakerLayout = new LinearLayout(mContext);
		speakerLayout.setOrientation(HORIZONTAL);
		speakerLayout.setGravity(Gravity.CENTER);
		speakerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(speakerLayout);
		// Example: dialogs by speakers 2, 1, 2, 3 give buttons for 2, 1, 3. contains compares the
		// Integer values with equals, so a repeated speaker is skipped.
		ArrayList<Integer> speakers = new ArrayList<Integer>();
		for (LessonLEIRolePlayDialog dialog : item.getSpeakerDialogs()) {
			if (!speakers.contains(dialog.getSpeaker())) {
				speakers.add(dialog.getSpeaker());
			}
		}
		for (final Integer speaker : speakers) {
			Button speakerButton = new Button(mContext);
			speakerButton.setBackgroundResource(R.drawable.generic_button_background);
			speakerButton.setText(String.format(mContext.getString(R.string.course_learn_page_lei_role_play_speaker), speaker));
			LinearLayout.LayoutParams speakerParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			speakerParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
			speakerButton.setLayoutParams(speakerParam);
			speakerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stopping first means the owner hears of the choice with no player running
					// and PlayFinished already reported.
					stopVideoPlaying();
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIRolePlayItemViewSpeakerSelected(CourseLearnPageLEIRolePlayItemView.this, speaker);
					}
				}
			});
			speakerLayout.addView(speakerButton);
		}

		// Both a null and an empty transcript leave out the button.
		if (item.getTranscript() != null && item.getTranscript().length() > 0) {
			Button transcriptButton = new Button(mContext);
			transcriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
			transcriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
			LinearLayout.LayoutParams transcriptParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			transcriptParam.gravity = Gravity.CENTER_HORIZONTAL;
			transcriptButton.setLayoutParams(transcriptParam);
			transcriptButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(CourseLearnPageLEIRolePlayItemView.this);
					}
				}
			});
			addView(transcriptButton);
		}
	}

	public int getStage() {
		return mStage;
	}

	/**
	 * Recording shows the help script picked for the chosen speaker, plays the dialogue from the
	 * start and records the learner; selecting stops all of it.
	 */
	public void setStage(int stage) {
		mStage = stage;
		if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING) {
			LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();
			// Uses the first dialog of the chosen speaker that has the selected help-script index.
			// Example: speaker 2 with selection 1, where speaker 2's dialogs hold 1 script and
			// then 3 scripts; the first is passed over and script 1 of the second is shown. When
			// no dialog fits, the script view keeps its earlier text and visibility.
			for (LessonLEIRolePlayDialog dialog : item.getSpeakerDialogs()) {
				if (dialog.getSpeaker() == item.getSpeaker() && item.getSelection() >= 0
						&& item.getSelection() < dialog.getHelpscripts().size()) {
					mScriptTextView.setText(dialog.getHelpscripts().get(item.getSelection()));
					mScriptTextView.setVisibility(View.VISIBLE);
					break;
				}
			}
			// startVideoPlaying returns at once while a player exists, so this stop is what makes
			// the dialogue restart from 0.
			stopVideoPlaying();
			startVideoPlaying(0);
			startAudioRecording();
		} else {
			// Both stops do nothing when nothing is running, so entering the selecting stage twice
			// causes no error.
			stopAudioRecording();
			stopVideoPlaying();
			mScriptTextView.setVisibility(View.GONE);
		}
	}

	private void startAudioRecording() {
		// The directory is created on first use. Each item records to role_play_<id>.amr in it, so
		// every take for the same item uses the same path.
		File dir = new File(String.format("%s/course_record", ApplicationUtil.getSpaceDirectory(mContext)));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mAudioRecorder = new MediaRecorder();
		try {
			// Source, format, encoder, output file, prepare and start must come in this order. Any
			// exception releases the recorder and clears the field, and the stage goes on without
			// a recording.
			mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mAudioRecorder.setOutputFile(new File(dir, "role_play_" + getLessonSectionItem().getId() + ".amr").getPath());
			mAudioRecorder.prepare();
			mAudioRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}

	private void stopAudioRecording() {
		if (mAudioRecorder != null) {
			try {
				// stop throws a RuntimeException when no valid data was recorded, for example
				// right after start. Catching it lets release still run.
				mAudioRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}

	/**
	 * The video comes from the lesson resource map when downloaded, else from its address.
	 */
	private void startVideoPlaying(final int position) {
		// A play that is already running or preparing is left alone, so repeated taps do not
		// create a second player.
		if (mVideoPlayer != null) {
			return;
		}
		String video = ((LessonLEIRolePlayItem) getLessonSectionItem()).getVideo();
		if (video == null || video.length() == 0) {
			Toast.makeText(mContext, R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
			return;
		}
		// If the lesson's resource map holds an entry for the name, that entry replaces it.
		// Otherwise the name is used as it is.
		if (mLesson != null && mLesson.getLessonResourceMap().get(video) != null) {
			video = mLesson.getLessonResourceMap().get(video);
		}
		// Sent before the source is set. If setDataSource fails, the catch reports PlayFinished
		// through stopVideoPlaying, so the pair still completes.
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIRolePlayItemViewPlayStarted(this);
		}
		mVideoPlayer = new MediaPlayer();
		mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());
		try {
			MediaUtil.setDataSource(mVideoPlayer, video);
			mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Only a positive position seeks. A position of 0 starts from the beginning
					// without a seek.
					if (position > 0) {
						mp.seekTo(position);
					}
					mp.start();
				}
			});
			mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// At the end of the media, the player is released and the overlay returns, the
					// same as a manual stop.
					stopVideoPlaying();
				}
			});
			mVideoPlayer.prepareAsync();
			// The overlay is hidden only after prepareAsync has been called. The failure path
			// keeps it visible through stopVideoPlaying.
			mVideoImageButton.setVisibility(View.GONE);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
			stopVideoPlaying();
		}
	}

	public boolean isVideoPlaying() {
		return mVideoPlayer != null;
	}

	public void stopVideoPlaying() {
		if (mVideoPlayer != null) {
			try {
				// isPlaying can throw IllegalStateException when the player is not yet prepared or
				// is in an error state. The catch lets release and the PlayFinished report still
				// happen.
				if (mVideoPlayer.isPlaying()) {
					mVideoPlayer.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mVideoPlayer.release();
			mVideoPlayer = null;
			mVideoImageButton.setVisibility(View.VISIBLE);
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIRolePlayItemViewPlayFinished(this);
			}
		}
	}

	/**
	 * A position of 0 or more plays again from there; -1 only shows the play button.
	 */
	public void resumeVideoPlaying(int position) {
		if (position >= 0) {
			startVideoPlaying(position);
		} else {
			mVideoImageButton.setVisibility(View.VISIBLE);
		}
	}
}
