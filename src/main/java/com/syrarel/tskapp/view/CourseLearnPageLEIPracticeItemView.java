/*
 * Wraps a practice content view built from the item. The content view reports option-audio taps
 * and submits here. This view owns one MediaPlayer and remembers the image of the playing option,
 * so starting one clip first stops the other. Playback start and finish, submit clicks and the
 * answered questions are forwarded to the owner.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lesson item view for a practice: the questions in a practice content view, with option audio
 * played here, one clip at a time, and submits passed on to the owner.
 */
public class CourseLearnPageLEIPracticeItemView extends CourseLearnPageItemView {

	public interface CourseLearnPageLEIPracticeItemViewCallback {
		void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView view);

		void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView view);

		void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView view);

		void onSubmit(ArrayList<com.syrarel.tskapp.record.model.Question> questions);
	}

	private CourseLearnPageLEIPracticeItemViewCallback mCallback;
	private MediaPlayer mAudioPlayer;
	/**
	 * This is the option image now showing the stop icon, or null. It is what tells a tap on the
	 * playing option apart from a tap on another option.
	 */
	private ImageView mAudioPlayingView;

	public CourseLearnPageLEIPracticeItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIPracticeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCourseLearnPageLEIPracticeItemViewCallback(CourseLearnPageLEIPracticeItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(VERTICAL);
		CourseLearnPageLEIPracticeItemContentView contentView = new CourseLearnPageLEIPracticeItemContentView(mContext);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentView.setLessonLEIPracticeItem((LessonLEIPracticeItem) getLessonSectionItem(), false);
		contentView.setCourseLearnPageLEIPracticeItemContentViewCallback(
				new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {
					@Override
					public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView v, View audioView) {
						// Tapping the playing option stops it; tapping another switches to it.
						if (mAudioPlayer != null) {
							// The tapped view's image tag must be compared before stopAudioPlaying
							// runs, because that call clears mAudioPlayingView.
							boolean same = mAudioPlayingView == audioView.getTag(R.id.lei_practice_audio_tag_imageview);
							stopAudioPlaying();
							if (same) {
								return;
							}
						}
						startAudioPlaying(audioView);
					}

					@Override
					public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView v) {
						// Any audio is stopped before the owner hears of the submit.
						stopAudioPlaying();
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView.this);
						}
					}

					@Override
					public void onSubmit(ArrayList<com.syrarel.tskapp.record.model.Question> questions) {
						if (mCallback != null) {
							mCallback.onSubmit(questions);
						}
					}
				});
		addView(contentView);
	}

	/**
	 * The view tags give the question and option index of the clip in the item's questions.
	 */
	private void startAudioPlaying(View view) {
		// Both tags must be Integers set by the content view; a missing tag throws a
		// NullPointerException on unboxing.
		int questionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_question);
		int optionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_option);
		// The chosen string is opened as a local file path, with no lookup in a resource map.
		String audio = ((LessonLEIPracticeItem) getLessonSectionItem()).getQuestions().get(questionIndex).getAudios()
				.get(optionIndex);
		if (mCallback != null) {
			// The owner is told before the player is built, so it can stop audio in other items
			// first.
			mCallback.onCourseLearnPageLEIPracticeItemViewPlayStarted(this);
		}
		// This is set before the try so that a failed file still gets its play icon reset by
		// stopAudioPlaying.
		mAudioPlayingView = (ImageView) view.getTag(R.id.lei_practice_audio_tag_imageview);
		mAudioPlayer = new MediaPlayer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(audio);
			mAudioPlayer.setDataSource(fis.getFD());
			mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudioPlaying();
				}
			});
			mAudioPlayer.prepareAsync();
			mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);
		} catch (IOException e) {
			e.printStackTrace();
			// A file error releases the player and sends the finished callback that matches the
			// started one; no toast is shown here.
			stopAudioPlaying();
		} finally {
			// The stream can be closed once setDataSource has returned, because the player no
			// longer needs it.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void stopAudioPlaying() {
		// With no player, nothing happens and no finished callback is sent.
		if (mAudioPlayer != null) {
			try {
				if (mAudioPlayer.isPlaying()) {
					mAudioPlayer.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			if (mAudioPlayingView != null) {
				mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
				mAudioPlayingView = null;
			}
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIPracticeItemViewPlayFinished(this);
			}
		}
	}
}
