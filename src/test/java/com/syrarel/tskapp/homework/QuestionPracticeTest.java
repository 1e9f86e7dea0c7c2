package com.syrarel.tskapp.homework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.QuestionManager;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionTag;
import com.syrarel.tskapp.view.QuestionPracticeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuestionPracticeTest {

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

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    /** Nothing in the app sets an answer yet, so the test sets the fields a question screen would. */
    private static void answer(Question q, String myAnswer) throws Exception {
        for (Object[] f : new Object[][] { { "mMyAnswer", myAnswer }, { "mSubmitDate", new Date() }, { "mTotalTime", 30L } }) {
            Field field = Question.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(q, f[1]);
        }
    }

    @Test
    public void tagsQuestionsAnswersAndReport() throws Exception {
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { }
            public void onLoginFail(String e) { }
            public void onTagsSuccessed(Set<String> t) { }
            public void onTagsFail(String e) { }
        });
        idle(2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(android.R.id.content).findViewWithTag("4").performClick();
        idle(1500);
        ListView list = (ListView) ((QuestionPracticeView) main.findViewById(R.id.main_question_view)).getChildAt(0);
        assertEquals(3, list.getCount());
        assertEquals("题目范围: 初中英语", row(list, 0));
        assertEquals("阅读理解", row(list, 2));
        list.performItemClick(null, 0, 0);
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
        qm.queryQuestionTags(1, callback);
        idle(1000);
        assertEquals("阅读", ((List<QuestionTag>) got[0]).get(1).getTitle());
        qm.queryQuestions(1, 12, "1,5", "1", 10, callback);
        idle(1000);
        List<Question> questions = (List<Question>) got[1];
        assertEquals(1, questions.size());
        Question child = questions.get(0).getChildQuestions().get(0);
        assertEquals("black", child.getItems().get(1).getItemText());

        answer(child, "B");
        qm.addMyAnswerQuestions(questions, 30);
        qm.syncAnswers(questions);
        idle(1000);
        Field server = stubs.server.StubServer.class.getDeclaredField("sServer"), answers = stubs.server.StubServer.class.getDeclaredField("mAnswers");
        server.setAccessible(true);
        answers.setAccessible(true);
        List<Map> saved = (List<Map>) answers.get(server.get(null));
        assertEquals("B", saved.get(saved.size() - 1).get("myAnswer"));

        qm.answerReport(new QuestionManager.AnswerReportCallback() {
            public void answerReport(Map<String, Object> report) { got[2] = report; }
        });
        idle(1000);
        Map<String, Object> report = (Map<String, Object>) got[2];
        assertEquals(1, report.get("practicedQuestionCount"));
        assertEquals(100, report.get("rightAccuracy"));
        assertEquals(2, report.get("paiMingAll"));
    }
}
