package com.syrarel.tskapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.activity.ChapterDetailActivity;
import com.syrarel.tskapp.activity.CommentComposeActivity;
import com.syrarel.tskapp.activity.CourseDetailActivity;
import com.syrarel.tskapp.activity.CourseLearnMenuActivity;
import com.syrarel.tskapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.tskapp.activity.HeaderMenuNoteBookmarkActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;

import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CourseLearnTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private static <T extends Activity> T start(Class<T> c) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Logs in, opens course 101 from the main screen, downloads its first lesson and presses learn. */
    private CourseLearnMenuActivity openOnlineCourse() throws Exception {
        final boolean[] in = new boolean[1];
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { in[0] = true; }
            public void onLoginFail(String error) { }
            public void onTagsSuccessed(Set<String> tags) { }
            public void onTagsFail(String error) { }
        });
        waitFor(() -> in[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView courses = (ListView) main.findViewById(R.id.main_my_courses_listview);
        waitFor(() -> courses.getCount() > 0);
        int position = 0;
        while (!ManagerFactory.managerFactory().courseManager().getMyStoreCourse(position).getId().equals("101")) {
            position++;
        }
        courses.performItemClick(null, position, position);
        final MyStoreCourseDetailActivity detail = start(MyStoreCourseDetailActivity.class);
        final StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(position);
        waitFor(() -> detail.findViewById(R.id.wait_for_download_listview) != null
                && ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildCount() > 0);
        ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildAt(0).findViewById(R.id.check_imageView1).performClick();
        waitFor(() -> course.getCourse().getLessons().get(0).getStatus(false) == 1);
        detail.findViewById(R.id.course_download_button).performClick();
        return start(CourseLearnMenuActivity.class);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuOpensLessonsAndCourseScreens() throws Exception {
        CourseLearnMenuActivity menu = openOnlineCourse();
        assertEquals("英语入门", ((TextView) menu.findViewById(R.id.header_title_textview)).getText().toString());
        ListView lessons = (ListView) menu.findViewById(R.id.course_learn_menu_lesson_listview);
        assertEquals(2, lessons.getCount());
        lessons.performItemClick(null, 0, 0);
        assertEquals(0, start(ChapterDetailActivity.class).getIntent().getIntExtra("GenericActivityCourseLessonPositionInt", -1));
        menu.findViewById(R.id.course_learn_menu_detail_button).performClick();
        start(CourseDetailActivity.class);
        menu.findViewById(R.id.course_learn_menu_objective_button).performClick();
        start(CourseLearnObjectiveActivity.class);
        menu.findViewById(R.id.course_learn_menu_note_button).performClick();
        start(HeaderMenuNoteBookmarkActivity.class);
        final ListView comments = (ListView) menu.findViewById(R.id.course_learn_menu_comment_listview);
        waitFor(() -> comments.getCount() > 0);
        menu.findViewById(R.id.course_learn_menu_comment_button).performClick();
        assertEquals(CommentComposeActivity.class.getName(), next().getComponent().getClassName());
    }
}
