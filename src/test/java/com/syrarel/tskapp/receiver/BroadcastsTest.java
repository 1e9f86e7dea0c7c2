/*
 * Robolectric tests of how the app reacts to broadcasts. They cover the push SDK's
 * message-received intent for each push type, connectivity changes, shutdown and scanned course
 * links, plus the chat list of `MessageManager` and the receiver bookkeeping of
 * `RegisterReceiverManager`. A stub server is started once, and each test begins with a fresh
 * process logged in as "student". `push` sends a message and runs the main looper so its handling
 * is done before the assertions; slower effects go through `TestApp.waitFor`.
 */
package com.syrarel.tskapp.receiver;

import static com.syrarel.tskapp.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.cordova.WebActivity;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.activity.CourseLearnActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.MessageManager;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.manager.RegisterReceiverManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.zxing.receiver.ZxingResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    @Before
    public void login() throws Exception {
        TestApp.freshProcess();
        TestApp.logIn("student", "123456");
    }

    /** Sends a custom message the way the push service delivers it to the app. */
    private void push(String title, String extra) {
        // Category and package are the app's own so only its receiver gets the message; the body
        // is always "内容", which later shows as the notification's ticker.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_TITLE, title).putExtra(JPushInterface.EXTRA_MESSAGE, "内容").putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void loginElsewhereAsksAndLogsInAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String timestamp = ManagerFactory.managerFactory().accountManager().getUser().getTimestamp();
        // A login-elsewhere push carrying the current user's own timestamp is ignored: no dialog.
        push(null, "{\"type\":\"0\",\"timestamp\":\"" + timestamp + "\"}");
        assertNull(ShadowDialog.getLatestDialog());
        String token = ManagerFactory.managerFactory().accountManager().getUser().getToken();

        // A different timestamp shows a dialog; confirming it logs in again, gives a new token and
        // opens `MainActivity`, and no notification is posted.
        push(null, "{\"type\":\"0\",\"timestamp\":\"1\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_textview).performClick();
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        assertNotEquals(token, ManagerFactory.managerFactory().accountManager().getUser().getToken());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void courseUpdateRefreshesMyCoursesAndNotifies() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView myCourses = (ListView) main.findViewById(R.id.main_my_courses_listview);
        waitFor(() -> myCourses.getAdapter().getCount() == 3);
        // The adapter is removed so that three rows afterwards can only come from the refresh the
        // push starts.
        myCourses.setAdapter(null);
        push("课程更新", "{\"type\":\"6\"}");
        waitFor(() -> shadowOf(notifications()).size() == 1);
        assertEquals(3, myCourses.getAdapter().getCount());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("内容", n.tickerText);
        // With a title the notification uses `notifylayout`; the untitled web push below uses
        // `notitle_notifylayout`.
        assertEquals(R.layout.notifylayout, n.contentView.getLayoutId());

        ManagerFactory.managerFactory().performLogout();
        push("课程更新", "{\"type\":\"6\"}");
        // After logout the same push must post nothing; the sleep and idle give any late handling
        // time to run before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void webPushOpensWebActivityAndOthersOpenNothing() throws Exception {
        push(null, "{\"type\":\"10\",\"content\":\"http://apps.courseapp.example/views/jsp/about/compare.html\"}");
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(R.layout.notitle_notifylayout, n.contentView.getLayoutId());
        // Sending the content intent opens `WebActivity` with the pushed URL in "weburl", and the
        // activity stays open.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://apps.courseapp.example/views/jsp/about/compare.html", open.getStringExtra("weburl"));
        assertFalse(Robolectric.buildActivity(WebActivity.class, open).setup().get().isFinishing());

        push("班级留言", "{\"type\":\"5\"}");
        // A type 5 notification's content intent names no component, so tapping it opens no
        // screen.
        assertNull(shadowOf(shadowOf(notifications()).getNotification(R.layout.notifylayout).contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void classChatMessagesComeFromTheChatHost() throws Exception {
        MessageManager messages = ManagerFactory.managerFactory().getMessageManager();
        messages.initChatMsgList();
        // The chat host's list has three messages, the last with id 3, and all three count as new.
        assertEquals(3, messages.getChatMsgList().size());
        assertEquals(3, messages.getChatMsgList().get(2).getMsgid());
        assertEquals(3, messages.newMsgCount());
        // playing the voice message leaves the others new
        messages.setVoiceReaded("2");
        assertEquals(3, messages.newMsgCount());
        messages.setReadedAll();
        // After everything is read, message 2 is appended as the fourth entry and the new count
        // stays 0.
        messages.getAndAddMsgEntity(2);
        assertEquals(2, messages.getChatMsgList().get(3).getMsgid());
        assertEquals(0, messages.newMsgCount());
    }

    @Test
    public void receiverAddedAgainTakesTheNewScreenAndRemovedLetsItGo() throws Exception {
        RegisterReceiverManager receivers = RegisterReceiverManager.getReceiverManager();
        receivers.addRegisterReceiver(app, new ZxingResultReceiver(), new IntentFilter("test.receiver"));
        ZxingResultReceiver again = new ZxingResultReceiver();
        // A second receiver for the same action replaces the first in the lookup, and
        // `removeRegisterReceiver` drops it.
        receivers.addRegisterReceiver(app, again, new IntentFilter("test.receiver"));
        assertEquals(again, receivers.getReceiver("test.receiver"));
        receivers.removeRegisterReceiver();
        assertNull(receivers.getReceiver("test.receiver"));
    }

    @Test
    public void networkStateReachesTheAppAndTheAccountReceiver() throws Exception {
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Cleared first so the true checked below can only come from this connect broadcast.
        TskApplication.mSetPushtagsSuccess = false;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(up, TskApplication.mNetworkInfo);
        assertTrue(TskApplication.mSetPushtagsSuccess);
        // Connecting also leads to the my-store-course update action being broadcast, which may
        // take several looper rounds.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.syrarel.leiapp.action.mystorecourseupdate".equals(i.getAction())));

        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(down, TskApplication.mNetworkInfo);
        // On disconnect the network info is replaced and the push-tags flag is reset to false.
        assertFalse(TskApplication.mSetPushtagsSuccess);
    }

    @Test
    public void shutdownSavesRecordsAndLogsOut() throws Exception {
        RecordManager.getRecordCourse().put(101, new Course());
        // With `mUpdate` set, shutdown must write the records to the cache under "record",
        // including course 101, and log the user out.
        RecordManager.mUpdate = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        waitFor(() -> ManagerFactory.managerFactory().accountManager().getUser() == null);
        assertTrue(((HashMap<?, ?>) ACache.getCourseRecordsCache().getAsObject("record")).containsKey(101));
    }

    @Test
    public void scannedPageOpensTheCourseInTheReader() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sendBroadcast(new Intent(ZxingResultReceiver.ACTION_COURSELEARN).putExtra("msg", "courseID:101;pageID:112"));
        shadowOf(Looper.getMainLooper()).idle();
        // Before course 101's structure is downloaded, a scanned page cannot be located and only a
        // toast appears.
        assertEquals("无法定位到课程页面，请联系客服！", ShadowToast.getTextOfLatestToast());

        // the course is downloaded once the home screen has its courses (CourseManager runs one request at a time)
        final ListView myCourses = (ListView) main.findViewById(R.id.main_my_courses_listview);
        waitFor(() -> myCourses.getAdapter().getCount() == 3);
        final CourseManager courses = ManagerFactory.managerFactory().courseManager();
        final boolean[] done = { false };
        courses.requestCourseStruct(courses.getStoreCourseMap().get("101"), new CourseManager.CourseManagerCallback() {
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> list) { done[0] = true; }
            public void onCoursesRequestFail(String msg) {}
        });
        waitFor(() -> done[0]);
        // Once the structure is there, the same scan opens the reader at course 101's position in
        // my courses, lesson 0, section 0, page 1.
        app.sendBroadcast(new Intent(ZxingResultReceiver.ACTION_COURSELEARN).putExtra("msg", "courseID:101;pageID:112"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent learn = shadowOf(app).getNextStartedActivity();
        assertEquals(CourseLearnActivity.class.getName(), learn.getComponent().getClassName());
        assertEquals(courses.getMyStoreCourses().indexOf(courses.getStoreCourseMap().get("101")), learn.getIntExtra("GenericActivityCoursePositionInt", -1));
        assertEquals(0, learn.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
        assertEquals(0, learn.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
        assertEquals(1, learn.getIntExtra("GenericActivityCourseLessonSectionPagePositionInt", -1));
        assertFalse(Robolectric.buildActivity(CourseLearnActivity.class, learn).setup().get().isFinishing());
    }
}
