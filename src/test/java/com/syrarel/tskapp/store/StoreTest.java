package com.syrarel.tskapp.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.PayActivity;
import com.syrarel.tskapp.activity.StoreCourseDetailActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;

import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("until " + System.currentTimeMillis() % 1000000);
    }

    private MainActivity login() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final boolean[] ok = new boolean[1];
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { ok[0] = true; }
            public void onLoginFail(String error) { }
            public void onTagsSuccessed(Set<String> tags) { }
            public void onTagsFail(String error) { }
        });
        until(() -> ok[0]);
        assertTrue(ok[0]);
        System.out.println("before " + System.currentTimeMillis() % 1000000);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("after " + System.currentTimeMillis() % 1000000);
        until(() -> ((ExpandableListView) main.findViewById(R.id.main_store_listview)).getExpandableListAdapter().getGroupCount() > 0
                && ManagerFactory.managerFactory().courseManager().getMyStoreCourses().size() > 0);
        System.out.println("groups " + ((ExpandableListView) main.findViewById(R.id.main_store_listview)).getExpandableListAdapter().getGroupCount() + " my " + ManagerFactory.managerFactory().courseManager().getMyStoreCourses().size());
        return main;
    }

    @Test
    public void lessons() throws Exception {
        MainActivity main = login();
        android.widget.ListView my = (android.widget.ListView) main.findViewById(R.id.main_my_courses_listview);
        shadowOf(my).performItemClick(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<com.syrarel.tskapp.activity.MyStoreCourseDetailActivity> c = Robolectric.buildActivity(com.syrarel.tskapp.activity.MyStoreCourseDetailActivity.class, intent).setup();
        final com.syrarel.tskapp.model.StoreCourse sc = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0);
        until(() -> sc.getStatus() == 3);
        System.out.println("status " + sc.getStatus());
        android.widget.ListView lv = (android.widget.ListView) c.get().findViewById(R.id.wait_for_download_listview);
        lv.measure(0, 0); lv.layout(0, 0, 480, 800);
        System.out.println("rows " + lv.getChildCount() + " " + lv.getAdapter().getCount());
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.check_imageView1).performClick();
        final com.syrarel.tskapp.model.Lesson l = sc.getCourse().getLessons().get(0);
        System.out.println("map " + l.getLessonResourceMap());
        until(() -> l.getStatus(false) == 1);
        System.out.println("lstatus " + l.getStatus(false) + " " + l.getLessonResourceMap());
    }

    @Test
    public void buy() throws Exception {
        MainActivity main = login();
        ExpandableListView store = (ExpandableListView) main.findViewById(R.id.main_store_listview);
        store.measure(0, 0);
        store.layout(0, 0, 480, 800);
        // subject 0, course 1: 102
        shadowOf(store).performItemClick(2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<StoreCourseDetailActivity> c = Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup();
        StoreCourseDetailActivity d = c.get();
        assertEquals("英语听力", ((TextView) d.findViewById(R.id.course_title_text_view)).getText().toString());
        System.out.println(((TextView) d.findViewById(R.id.course_price_text_view)).getText());
        d.findViewById(R.id.course_buy_button).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        System.out.println(pay.getStringExtra("PayActivityUrlString"));
    }
}
