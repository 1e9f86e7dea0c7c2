package com.syrarel.tskapp.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.activity.ExDialog;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.SubmitWorkActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.WebURLConstans;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    private static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Logs student in, opens the homework tab of MainActivity and its first homework. */
    private static SubmitWorkActivity openHomework() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { }
            public void onLoginFail(String e) { }
            public void onTagsSuccessed(Set<String> t) { }
            public void onTagsFail(String e) { }
        });
        idle(2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(android.R.id.content).findViewWithTag("5").performClick();
        idle(1500);
        ListView list = (ListView) main.findViewById(R.id.main_homework_listview);
        assertEquals("朗读第一课", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("index", -1));
        return Robolectric.buildActivity(SubmitWorkActivity.class, intent).setup().get();
    }

    @Test
    public void recordPlayAndSubmit() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SubmitWorkActivity work = openHomework();
        work.findViewById(R.id.startRecordLayout).performClick();
        work.findViewById(R.id.start).performClick();
        idle(1500);
        work.findViewById(R.id.stop).performClick();
        work.findViewById(R.id.save_btn).performClick();
        String name = ((TextView) work.findViewById(R.id.uploadfilename)).getText().toString();
        assertTrue(name.endsWith("_1.amr"));
        // the recorder's output (the shadow recorder writes none)
        try (FileOutputStream out = new FileOutputStream(ApplicationUtil.getSpaceDirectory(work) + "/work_recorder/1/" + name)) {
            out.write("#!AMR\nspoken".getBytes("UTF-8"));
        }
        work.findViewById(R.id.imageView3).performClick();
        idle(1500);
        assertTrue(!((TextView) work.findViewById(R.id.play).findViewById(R.id.record_time_textView)).getText().equals("00:00"));
        work.findViewById(R.id.imageView3).performClick();

        ((TextView) work.findViewById(R.id.work_desc_edittext)).setText("第一课");
        work.findViewById(R.id.header_right_button).performClick();
        idle(3000);
        assertTrue(work.isFinishing());
        assertEquals(20, shadowOf(work).getResultCode());
        String key = "/android/record/" + name.replace(".amr", ".mp3");
        String detail = URLConnectionUtil.doGet(String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_REQUEST_URL, 1, 1));
        assertTrue(detail, detail.contains("\"filePath\":\"" + key.replace("/", "\\/") + "\"") && detail.contains("第一课"));
        assertEquals("#!AMR\nspoken", URLConnectionUtil.doGet("http://127.0.0.1/qiniu" + key));
    }

    @Test
    public void pickAudioFileThenDelete() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "music");
        music.mkdirs();
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
        new File(music, "reading.mp3").createNewFile();
        SubmitWorkActivity work = openHomework();

        // a text file is refused, an audio file found in a folder is taken
        for (String[] pick : new String[][] { { "notes.txt" }, { "music/", "reading.mp3" } }) {
            work.findViewById(R.id.fromPhoneLayout).performClick();
            Intent browse = shadowOf(work).getNextStartedActivity();
            assertEquals("文件管理器", browse.getStringExtra("explorer_title"));
            ExDialog ex = Robolectric.buildActivity(ExDialog.class, browse).setup().get();
            for (String name : pick) {
                ListView lv = ex.getListView();
                for (int i = 0; i < lv.getCount(); i++) {
                    if (lv.getItemAtPosition(i).equals(name)) {
                        shadowOf(lv).performItemClick(i);
                        break;
                    }
                }
            }
            assertTrue(ex.isFinishing());
            shadowOf(work).receiveResult(browse, shadowOf(ex).getResultCode(), shadowOf(ex).getResultIntent());
        }
        assertEquals("请您选择有效的音频文件！！", ShadowToast.getTextOfLatestToast());
        assertEquals("reading.mp3", ((TextView) work.findViewById(R.id.uploadfilename)).getText().toString());
        assertEquals(View.VISIBLE, work.findViewById(R.id.header_right_button).getVisibility());

        work.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(null, work.findViewById(R.id.uploadfilename));
        assertEquals(View.VISIBLE, work.findViewById(R.id.no_submited_work_layout).getVisibility());
        assertEquals(View.INVISIBLE, work.findViewById(R.id.header_right_button).getVisibility());
    }
}
