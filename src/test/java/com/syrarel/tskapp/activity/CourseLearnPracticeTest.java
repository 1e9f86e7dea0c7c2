/*
 * Drives CourseLearnActivity under Robolectric on the courses loaded at login, checking that test,
 * practice, video, audio, speaking and role play pages react to clicks and touches and that scores
 * reach RecordManager's records. Each test starts from login(), which logs in, mounts external
 * storage, creates the app's base directory and fills mCourses. onlineCourse or zipCourse then
 * prepares one course and returns its position in mCourses, and reader sends that position in the
 * activity's intent. Views are found by walking the tree depth-first with collect, by type or by
 * text, so every index passed to find and withText depends on layout order. Time moves only
 * through idle and the wait helpers, which run the main looper's tasks.
 */
package com.syrarel.tskapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.PackageManager;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.model.LessonLEIAudioResponse;
import com.syrarel.tskapp.model.LessonLEIAudioResponseItem;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioResponseItemTextView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.tskapp.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.tskapp.view.TestTextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Tests and speaking/listening practice in the lesson reader, on the stand-in's online course 101 and zip course 102
 * (its lesson 0 pages: 0 audio and audio text, 1 video, 3 option and statement tests, 4 speaking and role play,
 * 5 practice).
 */
@RunWith(RobolectricTestRunner.class)
public class CourseLearnPracticeTest {

    /**
     * Filled by login() from getMyStoreCourses; the course extra the reader receives is an index
     * into this list, so it must be filled before position is called.
     */
    private ArrayList<StoreCourse> mCourses = new ArrayList<StoreCourse>();

    /** Logs in as student, as LoginActivity does, and loads the courses, as MainActivity does. */
    @Before
    public void login() throws Exception {
        // The server must be running before the login and course requests below, which wait on its
        // answers.
        stubs.server.StubServer.start();
        // Every MediaPlayer data source is given a 10000 ms duration and no preparation delay, so
        // shadow players can prepare and advance; the video test's positions count within those 10
        // s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        TestApp.logIn("student", "123456");
        // Set before makeTskBaseDir runs, so the directory creation and the file writes that
        // follow see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TskApplication.getInstance().makeTskBaseDir();
        final AtomicBoolean done = new AtomicBoolean();
        // Only the success callback sets done, so a failed request shows up as TestApp.waitFor
        // timing out after its 300 rounds.
        ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(callback(done));
        waitFor(done);
        mCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
    }

