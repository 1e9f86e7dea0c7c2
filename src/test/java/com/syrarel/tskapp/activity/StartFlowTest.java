/*
 * Covers the start-up and login flow: splash to tutorial to login, field checks, a wrong password,
 * a successful login that caches the user, the splash going straight to MainActivity for a cached
 * user both online and offline, logout, and the forced logout when the "logged in elsewhere"
 * broadcast arrives. The stub server is started once per class, and freshProcess resets app
 * statics before each test. waitForStarted finds started screens by running the main looper and
 * draining the application's queue of started activities. Tests run in name order for the reason
 * given on the class.
 */
package com.syrarel.tskapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;

import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs in name order: the log-in elsewhere case leaves work running that the others must not meet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once, and every test's login and course requests go to it.
        stubs.server.StubServer.start();
    }

    /** Each test starts as a new process would: the app keeps its managers in statics. */
    @Before
    public void freshProcess() throws Exception {
        TestApp.freshProcess();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and returns null on timeout so that
     * assertNotNull fails. Each poll pops one intent from the queue, so intents for other screens
     * are dropped while it waits.
     */
    private static Intent waitForStarted(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Runs posted main-thread work first, so handlers that a background thread posted can
            // start the next screen before the queue is read.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static LoginActivity login(String name, String password) {
        // A new LoginActivity is built on each call, so no text typed on a previous call remains.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name_text_edit)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_text_edit)).setText(password);
        login.findViewById(R.id.login_confirm_button).performClick();
        return login;
    }

    @Test
    public void firstRunShowsTutorialThenLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the tutorial for a result, so the intent is read from the for-result
        // queue.
        Intent tutorial = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        shown.findViewById(R.id.tutorial_start_button).performClick();
        assertTrue(shown.isFinishing());
        // Delivering RESULT_OK to the splash is what makes it go on to the login screen.
        shadowOf(splash).receiveResult(tutorial, Activity.RESULT_OK, null);
        assertNotNull(waitForStarted(LoginActivity.class));
        // opened from elsewhere, the tutorial shows its pages without the start button
        Activity other = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.tutorial_start_layout).getVisibility());
    }

    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        // An empty name is refused locally with a toast, and no request is made.
        login("", "123456");
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
        login("student", "");
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

        // A wrong password is rejected by the server, so the loop waits up to about 10 s for the
        // error dialog.
        login("student", "wrong");
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Thread.sleep(100);
        }
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        // A failed login must leave no current user in the account manager.
        assertNull(ManagerFactory.managerFactory().accountManager().getUser());
    }

    @Test
    public void loginOpensMainAndCachedUserLogsInAgain() throws Exception {
        login("student", "123456");
        assertNotNull(waitForStarted(MainActivity.class));
        // Polls for up to about 5 s, because the cache write happens off the test thread.
        UserInfo cached = null;
        for (int i = 0; i < 50 && cached == null; i++) {
            Thread.sleep(100); // AccountManager caches the user from a background thread.
            cached = (UserInfo) ACache.get(RuntimeEnvironment.getApplication()).getAsObject(UserInfo.class.getSimpleName());
        }
        assertEquals("student", cached.getLoginName());

        MainActivity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView store = (ExpandableListView) shown.findViewById(R.id.main_store_listview);
        ListView mine = (ListView) shown.findViewById(R.id.main_my_courses_listview);
        // Waits until both the store groups and the user's courses have loaded, since they arrive
        // from separate requests.
        for (int i = 0; i < 100 && (store.getExpandableListAdapter() == null || store.getExpandableListAdapter().getGroupCount() == 0
                || mine.getAdapter() == null || mine.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Thread.sleep(100);
        }
        // The stub server's store data has two groups.
        assertEquals(2, store.getExpandableListAdapter().getGroupCount());
        // The my-courses list shows exactly the store courses the course manager holds for this
        // user.
        assertEquals(ManagerFactory.managerFactory().courseManager().getMyStoreCourses().size(), mine.getAdapter().getCount());

        // With these preference values and a cached user, the splash is expected to open
        // MainActivity directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("BankAppSharedPreference", 0).edit()
                .putString("BankAppSharedPreferenceKeyTurorialVersion2.0.3", "1").putInt("startcode", 1).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(waitForStarted(MainActivity.class));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network shows that the cached user is enough to get past the splash
        // while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(waitForStarted(MainActivity.class));
        // Restores the saved network so the logout below runs online.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout must return to the login screen and remove the cached user, so that the next
        // start asks for a login again.
        main.logout(null);
        assertNotNull(waitForStarted(LoginActivity.class));
        assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsObject(UserInfo.class.getSimpleName()));
    }

    @Test
    public void someoneElseLoggingInSendsUserBackToLogin() throws Exception {
        login("student", "123456");
        assertNotNull(waitForStarted(MainActivity.class));
        // A MainActivity exists while the broadcast is sent, as it would when the user is inside
        // the app.
        Robolectric.buildActivity(MainActivity.class).setup();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "another device");
        // The broadcast carries a map of params, here only a timestamp entry.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.syrarel.intent.loginwithotherwhere").putExtra("params", params));
        // Idling delivers the broadcast and lets its handler show the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the dialog's cancel view still ends the session: the login screen opens and the
        // cached user is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_textview).performClick();
        assertNotNull(waitForStarted(LoginActivity.class));
        assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsObject(UserInfo.class.getSimpleName()));
    }
}
