package com.syrarel.tskapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.view.CourseLearnPageLEIVideoItemView;
import java.time.Duration;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.view.CourseLearnPageView;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CourseLearnPracticeTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    private static void waitFor(AtomicBoolean done) throws Exception {
        for (int i = 0; i < 100 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.get());
    }

    /** Logs in as student, loads the courses and course 101's structure; returns its position. */
    private static int onlineCourse() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { done.set(true); }
            public void onLoginFail(String error) { }
            public void onTagsSuccessed(Set<String> tags) { }
            public void onTagsFail(String error) { }
        });
        waitFor(done);
        // a device with its storage mounted, then as MainActivity does after login
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.syrarel.tskapp.TskApplication.getInstance().makeTskBaseDir();
        final AtomicBoolean listed = new AtomicBoolean();
        CourseManager.CourseManagerCallback callback = new CourseManager.CourseManagerCallback() {
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) { listed.set(true); }
            public void onCoursesRequestFail(String msg) { }
        };
        CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
        courseManager.requestMyStoreCourses(callback);
        waitFor(listed);
        int position = 0;
        while (!courseManager.getMyStoreCourse(position).getId().equals("101")) {
            position++;
        }
        listed.set(false);
        courseManager.requestCourseStruct(courseManager.getMyStoreCourse(position), callback);
        waitFor(listed);
        return position;
    }

    private static ActivityController<CourseLearnActivity> reader(int course, int lesson, int section, int page) {
        Intent intent = new Intent();
        intent.putExtra("GenericActivityCoursePositionInt", course);
        intent.putExtra("GenericActivityCourseLessonPositionInt", lesson);
        intent.putExtra("GenericActivityCourseLessonSectionPositionInt", section);
        intent.putExtra("GenericActivityCourseLessonSectionPagePositionInt", page);
        return Robolectric.buildActivity(CourseLearnActivity.class, intent).setup();
    }

    @Test
    public void videoPlaysInlinePausesAndGoesFullScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<CourseLearnActivity> controller = reader(onlineCourse(), 0, 0, 1);
        CourseLearnActivity activity = controller.get();
        CourseLearnPageLEIVideoItemView video = find(activity.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIVideoItemView.class, 0);
        ImageButton play = find(video, ImageButton.class, 0);
        ImageButton fullScreen = find(video, ImageButton.class, 1);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isVideoPlaying());
        find(video, SurfaceView.class, 0).performClick();
        assertFalse(video.isVideoPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isVideoPlaying());
        fullScreen.performClick();
        controller.pause().stop();
        Intent full = shadowOf(activity).peekNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("filePath").endsWith("dialog.mp4"));
        int position = full.getIntExtra("position", -1);
        assertTrue(position >= 1000);
        // full screen goes on from there, and hands back where it stopped
        final MediaPlayer[] last = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = player);
        ActivityController<VideoPlayActivity> fullScreenController = Robolectric.buildActivity(VideoPlayActivity.class, full).setup();
        SurfaceView surface = fullScreenController.get().findViewById(R.id.video_play_surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(last[0].isPlaying());
        assertTrue(last[0].getCurrentPosition() >= position + 3000);
        // back closes it (here it would only move the task back, being its root)
        fullScreenController.get().finish();
        controller.restart().start();
        shadowOf(activity).receiveResult(full, shadowOf(fullScreenController.get()).getResultCode(),
                shadowOf(fullScreenController.get()).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isVideoPlaying());
        assertTrue(last[0].getCurrentPosition() >= position + 3000);
    }

    @Test
    public void explore() throws Exception {
        int course = onlineCourse();
        CourseLearnActivity activity = reader(course, 0, 0, 1).get();
        CourseLearnPageView page = activity.findViewById(com.syrarel.tskapp.R.id.course_learn_page_view);
        dump(page, "");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, int n) {
        ArrayList<View> found = new ArrayList<View>();
        collect(v, type, found);
        return (T) found.get(n);
    }

    private static void collect(View v, Class<?> type, ArrayList<View> found) {
        if (type.isInstance(v)) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    private static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getVisibility());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