    /**
     * Shared by the course list request and the structure request; a failure is ignored rather
     * than reported.
     */
    private static CourseManager.CourseManagerCallback callback(final AtomicBoolean done) {
        return new CourseManager.CourseManagerCallback() {
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) { done.set(true); }
            public void onCoursesRequestFail(String msg) { }
        };
    }

    /**
     * Linear search by id. An id absent from mCourses runs past the end and throws
     * IndexOutOfBoundsException instead of returning -1; if "102" is the second course, the result
     * is 1.
     */
    private int position(String id) {
        int position = 0;
        while (!mCourses.get(position).getId().equals(id)) {
            position++;
        }
        return position;
    }

    /** Course 101 with its structure fetched. */
    private int onlineCourse() throws Exception {
        // requestCourseStruct gets the very StoreCourse held in mCourses, the object the reader
        // later reaches through the same position.
        AtomicBoolean done = new AtomicBoolean();
        ManagerFactory.managerFactory().courseManager().requestCourseStruct(mCourses.get(position("101")), callback(done));
        waitFor(done);
        return position("101");
    }

    /** Course 102 downloaded and parsed. */
    private int zipCourse() throws Exception {
        // A new PackageManager is built on the application; progress and failure reports are
        // ignored, and only finish ends the wait.
        StoreCourse storeCourse = mCourses.get(position("102"));
        final AtomicBoolean done = new AtomicBoolean();
        new PackageManager(RuntimeEnvironment.getApplication()).requestPackage(storeCourse, new PackageManager.PackageManagerCallback() {
            public void onPackageRequestProcess(int process) { }
            public void onPackageRequestFinish() { done.set(true); }
            public void onPackageRequestFail(String info) { }
        });
        waitFor(done);
        return position("102");
    }

    /**
     * Adapts the flag to TestApp.waitFor, which idles the main looper every 100 ms for at most 30
     * s while background threads answer.
     */
    private static void waitFor(AtomicBoolean done) throws Exception {
        TestApp.waitFor(done::get);
    }

    /**
     * Lesson 0 is always chosen; setup runs create, start and resume, so the page view exists on
     * return. For example, reader(course, 0, 3) opens the zip course's page 3, the option and
     * statement tests.
     */
    private static ActivityController<CourseLearnActivity> reader(int course, int section, int page) {
        Intent intent = new Intent();
        intent.putExtra("GenericActivityCoursePositionInt", course);
        intent.putExtra("GenericActivityCourseLessonPositionInt", 0);
        intent.putExtra("GenericActivityCourseLessonSectionPositionInt", section);
        intent.putExtra("GenericActivityCourseLessonSectionPagePositionInt", page);
        return Robolectric.buildActivity(CourseLearnActivity.class, intent).setup();
    }

    /**
     * Moves the main looper's clock forward by whole seconds, running posted and delayed tasks
     * that fall due, which is what lets players start and timers fire.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Records are looked up by ids rather than positions: the course id string is turned into an
     * Integer, then lesson, section and page ids follow.
     */
    private static Page pageRecord(String course, int lesson, int section, int page) {
        return RecordManager.getRecordCourse().get(Integer.valueOf(course)).getLessons().get(lesson).getSections().get(section)
                .getPages().get(page);
    }

    @Test
    public void optionAndStatementTests() throws Exception {
        int course = zipCourse();
        ActivityController<CourseLearnActivity> controller = reader(course, 0, 3);
        CourseLearnActivity activity = controller.get();
        View page = activity.findViewById(R.id.course_learn_page_view);
        // statement test: one wrong answer passes nothing; true, false is right and marks the lesson's section passed
        withText(page, "正确", 0).performClick();
        // Text matches are counted across the whole page in tree order, so index 1 is the second
        // statement's choice; giving it the same answer as the first is the wrong pair.
        withText(page, "正确", 1).performClick();
        // In tree order Button 1 is the statement test's submit, and Button 0, taken below,
        // belongs to the option test.
        find(page, Button.class, 1).performClick();
        assertFalse(statementPassed(course));
        // Switching the second statement to the other choice makes the right pair, and submitting
        // again records page 0.
        withText(page, "错误", 1).performClick();
        find(page, Button.class, 1).performClick();
        assertTrue(statementPassed(course));
        // option test: nothing picked is refused
        Button submit = find(page, Button.class, 0);
        submit.performClick();
        // The refusal appears as an alert dialog, and no answer activity is queued.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        withText(page, "apple", 0).performClick();
        submit.performClick();
        // The answer screen is only queued as an intent, so the test hosts it itself from that
        // intent.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        ActivityController<CourseLearnOptionTestAnswerActivity> answerController = Robolectric.buildActivity(
                CourseLearnOptionTestAnswerActivity.class, answer).setup();
        CourseLearnOptionTestAnswerActivity answerActivity = answerController.get();
        assertEquals("回答正确", ((TextView) answerActivity.findViewById(R.id.option_test_result_textview)).getText().toString());
        assertNotNull(withText(answerActivity.findViewById(R.id.option_test_answer_layout), "An apple is a fruit.", 0));
        answerActivity.findViewById(R.id.option_test_continue_button).performClick();
        // Pause, deliver what the continue button left as the answer screen's result, then resume:
        // the order in which a device hands a result back to a covered activity.
        controller.pause();
        shadowOf(activity).receiveResult(answer, shadowOf(answerActivity).getResultCode(), shadowOf(answerActivity).getResultIntent());
        controller.resume();
        // One second lets the page change posted on return run before the page number is read.
        idle(1);
        // back in the reader, on the next page
        assertEquals("5-6", ((TextView) activity.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
    }

    /** Lesson 0's section 0 listed as passed in the course's records. */
    private boolean statementPassed(int course) {
        // The records are null until something is recorded, hence the checks; entry 0 listing page
        // 0 is what counts as passed.
        StoreCourse storeCourse = mCourses.get(course);
        return storeCourse.getRecords() != null && storeCourse.getRecords().get(0) != null
                && storeCourse.getRecords().get(0).getPages().contains(0);
    }

    @Test
    public void practiceAnswerScreenScoresAndKeepsTheScore() throws Exception {
        int course = zipCourse();
        CourseLearnActivity activity = reader(course, 0, 5).get();
        CourseLearnPageLEIPracticeItemContentView practice = find(activity.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIPracticeItemContentView.class, 0);
        // the first question right, the second wrong: the dog picked after the cat clears the cat only
        View cat = withText(practice, "A.  cat", 0);
        // The image option's letter sits inside a clickable parent, and that parent takes the
        // selection; index 1 skips the text option "A.  cat", which also contains "A.".
        View catImage = (View) withText(practice, "A.", 1).getParent();
        cat.performClick();
        catImage.performClick();
        ((View) withText(practice, "B.", 1).getParent()).performClick();
        // Picking the dog cleared only the cat image; the first question's text option keeps its
        // selection.
        assertTrue(cat.isSelected());
        assertFalse(catImage.isSelected());
        // Button 0 inside the practice view submits it, and the answer screen is queued as an
        // intent rather than shown.
        find(practice, Button.class, 0).performClick();
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseLearnLEIPracticeAnswerActivity.class.getName(), answer.getComponent().getClassName());
        CourseLearnLEIPracticeAnswerActivity answerActivity = Robolectric.buildActivity(CourseLearnLEIPracticeAnswerActivity.class, answer)
                .setup().get();
        // One of the two questions right gives 50, shown on the answer screen and kept in the page
        // record below.
        assertTrue(((TextView) answerActivity.findViewById(R.id.practice_score_textview)).getText().toString().contains("50"));
        // zip records key the section part by the lesson's first section (page) id
        assertEquals(50, pageRecord("102", 2001, 311, 323).getScore());
    }

    @Test
    public void practiceInPageScoresSubQuestions() throws Exception {
        // onlineCourse runs first, fetching course 101's structure, and the reader opens section
        // 1, page 0.
        CourseLearnActivity activity = reader(onlineCourse(), 1, 0).get();
        View page = activity.findViewById(R.id.course_learn_page_view);
        // the sub-question's option B (the text above it says "black" too)
        withText(page, "black", 1).performClick();
        // the ordering B, A, with A taken back out of its slot: left so, it is wrong (1 of 2)
        ArrayList<TestTextView> chips = all(page, TestTextView.class);
        // Chips in tree order: clicking the second and then the first puts B and then A into the
        // ordering slots.
        chips.get(1).performClick();
        chips.get(0).performClick();
        // row is the line of chips and sub its container; the child before that row holds the
        // slots, and its third child is the slot clicked to take A back out.
        ViewGroup row = (ViewGroup) chips.get(0).getParent(), sub = (ViewGroup) row.getParent();
        ((ViewGroup) sub.getChildAt(sub.indexOfChild(row) - 1)).getChildAt(2).performClick();
        // Submitting shows the explanation text; the sentence found below is part of it.
        find(page, Button.class, 0).performClick();
        assertNotNull(withText(page, "第二句。", 0));
        // The page scores 50, and section 12's score equals it, as this page is the one scored in
        // that section.
        assertEquals(50, pageRecord("101", 1001, 12, 121).getScore());
        assertEquals(50, RecordManager.getRecordCourse().get(101).getLessons().get(1001).getSections().get(12).getSectionScore());
    }

    @Test
    public void videoPlaysInlinePausesGoesFullScreenAndVideoAndRolePlayShowTheirTranscripts() throws Exception {
        // Page 1 of the zip course's lesson 0 holds the video item.
        ActivityController<CourseLearnActivity> controller = reader(zipCourse(), 0, 1);
        CourseLearnActivity activity = controller.get();
        CourseLearnPageLEIVideoItemView video = find(activity.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIVideoItemView.class, 0);
        // ImageButtons in tree order: play comes first, full screen second.
        ImageButton play = find(video, ImageButton.class, 0);
        ImageButton fullScreen = find(video, ImageButton.class, 1);
        play.performClick();
        // With no preparation delay, two seconds let the player prepare and the posted start run.
        idle(2);
        assertTrue(video.isVideoPlaying());
        // A tap on the surface pauses the video and shows the play button again.
        find(video, SurfaceView.class, 0).performClick();
        assertFalse(video.isVideoPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        idle(1);
        assertTrue(video.isVideoPlaying());

        fullScreen.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        // After about three seconds of play, the position handed to full screen must be at least
        // 1000 ms.
        assertTrue(full.getStringExtra("filePath").endsWith("/talk.mp4"));
        int position = full.getIntExtra("position", -1);
        assertTrue(position >= 1000);
        // The reader is paused and stopped as it would be behind the full-screen activity.
        controller.pause().stop();
        // full screen goes on from there and hands back where it stopped
        final MediaPlayer[] last = new MediaPlayer[1];
        // The create listener keeps hold of the player that the full-screen activity creates for
        // itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = player);
        ActivityController<VideoPlayActivity> fullController = Robolectric.buildActivity(VideoPlayActivity.class, full).setup();
        SurfaceView surface = fullController.get().findViewById(R.id.video_play_surfaceview);
        // The fake holder never reports a surface on its own, so each registered callback is told
        // by hand, as the device's surface would tell it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle(3);
        assertTrue(last[0].isPlaying());
        // Playback went on from the handed position: three idle seconds add at least 3000 ms to
        // it.
        assertTrue(last[0].getCurrentPosition() >= position + 3000);
        // back closes it (here it would only move the task back, being its root)
        fullController.get().finish();
        // Restart and start, then the result, then resume: the order for an activity coming back
        // into view.
        controller.restart().start();
        shadowOf(activity).receiveResult(full, shadowOf(fullController.get()).getResultCode(),
                shadowOf(fullController.get()).getResultIntent());
        controller.resume();
        idle(1);
        // The inline video plays again after the full-screen result is delivered.
        assertTrue(video.isVideoPlaying());
        assertTrue(last[0].getCurrentPosition() >= position + 3000);
        // the bookmark button first stops the video; play tapped while the stopped player awaits its release
        // (a device refuses a start on it)
        shadowOf(last[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // The bookmark tap stops the video; the raw tap on play then arrives before idle runs the
        // release, and under ASSERT any call the shadow player finds invalid fails the test.
        activity.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        // A down at 0 ms and an up at 50 ms form a tap delivered through touch dispatch, not
        // performClick.
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(1);
        play.performClick();
        idle(1);
        assertTrue(video.isVideoPlaying());

        // The transcript link queues its own activity, with the transcript as a string extra; both
        // that extra and the text that activity shows are checked.
        withText(video, "原文", 0).performClick();
        Intent transcript = shadowOf(activity).getNextStartedActivity();
        assertEquals("A: Hi. B: Hello.", transcript.getStringExtra("CourseLearnTranscriptActivityContentString"));
        CourseLearnTranscriptActivity shown = Robolectric.buildActivity(CourseLearnTranscriptActivity.class, transcript).setup().get();
        assertEquals("A: Hi. B: Hello.", ((TextView) shown.findViewById(R.id.course_learn_transcript_textview)).getText().toString());

        // A second reader on page 4 of the course prepared above; position("102") is enough, as
        // zipCourse has already run.
        CourseLearnActivity rolePlayPage = reader(position("102"), 0, 4).get();
        withText(find(rolePlayPage.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIRolePlayItemView.class, 0),
                "原文", 0).performClick();
        transcript = shadowOf(rolePlayPage).getNextStartedActivity();
        assertEquals("A: How are you? B: Fine.", transcript.getStringExtra("CourseLearnTranscriptActivityContentString"));
    }

    @Test
    public void audioPlaysAndStopsOneAtATime() throws Exception {
        // Page 0 holds both the audio item and the audio text item.
        View page = reader(zipCourse(), 0, 0).get().findViewById(R.id.course_learn_page_view);
        CourseLearnPageLEIAudioItemView audio = find(page, CourseLearnPageLEIAudioItemView.class, 0);
        CourseLearnPageLEIAudioTextItemView audioText = find(page, CourseLearnPageLEIAudioTextItemView.class, 0);
        assertNotNull(withText(audioText, "Repeat after me.", 0));
        ImageView audioButton = find(audio, ImageView.class, 0);
        audioButton.performClick();
        idle(1);
        assertTrue(audio.isAudioPlaying());
        // A second click on the same button stops the playing.
        audioButton.performClick();
        assertFalse(audio.isAudioPlaying());
        // starting one stops the other
        audioButton.performClick();
        // Started while the first item plays, the audio text item's start has to stop it.
        find(audioText, ImageView.class, 0).performClick();
        idle(1);
        assertFalse(audio.isAudioPlaying());
        assertTrue(audioText.isAudioPlaying());
    }

    @Test
    public void speakingPracticePlaysTheModelRecordsPlaysTheRecordingAndSwipes() throws Exception {
        // The microphone is set before the reader opens, so the recording below can start.
        microphone();
        CourseLearnActivity activity = reader(zipCourse(), 0, 4).get();
        CourseLearnPageLEIAudioResponseItemView speaking = find(activity.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIAudioResponseItemView.class, 0);
        // Only ImageViews with click listeners are kept; in tree order, 1 records, 2 plays the
        // recording and 3 plays the model, while 0 is unused.
        ArrayList<View> buttons = new ArrayList<View>();
        for (ImageView v : all(speaking, ImageView.class)) {
            if (v.hasOnClickListeners()) {
                buttons.add(v);
            }
        }
        View model = buttons.get(3), record = buttons.get(1), playRecord = buttons.get(2);
        model.performClick();
        idle(1);
        assertTrue(speaking.isAudioPlaying());
        model.performClick();
        assertFalse(speaking.isAudioPlaying());

        // The record button toggles: one click starts recording, the next stops it.
        record.performClick();
        assertTrue(speaking.isAudioRecording());
        record.performClick();
        assertFalse(speaking.isAudioRecording());
        // Stopping the recording stores its file path on the first response.
        LessonLEIAudioResponse response = ((LessonLEIAudioResponseItem) speaking.getLessonSectionItem()).getResponses().get(0);
        assertTrue(response.getRecord().endsWith(".amr"));
        // what the microphone wrote (the shadow recorder writes nothing)
        new FileOutputStream(response.getRecord()).close();
        // The empty file written above lets playback open the recording path.
        playRecord.performClick();
        idle(1);
        assertTrue(speaking.isAudioPlaying());

        // a swipe to the left shows the next response and stops the playing
        TextView text = find(speaking, CourseLearnPageLEIAudioResponseItemTextView.class, 0);
        // The gesture starts at the text's horizontal centre, 20 px below its top, and moves 60
        // and then 150 px left within 150 ms.
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getWidth() / 2f, y = at[1] + 20;
        // Events go through the activity so that whichever view intercepts the swipe receives them
        // as it would on a device.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x - 150, y, 0));
        idle(1);
        assertEquals("Good night.", text.getText().toString());
        assertFalse(speaking.isAudioPlaying());
        // The swipe changed the response only; the page number stays the same.
        assertEquals("5-6", ((TextView) activity.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
    }

    @Test
    public void rolePlayPicksARoleAndPlaysTheDialogue() throws Exception {
        microphone();
        CourseLearnActivity activity = reader(zipCourse(), 0, 4).get();
        CourseLearnPageLEIRolePlayItemView rolePlay = find(activity.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIRolePlayItemView.class, 0);
        // Picking role 1 opens the role play layout showing the other line.
        withText(rolePlay, "角色 1", 0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.course_learn_page_lei_role_play_view_layout).getVisibility());
        assertEquals("Not bad.", ((TextView) activity.findViewById(R.id.course_learn_page_lei_role_play_b_textview)).getText().toString());
        activity.findViewById(R.id.course_learn_page_lei_role_play_b_layout).performClick();
        activity.findViewById(R.id.course_learn_page_lei_role_play_button).performClick();
        idle(1);
        // After the start button and a second of idling, selection 1 is kept, the stage is
        // recording and the video plays.
        assertEquals(1, ((LessonLEIRolePlayItem) rolePlay.getLessonSectionItem()).getSelection());
        assertEquals(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING, rolePlay.getStage());
        assertTrue(rolePlay.isVideoPlaying());
        assertNotNull(withText(rolePlay, "Not bad.", 0));
        // a page turn first only stops the role play
        activity.findViewById(R.id.course_learn_toolbar_next).performClick();
        // The first next tap stopped the video and left the page number unchanged.
        assertFalse(rolePlay.isVideoPlaying());
        assertEquals("5-6", ((TextView) activity.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
    }

    /** A microphone that hears something, so TestRecorder lets recording start. */
    private static void microphone() {
        // Every read reports the whole requested size as read, without writing into the buffer.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return sizeInBytes;
            }
        });
    }

    /**
     * The unchecked cast holds because collect, given a null text, adds only instances of type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> ArrayList<T> all(View v, Class<T> type) {
        ArrayList<View> found = new ArrayList<View>();
        collect(v, type, null, found);
        return (ArrayList<T>) found;
    }

    /**
     * Returns the nth match in depth-first pre-order; an index past the matches throws.
     */
    private static <T extends View> T find(View v, Class<T> type, int n) {
        return all(v, type).get(n);
    }

    /**
     * Text matches by contains, so "A." also matches "A.  cat"; that is why the practice test
     * takes index 1.
     */
    private static View withText(View v, String text, int n) {
        ArrayList<View> found = new ArrayList<View>();
        collect(v, TextView.class, text, found);
        return found.get(n);
    }

    /**
     * A node is checked before its children; the TextView cast runs only when text is non-null,
     * and callers then pass TextView.class. Views that are not groups add no children.
     */
    private static void collect(View v, Class<?> type, String text, ArrayList<View> found) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, text, found);
        }
    }
}
