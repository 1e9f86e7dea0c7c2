/*
 * Plays one video full screen on a SurfaceView, with the player's life tied to the surface's:
 * surfaceCreated builds and prepares a MediaPlayer, and surfaceDestroyed releases it. mPosition is
 * the state shared across that cycle. It starts from the extra, stopVideoPlaying saves the current
 * position into it, and the next prepare seeks back to it, so a recreated surface resumes
 * playback. finish releases the player before putting mPosition into the result.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.util.MediaUtil;

import java.io.IOException;

/**
 * Full-screen player for the file in the "filePath" extra, a local path or an http address,
 * starting at the "position" extra (ms). A tap pauses or resumes; the screen closes when the video
 * ends. The result carries the position reached under "position", -1 once the video has ended.
 */
public class VideoPlayActivity extends BaseActivity {

    /**
     * Null whenever no player is live; startVideoPlaying and stopVideoPlaying test it so a player
     * is never built twice or released twice.
     */
    private MediaPlayer mVideoPlayer;
    private SurfaceView mVideoSurfaceView;
    private String mFilePath;
    /**
     * Milliseconds to resume from, -1 after completion, and the value finish returns.
     */
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoplayactivity);

        mFilePath = getIntent().getStringExtra("filePath");
        mPosition = getIntent().getIntExtra("position", 0);

        mVideoSurfaceView = (SurfaceView) findViewById(R.id.video_play_surfaceview);
        mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoPlayer != null) {
                    if (mVideoPlayer.isPlaying()) {
                        mVideoPlayer.pause();
                    } else {
                        mVideoPlayer.start();
                    }
                }
            }
        });
        // The player needs the surface, so it starts once the surface exists and goes with it.
        mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startVideoPlaying(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopVideoPlaying();
            }
        });
    }

    private void startVideoPlaying(SurfaceHolder holder) {
        // A repeated surfaceCreated while a player exists does nothing; with no path nothing plays
        // and the screen stays open.
        if (mVideoPlayer != null || mFilePath == null) {
            return;
        }
        mVideoPlayer = new MediaPlayer();
        mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mVideoPlayer.setDisplay(holder);
        try {
            MediaUtil.setDataSource(mVideoPlayer, mFilePath);
            mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Coming back to the screen continues where the surface went away.
                    if (mPosition > 0) {
                        // For example, a surface destroyed at 42000 ms leaves mPosition at 42000,
                        // and the new player seeks there; a position of 0 simply starts from the
                        // beginning.
                        mp.seekTo(mPosition);
                    }
                    mp.start();
                }
            });
            mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Order matters: stopVideoPlaying writes the current position into mPosition,
                    // so -1 must be set after it. finish then calls stopVideoPlaying again, which
                    // does nothing with the player already null, so -1 reaches the result.
                    stopVideoPlaying();
                    mPosition = -1;
                    finish();
                }
            });
            // Preparing runs asynchronously; playback begins only in onPrepared.
            mVideoPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed data source closes the screen; finish still releases the player built
            // above.
            Toast.makeText(this, R.string.no_resource_remind, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void stopVideoPlaying() {
        if (mVideoPlayer != null) {
            // Calls that the player's current state does not allow throw IllegalStateException;
            // catching it lets release still run.
            try {
                mPosition = mVideoPlayer.getCurrentPosition();
                if (mVideoPlayer.isPlaying()) {
                    mVideoPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    @Override
    public void finish() {
        // Releasing first saves the last playback position into mPosition before it goes into the
        // result.
        stopVideoPlaying();
        setResult(RESULT_OK, new Intent().putExtra("position", mPosition));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen without finish; after finish the player is already null and
        // this does nothing.
        stopVideoPlaying();
    }
}
