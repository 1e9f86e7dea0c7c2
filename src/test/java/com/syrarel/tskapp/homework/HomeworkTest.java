/*
 * Covers homework and question practice under Robolectric against the stub server. The helpers
 * idle and until poll the main looper while real background threads run, mainTab logs in and
 * selects a main-screen tab by its view tag, and openHomework opens the first homework from that
 * tab. The homework tests record, play, pick, delete and submit an audio answer, and they check
 * what the stub server stored. The practice tests load scopes, types and questions, set an answer
 * by reflection and read the server's saved answers and report.
 */
package com.syrarel.tskapp.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.activity.ExDialog;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.SubmitWorkActivity;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.QuestionManager;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionTag;
import com.syrarel.tskapp.util.ApplicationUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.WebURLConstans;
import com.syrarel.tskapp.view.QuestionPracticeView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    /**
     * Runs ms / 50 rounds of idling and sleeping 50 ms, so idle(100) is two rounds, and a value
     * under 50 does nothing.
     */
    private static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until done holds, at most 10 s. */
    private static void until(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of idle(100), so at least 10 s before the final assertion fails with
        // the message "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Logs student in and opens MainActivity on the given tab. */
    private static MainActivity mainTab(String tab) throws Exception {
        // Marks external storage as mounted so that recordings and the file browser have somewhere
        // to read and write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.logIn("student", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs are found by their tag anywhere under the content view and selected with a click.
        main.findViewById(android.R.id.content).findViewWithTag(tab).performClick();
        return main;
    }

    /** Opens the first homework of the homework tab. */
    private static SubmitWorkActivity openHomework() throws Exception {
        // Tag "5" selects the homework tab.
        MainActivity main = mainTab("5");
        ListView list = (ListView) main.findViewById(R.id.main_homework_listview);
        until(() -> list.getAdapter() != null);
        assertEquals("朗读第一课", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent carries the clicked row's position as "index", here 0.
        assertEquals(0, intent.getIntExtra("index", -1));
        return Robolectric.buildActivity(SubmitWorkActivity.class, intent).setup().get();
    }

    @Test
    public void recordPlayAndSubmit() throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, so playback can
        // run and its timer can advance.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SubmitWorkActivity work = openHomework();
        work.findViewById(R.id.startRecordLayout).performClick();
        work.findViewById(R.id.start).performClick();
        TextView recorded = (TextView) work.findViewById(R.id.relativeLayout2).findViewById(R.id.record_time_textView);
        // The timer leaving its initial value shows that recording has started.
        until(() -> !recorded.getText().toString().equals("00:00"));
        work.findViewById(R.id.stop).performClick();
        work.findViewById(R.id.save_btn).performClick();
        // Back works again once the recording, and later the playing, has stopped
        assertTrue(work.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        String name = ((TextView) work.findViewById(R.id.uploadfilename)).getText().toString();
        // The generated name ends in "_1.amr".
        assertTrue(name.endsWith("_1.amr"));
        // the recorder's output (the shadow recorder writes none)
        try (FileOutputStream out = new FileOutputStream(ApplicationUtil.getSpaceDirectory(work) + "/work_recorder/1/" + name)) {
            out.write("#!AMR\nspoken".getBytes("UTF-8"));
        }
        // The same view starts playback and, on the second click below, stops it.
        work.findViewById(R.id.imageView3).performClick();
        TextView played = (TextView) work.findViewById(R.id.play).findViewById(R.id.record_time_textView);
        until(() -> !played.getText().toString().equals("00:00"));
        work.findViewById(R.id.imageView3).performClick();
        assertTrue(work.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        ((TextView) work.findViewById(R.id.work_desc_edittext)).setText("第一课");
        work.findViewById(R.id.header_right_button).performClick();
        until(work::isFinishing);
        // The submit screen finishes with result code 20 when the upload and submission succeed.
        assertEquals(20, shadowOf(work).getResultCode());
        // The server stores the file under /android/record/ with an .mp3 extension in place of
        // .amr.
        String key = "/android/record/" + name.replace(".amr", ".mp3");
        String detail = URLConnectionUtil.doGet(String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_REQUEST_URL, 1, 1));
        // The JSON reply escapes slashes as \/, so the expected path is escaped the same way
        // before it is searched for.
        assertTrue(detail, detail.contains("\"filePath\":\"" + key.replace("/", "\\/") + "\"") && detail.contains("第一课"));
        // Reading the stored file back shows that the recorded bytes were uploaded unchanged.
        assertEquals("#!AMR\nspoken", URLConnectionUtil.doGet("http://127.0.0.1/qiniu" + key));
    }

    @Test
    public void pickAudioFileThenDelete() throws Exception {
        // Sets up a plain text file at the storage root and an mp3 inside a folder, for the
        // browser to list.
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
                    // Rows are matched by their item value, and folder rows end with a slash, as
                    // in "music/".
                    if (lv.getItemAtPosition(i).equals(name)) {
                        shadowOf(lv).performItemClick(i);
                        break;
                    }
                }
            }
            assertTrue(ex.isFinishing());
            // Passes the browser's result code and intent back to the homework screen as the
            // system would.
            shadowOf(work).receiveResult(browse, shadowOf(ex).getResultCode(), shadowOf(ex).getResultIntent());
        }
        // The toast from the refused text file is still the latest one, so taking the mp3 raised
        // no toast.
        assertEquals("请您选择有效的音频文件！！", ShadowToast.getTextOfLatestToast());
        assertEquals("reading.mp3", ((TextView) work.findViewById(R.id.uploadfilename)).getText().toString());
        assertEquals(View.VISIBLE, work.findViewById(R.id.header_right_button).getVisibility());

        work.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // After deletion the file-name view is no longer in the layout, so findViewById returns
        // null.
        assertEquals(null, work.findViewById(R.id.uploadfilename));
        assertEquals(View.VISIBLE, work.findViewById(R.id.no_submited_work_layout).getVisibility());
        assertEquals(View.INVISIBLE, work.findViewById(R.id.header_right_button).getVisibility());
    }

    private static String row(ListView list, int i) {
        // Builds a fresh row view from the adapter and reads its first text view.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    /** Nothing in the app sets an answer yet, so the test sets the fields a question screen would. */
    private static void answer(Question q, String myAnswer) throws Exception {
        // Sets the private answer, submit date and total time fields by reflection, with 30L as
        // the time.
        for (Object[] f : new Object[][] { { "mMyAnswer", myAnswer }, { "mSubmitDate", new Date() }, { "mTotalTime", 30L } }) {
            Field field = Question.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(q, f[1]);
        }
    }

    /** The question types' request fails after the scopes': the caller still hears, with the scopes. */
    @Test
    public void questionTypesFailingAfterScopes() throws Exception {
        // Resets the statics so that no scopes are cached and the request really goes out.
        TestApp.freshProcess();
        TestApp.logIn("student", "123456");
        final List<?>[] got = new List<?>[1];
        ManagerFactory.managerFactory().getQuestionManager().queryQuestionScope(new QuestionManager.QuestionManagerCallback() {
            public void onQuestionTagsRequestSuccessed(List<QuestionTag> s, List<QuestionTag> t) { got[0] = s; }
            public void onQuestionTypesSuccessed(List<QuestionTag> tags) { }
            public void onQuestionsRequestSucceed(ArrayList<Question> questions) { }
            public void onQuestionsRequestFail(String e) { }
        });
        // The network is cut right after the request starts, so the later types request fails
        // while the scopes have already arrived.
        TestApp.network(null);
        TestApp.waitOffline(() -> got[0] != null);
        // The callback still receives the scope list, and its first entry is the expected scope.
        assertEquals("初中英语", ((QuestionTag) got[0].get(0)).getTitle());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void questionPractice() throws Exception {
        // offline before any scope was fetched: the tab takes its loading dialog down and says so
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = net.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only the mobile network is replaced with a disconnected one, which is enough for the tab
        // to treat the app as offline.
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        MainActivity main = mainTab("4");
        // The loading dialog must already be dismissed after the failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("无法连接服务器，请检查网络后重试。", ShadowToast.getTextOfLatestToast());
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // With the network restored, selecting the tab again retries the load.
        main.findViewById(android.R.id.content).findViewWithTag("4").performClick();
        // The practice view's first child is the list of settings rows.
        ListView list = (ListView) ((QuestionPracticeView) main.findViewById(R.id.main_question_view)).getChildAt(0);
        until(() -> list.getCount() > 0);
        // Three rows: the scope at 0 and the question type at 2.
        assertEquals(3, list.getCount());
        assertEquals("题目范围: 初中英语", row(list, 0));
        assertEquals("阅读理解", row(list, 2));
        list.performItemClick(null, 0, 0);
        // Choosing item 1 in the scope dialog switches the scope, and row 0 then shows the new
        // one.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle(100);
        assertEquals("题目范围: 高中英语", row(list, 0));

        final Object[] got = new Object[3];
        QuestionManager qm = ManagerFactory.managerFactory().getQuestionManager();
        QuestionManager.QuestionManagerCallback callback = new QuestionManager.QuestionManagerCallback() {
            public void onQuestionTagsRequestSuccessed(List<QuestionTag> s, List<QuestionTag> t) { }
            public void onQuestionTypesSuccessed(List<QuestionTag> tags) { got[0] = tags; }
            public void onQuestionsRequestSucceed(ArrayList<Question> questions) { got[1] = new ArrayList<Question>(questions); }
            public void onQuestionsRequestFail(String e) { }
        };
        // Loads the tags for scope 1, and the second tag's title is checked.
        qm.queryQuestionTags(1, callback);
        until(() -> got[0] != null);
        assertEquals("阅读", ((List<QuestionTag>) got[0]).get(1).getTitle());
        // The arguments are passed as the stub server expects, and it answers with a single group
        // question.
        qm.queryQuestions(1, 12, "1,5", "1", 10, callback);
        until(() -> got[1] != null);
        List<Question> questions = (List<Question>) got[1];
        assertEquals(1, questions.size());
        Question child = questions.get(0).getChildQuestions().get(0);
        assertEquals("black", child.getItems().get(1).getItemText());

        answer(child, "B");
        // Adds the answered questions with a time of 30 before they are synced.
        qm.addMyAnswerQuestions(questions, 30);
        // Reads the stub server's private singleton and its list of received answers by
        // reflection.
        Field server = stubs.server.StubServer.class.getDeclaredField("sServer"), answers = stubs.server.StubServer.class.getDeclaredField("mAnswers");
        server.setAccessible(true);
        answers.setAccessible(true);
        List<Map> saved = (List<Map>) answers.get(server.get(null));
        // Only entries added after this count belong to this sync, so earlier ones are skipped.
        int before = saved.size();
        qm.syncAnswers(questions);
        until(() -> saved.size() > before);
        // The first new entry carries the answer set on the child question.
        assertEquals("B", saved.get(before).get("myAnswer"));

        qm.answerReport(new QuestionManager.AnswerReportCallback() {
            public void answerReport(Map<String, Object> report) { got[2] = report; }
        });
        until(() -> got[2] != null);
        Map<String, Object> report = (Map<String, Object>) got[2];
        assertEquals(1, report.get("practicedQuestionCount"));
        assertEquals(100, report.get("rightAccuracy"));
        // The report values come from the stub server: one question practiced, 100 accuracy and a
        // rank of 2.
        assertEquals(2, report.get("paiMingAll"));
    }
}
