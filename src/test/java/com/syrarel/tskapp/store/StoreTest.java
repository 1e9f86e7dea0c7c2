/*
 * Robolectric tests that drive the store and my-course screens against a stub server started once
 * for the class. Each test logs in through `login`, builds `MainActivity`, and clicks list rows.
 * `started` then takes the Intent the click queued and checks its class, and the test builds that
 * activity from it. Because downloads and requests answer on background threads, every wait goes
 * through `until`, which idles the main looper and polls a condition. The `ManagerFactory`
 * singleton carries the user and managers between steps, so `logout` clears it after each test.
 * Tests that alter the stub server's data or the backend host restore them in `finally` blocks.
 */
package com.syrarel.tskapp.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.activity.BookmarkActivity;
import com.syrarel.tskapp.activity.DownloadsClearActivity;
import com.syrarel.tskapp.activity.HeaderMenuNoteBookmarkActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.tskapp.activity.NotesActivity;
import com.syrarel.tskapp.activity.PayActivity;
import com.syrarel.tskapp.activity.StoreCourseDetailActivity;
import com.syrarel.tskapp.loader.BaseLoader;
import com.syrarel.tskapp.loader.LessonLoader;
import com.syrarel.tskapp.loader.StoreLoader;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.LessonManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.PackageManager;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.manager.StoreManager;
import com.syrarel.tskapp.model.Course;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;
import com.syrarel.tskapp.receiver.AccountReceiver;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.DownloadUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The jobs reached from MainActivity: store course, purchase, my course's package and lessons, sync, menu and clearing. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    /** Logs out as the app does, so what follows starts without this test's user and managers. */
    @After
    public void logout() {
        // `performLogout` is only called when a user is set, so a test that failed before logging
        // in leaves nothing to undo.
        if (ManagerFactory.managerFactory().accountManager().getUser() != null) {
            ManagerFactory.managerFactory().performLogout();
        }
    }

    /** A store course shows its title, price, introduction and the cover ImageManager fetched. */
    @Test
    public void storeCourse() throws Exception {
        // `storeCourse102` clicks store row 2, the second course of group 0, and builds the detail
        // activity from the Intent that click started.
        final StoreCourseDetailActivity detail = storeCourse102(login("student"));
        assertEquals("英语听力", text(detail, R.id.course_title_text_view));
        assertEquals("价格：￥30.0", text(detail, R.id.course_price_text_view));
        assertEquals("听力训练。", text(detail, R.id.course_introduction_text_view));
        // the 64 px stand-in cover replaces the 85 dip placeholder
        until(() -> ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.course_icon_imageview)).getDrawable()).getBitmap().getWidth() == 64);

        // the objective heading first: the whole description is the introduction
        Method parse = StoreLoader.class.getDeclaredMethod("parseSubjectDownloadsData", org.json.simple.JSONArray.class);
        // The parser is private, so reflection opens it and invokes it on a fresh `StoreLoader`
        // bound to the detail activity.
        parse.setAccessible(true);
        // The JSON holds one subject with one course whose description carries both headings; the
        // result is cast back to `StoreSubject` to read that course's introduction.
        ArrayList<?> subjects = (ArrayList<?>) parse.invoke(new StoreLoader(detail), JSONValue.parse(
                "[{\"id\":1,\"name\":\"s\",\"courses\":[{\"id\":2,\"price\":1,\"description\":\"教学目标：说。课程介绍：听。\"}]}]"));
        assertEquals("教学目标：说。课程介绍：听。", ((StoreSubject) subjects.get(0)).getCourses().get(0).getIntroduction());
    }

    /** A lesson archive or file resumed from a server that ignores the Range is written whole; a download cut off reports its failure, and its resume too is written whole. */
    @Test
    public void archiveServedWholeOrCut() throws Exception {
        // Builds a zip in memory with one 3000-byte zero entry; its compressed length serves as
        // the lesson's full size throughout.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("a.txt"));
        out.write(new byte[3000]);
        out.close();
        final byte[] zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, read back into `base` below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean cut = ex.getRequestURI().getPath().equals("/cut");
            // "/whole" answers 200 with the full length and every byte, whatever Range the client
            // sent. "/cut" declares length 0, which makes the body chunked with no stated size. It
            // then writes only 100 bytes and throws, so the exchange never ends normally.
            ex.sendResponseHeaders(200, cut ? 0 : zip.length);
            ex.getResponseBody().write(zip, 0, cut ? 100 : zip.length);
            ex.getResponseBody().flush();
            if (cut) {
                throw new IOException("cut");
            }
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Lesson lesson = new Lesson();
            // The extract path is a directory name; ".zip" and ".mp3" appended to it give the
            // archive and file paths used below.
            lesson.setExtract(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson").getPath());
            lesson.setResourceDownloadLink(base + "/whole");
            lesson.setSize(zip.length);
            // A 100-byte partial archive makes the loader resume. With the server ignoring the
            // Range, a correct result is the whole archive, so progress must end at `zip.length`,
            // not 100 more.
            Files.write(new File(lesson.getExtract() + ".zip").toPath(), Arrays.copyOf(zip, 100));
            // `got[0]` holds the last reported size; `got[1]` is 0 while pending, 1 on finish and
            // -1 on failure.
            final long[] got = new long[2];
            LessonLoader loader = new LessonLoader(RuntimeEnvironment.getApplication());
            loader.setLesson(lesson);
            loader.setLessonLoaderCallback(new LessonLoader.LessonLoaderCallback() {
                public void onLessonDownloadRequestFinish() { got[1] = 1; }
                public void onLessonDownloadRequestProcess(long size) { got[0] = size; }
                public void onLessonDownloadRequestFail(String error) { got[1] = -1; }
            });
            loader.requestLesson();
            until(() -> got[1] != 0);
            assertEquals(zip.length, got[0]);
            assertEquals(1, got[1]);
            // so is a lesson's file, kept in the user's space
            login("student");
            File part = new File(lesson.getExtract() + ".mp3");
            Files.write(part.toPath(), Arrays.copyOf(zip, 100));
            // The file again starts with 100 bytes, and it must end at exactly `zip.length` after
            // the fetch.
            assertTrue(new LessonManager(RuntimeEnvironment.getApplication()).getFile(base + "/whole", part.getPath()));
            assertEquals(zip.length, part.length());

            // Collects each `Message.what` the download posts; this test treats 0 as failure and 1
            // as success.
            final ArrayList<Integer> whats = new ArrayList<Integer>();
            StoreCourse course = new StoreCourse();
            course.setCourse(new Course());
            course.getCourse().setLessons(new ArrayList<Lesson>(Arrays.asList(lesson)));
            lesson.setLength(zip.length);
            // Bound to the main looper, so its messages are only delivered when `until` idles that
            // looper.
            Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) { whats.add(msg.what); }
            };
            new DownloadUtil(1, course, lesson.getExtract() + ".zip", base + "/cut", lesson.getExtract(), handler).start();
            // The "/cut" run must report failure (0) and leaves a partial archive behind for the
            // next run.
            until(() -> whats.contains(0));
            // what the cut left is resumed from a server that ignores the Range
            whats.clear();
            new DownloadUtil(1, course, lesson.getExtract() + ".zip", base + "/whole", lesson.getExtract(), handler).start();
            // Either outcome ends the wait, so a failure is reported by the assertion rather than
            // by a timeout.
            until(() -> whats.contains(0) || whats.contains(1));
            assertTrue(whats.contains(1));
        } finally {
            // Stopped in `finally` so the port and handler thread go away even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /** Buying opens the https order page; the order stays unpaid, so the course is not the user's. */
    @Test
    public void buy() throws Exception {
        // Clicks store row 2 for the user whose `login` does not wait for a non-empty my-course
        // list. It builds the course detail from the started Intent and keeps the controller for
        // the pause and resume below.
        ActivityController<StoreCourseDetailActivity> detail = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                started(StoreCourseDetailActivity.class, () -> click(login("lisi"), 2))).setup();
        detail.get().findViewById(R.id.course_buy_button).performClick();
        // The buy click has already queued the start, so the action does nothing and `started`
        // only checks and takes the Intent.
        Intent intent = started(PayActivity.class, () -> null);
        String order = intent.getStringExtra("PayActivityUrlString");
        assertTrue(order, order.matches("https://.*/order/\\d+"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // The pay screen's WebView must have loaded exactly the order URL carried in the extra.
        assertEquals(order, shadowOf((android.webkit.WebView) pay.findViewById(R.id.course_pay_webview)).getLastLoadedUrl());
        // Pausing and resuming stands for coming back from the pay page, which shows the
        // pending-payment dialog.
        detail.pause().resume();
        assertEquals("支付完成后，课程会出现在“我的课程”中。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        final ArrayList<String> mine = new ArrayList<String>();
        // Asks the server directly for the user's courses; the "answered" marker is added only on
        // success, so a failed request makes `until` time out.
        ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
                for (StoreCourse c : courses) {
                    mine.add(c.getId());
                }
                mine.add("answered");
            }
            public void onCoursesRequestFail(String msg) { }
        });
        until(() -> mine.contains("answered"));
        assertFalse(mine.contains("102"));
    }

    /** The package download and its gates: link "1", no network, Wi-Fi only; zip course 105's package with progress, pause, free space, resume, leaving and reopening, extraction, status 3, the download count, the lesson's archive; link "0". */
    @Test
    public void packageDownload() throws Exception {
        MainActivity main = login("wangwu");
        // Position 1 is the course whose link is "1"; its download click ends at the toast.
        myCourse(main, 1).get().findViewById(R.id.course_download_button).performClick();
        assertEquals("该课程暂不能下载。", ShadowToast.getTextOfLatestToast());

        ActivityController<MyStoreCourseDetailActivity> control = myCourse(main, 0);
        final MyStoreCourseDetailActivity detail = control.get();
        final StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0);
        assertEquals("下载", text(detail, R.id.course_download_button));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
        // The current mobile network info is kept so it can be restored after the no-network
        // check.
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        detail.findViewById(R.id.course_download_button).performClick();
        assertEquals("网络不可用，无法下载。", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // The active network comes back but Wi-Fi is removed; ticking Wi-Fi-only on the main
        // screen then makes a download ask for confirmation.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        main.findViewById(R.id.main_wifi_checkbox).performClick();
        detail.findViewById(R.id.course_download_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前不是 Wi-Fi 网络，确定继续下载吗？", shadowOf(confirm).getMessage().toString());
        // Nothing is in the package pool yet, because the dialog has not been confirmed.
        assertFalse(ManagerFactory.managerFactory().packageManagerPool().hasPackageManager(course));

        // confirmed: the download starts; paused at once, resumed only with 25 MB free
        String space = ApplicationUtil.getSpaceDirectory(detail);
        // ShadowStatFs uses a fixed 4096-byte block. 100000 available blocks is about 400 MB, well
        // over the needed space; the 1000 set below is about 4 MB, under it.
        ShadowStatFs.registerStats(space, 100000, 100000, 100000);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // up to the confirmation, so the download's own messages are still queued
        for (int i = 0; i < 20 && detail.findViewById(R.id.course_download_progress_layout).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The first control tap pauses; the layout stays visible and the course's manager leaves
        // the pool.
        detail.findViewById(R.id.course_download_control_button).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.course_download_progress_layout).getVisibility());
        assertFalse(ManagerFactory.managerFactory().packageManagerPool().hasPackageManager(course));
        ShadowStatFs.registerStats(space, 100000, 1000, 1000);
        // With too little free space, resuming is refused with a toast and no manager is added.
        detail.findViewById(R.id.course_download_control_button).performClick();
        assertEquals("存储空间不足，请清理后重试。", ShadowToast.getTextOfLatestToast());
        assertFalse(ManagerFactory.managerFactory().packageManagerPool().hasPackageManager(course));
        ShadowStatFs.registerStats(space, 100000, 100000, 100000);
        detail.findViewById(R.id.course_download_control_button).performClick();
        // still not on Wi-Fi: confirmed again
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for real progress that is still short of the end stage, so the screen can be left
        // mid-download.
        until(() -> course.getProgress() > 0 && course.getProgress() < 97);
        assertEquals("正在下载…", text(detail, R.id.course_download_status_text_view));
        // left by the header's back: the closed screen hears no more of the download, a reopened one does
        detail.findViewById(R.id.back_layout).performClick();
        // Destroys the screen after its back button so the test can check that it no longer
        // receives updates.
        control.pause().stop().destroy();
        final String shown = text(detail, R.id.course_download_progress_text_view);
        final int left = course.getProgress();
        // Waits until the download has moved on since the screen closed, then idles so any update
        // posted to it would have run.
        until(() -> course.getProgress() > left);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text(detail, R.id.course_download_progress_text_view));
        final MyStoreCourseDetailActivity again = myCourse(main, 0).get();
        until(() -> again.findViewById(R.id.download_text_ok_remind).getVisibility() == View.VISIBLE);
        // Status 3 comes with the extracted `course.json` and the archive removed; the reopened
        // screen reads 100%.
        assertEquals(3, course.getStatus());
        assertEquals("100%", text(again, R.id.course_download_progress_text_view));
        assertTrue(new File(course.getExtract(), "course.json").isFile());
        assertFalse(new File(course.getDownload()).exists());
        // Dismisses the completion notice; the lesson list then shows this course's single lesson.
        again.findViewById(R.id.i_know_button1).performClick();
        until(() -> ((ListView) again.findViewById(R.id.wait_for_download_listview)).getChildCount() == 1);
        // the download was counted (the app's request and this one); the lesson downloads as its own archive
        assertTrue(post("http://127.0.0.1/course/downloads/105/3").contains("\"count\":2"));
        ((ListView) again.findViewById(R.id.wait_for_download_listview)).getChildAt(0).findViewById(R.id.check_imageView1).performClick();
        final Lesson zipLesson = course.getCourse().getLessons().get(0);
        until(() -> zipLesson.getStatus(true) == 1);
        // a package cancelled (as at logout) before its parse's result arrives drops that result
        PackageManager cancelled = new PackageManager(again);
        // A second manager for the same course with no callback, used only to cancel between parse
        // start and result.
        cancelled.requestPackage(course, null);
        // Steps the looper one task at a time, sleeping when it is empty, until progress is 99,
        // the point at which the parse thread is present; the 15 s deadline fails the test
        // otherwise.
        for (long end = System.currentTimeMillis() + 15000; course.getProgress() != 99; ) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The parse thread is private; it is read after progress 99 and joined after cancelling,
        // so whatever it posts is queued before the final idle runs it.
        Field parse = PackageManager.class.getDeclaredField("mParseThread");
        parse.setAccessible(true);
        Thread parsing = (Thread) parse.get(cancelled);
        cancelled.cancelPackageRequest();
        parsing.join();
        shadowOf(Looper.getMainLooper()).idle();

        // Logging in as another user while the last user's cache is still on the device; the wait
        // below covers the list being replaced by the server's.
        MainActivity expired = login("zhaoliu");
        // the list first comes from the cache the last user left, then from the server's answer
        until(() -> "0".equals(ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getLink()));
        // Position 0 for this user is an expired course; the toast gives its expiry.
        myCourse(expired, 0).get().findViewById(R.id.course_download_button).performClick();
        assertEquals("课程已于 2020-01-31 过期。", ShadowToast.getTextOfLatestToast());
    }

    /** An online course's lesson downloads, shows its study row, downloads again by long press; the expiry gate. */
    @Test
    public void lessons() throws Exception {
        MainActivity main = login("student");
        // Position 0 is the online course; the wait covers the lesson list being built after
        // `setup()`.
        final MyStoreCourseDetailActivity detail = myCourse(main, 0).get();
        until(() -> detail.findViewById(R.id.wait_for_download_listview) != null
                && ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildCount() == 2);
        ListView list = (ListView) detail.findViewById(R.id.wait_for_download_listview);
        View row = list.getChildAt(0);
        row.findViewById(R.id.check_imageView1).performClick();
        final Lesson lesson = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getCourse().getLessons().get(0);
        // scrolled while it downloads, its row shown again for lesson 2, which has no study record yet
        Lesson other = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getCourse().getLessons().get(1);
        // Removing lesson 2's id from course 101's record leaves that lesson with no study record.
        RecordManager.getRecordCourse().get(101).getLessons().remove(Integer.valueOf(other.getId()));
        // Rebinds row 0's view for position 1, as a scrolled list would reuse it, while lesson 1
        // is still downloading; lesson 2 must stay at status 0.
        list.getAdapter().getView(1, row, list);
        until(() -> lesson.getStatus(false) == 1);
        assertEquals(0, other.getStatus(false));
        shadowOf(Looper.getMainLooper()).idle();
        // Each mapped resource path must point to a file with content, not an empty placeholder.
        for (String path : lesson.getLessonResourceMap().values()) {
            assertTrue(path, new File(path).length() > 0);
        }
        // a file whose server cannot be reached is not taken as fetched
        assertFalse(new LessonManager(detail).getFile("http://127.0.0.1:1/a.mp3", lesson.getExtract() + "/a.mp3"));
        View study = row.findViewById(R.id.lesson_process_layout);
        assertEquals(View.VISIBLE, study.getVisibility());
        assertEquals("0%", ((TextView) study.findViewById(R.id.listview_status_textview)).getText().toString());
        // Deleting the files before the long press makes the redownload observable: the wait below
        // needs a file to exist again.
        for (String path : lesson.getLessonResourceMap().values()) {
            new File(path).delete();
        }
        study.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> lesson.getStatus(false) == 1 && new File(lesson.getLessonResourceMap().values().iterator().next()).exists());

        // course 103's limit has passed: learning it is refused
        final MyStoreCourseDetailActivity expired = myCourse(main, 2).get();
        until(() -> "开始学习".equals(text(expired, R.id.course_download_button)));
        expired.findViewById(R.id.course_download_button).performClick();
        assertEquals("课程已于 2020-01-31 过期。", ShadowToast.getTextOfLatestToast());
        // Refusal means no activity was queued at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The store list: a new timestamp whose course list fails is asked for again; an unchanged one answers the stored list; a course moved to another subject moves there. */
    @Test
    public void storeSubjects() throws Exception {
        // A fresh process and a login without `MainActivity`, so only this test's requests reach
        // the store manager.
        TestApp.freshProcess();
        TestApp.logIn("lisi", "abcdef");
        // Holds the subject list on success or "fail" on failure; reset to null before each
        // request.
        final Object[] got = new Object[1];
        StoreManager.StoreManagerCallback answer = new StoreManager.StoreManagerCallback() {
            public void onStoreSubjectsRequestSucceed(ArrayList<StoreSubject> subjects) { got[0] = subjects; }
            public void onStoreSubjectsRequestFail(String error) { got[0] = "fail"; }
        };
        StoreManager store = ManagerFactory.managerFactory().storeManager();
        // The backend host is a private static field; its value is saved and restored in `finally`
        // so later requests and tests reach the stub again.
        Field backend = BaseLoader.class.getDeclaredField("BACKEND_SERVICE_HOST");
        backend.setAccessible(true);
        Object host = backend.get(null);
        store.requestStoreSubjects(answer);
        // the timestamp is asked for; the course list finds no server
        backend.set(null, "http://127.0.0.1:1");
        try {
            until(() -> got[0] != null);
        } finally {
            backend.set(null, host);
        }
        assertEquals("fail", got[0]);
        // The same manager asked again and a new manager both answer the stored two-subject list
        // without a new fetch of the courses.
        for (StoreManager manager : new StoreManager[] { store, new StoreManager(RuntimeEnvironment.getApplication()) }) {
            got[0] = null;
            manager.requestStoreSubjects(answer);
            until(() -> got[0] != null);
            assertEquals(2, ((ArrayList<?>) got[0]).size());
        }

        // Reads the stub server's singleton and its data map, whose "subjects" list holds maps
        // with a "courses" list of ids.
        Field server = stubs.server.StubServer.class.getDeclaredField("sServer"), db = stubs.server.StubServer.class.getDeclaredField("mDb");
        server.setAccessible(true);
        db.setAccessible(true);
        List<Map> subjects = (List<Map>) ((Map) db.get(server.get(null))).get("subjects");
        assertEquals(2, store.getStoreSubjects().get(0).getCourses().size());
        // Overwriting the stored timestamp means it no longer matches the server's, so the next
        // request fetches the courses again.
        TskApplication.getInstance().getSharePref("user").edit().putString("BankAppSharedPreferenceKeyStoreTimestamp", "").commit();
        ((List) subjects.get(0).get("courses")).remove("102");
        ((List) subjects.get(1).get("courses")).add("102");
        try {
            got[0] = null;
            store.requestStoreSubjects(answer);
            until(() -> got[0] != null);
        } finally {
            ((List) subjects.get(1).get("courses")).remove("102");
            ((List) subjects.get(0).get("courses")).add("102");
        }
        assertEquals("102", store.getStoreSubjects().get(1).getCourses().get(0).getId());
    }

    /** The sync button uploads the records, also while a reconnect's study-record request runs; with a token ended by a login elsewhere the upload fails. */
    @Test
    public void sync() throws Exception {
        MyStoreCourseDetailActivity detail = myCourse(login("student"), 0).get();
        GenericHeaderView header = (GenericHeaderView) detail.findViewById(R.id.generic_header_view);
        // Waits until the course reaches status 3 before syncing.
        until(() -> ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getStatus() == 3);
        // The server's study timestamp before the sync; a changed value afterwards shows the
        // upload reached the server.
        String stamp = get("http://127.0.0.1/study/getTimeStamp?userID=1");
        // A short pause so a stamp written by the upload can differ from the one just read.
        Thread.sleep(5);
        // the reconnect's study-record request is still running when sync is tapped
        new AccountReceiver().onReceive(detail, new Intent("com.syrarel.intent.network.connected"));
        header.syncImageView().performClick();
        until(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stamp.equals(get("http://127.0.0.1/study/getTimeStamp?userID=1")));

        // A direct login as the same user over HTTP ends the app's token; the body's status must
        // be "true" before syncing again.
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1/auth/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("loginname=student&password=e14fcd72fc01736928c70c08a0328de5".getBytes("UTF-8"));
        }
        assertTrue(new String(readAll(login), "UTF-8").contains("\"status\":\"true\""));
        header.syncImageView().performClick();
        until(() -> "同步失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The header menu opens bookmarks and notes; clearing a downloaded course lists it and clears it with its lesson files. */
    @Test
    public void menuAndClear() throws Exception {
        MainActivity main = login("student");
        final MyStoreCourseDetailActivity detail = myCourse(main, 0).get();
        until(() -> ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getStatus() == 3
                && detail.findViewById(R.id.wait_for_download_listview) != null
                && ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildCount() == 2);
        ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildAt(0).findViewById(R.id.check_imageView1).performClick();
        final Lesson lesson = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getCourse().getLessons().get(0);
        until(() -> lesson.getStatus(false) == 1);
        // One of the lesson's files, kept to check after clearing that it was deleted.
        File resource = new File(lesson.getLessonResourceMap().values().iterator().next());
        ((GenericHeaderView) detail.findViewById(R.id.generic_header_view)).findViewById(R.id.mystore_menu_img).performClick();
        Intent menuIntent = started(HeaderMenuNoteBookmarkActivity.class, () -> null);
        // The menu receives the course position, and passes it on to bookmarks.
        assertEquals(0, menuIntent.getIntExtra("GenericActivityCoursePositionInt", -1));
        HeaderMenuNoteBookmarkActivity menu = Robolectric.buildActivity(HeaderMenuNoteBookmarkActivity.class, menuIntent).setup().get();
        // The menu items are reached through a raw touch (down then up) rather than
        // `performClick`.
        touch(menu.findViewById(R.id.textView1));
        assertEquals(0, started(BookmarkActivity.class, () -> null).getIntExtra("GenericActivityCoursePositionInt", -1));
        // A new menu built from the same Intent serves the second item.
        menu = Robolectric.buildActivity(HeaderMenuNoteBookmarkActivity.class, menuIntent).setup().get();
        touch(menu.findViewById(R.id.textView2));
        started(NotesActivity.class, () -> null);

        final DownloadsClearActivity clear = Robolectric.buildActivity(DownloadsClearActivity.class,
                started(DownloadsClearActivity.class, () -> { main.openDownloadsClear(null); return null; })).setup().get();
        final ListView downloads = (ListView) clear.findViewById(R.id.downloads_clear_listview);
        until(() -> downloads.getChildCount() > 0);
        for (int i = 0; i < downloads.getChildCount(); i++) {
            // Clears only the row whose title matches the course downloaded above; other rows are
            // left alone.
            if (((TextView) downloads.getChildAt(i).findViewById(R.id.more_card)).getText().toString().equals("英语入门")) {
                downloads.getChildAt(i).findViewById(R.id.listview_clear_button).performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Status 1 after the confirmed clear, with the lesson file gone.
        until(() -> ManagerFactory.managerFactory().courseManager().getMyStoreCourse(0).getStatus() == 1);
        assertFalse(resource.exists());
    }

    private static MainActivity login(String name) throws Exception {
        // External storage is reported mounted so the app's storage-dependent paths are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (ManagerFactory.managerFactory().accountManager().getUser() != null) {
            ManagerFactory.managerFactory().performLogout();
        }
        // One user's password differs from the rest; `TestApp.logIn` takes the pair before the
        // main screen is built.
        TestApp.logIn(name, name.equals("lisi") ? "abcdef" : "123456");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ExpandableListView store = (ExpandableListView) main.findViewById(R.id.main_store_listview);
        // Ready when the store list has both groups and, except for the user with no courses, the
        // my-course list has rows.
        until(() -> store.getExpandableListAdapter() != null && store.getExpandableListAdapter().getGroupCount() == 2
                && (name.equals("lisi") || ((ListView) main.findViewById(R.id.main_my_courses_listview)).getAdapter().getCount() > 0));
        return main;
    }

    private static StoreCourseDetailActivity storeCourse102(MainActivity main) throws Exception {
        return Robolectric.buildActivity(StoreCourseDetailActivity.class, started(StoreCourseDetailActivity.class, () -> click(main, 2))).setup().get();
    }

    /** Clicks a row of the store list: group 0 is row 0, its courses rows 1 and 2. */
    private static Void click(MainActivity main, int row) {
        ExpandableListView store = (ExpandableListView) main.findViewById(R.id.main_store_listview);
        // The row id comes from the list itself, so the click reaches the same handler a tap
        // would.
        store.performItemClick(null, row, store.getItemIdAtPosition(row));
        return null;
    }

    /**
     * Returns the controller after `setup()` so callers can pause, stop or destroy the screen.
     */
    private static ActivityController<MyStoreCourseDetailActivity> myCourse(final MainActivity main, final int position) throws Exception {
        return Robolectric.buildActivity(MyStoreCourseDetailActivity.class, started(MyStoreCourseDetailActivity.class, () -> {
            ListView my = (ListView) main.findViewById(R.id.main_my_courses_listview);
            my.performItemClick(null, position, position);
            return null;
        })).setup();
    }

    private static Intent started(Class<?> activity, Callable<Void> action) throws Exception {
        action.call();
        // Peeks first so the wait doesn't consume the Intent; `getNextStartedActivity` then
        // removes it, so the next call sees only later starts.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void touch(View v) {
        // Down and up at the same point (1,1), timed now, make one tap on the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * `setDoOutput` with an empty body closed at once sends a POST with no content.
     */
    private static String post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().close();
        return new String(readAll(c), "UTF-8");
    }

    private static String get(String url) throws Exception {
        return new String(readAll((HttpURLConnection) new URL(url).openConnection()), "UTF-8");
    }

    private static byte[] readAll(HttpURLConnection c) throws Exception {
        // `getInputStream` throws for an error status, so a failed request fails the test instead
        // of returning a body.
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Runs the main looper while background threads answer, until done holds (up to 15 s). */
    private static void until(Callable<Boolean> done) throws Exception {
        // 150 rounds of 100 ms give the 15 s limit. Each round idles first so results posted by
        // background threads are delivered before the check, and `fail()` ends the test when the
        // limit runs out.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail();
    }
}
