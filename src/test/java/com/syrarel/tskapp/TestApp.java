package com.syrarel.tskapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;

import java.lang.reflect.Field;
import java.time.Duration;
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

    /** Sets the active network, null for none, and returns the one before. */
    public static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    /** As waitFor, with the looper's clock moving: a loader without network posts its failure 200 ms late. */
    public static void waitOffline(Callable<Boolean> done) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.call();
        });
    }
}
