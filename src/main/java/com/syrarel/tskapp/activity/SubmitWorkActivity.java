/*
 * Lets a student record or pick an audio file for the homework entry at the intent's "index", play
 * it back, and submit it with a text description. onCreate wires the view and listener classes.
 * Recording, playback and the selected file all share mFile, the one timer, timerHandler and
 * countTime, so only one of them runs at a time, and timerHandler being non-null marks that
 * something is running. Saving a recording or picking a file sets mIsDeleted and rebuilds the file
 * row through showSubmitedFileLayout. SubmitWorkListener uploads the file on a worker thread,
 * posts the form, saves the updated WorkDetail and reports back to the UI thread through a
 * Handler.
 */
package com.syrarel.tskapp.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.WorkDetail;
import com.syrarel.tskapp.test.TestRecorder;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.FileUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.LogUtil;
import com.syrarel.tskapp.util.MediaUtil;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.TimeUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.UploadUtil;
import com.syrarel.tskapp.util.WebURLConstans;
import com.syrarel.tskapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SubmitWorkActivity extends BaseActivity {
    /**
     * Request code for the file-picker launched by FromPhoneListener; onActivityResult ignores any
     * result that carries another code.
     */
    private static final int REQUEST_EX = 1;
    /**
     * Width in dp that a file row slides left to uncover its delete button; it is converted to
     * pixels with MetrisUtil.dip2Pixel when the swipe ends.
     */
    private static final int MARGIN_RIGHT = 50;
    /**
     * Readable flags passed to the show/hide helpers, so that showX(SHOW) reads as "show" and
     * showX(HIDE) as "hide".
     */
    private final boolean SHOW = true;
    private final boolean HIDE = false;
    /**
     * When true, showSubmitedFileLayout names the row after mFile (a new recording or a picked
     * file) instead of the first stored submission. It is set by delete, save and pick.
     */
    private boolean mIsDeleted = false;
    /**
     * False while recording or playing, so onKeyDown swallows Back until the recorder or player
     * has been released.
     */
    private boolean mCanBack = true;
    private LinearLayout mUploadedRoot;
    private LinearLayout mSaveUploadLayout;
    private EditText mWorkDescEditText;
    private RelativeLayout mPreRecordLayout;
    private RelativeLayout mIsRecordingLayout;
    private RelativeLayout mRemindDeleteFileLayout;
    /**
     * Preference key in "NOFITICATIONSHAREPREFERNCE". Once it is true, the delete-file hint is no
     * longer shown.
     */
    private final String REMIND_KEY = "SUBMIT_WORK_DEL_UPLOADED_FILE";
    private GenericHeaderView mHeaderView;
    private ProgressBar mMainProgressBar;
    private RelativeLayout mMainProgressBarLayout;

    private RelativeLayout mSubmitedFileLayout;
    private RelativeLayout mStartRecordingLayout;
    private RelativeLayout mFromPhoneLayout;

    private RelativeLayout mPlay;
    private Button mStop;
    private Button mSaveBtn;
    private Button mSaveUploadBtn;
    private TextView mCanPlay;
    private RelativeLayout mTouMingCeng;
    private RelativeLayout mTouMingCeng1;

    private Button mStartRecordButton;
    private RelativeLayout mNoSubmitedWorkLayout;
    private TextView mRecordTimeTextView;
    private TextView mRecordTitle;

    private MediaRecorder mAudioRecorder;
    private MediaPlayer mAudioPlayer;
    /**
     * True while the main play button is in its "playing" state; it disables both save buttons
     * until playback stops or completes.
     */
    boolean isPlay;
    private ImageView mPlayImg;

    /**
     * Current audio source: a local path from createFilePath or the picker, or a URL or path taken
     * from the stored submission.
     */
    private String mFile;
    /**
     * Set by the recording TimerTask on its first tick. StopRecordingListener acts only once it is
     * true, which happens almost at once because the task runs with no delay.
     */
    boolean isStart;
    /**
     * Elapsed milliseconds, advanced by 1000 per tick while recording or playing, and reset to 0
     * when either stops.
     */
    long countTime;
    private WorkDetail mDetail;
    /**
     * Position of the homework in detailMananger. It is also sent back in the ACTION_CLASS_DETAIL
     * broadcast after a submit.
     */
    private int index;

    private String fileName;

    /**
     * Shared by recording and playback. The timer posts one tick per second to timerHandler, and
     * each path cancels and nulls both when it stops.
     */
    Timer timer;
    Handler timerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_work_layout);

        // Defaults to -1 when the extra is absent, and getDetail is then asked for that index as
        // is.
        index = getIntent().getIntExtra("index", -1);
        mDetail = (WorkDetail) ManagerFactory.managerFactory().detailMananger().getDetail(index);
        mUploadedRoot = (LinearLayout) findViewById(R.id.uploaded_layout);

        mSaveUploadLayout = (LinearLayout) findViewById(R.id.save_upload_layout);
        mSaveUploadLayout.setOnClickListener(new SaveRecordedAudioFileListener());

        mCanPlay = (TextView) findViewById(R.id.textView3);

        mSaveBtn = (Button) findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(new SaveRecordedAudioFileListener());

        mRemindDeleteFileLayout = (RelativeLayout) findViewById(R.id.del_record_remind);
        // View.findViewById returns the view itself when its own id matches, so this listener is
        // attached to the reminder layout. Tapping it stores the "seen" flag and hides it.
        mRemindDeleteFileLayout.findViewById(R.id.del_record_remind).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences notificationPreferences = getSharedPreferences("NOFITICATIONSHAREPREFERNCE",
                        MODE_PRIVATE);
                notificationPreferences.edit().putBoolean(REMIND_KEY, true).commit();
                mRemindDeleteFileLayout.setVisibility(View.GONE);
            }
        });
        mSaveUploadBtn = (Button) findViewById(R.id.save_upload_btn);

        mTouMingCeng = (RelativeLayout) findViewById(R.id.toumingceng);
        mTouMingCeng1 = (RelativeLayout) findViewById(R.id.toumingceng1);

        mPreRecordLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        mIsRecordingLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);

        mStartRecordingLayout = (RelativeLayout) findViewById(R.id.startRecordLayout);
        mStartRecordingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recording panel and dims the rest of the screen with the two overlay
                // layouts.
                showStartRecordLayout(SHOW);
            }
        });

        mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
        mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

        mFromPhoneLayout = (RelativeLayout) findViewById(R.id.fromPhoneLayout);
        mFromPhoneLayout.setOnClickListener(new FromPhoneListener());

        mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
        mHeaderView.setTitle("提交口语作业");
        // The submit listener is always attached, but the button only shows text once there is
        // something to submit (see showSubmitButton, the save listener and onActivityResult).
        mHeaderView.setRightButtonListener(new SubmitWorkListener());
        mHeaderView.setBackButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases any running player first, so that audio does not keep playing after the
                // screen closes.
                stopPlay();
                finish();
            }
        });

        mSubmitedFileLayout = (RelativeLayout) findViewById(R.id.submited_file_layout);

        mRecordTimeTextView = (TextView) findViewById(R.id.record_time_textView);

        mStartRecordButton = (Button) findViewById(R.id.start);
        mStartRecordButton.setOnClickListener(new StartRecordingListener());

        mWorkDescEditText = (EditText) findViewById(R.id.work_desc_edittext);

        mPlay = (RelativeLayout) findViewById(R.id.play);
        mPlay.setOnClickListener(new PlayRecordAudioListener());

        mStop = (Button) findViewById(R.id.stop);
        mStop.setOnClickListener(new StopRecordingListener());

        mRecordTitle = (TextView) findViewById(R.id.textView1);

        // mkdir creates only one level, so the shared "work_recorder" folder must exist before the
        // per-user folder beneath it is made.
        File recorderDirectory = new File(ApplicationUtil.getSpaceDirectory(this) + "/work_recorder");
        if (!recorderDirectory.exists()) {
            recorderDirectory.mkdir();
        }
        File userRecorderDirectory = new File(ApplicationUtil.getSpaceDirectory(this) + "/work_recorder/" + mUser.getUserID());
        if (!userRecorderDirectory.exists()) {
            userRecorderDirectory.mkdir();
        }

        mPlayImg = (ImageView) mPlay.findViewById(R.id.imageView4);
        mNoSubmitedWorkLayout = (RelativeLayout) findViewById(R.id.no_submited_work_layout);

        // Decides the first view: the existing file row or the empty-state layout.
        showSubmitButton();
    }

    /**
     * Builds a unique recording path in the per-user folder created in onCreate. The name is a
     * 14-digit yyyyMMddHHmmss timestamp, "_", the user ID, and ".amr" to match the AMR_NB output
     * format.
     */
    private String createFilePath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = sdf.format(new Date()) + "_" + mUser.getUserID();
        return ApplicationUtil.getSpaceDirectory(SubmitWorkActivity.this) + "/work_recorder/" + mUser.getUserID() + "/"
                + name + ".amr";
    }

    /**
     * Shows the stored file row only when the first submission has status 4 and is not flagged
     * deleted. In every other case, including an empty list, it shows the empty-state layout.
     */
    private void showSubmitButton() {
        if (mDetail.getSubmitWorks().size() > 0 && mDetail.getSubmitWorks().get(0).getStatus() == 4
                && !mDetail.getSubmitWorks().get(0).isDel()) {
            mHeaderView.setRightButtonText("   提 交   ");
            showSubmitedFileLayout(SHOW);
        } else {
            mNoSubmitedWorkLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showStartRecordLayout(final boolean show) {
        if (show) {
            // Stops the description field from taking touch focus while the recording overlay is
            // up. The hide branch and onKeyDown restore it.
            mWorkDescEditText.setFocusableInTouchMode(false);
            mTouMingCeng.setVisibility(View.VISIBLE);
            mTouMingCeng1.setVisibility(View.VISIBLE);
            mStartRecordButton.setVisibility(View.VISIBLE);
            mPreRecordLayout.setVisibility(View.VISIBLE);
            showPlayLayout(HIDE);
        } else {
            mWorkDescEditText.setFocusableInTouchMode(true);
            mStartRecordButton.setVisibility(View.GONE);
            mPreRecordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a new UploadedWorkItem at the top of mUploadedRoot and switches the screen into "file
     * ready" mode: overlays hidden, description shown and focused, and the record and pick entries
     * hidden.
     */
    private void showSubmitedFileLayout(final boolean show) {
        if (show) {
            mNoSubmitedWorkLayout.setVisibility(View.GONE);
            showPlayLayout(HIDE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = 10;// 下边距
            UploadedWorkItem uploadedItem = new UploadedWorkItem(this);
            // While nothing has been replaced or deleted, the row describes the first stored
            // submission, and mFile is set to its file URL.
            if (mDetail.getSubmitWorks() != null && mDetail.getSubmitWorks().size() > 0 && !mIsDeleted) {
                WorkDetail.SubmitedWork sw = mDetail.getSubmitWorks().get(0);
                fileName = sw.getFileName();
                mFile = sw.getFileUrl();
                // An empty or null file URL falls back to the remote file path, so playback and
                // submit still have a source.
                if (mFile == null || mFile.equals("")) {
                    mFile = sw.getRemoteFilePath();
                }
            } else {
                // After a save, pick or delete, the row is named after the last path segment of
                // mFile, for example "x.amr" for ".../work_recorder/u/x.amr".
                File file = new File(mFile);
                fileName = file.getName();
            }
            uploadedItem.setFileName(fileName);
            // Index 0 puts the newest row first, above any rows already added.
            mUploadedRoot.addView(uploadedItem, 0, p);
            SharedPreferences notificationPreferences = getSharedPreferences("NOFITICATIONSHAREPREFERNCE",
                    MODE_PRIVATE);
            boolean remind = notificationPreferences.getBoolean(REMIND_KEY, false);
            // The hint naming the file appears until the user taps it or deletes a file, either of
            // which stores REMIND_KEY as true.
            if (!remind) {
                TextView remindText = (TextView) mRemindDeleteFileLayout.findViewById(R.id.textView8);
                remindText.setText(String.format(getResources().getString(R.string.submit_work_del_remind_text),
                        fileName));
                mRemindDeleteFileLayout.setVisibility(View.VISIBLE);
            }

            // SHOW is the constant true, so these lines always hide both overlays and show the
            // file layout and description, whatever the argument.
            mTouMingCeng.setVisibility(SHOW ? View.GONE : View.VISIBLE);
            mTouMingCeng1.setVisibility(SHOW ? View.GONE : View.VISIBLE);
            mSubmitedFileLayout.setVisibility(SHOW ? View.VISIBLE : View.GONE);
            mWorkDescEditText.setVisibility(SHOW ? View.VISIBLE : View.GONE);

            mWorkDescEditText.setFocusable(true);
            mWorkDescEditText.requestFocus();
            mWorkDescEditText.setFocusableInTouchMode(true);

            mSubmitedFileLayout.findViewById(R.id.startRecordLayout).setVisibility(SHOW ? View.GONE : View.VISIBLE);
            mSubmitedFileLayout.findViewById(R.id.fromPhoneLayout).setVisibility(SHOW ? View.GONE : View.VISIBLE);

        } else {
            // HIDE is the constant false, so this branch always hides the file layout and shows
            // both overlays.
            mSubmitedFileLayout.setVisibility(HIDE ? View.VISIBLE : View.GONE);
            mTouMingCeng.setVisibility(HIDE ? View.GONE : View.VISIBLE);
            mTouMingCeng1.setVisibility(HIDE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hiding resets the start button label to "点击录音", which onKeyDown compares against to tell
     * that no recording is running.
     */
    private void showRecording(final boolean show) {
        if (!show) {
            mStartRecordButton.setText("点击录音");
            mStartRecordButton.setVisibility(View.GONE);
            mIsRecordingLayout.setVisibility(View.GONE);
        } else {
            mIsRecordingLayout.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) mIsRecordingLayout.findViewById(R.id.anim_imageView4)
                    .getBackground();
            anim.start();
            mPreRecordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The suppression covers View.callOnClick, which is used below.
     */
    @SuppressLint("NewApi")
    private void showPlayLayout(final boolean show) {
        if (show) {
            mPlay.setVisibility(View.VISIBLE);
            mSaveUploadLayout.setVisibility(View.VISIBLE);
            ((TextView) mPlay.findViewById(R.id.record_time_textView)).setText(mRecordTimeTextView.getText());
            // The re-record button stops any playback timer, restores the play icon, hides the
            // playback panel and clicks the start button, so StartRecordingListener begins a new
            // recording to a fresh path.
            mSaveUploadBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        timerHandler = null;
                    }
                    mPlayImg.setBackgroundResource(R.drawable.broadcast);
                    showPlayLayout(HIDE);
                    mStartRecordButton.setVisibility(View.VISIBLE);
                    mStartRecordButton.callOnClick();
                }
            });
        } else {
            mPlay.setVisibility(View.GONE);
            mSaveUploadLayout.setVisibility(View.GONE);
        }
    }

    private void startAudioPlaying(String file, View... vs) {
        mCanBack = false;
        timer = new Timer();
        // Overrides dispatchMessage, so each tick adds one second and redraws the play time only
        // while the player is actually playing.
        timerHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                    SubmitWorkActivity.this.countTime += 1000L;
                    setRecordTimeText((TextView) mPlay.findViewById(R.id.record_time_textView));
                }
            }
        };

        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            FileInputStream fis = null;
            try {
                // URLs go to setDataSource(String). Local files are opened and passed by file
                // descriptor.
                if (file.indexOf("http://") != -1) {
                    mAudioPlayer.setDataSource(file);
                } else {
                    fis = new FileInputStream(file);
                    mAudioPlayer.setDataSource(fis.getFD());
                }
            } catch (Exception e1) {
                // On a failed data source, the file row's icon, the timer, Back and the main play
                // controls all go back to idle, and mAudioPlayer is nulled so the next tap starts
                // over.
                if (vs != null && vs.length > 0) {
                    ((UploadedWorkItem) vs[1]).onCompletion();
                }
                timerHandler = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                mCanBack = true;

                if (isPlay) {
                    mSaveBtn.setEnabled(true);
                    mSaveUploadBtn.setEnabled(true);
                    mPlayImg.setBackgroundResource(R.drawable.broadcast);
                    ((TextView) mPlay.findViewById(R.id.record_time_textView)).setText("00:00");
                    isPlay = false;
                }
                e1.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }

            // The prepared listener is set on the same player before any completion callback can
            // fire, and it starts the per-second ticks together with playback.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // With a 0 ms delay, the first tick arrives at once, so the time shows one
                        // second as soon as playback begins.
                        timer.schedule(new TimerTask() {
                            public void run() {
                                if (timerHandler != null) {
                                    timerHandler.sendEmptyMessage(0);
                                }
                            }
                        }, 0L, 1000L);
                        mAudioPlayer.start();
                    }
                });

                // When playback completes, the player is released, the ticks and counter are
                // reset, Back is re-allowed, and both the row icon and the main controls return to
                // idle.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) {
                                mAudioPlayer.stop();
                            }
                            mCanPlay.setText("点击可播放");
                            if (vs != null && vs.length > 0) {
                                ((UploadedWorkItem) vs[1]).onCompletion();
                            }
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = null;
                            timerHandler = null;
                            SubmitWorkActivity.this.countTime = 0L;
                            mAudioPlayer.release();
                            mAudioPlayer = null;
                            mCanBack = true;
                        }

                        if (isPlay) {
                            mSaveBtn.setEnabled(true);
                            mSaveUploadBtn.setEnabled(true);
                            mPlayImg.setBackgroundResource(R.drawable.broadcast);
                            isPlay = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Used by the back handlers and the file rows. It releases the player and resets the shared
     * timer state, then always clears isPlay even when no player exists.
     */
    public void stopPlay() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            if (mPlayImg != null) {
                mPlayImg.setBackgroundResource(R.drawable.resources_music);
            }
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            timerHandler = null;
            SubmitWorkActivity.this.countTime = 0L;
            mAudioPlayer.release();
            mAudioPlayer = null;
            mCanBack = true;
        }
        isPlay = false;
    }

    /**
     * Recording length captured when recording stops. It is written back into the play panel when
     * the user stops playback early.
     */
    private String mRecordTime = "00:00";

    /**
     * Formats countTime through TimeUtil.lToS into the given label. Recording uses
     * mRecordTimeTextView and playback uses the play panel's own time label.
     */
    private void setRecordTimeText(TextView tv) {
        String timeStr = TimeUtil.lToS(countTime);
        tv.setText(timeStr);
    }

    /**
     * Posts the submission form. The return value is true only when doPost returns null or the
     * text "null". Any other response text counts as a failure, and the caller then sends message
     * 1.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean submit2Server(String filePath, String content) {
        ManagerFactory.managerFactory().accountManager();
        // permitAll lifts StrictMode's thread checks so the blocking post can run on whatever
        // thread calls this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Form body with userID, classID, homeworkID, content (the description) and filePath (the
        // upload result or the URL tail).
        String requestBody = "userID=" + mUser.getUserID() + "&classID="
                + mUser.getCurrentClass().getClassID().intValue() + "&homeworkID=" + mDetail.getId() + "&content="
                + content + "&filePath=" + filePath;
        String result = URLConnectionUtil.doPost(WebURLConstans.HomeWorkConstsKey.HOMEWORK_SUBMIT, requestBody);

        if (result == null || result.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the picker result. An audio file replaces mFile, shows its row and enables submit.
     * Anything else only shows a toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_EX) {
            Uri uri = intent.getData();
            if (FileUtil.isAudioFile(uri.toString())) {
                mFile = uri.toString().substring("file:///".length(), uri.toString().length());
                mFile = Uri.decode(mFile);
                // Marks the stored submission as replaced, so the new row takes its name from
                // mFile.
                mIsDeleted = true;
                showSubmitedFileLayout(SHOW);
                mHeaderView.setRightButtonText("  提 交  ");
            } else {
                Toast.makeText(this, "请您选择有效的音频文件！！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back is taken over in three cases: it closes the recording overlay when idle, it is refused
     * while submitting, and it is refused while recording or playing. Only when none of these
     * apply does it stop playback and fall through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String s = mStartRecordButton.getText().toString();
            // Visible overlays plus the idle label mean the panel is open but not recording.
            // Returning without calling super keeps the screen open and only dismisses the
            // overlay.
            if (mTouMingCeng1.getVisibility() == View.VISIBLE && s.equals("点击录音")) {
                mTouMingCeng.setVisibility(View.GONE);
                mTouMingCeng1.setVisibility(View.GONE);
                mWorkDescEditText.setFocusableInTouchMode(true);
                return false;
            }

            // While the submit progress layout is visible, Back only shows a wait toast.
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, "作业正在提交，请耐心等待...", Toast.LENGTH_LONG).show();
                return false;
            } else if (!mCanBack) {
                return false;
            } else {
                stopPlay();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles playback of mFile from the main play panel. Starting disables both save buttons;
     * stopping re-enables them, restores the recorded length and releases the player.
     */
    class PlayRecordAudioListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isPlay) {
                mPlayImg.setBackgroundResource(R.drawable.course_learn_video_pause_normal);
                mSaveBtn.setEnabled(false);
                mSaveUploadBtn.setEnabled(false);
                isPlay = true;
                startAudioPlaying(mFile);
                mCanPlay.setText("点击停止");
            } else {
                mCanPlay.setText("点击可播放");
                mSaveBtn.setEnabled(true);
                mSaveUploadBtn.setEnabled(true);
                ((TextView) mPlay.findViewById(R.id.record_time_textView)).setText(mRecordTime);
                mPlayImg.setBackgroundResource(R.drawable.broadcast);
                if (mAudioPlayer != null) {
                    if (mAudioPlayer.isPlaying()) {
                        mAudioPlayer.stop();
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            timerHandler = null;
                        }
                    }
                    SubmitWorkActivity.this.countTime = 0L;
                    mAudioPlayer.release();
                    mAudioPlayer = null;
                    mCanBack = true;
                }
                isPlay = false;
            }
        }
    }

    /**
     * Ends a running recording: it cancels the ticks, keeps the elapsed label in mRecordTime,
     * releases the recorder, resets the counter and the animation, and switches to the playback
     * panel.
     */
    class StopRecordingListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mCanBack = false;
            // Does nothing until the first timer tick has set isStart and a recorder exists.
            if (isStart && mAudioRecorder != null) {
                timer.cancel();
                timer = null;
                timerHandler = null;
                try {
                    // Saves the label before countTime is reset, so the play panel can show the
                    // final recording length.
                    mRecordTime = mRecordTimeTextView.getText().toString();
                } catch (Exception e) {
                }
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
                mCanBack = true;
                mPlay.setVisibility(View.VISIBLE);
                mRecordTitle.setText("录音完成");
                countTime = 0L;
                AnimationDrawable anim = (AnimationDrawable) mIsRecordingLayout.findViewById(R.id.anim_imageView4)
                        .getBackground();
                anim.stop();
                showRecording(HIDE);
                showPlayLayout(SHOW);
                // The start button was switched to this listener while recording; giving it back
                // its start listener lets the next tap record again.
                mStartRecordButton.setOnClickListener(new StartRecordingListener());
            }
        }
    }

    /**
     * One file row. It can be swiped left to reveal a delete button, tapped to play or stop mFile,
     * and deleted after confirmation. itemPlaying tracks this row's own play state apart from the
     * main panel's isPlay.
     */
    private class UploadedWorkItem extends RelativeLayout {
        private RelativeLayout itemView;
        private boolean itemPlaying;
        private ImageView playImg;

        /**
         * Called by startAudioPlaying's completion and error paths to reset this row's icon and
         * state.
         */
        public void onCompletion() {
            if (playImg != null) {
                playImg.setBackgroundResource(R.drawable.resources_music);
            }
            itemPlaying = false;
        }

        public UploadedWorkItem(Context context) {
            super(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.upload_work_item, this);

            itemView = this;
            itemView.setFocusable(true);
            // swipe left to reveal the delete button, swipe right to hide it
            itemView.findViewById(R.id.RelativeLayout2).setOnTouchListener(new OnTouchListener() {
                // startX is the touch-down position, endX the latest move position, and move
                // records that a drag happened, so a plain tap does not snap the row.
                private float startX;
                private float endX;
                private boolean move;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.findViewById(
                            R.id.RelativeLayout2).getLayoutParams();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        this.startX = event.getX();
                    }
                    // Each move shifts the right margin by (startX - endX) and the left margin by
                    // the opposite amount, so dragging left slides the row left.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        endX = event.getX();
                        params.rightMargin += (int) (this.startX - endX);
                        params.leftMargin += -(int) (this.startX - endX);
                        itemView.findViewById(R.id.RelativeLayout2).setLayoutParams(params);
                        move = true;
                    }
                    // On release after a drag, a net right movement closes the row, and anything
                    // else snaps it open by MARGIN_RIGHT dp.
                    if ((event.getAction() == MotionEvent.ACTION_UP) && (move)) {
                        if (endX > this.startX) {
                            params.rightMargin = 0;
                            params.leftMargin = 0;
                        } else {
                            params.rightMargin = MetrisUtil.dip2Pixel(SubmitWorkActivity.this, MARGIN_RIGHT);
                            params.leftMargin = -MetrisUtil.dip2Pixel(SubmitWorkActivity.this, MARGIN_RIGHT);
                        }
                        itemView.findViewById(R.id.RelativeLayout2).setLayoutParams(params);
                        move = false;
                    }
                    return true;
                }
            });

            itemView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubmitWorkActivity.this);
                    builder.setMessage("您确定要删除吗？");
                    // Confirming delete also retires the reminder, marks mIsDeleted and flags the
                    // first stored submission as deleted, so showSubmitButton and
                    // showSubmitedFileLayout no longer use it.
                    builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mRemindDeleteFileLayout.getVisibility() == View.VISIBLE) {
                                SharedPreferences notificationPreferences = getSharedPreferences(
                                        "NOFITICATIONSHAREPREFERNCE", MODE_PRIVATE);
                                notificationPreferences.edit().putBoolean(REMIND_KEY, true).commit();
                                mRemindDeleteFileLayout.setVisibility(View.GONE);
                            }
                            mIsDeleted = true;
                            mUploadedRoot.removeView(itemView);
                            if (mDetail.getSubmitWorks().size() > 0) {
                                mDetail.getSubmitWorks().get(0).setDel(true);
                            }
                            // A null label leaves the submit listener attached but with no text,
                            // matching the empty state.
                            mHeaderView.setRightButtonText(null);
                            mWorkDescEditText.setVisibility(View.GONE);
                            mNoSubmitedWorkLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            playImg = (ImageView) itemView.findViewById(R.id.imageView3);
            playImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts playback with this row and its image as vs, so completion resets this
                    // row. Stopping happens only when a player exists.
                    if (!itemPlaying) {
                        playImg.setBackgroundResource(R.drawable.resources_stop);
                        itemPlaying = true;
                        startAudioPlaying(mFile, playImg, itemView);
                    } else {
                        if (mAudioPlayer != null) {
                            itemPlaying = false;
                            playImg.setBackgroundResource(R.drawable.resources_music);
                            stopPlay();
                        }
                    }
                }
            });
        }

        public void setFileName(String filename) {
            ((TextView) itemView.findViewById(R.id.uploadfilename)).setText(filename);
        }
    }

    /**
     * Attached to both the save layout and the save button. It accepts the recording in mFile as
     * the file to submit and shows its row.
     */
    private class SaveRecordedAudioFileListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mIsDeleted = true;
            showSubmitedFileLayout(SHOW);
            mHeaderView.setRightButtonText("  提 交  ");
        }
    }

    /**
     * Begins recording to a new createFilePath file. It refuses while any timer is active, and it
     * sends the user to TskApplication.showInstalledAppDetails when TestRecorder.allowRecorder is
     * false or the recorder cannot be configured.
     */
    class StartRecordingListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A non-null timerHandler means recording or playback is already running.
            if (timerHandler != null) {
                Toast.makeText(SubmitWorkActivity.this, "已经在录音。。", Toast.LENGTH_LONG).show();
                return;
            }
            if (!TestRecorder.allowRecorder()) {
                TskApplication.getInstance().showInstalledAppDetails(SubmitWorkActivity.this);
                return;
            }
            try {
                // Source, format and encoder are set before setOutputFile and prepare, as
                // MediaRecorder's state order needs.
                mAudioRecorder = new MediaRecorder();
                mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } catch (IllegalStateException e) {
                TskApplication.getInstance().showInstalledAppDetails(SubmitWorkActivity.this);
                return;
            }
            // Analytics event "SPOKEN_WORK_RECORD" with user, class and homework title.
            HashMap<String, String> eventData = new HashMap<String, String>();
            eventData.put("userId", mUser.getUserID());
            eventData.put("userName", mUser.getName());
            eventData.put("classId", mUser.getCurrentClass().getClassID().intValue() + "");
            eventData.put("workTitle", mDetail.getTitle());
            MobclickAgent.onEvent(SubmitWorkActivity.this, "SPOKEN_WORK_RECORD", eventData);

            // The same button now stops the recording, and the UI switches to the animated
            // recording layout.
            mStartRecordButton.setText("停止");
            mStartRecordButton.setOnClickListener(new StopRecordingListener());
            showRecording(SHOW);
            mCanBack = false;

            // The path is fixed before prepare, so a later stop, save or submit all refer to this
            // same file.
            mFile = createFilePath();
            try {
                mAudioRecorder.setOutputFile(mFile);
                mAudioRecorder.prepare();
                mAudioRecorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing records: the recorder is let go, and the panel, its button and Back are
                // as they were before the tap.
                mAudioRecorder.release();
                mAudioRecorder = null;
                mStartRecordButton.setOnClickListener(this);
                showRecording(HIDE);
                showStartRecordLayout(SHOW);
                mCanBack = true;
                return;
            }

            // Runs on the thread that created it, the UI thread for this click, and redraws the
            // recording time for each tick.
            timerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    setRecordTimeText(mRecordTimeTextView);
                }
            };

            timer = new Timer();
            // Ticks from time 0, once per second. The timer thread advances countTime and marks
            // isStart before posting the redraw.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isStart = true;
                    SubmitWorkActivity.this.countTime += 1000L;
                    timerHandler.sendEmptyMessage(0);
                }
            }, 0L, 1000L);
        }
    }

    /**
     * Submits the current file: it shows the progress overlay, uploads and posts on a worker
     * thread, and lets the UI-thread handler finish with message 0 (success), 1 (form post failed)
     * or 2 (upload failed).
     */
    class SubmitWorkListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            showProgressView(true);
            // Created on the UI thread, so the toasts, logging, broadcast and finish all run there
            // no matter which thread sends the message.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    hideProgressView(true);
                    // On success it logs operation type 38 with the homework title and id, sends
                    // the "SPOKEN_WORK_SUBMIT" analytics event, notifies ACTION_CLASS_DETAIL
                    // listeners with index, and closes the screen.
                    if (msg.what == 0) {
                        Toast.makeText(SubmitWorkActivity.this, "文件已保存至：" + mFile, Toast.LENGTH_LONG).show();

                        Map<String, Object> data = new HashMap<String, Object>();
                        String title = mDetail.getTitle();
                        data.put("operationType", 38);
                        data.put("operationContent", "提交作业");
                        data.put("title", title);
                        data.put("operationDate", Calendar.getInstance().getTime());
                        data.put("id", mDetail.getId());
                        LogUtil.writeLog(data);

                        HashMap<String, String> eventData = new HashMap<String, String>();
                        eventData.put("userId", mUser.getUserID());
                        eventData.put("userName", mUser.getName());
                        eventData.put("classId", mUser.getCurrentClass().getClassID().intValue() + "");
                        eventData.put("workTitle", mDetail.getTitle());
                        eventData.put("submitDate", Calendar.getInstance().getTime().toLocaleString());
                        MobclickAgent.onEvent(SubmitWorkActivity.this, "SPOKEN_WORK_SUBMIT", eventData);

                        Intent msgIntent = new Intent(IntentExtraKeys.ACTION_CLASS_DETAIL);
                        msgIntent.putExtra("index", index);
                        sendBroadcast(msgIntent);
                        finish();
                    } else if (msg.what == 1 || msg.what == 2) {
                        Toast.makeText(SubmitWorkActivity.this, "提交失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Network and file work run off the UI thread. The outcome reaches the UI only through
            // handler.
            new Thread() {
                @TargetApi(Build.VERSION_CODES.GINGERBREAD)
                public void run() {
                    Intent data = new Intent();
                    final File uploadFile = new File(mFile);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }

                    String desc = mWorkDescEditText.getText().toString();
                    String result = null;
                    LogUtil.err("" + mFile);
                    // A file that is already remote is not uploaded again: its last path segment,
                    // including the leading "/", becomes the file path sent to the server (a URL
                    // ending "/b.amr" gives "/b.amr").
                    if (mFile.startsWith("http:")) {
                        result = mFile.substring(mFile.lastIndexOf("/"), mFile.length());
                    } else {
                        result = UploadUtil.upload2Qiniu(uploadFile);
                    }
                    LogUtil.err("result:" + result);
                    // upload2Qiniu signals failure by returning "error", which is reported as
                    // message 2.
                    if (result.equals("error")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        boolean isOK = submit2Server(result, desc);
                        if (!isOK) {
                            handler.sendEmptyMessage(1);
                        } else {
                            data.putExtra("result", "ok");
                            // Only after the server accepts the form is the local model updated:
                            // status 1, a new first submission, and the read work cleared.
                            mDetail.setWorkStatus(1);
                            Date submitDate = new Date(System.currentTimeMillis());
                            String recordTime;
                            // The duration is read from the remote URL or the local file. If the
                            // local file cannot be opened, the on-screen recording time is used
                            // instead.
                            try {
                                if (mFile.startsWith("http:")) {
                                    recordTime = MediaUtil.getRemoteAudioDuration(mFile);
                                } else {
                                    recordTime = MediaUtil.getAudioDuration(new FileInputStream(uploadFile));
                                }
                            } catch (FileNotFoundException e) {
                                recordTime = mRecordTimeTextView.getText().toString();
                                e.printStackTrace();
                            }
                            WorkDetail.SubmitedWork submitedWork = mDetail.new SubmitedWork(submitDate,
                                    uploadFile.getName(), result, mFile, recordTime, 1);
                            submitedWork.setDesc(desc);
                            // Index 0 makes the new submission the first one, which
                            // showSubmitButton and showSubmitedFileLayout read.
                            mDetail.getSubmitWorks().add(0, submitedWork);
                            mDetail.setReadedWork(null);
                            // Result code 20 with "result"="ok" tells the caller the submit
                            // succeeded, and savekywork persists the updated detail before success
                            // is signalled.
                            setResult(20, data);
                            ManagerFactory.managerFactory().detailMananger().savekywork(mDetail);
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Opens ExDialog to browse for a file starting at "/sdcard" with any MIME type. The choice
     * comes back through onActivityResult under REQUEST_EX.
     */
    private class FromPhoneListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SubmitWorkActivity.this, ExDialog.class);
            intent.putExtra("explorer_title", "文件管理器");
            intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "*/*");
            startActivityForResult(intent, REQUEST_EX);
        }

    }

    /**
     * Ties visibility to the fade. A show makes the bar visible when the fade-in starts, and a
     * hide makes it invisible only after the fade-out ends.
     */
    private class ProgressViewAnimationListener implements AnimationListener {
        boolean mIsShow;

        ProgressViewAnimationListener(boolean show) {
            mIsShow = show;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mIsShow) {
                mMainProgressBar.setVisibility(View.INVISIBLE);
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mIsShow) {
                mMainProgressBar.setVisibility(View.VISIBLE);
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades the progress overlay in only from INVISIBLE. Any pending animation is cleared first so
     * a fade-out in progress cannot hide it again.
     */
    private void showProgressView(boolean animated) {
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                animation.setAnimationListener(new ProgressViewAnimationListener(true));
                mMainProgressBarLayout.startAnimation(animation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades the overlay out only from VISIBLE, which also lets onKeyDown accept Back again once it
     * is hidden.
     */
    private void hideProgressView(boolean animated) {
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                animation.setAnimationListener(new ProgressViewAnimationListener(false));
                mMainProgressBarLayout.startAnimation(animation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
