/*
 * Drives the app's web screens against the stub server, building each activity with Robolectric.
 * submit posts the form of a served page over HTTP. The call that the answering page would make is
 * then picked out of its text and run, by tskapp on a window.tskapp bridge object or by cordova
 * through the Cordova exec interface. Both helpers call from a separate thread and then idle the
 * main looper, so what the app posts back has run before the next assertion. Results reach the
 * opener through receiveResult; the opened field links each page opened from MainActivity to its
 * backTo.
 */
package com.syrarel.tskapp.web;

import static com.syrarel.tskapp.TestApp.freshProcess;
import static com.syrarel.tskapp.TestApp.logIn;
import static com.syrarel.tskapp.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.constant.IntentAction;
import com.syrarel.cordova.WebActivity;
import com.syrarel.core.MyURLSpan;
import com.syrarel.tskapp.R;
import com.syrarel.tskapp.activity.LoginActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.WebViewMobileActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.WebURLConstans;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web pages as a user meets them; each bridge call comes from a background thread, as from the page's script. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    @Test
    public void registerAndFindPasswordFillTheLoginFormAndPluginsAnswerThePage() throws Exception {
        // The register button starts a WebActivity, which fillFromPage picks up from the login's
        // started intents.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button).performClick();
        fillFromPage(login, "loginname=wang5&password=pw55&name=w", "pw55");
        // With the form filled from the page, the click logs in as wang5 with pw55; the wait ends
        // once the login is over and a token is set.
        login.findViewById(R.id.login_confirm_button).performClick();
        AccountManager accounts = ManagerFactory.managerFactory().accountManager();
        waitFor(() -> !accounts.isLoginProgress() && accounts.getUser().getToken() != null);

        // A new LoginActivity takes the find-password path through the same fillFromPage steps,
        // now expecting pw66 in the form.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.forgetPassword(null);
        Intent open = fillFromPage(login, "loginname=wang5&studentID=&password=pw66", "pw66");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        // The WebActivity's WebView is the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Cordova answers by loading a URL into the view, so the last loaded URL carries the
        // reply; with wang5 logged in it holds [1].
        cordova(web, "cx('UserListener','getLoginStatus',[])");
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().contains(",true,1,[1],"));
        cordova(web, "cx('UserListener','getUser',[])");
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("\"loginName\":\"wang5\""));
        // Two history entries give AppListener's back and forward each one step to take on the
        // WebView.
        shadowOf(view).pushEntryToHistory(WebURLConstans.REGISTER);
        shadowOf(view).pushEntryToHistory(WebURLConstans.FORGETPWD);
        cordova(web, "cx('AppListener','back',[])");
        cordova(web, "cx('AppListener','forward',[])");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        // the page has changed the password: the app keeps it and logs in again with it
        cordova(web, "cx('UserListener','updatepassword',[\"pw66\"])");
        // Unlike the first wait, this one also guards against a null user while the login with the
        // new password runs.
        assertTrue(web.isFinishing());
        waitFor(() -> !accounts.isLoginProgress() && accounts.getUser() != null && accounts.getUser().getToken() != null);
        assertEquals("pw66", accounts.getUser().getPassword());
        // Each string closes the first argument and opens the second, giving
        // cx('UserListener','update',[]) and cx('AppListener','finish',[]); each needs a fresh
        // WebActivity because the one before has finished.
        for (String action : new String[] { "UserListener','update", "AppListener','finish" }) {
            web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
            cordova(web, "cx('" + action + "',[])");
            assertTrue(action, web.isFinishing());
        }
        // Over the whole test, exactly two UPDATE_USER broadcasts are expected.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> IntentAction.UPDATE_USER.equals(i.getAction())).count());
    }

    /** Opens the page LoginActivity started, submits its form and hands the page's answer back; the form then holds wang5 and password. */
    private static Intent fillFromPage(LoginActivity login, String fields, String password) throws Exception {
        // The page's URL travels in the URL_KEY extra of the intent that login started.
        Intent open = shadowOf(login).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        // The page that answers the submitted form holds the cx call that sets result 10 and
        // finishes the WebActivity.
        cordova(web, submit(open.getStringExtra(WebActivity.URL_KEY), fields));
        assertEquals(10, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
        // The result is handed to LoginActivity by hand, matched to the intent that opened the
        // page.
        shadowOf(login).receiveResult(open, 10, shadowOf(web).getResultIntent());
        assertEquals("wang5", ((EditText) login.findViewById(R.id.login_name_text_edit)).getText().toString());
        assertEquals(password, ((EditText) login.findViewById(R.id.login_password_text_edit)).getText().toString());
        return open;
    }

    @Test
    public void pagesOfTheUserTab() throws Exception {
        // logIn waits for the login callback, so the user exists before MainActivity is built.
        logIn("student", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewMobileActivity web = open(main, R.id.main_join_class_button);
        // The page that answers classCode C1002 holds a window.tskapp call; joining finishes the
        // page, hence the wait.
        tskapp(web, submit(opened.getStringExtra("url"), "classCode=C1002"));
        waitFor(() -> web.isFinishing());
        // The join is kept as strings in shared preferences, class 2 with status 1, and as the
        // user's current class.
        SharedPreferences prefs = web.getSharedPreferences("BankAppSharedPreference", Activity.MODE_PRIVATE);
        assertEquals("2", prefs.getString("BankAppSharedPreferenceKeyClassID", null));
        assertEquals("1", prefs.getString("BankAppSharedPreferenceKeyClassStatus", null));
        UserInfo.ClassInfo joined = ManagerFactory.managerFactory().accountManager().getUser().getCurrentClass();
        assertEquals(Integer.valueOf(2), joined.getClassID());
        // Result 100 brings MainActivity back to its user tab.
        backTo(main, web, 100, R.id.main_user_layout);

        logIn("lisi", "abcdef");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // lisi has no class yet: the class joined becomes the current one
        WebViewMobileActivity join = open(main, R.id.main_join_class_button);
        tskapp(join, submit(opened.getStringExtra("url"), "classCode=C1001"));
        waitFor(() -> join.isFinishing());
        assertEquals("恭喜你，加班成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), ManagerFactory.managerFactory().accountManager().getUser().getCurrentClass().getClassID());
        backTo(main, join, 100, R.id.main_user_layout);
        WebViewMobileActivity profile = open(main, R.id.main_personal_button);
        // The profile's effects are checked as soon as tskapp returns, with no waitFor, because
        // tskapp has already idled the main looper.
        tskapp(profile, submit(opened.getStringExtra("url"), "school=S2&stuNO=N2&name=Li"));
        assertEquals("Li", ManagerFactory.managerFactory().accountManager().getUser().getName());
        assertEquals("N2", profile.getSharedPreferences("BankAppSharedPreference", Activity.MODE_PRIVATE).getString("BankAppSharedPreferenceKeyStuNumber", null));
        backTo(main, profile, 100, R.id.main_user_layout);

        WebViewMobileActivity card = open(main, R.id.main_activate_button);
        // Activating the card adds course 102 to the user's store courses; the loop finds it at
        // any position.
        tskapp(card, submit(opened.getStringExtra("url"), "code=TSK-0001"));
        waitFor(() -> card.isFinishing());
        boolean owned = false;
        for (StoreCourse c : ManagerFactory.managerFactory().courseManager().getMyStoreCourses()) {
            owned |= "102".equals(c.getId());
        }
        assertTrue(owned);
        // Result 10 leads to the my-courses list instead of the user tab.
        backTo(main, card, 10, R.id.main_my_courses_listview);
    }

    @Test
    public void logInFromThePageAndMoveBackAndForward() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewMobileActivity.class).putExtra("url", WebURLConstans.ACTIVITY);
        WebViewMobileActivity web = Robolectric.buildActivity(WebViewMobileActivity.class, intent).setup().get();
        // The page's text is fetched to check that its form calls window.tskapp.login with the
        // form fields.
        String page = get(WebURLConstans.ACTIVITY);
        assertTrue(page.contains("window.tskapp.login(this.loginname.value,this.password.value,'0')"));
        // A wrong password ends in an alert dialog, and the page stays open.
        tskapp(web, "window.tskapp.login(\"student\",\"wrong\",\"0\");");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tskapp(web, "window.tskapp.login(\"student\",\"123456\",\"0\");");
        // The right password finishes the page and starts MainActivity.
        waitFor(() -> web.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertEquals("student", ManagerFactory.managerFactory().accountManager().getUser().getLoginName());

        WebViewMobileActivity nav = Robolectric.buildActivity(WebViewMobileActivity.class, intent).setup().get();
        // In WebViewMobileActivity the WebView is found by its id.
        WebView view = (WebView) nav.findViewById(R.id.webview_common);
        shadowOf(view).pushEntryToHistory(WebURLConstans.ACTIVITY);
        shadowOf(view).pushEntryToHistory(WebURLConstans.JOIN_CLASS);
        tskapp(nav, "window.tskapp.goBack();");
        tskapp(nav, "window.tskapp.goForward();");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        // a link to another site opens in the browser, away from the bridge; the app's own pages stay here
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/");
        assertEquals("http://other.example/", shadowOf(nav).getNextStartedActivity().getDataString());
        // A link on APP_DOMAIN stays in the view and becomes its URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WebURLConstans.APP_DOMAIN + "/card/active");
        assertEquals(WebURLConstans.APP_DOMAIN + "/card/active", view.getUrl());
        // on the activation result only Back leaves for the login
        nav.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A key other than Back leaves the activity open.
        assertFalse(nav.isFinishing());
        // With no history left, goBack closes the activity.
        shadowOf(view).setCanGoBack(false);
        tskapp(nav, "window.tskapp.goBack();");
        assertTrue(nav.isFinishing());
    }

    @Test
    public void urlSpanOpensItsLinkInWebActivity() throws Exception {
        // Resets the managers, so no user is logged in when getUser is called below.
        freshProcess();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(host);
        SpannableString s = new SpannableString("compare");
        // The span covers the whole word, characters 0 to 7, and its link is given
        // percent-encoded; the page then loaded must be FEATURE_CONTENT.
        s.setSpan(new MyURLSpan(host, "http%3A%2F%2Fapps.courseapp.example%2Fviews%2Fjsp%2Fabout%2Fcompare.html"), 0, 7, 0);
        text.setText(s);
        ((Spanned) text.getText()).getSpans(0, 7, MyURLSpan.class)[0].onClick(text);
        // The click starts a WebActivity, which is built from the intent the host recorded.
        Intent open = shadowOf(host).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        View view = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(WebURLConstans.FEATURE_CONTENT, shadowOf((WebView) view).getLastLoadedUrl());
        // no one logged in: getUser answers an empty user, as getLoginStatus answers 0
        cordova(web, "cx('UserListener','getUser',[])");
        assertTrue(shadowOf((WebView) view).getLastLoadedUrl(), shadowOf((WebView) view).getLastLoadedUrl().contains(",true,1,[{}],"));
    }

    /**
     * The intent of the page last opened from MainActivity: submit reads its url extra and backTo
     * delivers the result against it. Each open must therefore be followed by its own backTo
     * before the next open.
     */
    private Intent opened;

    private WebViewMobileActivity open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Robolectric only records the started intent, so the activity is built here from it.
        Intent intent = opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewMobileActivity.class, intent).setup().get();
    }

    private void backTo(MainActivity main, Activity web, int code, int tab) {
        // Checks the result code, then delivers the result to MainActivity and checks that the
        // expected tab is visible.
        assertEquals(code, shadowOf(web).getResultCode());
        shadowOf(main).receiveResult(opened, code, shadowOf(web).getResultIntent());
        assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
    }

    /** Runs the page's call of window.tskapp.method("arg", ...). */
    private static void tskapp(Object bridge, String page) throws Exception {
        // The first window.tskapp.name(...); gives the method and the argument text, e.g.
        // window.tskapp.login("student","wrong","0"); gives login and "student","wrong","0".
        Matcher m = Pattern.compile("window\\.tskapp\\.(\\w+)\\((.*?)\\);").matcher(page);
        assertTrue(page, m.find());
        // Wrapping the argument text in brackets parses it as a JSON array.
        JSONArray args = new JSONArray("[" + m.group(2) + "]");
        // Every public method of that name and argument count is called, each argument passed as a
        // string; with no match nothing is called and nothing fails.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(m.group(1)) && method.getParameterTypes().length == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getString(i);
                }
                onBridgeThread(() -> method.invoke(bridge, values));
            }
        }
    }

    /** Runs the page's cx(service, action, args), which reaches _cordovaNative.exec; escape() keeps plain ASCII as it is. */
    private static void cordova(Activity web, String page) throws Exception {
        // The lazy match stops at the first ]) and so takes the array of the first cx call.
        Matcher m = Pattern.compile("cx\\('(\\w+)','(\\w+)',(\\[.*?\\])\\)").matcher(page);
        assertTrue(page, m.find());
        String args = m.group(3).replaceAll("escape\\((\"[^\"]*\")\\)", "$1");
        View view = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Cordova's bridge is the WebView's _cordovaNative JavaScript interface; exec gets
        // service, action, a callback id such as UserListener1, and the array text.
        CordovaWebView.ExposedJsApi api = (CordovaWebView.ExposedJsApi) shadowOf((WebView) view).getJavascriptInterface("_cordovaNative");
        onBridgeThread(() -> api.exec(m.group(1), m.group(2), m.group(1) + 1, args));
    }

    private static void onBridgeThread(Callable<?> call) throws Exception {
        final Exception[] failed = new Exception[1];
        // A separate thread stands in for the page's script thread; any exception it throws is
        // kept and rethrown on the test thread.
        Thread t = new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join(10000);
        if (failed[0] != null) {
            throw failed[0];
        }
        // Runs what the call posted to the main looper, so its effects are in place for the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** Submits the page's form with the given fields and returns the page that answers. */
    private static String submit(String pageUrl, String fields) throws Exception {
        // The first action attribute of the page is taken as its form target.
        Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(get(pageUrl));
        assertTrue(m.find());
        // The action is resolved against the page URL, so a relative path works.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), m.group(1)).openConnection();
        // Writing a body turns the request into a POST; the fields go as given, without encoding.
        c.setDoOutput(true);
        c.getOutputStream().write(fields.getBytes("UTF-8"));
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws on an error status, so a failing page fails the test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }
}
