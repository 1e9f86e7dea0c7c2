/*
 * Downloads zip course 102 the way the course detail screen does and checks the parsed model: the
 * objective, the glossary and the cover file, then one lesson whose six pages become sections,
 * each holding its items in order. Every media path must name a file inside the lesson's extract
 * directory. The item and file helpers read mLesson, so they only work after the download has set
 * it. The mDone flag is set by the callbacks and cleared by await, so each wait starts unset.
 */
package com.syrarel.tskapp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.os.Environment;

import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonDidYouKnowTextItem;
import com.syrarel.tskapp.model.LessonExampleTextItem;
import com.syrarel.tskapp.model.LessonFlashItem;
import com.syrarel.tskapp.model.LessonHtmlItem;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.model.LessonImportantTextItem;
import com.syrarel.tskapp.model.LessonLEIAudioItem;
import com.syrarel.tskapp.model.LessonLEIAudioResponse;
import com.syrarel.tskapp.model.LessonLEIAudioResponseItem;
import com.syrarel.tskapp.model.LessonLEIAudioTextItem;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIPracticeQuestion;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.model.LessonLEIVideoItem;
import com.syrarel.tskapp.model.LessonOptionTestItem;
import com.syrarel.tskapp.model.LessonPlainTextItem;
import com.syrarel.tskapp.model.LessonStatementTestItem;
import com.syrarel.tskapp.model.StoreCourse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipCourseParseTest {

    /**
     * One-element array so the anonymous callbacks can set it; only success and finish callbacks
     * set it, never the failure ones.
     */
    private final boolean[] mDone = new boolean[1];
    private Lesson mLesson;

    /** Course 102 downloaded as MyStoreCourseDetailActivity starts it: every item type, with its files, pages as sections. */
    @Test
    public void downloadedZipCourseHoldsEveryItemType() throws Exception {
        stubs.server.StubServer.start();
        TestApp.logIn("student", "123456");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TskApplication.getInstance().makeTskBaseDir();
        final ArrayList<StoreCourse> courses = new ArrayList<StoreCourse>();
        CourseManager.CourseManagerCallback callback = new CourseManager.CourseManagerCallback() {
            // Collects every course of each successful list, so a course may appear more than
            // once.
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> list) { courses.addAll(list); mDone[0] = true; }
            public void onCoursesRequestFail(String msg) { }
        };
        // with my courses loaded, the list's request fails after a new timestamp: the next request gets the list
        CourseManager manager = ManagerFactory.managerFactory().courseManager();
        // Loads my courses first, so the list request below starts from an already loaded list.
        manager.getMyStoreCourses();
        manager.requestMyStoreCourses(callback);
        // The network info returned here is passed back after the offline wait, so the second
        // request runs with the network as before.
        NetworkInfo network = TestApp.network(null);
        // Waits until the first request's success callback has set the flag, then clears it for
        // the second request.
        TestApp.waitOffline(() -> mDone[0]);
        mDone[0] = false;
        TestApp.network(network);
        manager.requestMyStoreCourses(callback);
        await();
        StoreCourse storeCourse = null;
        // Keeps the last listed course with id 102; none leaves it null and the assertion below
        // throws.
        for (StoreCourse c : courses) {
            storeCourse = c.getId().equals("102") ? c : storeCourse;
        }
        assertTrue(storeCourse.isZipCourse());
        // Only finishing sets the flag, so a failed download leaves await waiting until
        // TestApp.waitFor gives up.
        new PackageManager(RuntimeEnvironment.getApplication()).requestPackage(storeCourse, new PackageManager.PackageManagerCallback() {
            public void onPackageRequestProcess(int process) { }
            public void onPackageRequestFinish() { mDone[0] = true; }
            public void onPackageRequestFail(String info) { }
        });
        await();

        Course course = storeCourse.getCourse();
        assertEquals("听懂慢速英语。", course.getObjective());
        assertEquals("repeat", course.getGlossaries().get(0).getName());
        assertTrue(new File(course.getCover()).isFile());
        mLesson = course.getLessons().get(0);
        // both sections' pages, in order
        assertEquals(6, mLesson.getSections().size());
        assertEquals("练一练", mLesson.getSections().get(5).getTitle());
        // The last section's index is 5, equal to its position in the list.
        assertEquals(5, mLesson.getSections().get(5).getIndex());

        // The helper's first number picks the page, the second the item: page 0 holds plain text,
        // audio, image and audio-with-text, in that order.
        assertEquals("Listen and repeat.", this.<LessonPlainTextItem>item(0, 0).getText());
        file(this.<LessonLEIAudioItem>item(0, 1).getAudio(), "listen.wav");
        file(this.<LessonImageItem>item(0, 2).getImage(), "ear.png");
        LessonLEIAudioTextItem audioText = item(0, 3);
        assertEquals("Repeat after me.", audioText.getText());
        file(audioText.getAudio(), "repeat.wav");

        // Page 1's video keeps its cover, direction and transcript, followed by an HTML item and a
        // Flash item.
        LessonLEIVideoItem video = item(1, 0);
        file(video.getVideo(), "talk.mp4");
        file(video.getCover(), "talk.png");
        assertEquals("Watch the talk.", video.getDirection());
        assertEquals("A: Hi. B: Hello.", video.getTranscript());
        // The HTML item's value is the markup itself, not a file path.
        assertEquals("<p>Tom has a cat.</p>", this.<LessonHtmlItem>item(1, 1).getHtmlUrl());
        assertTrue(item(1, 2) instanceof LessonFlashItem);

        assertEquals("Say it again.", this.<LessonPlainTextItem>item(2, 0).getText());
        assertEquals("Speak slowly.", this.<LessonImportantTextItem>item(2, 1).getText());
        assertEquals("English has 26 letters.", this.<LessonDidYouKnowTextItem>item(2, 2).getText());
        assertEquals("Hello, Tom.", this.<LessonExampleTextItem>item(2, 3).getText());

        LessonOptionTestItem option = item(3, 0);
        assertEquals("Which is a fruit?", option.getQuestion());
        // Answers are zero-based option indices, so [0] marks apple.
        assertEquals(Arrays.asList("apple", "desk", "car"), option.getOptions());
        assertEquals(Arrays.asList(0), option.getAnswers());
        assertEquals("An apple is a fruit.", option.getFeedback());
        LessonStatementTestItem statement = item(3, 1);
        assertEquals(Arrays.asList("The cat is black.", "Tom has a dog."), statement.getStatements());
        assertEquals(Arrays.asList(0, 1), statement.getAnswers());

        // The first audio response keeps both its audio and model files; the second, which has no
        // model, gets an empty string rather than null.
        LessonLEIAudioResponse response = this.<LessonLEIAudioResponseItem>item(4, 0).getResponses().get(0);
        assertEquals("Good morning.", response.getText());
        file(response.getAudio(), "morning.wav");
        file(response.getModel(), "morning-model.wav");
        assertEquals("student", response.getPlayback());
        assertEquals("", this.<LessonLEIAudioResponseItem>item(4, 0).getResponses().get(1).getModel());
        LessonLEIRolePlayItem rolePlay = item(4, 1);
        file(rolePlay.getVideo(), "roleplay.mp4");
        assertEquals("A: How are you? B: Fine.", rolePlay.getTranscript());
        // The second dialog belongs to speaker 1 and carries two help lines.
        assertEquals(1, rolePlay.getSpeakerDialogs().get(1).getSpeaker());
        assertEquals(Arrays.asList("Fine, thanks.", "Not bad."), rolePlay.getSpeakerDialogs().get(1).getHelpscripts());

        assertTrue(mLesson.getSections().get(5).isIsPracticeSection());
        LessonLEIPracticeQuestion question = this.<LessonLEIPracticeItem>item(5, 0).getQuestions().get(0);
        // Practice question 41 has one image entry per option, empty here, and an audio file per
        // option; it has no sub-questions, and that list is null, not empty.
        assertEquals(41, question.getID());
        assertEquals(Arrays.asList("cat", "dog"), question.getOptions());
        assertEquals(Arrays.asList("", ""), question.getImages());
        file(question.getAudios().get(1), "dog.wav");
        assertEquals(Arrays.asList(0), question.getAnswers());
        assertNull(question.getSubQuestionList());
        // The second question's first sub-question carries a score and an image file.
        LessonLEIPracticeQuestion sub = this.<LessonLEIPracticeItem>item(5, 0).getQuestions().get(1).getSubQuestionList().get(0);
        assertEquals(10, sub.getScore());
        file(sub.getImages().get(0), "cat.png");
    }

    /**
     * Unchecked cast to whatever type the caller expects, so a wrong type fails with
     * ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T> T item(int page, int index) {
        return (T) mLesson.getSections().get(page).getItems().get(index);
    }

    /**
     * The path must equal the extract directory joined with the name, exactly as a string, and
     * must exist as a file.
     */
    private void file(String path, String name) {
        assertEquals(new File(mLesson.getExtract(), name).getPath(), path);
        assertTrue(path, new File(path).isFile());
    }

    /**
     * Waits for a callback to set the flag, then clears it so the next wait starts unset.
     */
    private void await() throws Exception {
        TestApp.waitFor(() -> mDone[0]);
        mDone[0] = false;
    }
}
