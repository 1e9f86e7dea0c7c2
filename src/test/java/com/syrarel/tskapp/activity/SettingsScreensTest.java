/*
 * Exercises the feedback, about, update and notification settings screens under Robolectric
 * against a local stub server that is started once for the class. Each test begins from reset app
 * statics with the "student" account logged in. Tests move from screen to screen by building the
 * next activity from the intent the previous one started, and they poll background work with
 * TestApp.waitFor. The two update tests share assertApkDownloadedAndInstalled, which plays out the
 * download that the update button queued and checks that the install intent follows.
 */
package com.syrarel.tskapp.activity;

import static com.syrarel.tskapp.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.manager.FeedsManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Feedback;
import com.syrarel.tskapp.util.ViewUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Runs once before any test of the class, so every test's network calls reach the same running
     * stub server.
     */
    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    @Before
    public void login() throws Exception {
        // Clears the managers the app holds in statics before logging in, so no user, feedback
        // list or tag set carries over from an earlier test.
        TestApp.freshProcess();
        TestApp.logIn("student", "123456");
    }

    @Test
    public void feedbackIsSentListedAndOpened() throws Exception {
        // setup() runs create, start and resume, and the screen's click handlers are then called
        // directly with a null view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openAbout(null);
        // getNextStartedActivity pops the intent MainActivity started, so the About screen is
        // built with the exact extras the app passed.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        about.feedback(null);
        // Kept in a local because the same intent is used again below to open a second
        // FeedbackActivity after the first one finishes.
        Intent toFeedback = shadowOf(about).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        // a long paste is cut to 500 characters
        ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).setText("x".repeat(5000));
        // The field's length is read after setText, so the limit is applied by the EditText
        // itself, before any submit logic runs.
        assertEquals(500, ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).length());
        ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).setText("   ");
        // A text of spaces only must be refused like an empty one, so the content is checked after
        // whitespace is ignored.
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).setText("课程无法下载");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        // Sending goes to the server off the main thread, and the confirmation dialog appears only
        // after the reply arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler run to the point where the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());

        // The first instance has finished, so a new one is built from the saved intent to open the
        // replies tab.
        feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        feedback.findViewById(R.id.feedback_reply_relativeLayout).performClick();
        final ListView list = (ListView) feedback.findViewById(R.id.listView1);
        // A count of 2 depends on the feedback sent above having reached the stub server and come
        // back in the user's list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // later replies first, then the feedback not yet replied to
        assertEquals("已修复，请更新。", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.reply_content)).getText().toString());
        assertEquals("暂未回复！", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.reply_content)).getText().toString());
        // Row 1 is the unreplied feedback, and clicking it starts the detail screen with that
        // item.
        shadowOf(list).performItemClick(1);
        // The helper moves the selection to the last row, which is index 1 for the two rows here.
        ViewUtil.setListViewSelectionBottom(list);
        assertEquals(1, list.getSelectedItemPosition());
        // The detail screen shows the sent text, and its empty-reply placeholder is a different
        // string from the list row's placeholder.
        FeedbackDetail detail = Robolectric.buildActivity(FeedbackDetail.class, shadowOf(feedback).getNextStartedActivity()).setup().get();
        assertEquals("课程无法下载", ((TextView) detail.findViewById(R.id.fankui_content)).getText().toString());
        assertEquals("暂无回复！", ((TextView) detail.findViewById(R.id.reply_content)).getText().toString());

        // the manager that sent and listed the feedback also answers a request for one by its time
        final Feedback[] one = new Feedback[1];
        // managerFactory() returns the instance the screens used, so its list already holds the
        // feedback fetched for the replies tab.
        FeedsManager feeds = ManagerFactory.managerFactory().feedbackManager();
        // The first listed item's date-time is the lookup key, and only the single-item callback
        // records anything.
        feeds.requestFeedbackByUserIdAndTime(feeds.getFeedbacks().get(0).getDateTime(), new FeedsManager.FeedsFeedbackCallback() {
            public void onFeedbackSucceed() { }
            public void onFeedbackRequestJsonSucceed(List<Feedback> fbs) { }
            public void onFeedbackRequestOneSucceed(Feedback fd) { one[0] = fd; }
            public void onFeedbackFail(String error) { }
        });
        waitFor(() -> one[0] != null);
        // Only the content is compared, which is enough to show that the lookup by time found the
        // same item.
        assertEquals(feeds.getFeedbacks().get(0).getFeedbackContent(), one[0].getFeedbackContent());

        // offline, the replies' request reports its failure
        TestApp.network(null);
        // A one-element array lets the anonymous callback write a result that the polling lambda
        // can read.
        final boolean[] failed = new boolean[1];
        feeds.requestFeedbackByUserId(new FeedsManager.FeedsFeedbackCallback() {
            public void onFeedbackSucceed() { }
            public void onFeedbackRequestJsonSucceed(List<Feedback> fbs) { }
            public void onFeedbackRequestOneSucceed(Feedback fd) { }
            public void onFeedbackFail(String error) { failed[0] = true; }
        });
        // Passes only if onFeedbackFail was called while the network was gone, and a success
        // callback would leave the flag false.
        TestApp.waitOffline(() -> failed[0]);
    }

    @Test
    public void replyTabTwiceWithNoRepliesLeavesOnePlaceholder() throws Exception {
        // Replaces the student login from the @Before method with an account whose feedback has no
        // replies.
        TestApp.logIn("lisi", "abcdef");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ViewGroup parent = (ViewGroup) feedback.findViewById(R.id.feedbackparent_layout);
        // Each pass records the current last child and then waits until the reply tab has put a
        // different view in that place.
        for (int i = 0; i < 2; i++) {
            View last = parent.getChildAt(parent.getChildCount() - 1);
            feedback.findViewById(R.id.feedback_reply_relativeLayout).performClick();
            waitFor(() -> parent.getChildAt(parent.getChildCount() - 1) != last);
        }
        // Switching back to the message tab after the two reply clicks is what the child count is
        // checked against.
        feedback.findViewById(R.id.feedback_message_relativeLayout).performClick();
        // Four children is the layout with a single placeholder, and a second placeholder added by
        // the repeated click would raise this count.
        assertEquals(4, parent.getChildCount());
    }

    @Test
    public void aboutShowsVersionAndDownloadsTheNewerVersion() throws Exception {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text comes from the installed package info, which this test leaves
        // unchanged.
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.about_version_textview)).getText().toString());
        // The year is read at run time, so the assertion holds in any year the test runs.
        assertEquals("Copyright © " + Calendar.getInstance().get(Calendar.YEAR), ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // The check runs in the background, and the update panel becomes visible only when the
        // stub server reports a newer version.
        about.checkUpdate(null);
        waitFor(() -> about.findViewById(R.id.about_update_layout2).getVisibility() == View.VISIBLE);
        assertEquals("发现新版本 1.1.0", ((TextView) about.findViewById(R.id.update_content_item_textView1)).getText().toString());
        ListAdapter notes = ((ListView) about.findViewById(R.id.about_update_content_listView1)).getAdapter();
        // The adapter holds the release notes as plain strings, so getItem(0) is compared directly
        // with the first note.
        assertEquals("修复若干问题。", notes.getItem(0));
        // The button queues a DownloadManager request, which the helper below completes.
        about.findViewById(R.id.about_update_button1).performClick();
        assertApkDownloadedAndInstalled();
    }

    /** Plays the system's download service: fetches the queued APK from the stand-in and reports it complete. */
    private static void assertApkDownloadedAndInstalled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Takes the newest request by relying on the shadow numbering its requests from 0 in
        // order, so one request gives id 0.
        long id = dm.getRequestCount() - 1;
        DownloadManager.Request request = dm.getRequest(id);
        assertEquals("http://service.example/files/apk/tskapp-1.1.0.apk", shadowOf(request).getUri().toString());
        // Fetching the URI proves the stub server actually serves a non-empty APK at the address
        // the app requested.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        // The status is set before the broadcast so that the app's completion handler sees a
        // successful download when it queries by id.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Sends the same action and id extra that the system sends when a download finishes.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The install screen is started from the application context, so the application's
        // started-activity queue is read, not an activity's.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // ACTION_VIEW with the package-archive MIME type is the intent that asks the system to
        // install an APK.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void noNewerVersionGivesItsDialog() throws Exception {
        // Raising the installed versionCode to 2 is what makes the app treat the server's release
        // as not newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.syrarel.tskapp").versionCode = 2;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.checkUpdate(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("当前已是最新版本。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // With no newer version, only the dialog is shown and the update panel stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.about_update_layout2).getVisibility());
    }

    @Test
    public void appReceiverChecksForUpdateWhenItsBroadcastIsSent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check is triggered from the main screen's button, and the offer arrives as a
        // custom dialog with its own layout.
        main.findViewById(R.id.main_check_update_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("修复若干问题。", ((TextView) offer.findViewById(R.id.umeng_update_content)).getText().toString());
        // Accepting the offer queues the same download as the About screen, so the shared helper
        // completes and checks it.
        offer.findViewById(R.id.umeng_update_id_ok).performClick();
        assertApkDownloadedAndInstalled();

        // After the versionCode is raised, a second check must answer with the up-to-date dialog
        // instead of another offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.syrarel.tskapp").versionCode = 2;
        main.findViewById(R.id.main_check_update_button).performClick();
        // Waits for any dialog other than the earlier offer, because the latest dialog is not null
        // at this point.
        waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        assertEquals("当前已是最新版本。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void notificationTogglesChangeThePushTags() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openNotifications(null);
        NotificationManagerActivity settings = Robolectric.buildActivity(NotificationManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ToggleButton course = (ToggleButton) settings.findViewById(R.id.togglebutton_newcourse);
        ToggleButton classMessage = (ToggleButton) settings.findViewById(R.id.togglebutton_class_message);
        // Both switches start checked for this login, which matches the tags asserted below.
        assertTrue(course.isChecked() && classMessage.isChecked());
        // Reads the static field named tags from JPushInterface by reflection, to see the set last
        // handed to the push library.
        Field pushed = JPushInterface.class.getDeclaredField("tags");
        pushed.setAccessible(true);
        // This is the user's live tag set, so the assertions after each click read the same object
        // that the toggles change.
        Set<String> tags = ManagerFactory.managerFactory().accountManager().getUser().getPushTags();
        // the login's tags are named as the switches name them
        assertTrue(tags.toString(), tags.contains("LEI_1_COURSE_NOTIFICATION") && tags.contains("LEI_1_CM_NOTIFICATION")
                && tags.contains("CLASS_ID_1"));

        classMessage.performClick();
        // Turning the class-message switch off removes its tag from the set.
        assertFalse(tags.contains("LEI_1_CM_NOTIFICATION"));
        course.performClick();
        assertFalse(tags.contains("LEI_1_COURSE_NOTIFICATION"));
        // The default is true, so the check passes only if the switch stored an explicit false.
        assertFalse(settings.getSharedPreferences("NOFITICATIONSHAREPREFERNCE", 0).getBoolean("LEI_1_COURSE_NOTIFICATION", true));
        course.performClick();
        assertTrue(tags.contains("LEI_1_COURSE_NOTIFICATION"));
        // After the course switch is turned back on, the push library's set equals the user's set,
        // so the change was sent to push as well.
        assertEquals(tags, pushed.get(null));
        // The default is false here, so only a stored true passes.
        assertTrue(settings.getSharedPreferences("NOFITICATIONSHAREPREFERNCE", 0).getBoolean("LEI_1_COURSE_NOTIFICATION", false));
    }
}
