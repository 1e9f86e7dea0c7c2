/*
 * Shows one video item of a lesson page and plays its video inline with a MediaPlayer drawn on a
 * SurfaceView. onSectionItemLayout builds the views once. These are an optional direction text, a
 * frame that stacks the surface, a play button showing the cover or a generated thumbnail, and a
 * loading spinner, plus a fullscreen button and an optional transcript button. startVideoPlaying,
 * stopVideoPlaying and onResumeStopVideoPlaying share three pieces of state: the player, a pending
 * seek position and a switching flag that marks a hand-off to or from another player. A registered
 * callback hears of transcript taps, play start, play finish and fullscreen requests with a
 * position, and resumeVideoPlaying takes playback back at a given position.
 */
package com.syrarel.tskapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.LessonLEIVideoItem;
import com.syrarel.tskapp.util.MediaUtil;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.StringUtil;
import com.syrarel.tskapp.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.afinal.simplecache.ACache;

/**
 * Uses mContext, mStoreCourse, mLesson, getLessonSectionItem and the frame size getters without
 * declaring them, so they come from CourseLearnPageLEIItemView.
 */
public class CourseLearnPageLEIVideoItemView extends CourseLearnPageLEIItemView {
    /**
     * Null when no playback is set up. startVideoPlaying creates it, and the stop paths set it
     * back to null only after releasing it.
     */
    private MediaPlayer mVideoPlayer;

    /**
     * Overlay stacked above the surface in the same frame. Its background holds the cover or the
     * thumbnail, and its visibility tells whether the player is stopped, paused or playing.
     */
    private ImageButton mVideoImageButton;

    private SurfaceView mVideoSurfaceView;
    private ImageView mLoadImageView;

    /**
     * setVisibility(VISIBLE) is called on it only in onPrepared, and only when the playback is not
     * a hand-off. So while it can be tapped, a prepared player exists.
     */
    private ImageButton mFullscreenPlayButton;

    /**
     * Milliseconds to seek to once the next player is prepared. A value of -1 means no seek, and
     * onPrepared puts it back to -1 after seeking.
     */
    private int mVideoPlayerPosition;
    /**
     * True while playback is passing to or from another player. It suppresses the fade animations
     * and the fullscreen button, and it is cleared either in onPrepared or by the
     * immediate-release branch of stopVideoPlaying.
     */
    private boolean mVideoPlayerSwitching;

