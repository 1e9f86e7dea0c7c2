package com.syrarel.tskapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the test classes share: a start as a new process, a login as LoginActivity does it, a wait on the main looper. */
public class TestApp {

    /** Starts as a new process would: each test has a new Application, while the app keeps its managers in statics. */
    public static void freshProcess() throws Exception {
        for (String name : new String[] { "mManagerFactory", "mContext" }) {
            Field field = ManagerFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
    }

    public static void logIn(String name, String password) throws Exception {
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        final boolean[] done = new boolean[1];
        ManagerFactory.managerFactory().accountManager().performLogin(name, password, new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() { done[0] = true; }
            public void onLoginFail(String error) { }
            public void onTagsSuccessed(Set<String> tags) { }
            public void onTagsFail(String error) { }
        });
        waitFor(() -> done[0]);
    }

    /** Runs the main looper until done holds, at most 30 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 300);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
