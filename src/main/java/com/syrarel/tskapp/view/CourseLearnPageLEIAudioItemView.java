/*
 * A tap on the centered image resolves the item's audio, notifies the owner and prepares a
 * MediaPlayer asynchronously, starting it once it is ready. A second tap, the end of the clip or a
 * failed setup all go through stopAudioPlaying, which releases the player, restores the play icon
 * and reports the finish. A non-null player is the only playing state. Subclasses can add views
 * before calling onSectionItemLayout.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.LessonLEIAudioItem;
import com.syrarel.tskapp.util.MediaUtil;
import com.syrarel.tskapp.util.StyleUtil;

import java.io.IOException;

/**
 * Lesson item view for an audio clip: one play button that plays and stops the clip. The owner
 * hears of start and stop through the callback, so only one LEI audio plays at a time.
 */
public class CourseLearnPageLEIAudioItemView extends CourseLearnPageItemView {

	public interface CourseLearnPageLEIAudioItemViewCallback {
		void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageItemView view);

		void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageItemView view);
	}

	private CourseLearnPageLEIAudioItemViewCallback mCallback;
	private MediaPlayer mAudioPlayer;
	protected ImageView mPlayImageView;

	public CourseLearnPageLEIAudioItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIAudioItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCourseLearnPageLEIAudioItemViewCallback(CourseLearnPageLEIAudioItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(VERTICAL);
		mPlayImageView = new ImageView(mContext);
		LinearLayout.LayoutParams playParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playParam.gravity = Gravity.CENTER_HORIZONTAL;
		playParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		mPlayImageView.setLayoutParams(playParam);
		mPlayImageView.setImageResource(R.drawable.course_learn_pronunciation_play_original);
		mPlayImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAudioPlaying()) {
					stopAudioPlaying();
				} else {
					startAudioPlaying();
				}
			}
		});
		addView(mPlayImageView);
	}

	public boolean isAudioPlaying() {
		// This is true as soon as a player exists, even while prepareAsync is still running. A tap
		// during buffering therefore stops the clip rather than starting a second player.
		return mAudioPlayer != null;
	}

	/**
	 * A downloaded copy in the lesson resource map is played before the address itself; an http
	 * address without one is streamed.
	 */
	private void startAudioPlaying() {
		String audio = ((LessonLEIAudioItem) getLessonSectionItem()).getAudio();
		// A missing address only shows the no-resource toast; no player is built and the owner is
		// not notified.
		if (audio == null || audio.length() == 0) {
			Toast.makeText(mContext, R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mLesson != null && mLesson.getLessonResourceMap().get(audio) != null) {
			audio = mLesson.getLessonResourceMap().get(audio);
		}
		// The owner is told first, so it stops any other LEI audio before this one starts.
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioItemViewPlayStarted(this);
		}
		mAudioPlayer = new MediaPlayer();
		mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			MediaUtil.setDataSource(mAudioPlayer, audio);
			mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
				}
			});
			mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopAudioPlaying();
				}
			});
			// prepareAsync returns at once and onPrepared starts the clip later, so buffering a
			// streamed address does not hold the UI thread.
			mAudioPlayer.prepareAsync();
			mPlayImageView.setImageResource(R.drawable.course_learn_pronunciation_stop_play);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.no_resource_remind, Toast.LENGTH_SHORT).show();
			// A source error releases the player here, and the finished callback balances the
			// started callback already sent.
			stopAudioPlaying();
		}
	}

	public void stopAudioPlaying() {
		// With no player this does nothing, so the owner can call it on any item without getting
		// extra finished callbacks.
		if (mAudioPlayer != null) {
			try {
				// isPlaying and stop can throw IllegalStateException in some player states, such
				// as after an error; release still runs either way.
				if (mAudioPlayer.isPlaying()) {
					mAudioPlayer.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			mPlayImageView.setImageResource(R.drawable.course_learn_pronunciation_play_original);
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioItemViewPlayFinished(this);
			}
		}
	}
}