    /**
     * The resolved source, which is also the image cache key the thumbnail thread uses.
     */
    private String mFilePath;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. The worker thread needs that to touch the play button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Each message carries a non-null Bitmap, either a cached or generated thumbnail or
            // the cover, and it becomes the play button background.
            Bitmap bitmap = (Bitmap) msg.obj;
            mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(
                    bitmap));
        }
    };

    public CourseLearnPageLEIVideoItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSectionItemLayout() {
        setOrientation(VERTICAL);

        // The section item must be a LessonLEIVideoItem here, or the cast throws.
        LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();

        // The direction text is added only for a non-null, non-empty string, so items without one
        // start directly with the video row.
        if (lessonLEIVideoItem.getDirection() != null
                && lessonLEIVideoItem.getDirection().length() > 0) {
            TextView headTextView = new TextView(mContext);
            LayoutParams headTextViewParam = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            headTextViewParam.setMargins(StyleUtil.getLearnPageMargin(),
                    StyleUtil.getLearnPageSpacing(),
                    StyleUtil.getLearnPageMargin(),
                    StyleUtil.getLearnPageMargin());
            headTextView.setLayoutParams(headTextViewParam);
            headTextView.setText(lessonLEIVideoItem.getDirection());
            headTextView.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
            headTextView
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            StyleUtil.getLearnPageTextSize());
            addView(headTextView);
        }

        LinearLayout lessonLEIVideoViewLayout = new LinearLayout(mContext);
        lessonLEIVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lessonLEIVideoViewLayoutParam = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lessonLEIVideoViewLayoutParam.setMargins(0, 0, 0, 0);
        lessonLEIVideoViewLayout.setLayoutParams(lessonLEIVideoViewLayoutParam);
        addView(lessonLEIVideoViewLayout);

        // A horizontal row whose two weight-1 side spacers centre the wrap-content middle column.
        LinearLayout videoViewLayout = new LinearLayout(mContext);
        videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams videoViewLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        videoViewLayout.setLayoutParams(videoViewLayoutParam);
        // Only zip courses get the row background; the frame sizing below also depends on this
        // flag.
        if (mStoreCourse.isZipCourse()) {
            videoViewLayout
                    .setBackgroundResource(R.drawable.lei_video_view_background);
        }
        lessonLEIVideoViewLayout.addView(videoViewLayout);

        TextView spacingLeftView = new TextView(mContext);
        LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        spacingLeftViewLayoutParam.weight = 1;
        spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
        videoViewLayout.addView(spacingLeftView);

        LinearLayout middleVideoViewLayout = new LinearLayout(mContext);
        middleVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams middleVideoViewLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        middleVideoViewLayoutParam.setMargins(0, 0, 0, 0);
        middleVideoViewLayout.setLayoutParams(middleVideoViewLayoutParam);
        videoViewLayout.addView(middleVideoViewLayout);

        // The right spacer is a RelativeLayout so that the fullscreen button can be pinned to its
        // bottom edge, beside the video frame.
        RelativeLayout spacingRightView = new RelativeLayout(mContext);
        LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        spacingRightViewLayoutParam.weight = 1;
        spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
        videoViewLayout.addView(spacingRightView);

        mFullscreenPlayButton = new ImageButton(mContext);
        RelativeLayout.LayoutParams fullscreenButtonParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_BOTTOM is a boolean rule, and any non-zero value turns it on.
        fullscreenButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        // The spacer is as tall as the whole middle column, which includes the transcript row.
        // With a transcript, the 45dp bottom margin equals the transcript button's 35dp height
        // plus its 10dp bottom margin, so the fullscreen button sits just above that row and not
        // beside it. Without one, 2dp is enough.
        if (lessonLEIVideoItem.getTranscript() != null
                && lessonLEIVideoItem.getTranscript().length() > 0) {
            fullscreenButtonParam.setMargins(0, 0,
                    0, MetrisUtil.dip2Pixel(mContext, 45));
        } else {
            fullscreenButtonParam.setMargins(0, 0,
                    0, MetrisUtil.dip2Pixel(mContext, 2));
        }
        mFullscreenPlayButton.setLayoutParams(fullscreenButtonParam);
        mFullscreenPlayButton.setBackgroundColor(Color.TRANSPARENT);
        mFullscreenPlayButton
                .setImageResource(R.drawable.course_learn_video_fullscreen);
        mFullscreenPlayButton.setVisibility(View.GONE);
        spacingRightView.addView(mFullscreenPlayButton);
        mFullscreenPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read before stopping, because the player is released during the
                // stop. Setting the flag first makes stopVideoPlaying take its immediate-release
                // branch, with no fade, and clear the flag again before the callback receives the
                // position.
                int videoPlayerPosition = mVideoPlayer.getCurrentPosition();
                mVideoPlayerSwitching = true;
                stopVideoPlaying();
                mFullscreenPlayButton.setVisibility(View.GONE);
                if (mCallback != null) {
                    mCallback
                            .onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView.this,
                                    videoPlayerPosition);
                }
            }
        });

        // Stays null when the item has no valid cover. A null here is what later starts the
        // thumbnail thread for non-zip courses.
        Bitmap bitmap = null;
        if (StringUtil.valid(lessonLEIVideoItem.getCover())) {
            bitmap = processVideoImage(lessonLEIVideoItem.getCover());
        }

        FrameLayout topVideoViewLayout = new FrameLayout(mContext);
        // A non-zip course gets a fixed 200dp-high frame, as wide as the display minus a side
        // allowance. A zip course takes its size from the superclass getters.
        if (!mStoreCourse.isZipCourse()) {
            int width = ((Activity) mContext).getWindowManager()
                    .getDefaultDisplay().getWidth()
                    - MetrisUtil.pixel2Dip(mContext, 80);
            LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(
                    width, MetrisUtil.dip2Pixel(mContext, 200));
            topVideoViewLayoutParam.setMargins(0,
                    MetrisUtil.pixel2Dip(mContext, 8), 0,
                    MetrisUtil.pixel2Dip(mContext, 3));
            topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
        } else {
            LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(
                    getVideoImageViewParamsWidth(),
                    getVideoImageViewParamsHeight());
            topVideoViewLayoutParam.setMargins(0,
                    MetrisUtil.pixel2Dip(mContext, 8), 0,
                    MetrisUtil.pixel2Dip(mContext, 3));
            topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
        }
        middleVideoViewLayout.addView(topVideoViewLayout);

        // Added before the surface, so the zip-course frame image draws beneath the video and the
        // play button.
        if (mStoreCourse.isZipCourse()) {
            ImageView topVideoBackgroundImageView = new ImageView(mContext);
            FrameLayout.LayoutParams topVideoBackgroundImageViewParam = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            topVideoBackgroundImageView
                    .setLayoutParams(topVideoBackgroundImageViewParam);
            topVideoBackgroundImageView
                    .setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
            topVideoViewLayout.addView(topVideoBackgroundImageView);
        }

        mVideoSurfaceView = new SurfaceView(mContext);
        FrameLayout.LayoutParams topVideoSurfaceViewParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These insets match the play button's, so the cover and the video cover the same area
        // inside the background frame.
        topVideoSurfaceViewParam.setMargins(5, 8, 5, 14);
        topVideoSurfaceViewParam.gravity = Gravity.CENTER;
        mVideoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
        // On older platform versions a surface must use push buffers before MediaPlayer can draw
        // to it. Newer versions ignore the setting.
        mVideoSurfaceView.getHolder().setType(
                SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                    int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
        // A tap pauses playback and shows the play button again. The player is kept, so a tap on
        // the play button resumes from the paused position.
        mVideoSurfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideoPlaying()) {
                    if (mVideoPlayer != null) {
                        mVideoPlayer.pause();
                        mVideoImageButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        topVideoViewLayout.addView(mVideoSurfaceView);

        mVideoImageButton = new ImageButton(mContext);
        FrameLayout.LayoutParams videoImageButtonLayoutParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoImageButtonLayoutParam.setMargins(5, 8, 5, 14);
        videoImageButtonLayoutParam.gravity = Gravity.CENTER;

        mVideoImageButton.setLayoutParams(videoImageButtonLayoutParam);
        mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
        // When there is no cover the background stays transparent until the handler delivers a
        // thumbnail.
        if (bitmap != null) {
            mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
            mVideoImageButton.setBackgroundColor(Color.TRANSPARENT);
        }
        topVideoViewLayout.addView(mVideoImageButton);
        mVideoImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // startVideoPlaying either builds a new player or, when one exists but is paused,
                // resumes it.
                if (!isVideoPlaying()) {
                    startVideoPlaying();
                }
            }
        });

        mLoadImageView = new ImageView(mContext);
        FrameLayout.LayoutParams loadImageViewLayoutParam = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadImageViewLayoutParam.gravity = Gravity.CENTER;
        mLoadImageView.setLayoutParams(loadImageViewLayoutParam);
        mLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The stop and start code casts this background to AnimationDrawable, so the resource must
        // inflate to a frame animation.
        mLoadImageView.setBackgroundResource(R.anim.progress_rotate);
        mLoadImageView.setVisibility(View.GONE);
        topVideoViewLayout.addView(mLoadImageView);

        // The transcript button is added only when there is a non-empty transcript. Its height and
        // margin also set the fullscreen button offset above.
        if (lessonLEIVideoItem.getTranscript() != null
                && lessonLEIVideoItem.getTranscript().length() > 0) {
            Button topVideoTranscriptButton = new Button(mContext);
            LinearLayout.LayoutParams topVideoTranscriptButtonParam = new LinearLayout.LayoutParams(
                    MetrisUtil.dip2Pixel(mContext, 200),
                    MetrisUtil.dip2Pixel(mContext, 35));
            topVideoTranscriptButtonParam.gravity = Gravity.CENTER;
            topVideoTranscriptButtonParam.setMargins(
                    0,
                    0,
                    0,
                    MetrisUtil.dip2Pixel(
                            mContext, 10));
            topVideoTranscriptButton
                    .setLayoutParams(topVideoTranscriptButtonParam);
            topVideoTranscriptButton.setPadding(0, 0, 0, 0);
            topVideoTranscriptButton
                    .setBackgroundResource(R.drawable.generic_transcript_button_background);
            topVideoTranscriptButton
                    .setText(R.string.course_learn_page_pronunciation_video_transcript);
            topVideoTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    18);
            topVideoTranscriptButton.setTextColor(Color.GRAY);
            middleVideoViewLayout.addView(topVideoTranscriptButton);
            topVideoTranscriptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallback != null) {
                        mCallback
                                .onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView.this);
                    }
                }
            });
        }

        // Each layout pass starts with no pending seek and no hand-off.
        mVideoPlayerPosition = -1;
        mVideoPlayerSwitching = false;
        if (StringUtil.valid(lessonLEIVideoItem.getVideo())) {
            // For an http URL, a non-null entry in the lesson's resource map keyed by that URL is
            // used as the path. Any other URL, and any non-http string, is used as it is.
            // startVideoPlaying repeats the same choice when it sets the data source.
            if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
                if (mLesson.getLessonResourceMap().containsKey(
                        lessonLEIVideoItem.getVideo())
                        && mLesson.getLessonResourceMap().get(
                        lessonLEIVideoItem.getVideo()) != null) {
                    mFilePath = mLesson.getLessonResourceMap().get(
                            lessonLEIVideoItem.getVideo());
                } else {
                    mFilePath = lessonLEIVideoItem.getVideo();
                }
            } else {
                mFilePath = lessonLEIVideoItem.getVideo();
            }

            // The thread runs only without a cover and outside zip courses. It tries the image
            // cache first, then decodes a 50 by 50 thumbnail from the video and stores it under
            // mFilePath, so a later layout of the same file skips decoding.
            if (bitmap == null && !mStoreCourse.isZipCourse()) {
                // Build the thumbnail off the UI thread, cached by file path
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        if (bitmap == null && !mStoreCourse.isZipCourse()) {
                            bitmap = ACache.getImageCache().getAsBitmap(
                                    mFilePath);
                        }

                        if (bitmap == null && mFilePath != null) {
                            bitmap = MediaUtil.createVideoThumbnail(mFilePath,
                                    50, 50);
                            if (bitmap != null) {
                                ACache.getImageCache().put(mFilePath, bitmap);
                            }
                        }

                        // A thumbnail that cannot be obtained leaves the play button background
                        // transparent.
                        if (bitmap != null) {
                            Message msg = Message.obtain();
                            msg.obj = bitmap;
                            mHandler.sendMessage(msg);
                        }
                    }
                }.start();
            } else if (!mStoreCourse.isZipCourse()) {
                // With a cover in a non-zip course, the cover is also posted through the handler.
                // The handler sets it as the play button background again, just as a generated
                // thumbnail would be.
                Message msg = Message.obtain();
                msg.obj = bitmap;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * With true, only the surface is detached, so the audio keeps playing without a display. With
     * false, the current position is saved and the player is rebuilt through
     * onResumeStopVideoPlaying, which seeks back to that position once the new player is prepared.
     */
    public void playAudio(boolean isInBackground) {
        if (isInBackground) {
            if (mVideoPlayer != null) {
                mVideoPlayer.setDisplay(null);
            }
        } else {
            if (mVideoPlayer != null) {
                mVideoPlayerPosition = mVideoPlayer.getCurrentPosition();
            }
            onResumeStopVideoPlaying();
        }
    }

    private void startVideoPlaying() {
        // A null player means a fresh start. The player is created and wired, its source is set,
        // and it is prepared asynchronously. The prepared listener then hides the spinner, applies
        // any pending seek and starts.
        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();

            // The surface is made visible before the display is attached, because the stop paths
            // may have left it INVISIBLE.
            mVideoSurfaceView.setVisibility(View.VISIBLE);

            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mVideoPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When playback reaches the end, the normal stop path runs. That path
                            // restores the play button and releases the player.
                            stopVideoPlaying();
                        }
                    });
            mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());
            FileInputStream fis = null;
            try {
                LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();
                // For an http URL with a mapped local file, or for a non-http path, the file is
                // opened and passed as a file descriptor. An unmapped http URL goes to the player
                // as a string.
                if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
                    if (mLesson.getLessonResourceMap().containsKey(
                            lessonLEIVideoItem.getVideo())
                            && mLesson.getLessonResourceMap().get(
                            lessonLEIVideoItem.getVideo()) != null) {
                        fis = new FileInputStream(
                                mLesson.getLessonResourceMap().get(
                                        lessonLEIVideoItem.getVideo()));
                        mVideoPlayer.setDataSource(fis.getFD());
                    } else {
                        mVideoPlayer.setDataSource(lessonLEIVideoItem.getVideo());
                    }
                } else {
                    fis = new FileInputStream(lessonLEIVideoItem.getVideo());
                    mVideoPlayer.setDataSource(fis.getFD());
                }
                // Preparation is asynchronous, so start is called from onPrepared and not here.
                mVideoPlayer.prepareAsync();
                mVideoPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // After a hand-off the fullscreen button stays hidden and the flag
                                // is cleared. Otherwise the button fades in once the video is
                                // ready.
                                if (!mVideoPlayerSwitching) {
                                    Animation fadeInAnimation = AnimationUtils
                                            .loadAnimation(mContext,
                                                    android.R.anim.fade_in);
                                    fadeInAnimation.setDuration(300);
                                    mFullscreenPlayButton
                                            .setVisibility(View.VISIBLE);
                                    mFullscreenPlayButton
                                            .startAnimation(fadeInAnimation);
                                } else {
                                    mVideoPlayerSwitching = false;
                                }
                                AnimationDrawable anim = (AnimationDrawable) mLoadImageView
                                        .getBackground();
                                anim.stop();
                                mLoadImageView.setVisibility(View.GONE);
                                // Example: after resumeVideoPlaying(12000), this seeks to 12000 ms
                                // and resets the pending position to -1, so a later fresh start
                                // begins at zero.
                                if (mVideoPlayerPosition >= 0) {
                                    mVideoPlayer.seekTo(mVideoPlayerPosition);
                                    mVideoPlayerPosition = -1;
                                }
                                mVideoPlayer.start();
                            }
                        });

                // The play button fades out and the spinner starts. The spinner runs until
                // onPrepared or a stop path ends it.
                mVideoImageButton.setVisibility(View.GONE);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_out);
                fadeOutAnimation.setDuration(300);
                fadeOutAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                mVideoImageButton.startAnimation(fadeOutAnimation);

                mLoadImageView.setVisibility(View.VISIBLE);
                AnimationDrawable anim = (AnimationDrawable) mLoadImageView
                        .getBackground();
                anim.start();
                // This fires as soon as preparation is requested, before the video is ready or any
                // failure in preparation is known.
                if (mCallback != null) {
                    mCallback
                            .onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView.this);
                }
            } catch (IllegalArgumentException e) {
                // Any failure while setting the source routes through stopVideoPlaying, which
                // restores the play button and releases the new player. File errors also show a
                // long toast.
                stopVideoPlaying();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                stopVideoPlaying();
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                stopVideoPlaying();
                Toast.makeText(mContext, "没找到要播放的视频文件！", Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            } catch (IOException e) {
                stopVideoPlaying();
                Toast.makeText(mContext, "没找到要播放的视频文件！", Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            }

            // Once setDataSource(FileDescriptor) returns, the player no longer needs the caller's
            // descriptor, so the stream is closed on both the success and failure paths.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (!mVideoPlayer.isPlaying()) {
            // The player exists but is paused, for example after a tap on the surface, so it
            // resumes in place without preparing again.
            mVideoImageButton.setVisibility(View.GONE);
            mVideoPlayer.start();
        }
    }

    public boolean isVideoPlaying() {
        // A missing player counts as not playing.
        return mVideoPlayer != null ? mVideoPlayer.isPlaying() : false;
    }

    /**
     * Stops the player and, unless a hand-off is under way, restarts it from mVideoPlayerPosition.
     * After a 500 ms fade-in of the play button, the old player is released and startVideoPlaying
     * builds a new one. While switching, it only stops and keeps the player object.
     */
    private void onResumeStopVideoPlaying() {
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }

            if (!mVideoPlayerSwitching) {
                mVideoImageButton.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_in);
                fadeInAnimation.setDuration(500);
                fadeInAnimation
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mVideoImageButton.setEnabled(true);
                                // The release has to happen before startVideoPlaying, because that
                                // method builds a new player only when the field is null.
                                mVideoPlayer.release();
                                mVideoPlayer = null;
                                mVideoSurfaceView.setVisibility(View.INVISIBLE);
                                if (mCallback != null) {
                                    mCallback
                                            .onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
                                }
                                // This restarts at once. The fresh player picks up the position
                                // saved by playAudio in its onPrepared.
                                startVideoPlaying();
                            }
                        });
                // A stopped player cannot start again, so the play button answers no tap until
                // the player is released.
                mVideoImageButton.setEnabled(false);
                mVideoImageButton.startAnimation(fadeInAnimation);

                // The fullscreen button is hidden because the old player behind it is being
                // replaced.
                mFullscreenPlayButton.setVisibility(View.GONE);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_out);
                fadeOutAnimation.setDuration(500);
                mFullscreenPlayButton.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * Ends playback and returns the view to its idle state. The spinner is always stopped. A
     * normal stop fades the play button in and releases the player at the end of the fade, then
     * reports PlayFinished. During a hand-off the player is released at once and the flag is
     * cleared.
     */
    public void stopVideoPlaying() {
        // The spinner is stopped even when no player exists, as after a failed start.
        if (mLoadImageView != null) {
            AnimationDrawable anim = (AnimationDrawable) mLoadImageView
                    .getBackground();
            if (anim.isRunning()) {
                anim.stop();
            }
            mLoadImageView.setVisibility(View.GONE);
        }

        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }

            // The play button is shown right away, whichever branch follows.
            mVideoImageButton.setVisibility(View.VISIBLE);
            if (!mVideoPlayerSwitching) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_in);
                fadeInAnimation.setDuration(500);
                fadeInAnimation
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mVideoImageButton.setEnabled(true);
                                // The field is checked again because another path may have
                                // released and cleared the player while the fade ran.
                                if (mVideoPlayer != null) {
                                    mVideoPlayer.release();
                                }
                                mVideoPlayer = null;
                                // Unlike the other release paths, this one leaves the surface
                                // VISIBLE, so the play button background is what hides it.
                                if (mVideoSurfaceView != null) {
                                    mVideoSurfaceView
                                            .setVisibility(View.VISIBLE);
                                }
                                if (mCallback != null) {
                                    mCallback
                                            .onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
                                }
                            }
                        });
                // A stopped player cannot start again, so the play button answers no tap until
                // the player is released.
                mVideoImageButton.setEnabled(false);
                mVideoImageButton.startAnimation(fadeInAnimation);

                mFullscreenPlayButton.setVisibility(View.GONE);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_out);
                fadeOutAnimation.setDuration(500);
                mFullscreenPlayButton.startAnimation(fadeOutAnimation);
            } else {
                // Hand-off branch: no animation and no PlayFinished callback. The flag goes back
                // to false, so the next prepared playback shows the fullscreen button again.
                mVideoPlayer.release();
                mVideoPlayer = null;
                mVideoSurfaceView.setVisibility(View.INVISIBLE);
                mVideoPlayerSwitching = false;
            }
        }
    }

    /**
     * Takes playback back from another player. A position of zero or more starts or resumes the
     * player as a hand-off, which seeks to that position once prepared and keeps the fullscreen
     * button hidden. A negative position only shows the play button and hides the fullscreen
     * button. Example: resumeVideoPlaying(-1) leaves the player untouched and waits for a tap.
     */
    public void resumeVideoPlaying(int position) {
        mVideoPlayerPosition = position;
        if (mVideoPlayerPosition >= 0) {
            mVideoPlayerSwitching = true;
            startVideoPlaying();
        } else {
            mVideoImageButton.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_in);
            fadeInAnimation.setDuration(300);
            mVideoImageButton.startAnimation(fadeInAnimation);

            mFullscreenPlayButton.setVisibility(View.GONE);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_out);
            fadeOutAnimation.setDuration(500);
            mFullscreenPlayButton.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * May stay null. Each notification is guarded, so with no callback the view still plays but
     * reports nothing.
     */
    private CourseLearnPageLEIVideoItemViewCallback mCallback;

    /**
     * Notifies the owner of the events the view raises itself. PlayStarted comes when preparation
     * is requested, and PlayFinished comes at the end of a stop fade.
     */
    public interface CourseLearnPageLEIVideoItemViewCallback {
        void onCourseLearnPageLEIVideoItemViewTranscriptClicked(
                CourseLearnPageLEIVideoItemView videoItemView);

        void onCourseLearnPageLEIVideoItemViewPlayStarted(
                CourseLearnPageLEIVideoItemView videoItemView);

        void onCourseLearnPageLEIVideoItemViewPlayFinished(
                CourseLearnPageLEIVideoItemView videoItemView);

        /**
         * position is the player's millisecond position read just before it was released. It is
         * meant to be handed back through resumeVideoPlaying.
         */
        void onCourseLearnPageLEIVideoItemViewPlayRequested(
                CourseLearnPageLEIVideoItemView videoItemView, int position);
    }

    /**
     * Replaces any earlier callback, and null turns notifications off.
     */
    public void setCourseLearnPageLEIVideoItemViewCallback(
            CourseLearnPageLEIVideoItemViewCallback callback) {
        mCallback = callback;
    }
}
