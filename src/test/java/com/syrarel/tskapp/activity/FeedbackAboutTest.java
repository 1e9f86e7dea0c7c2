package com.syrarel.tskapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutTest {

    @BeforeClass
    public static void server() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stubs.server.StubServer.start();
    }

    @Before
    public void login() throws Exception {
        for (String f : new String[] { "mManagerFactory", "mContext" }) {
            Field field = ManagerFactory.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        final boolean[] in = { false };
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { in[0] = true; }
            public void onLoginFail(String error) {}
            public void onTagsSuccessed(Set<String> tags) {}
            public void onTagsFail(String error) {}
        });
        waitFor(() -> in[0]);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void feedbackIsSentListedAndOpened() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openAbout(null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        about.feedback(null);
        Intent toFeedback = shadowOf(about).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).setText("   ");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_detail_edittext)).setText("课程无法下载");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());

        feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        feedback.findViewById(R.id.feedback_reply_relativeLayout).performClick();
        final ListView list = (ListView) feedback.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.reply_content)).getText().toString();
        String second = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.reply_content)).getText().toString();
        assertEquals("暂未回复！已修复，请更新。", first.equals("暂未回复！") ? first + second : second + first);
        shadowOf(list).performItemClick(first.equals("暂未回复！") ? 0 : 1);
        FeedbackDetail detail = Robolectric.buildActivity(FeedbackDetail.class, shadowOf(feedback).getNextStartedActivity()).setup().get();
        assertEquals("课程无法下载", ((TextView) detail.findViewById(R.id.fankui_content)).getText().toString());
        assertEquals("暂无回复！", ((TextView) detail.findViewById(R.id.reply_content)).getText().toString());
    }
}
