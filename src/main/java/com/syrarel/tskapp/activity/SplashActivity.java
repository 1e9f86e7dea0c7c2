/*
 * Startup screen that runs one-time setup, then sends the user to the tutorial, the login screen
 * or the main screen. onCreate records the database version and decides whether to launch
 * TutorialActivity. Message 0 is posted to mCheckAccountHandler either right away or after the
 * tutorial returns. That handler tries to sign in the remembered user: with no user it goes to
 * login after two seconds, offline it goes to main after two seconds, and online it calls
 * AccountManager.performLogin and routes by the callback result.
 */
package com.syrarel.tskapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.IntentExtraKeys;

import java.util.Set;

/**
 * 这里做一些项目初始化
 */
public class SplashActivity extends BaseActivity
{


    /**
     * The device's Settings.Secure.ANDROID_ID, read once in onCreate.
     */
    private String devicetoken;
    /**
     * Stored under "startcode" once the tutorial is launched; giving it a different value makes
     * the tutorial show again on the next start.
     */
    public static final int STARTCODE = 1;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before the content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashactivity);

        devicetoken = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        try
        {
            SharedPreferences pref = TskApplication.getInstance()
                    .getSharedPreferences("db_shared_preference",
                            Context.MODE_PRIVATE);
            // Stores the app's database version when none is recorded (0) or the recorded one is
            // lower. A stored 3 with DBVERSION 4 writes 4, while a stored 5 with DBVERSION 4 is
            // left unchanged. Any exception is printed and startup continues.
            int newDBVersion=TskApplication.DBVERSION;
            int oldDBVersion= pref.getInt("DBVersion", 0);
            if (oldDBVersion==0 || newDBVersion>oldDBVersion)
            {
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("DBVersion", newDBVersion);
                edit.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        int startcode = -1;

        SharedPreferences turorialStatus = getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Context.MODE_PRIVATE);
        String firstTimeRun = turorialStatus
                .getString(
                        "BankAppSharedPreferenceKeyTurorialVersion2.0.3", null);

        startcode = turorialStatus.getInt(
               "startcode", -1);
        // The tutorial shows when its marker key is absent or the stored start code differs from
        // STARTCODE, which is written below so that the tutorial shows only once.
        if (firstTimeRun == null || startcode != STARTCODE)
        {
            // Both markers are written before the tutorial starts, so a later launch skips it even
            // if the tutorial is left early.
            turorialStatus
                    .edit()
                    .putInt("startcode", STARTCODE)
                    .commit();
            turorialStatus
                    .edit()
                    .putString("BankAppSharedPreferenceKeyTurorialVersion2.0.3",
                            "1").commit();
            turorialStatus.edit().commit();
            // first run will display tutorial
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra(IntentExtraKeys.TUTORIAL_ACTIVITY_SPLASH_BOOL, true);
            // Whatever the tutorial returns, onActivityResult moves on to the account check.
            startActivityForResult(intent, 10);
        } else
        {
            // Removing pending 0 messages before sending keeps only one account check queued.
            mCheckAccountHandler.removeMessages(0);
            mCheckAccountHandler.sendEmptyMessage(0);
        }


    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        mCheckAccountHandler.removeMessages(0);
        mCheckAccountHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back sends the task to the background instead of finishing, so the splash and its
            // handler stay alive.
            moveTaskToBack(true);
            consumed = true;
        }

        if (consumed)
        {
            return consumed;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Message codes: 0 checks the stored account, 1 opens LoginActivity and 2 opens MainActivity;
     * codes 1 and 2 also finish the splash.
     */
    private Handler mCheckAccountHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                Intent intent = new Intent(SplashActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            } else if (msg.what == 2)
            {
                Intent intent = new Intent(SplashActivity.this,
                        MainActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            } else
            {
                AccountManager accountManager = ManagerFactory
                        .managerFactory().accountManager();
                // With no remembered user, the splash stays for two seconds and then message 1
                // goes to login.
                if (mUser == null)
                {
                    mCheckAccountHandler.sendEmptyMessageDelayed(1, 2000);
                } else
                {

                    String loginName = mUser.getLoginName();
                    String loginPassword = mUser.getPassword();

                    // Offline, the stored user goes to the main screen after two seconds without
                    // signing in; online, the stored login name and password are submitted.
                    if (isNetworkAvailable())
                    {
                        showProgressDialog();
                        accountManager.performLogin(loginName, loginPassword,
                                new AccountManager.AccountManagerCallback()
                                {
                                    @Override
                                    public void onLoginSucceed()
                                    {
                                        hideProgressDialog();
                                        Intent intent = new Intent(
                                                SplashActivity.this,
                                                MainActivity.class);
                                        startActivity(intent);
                                        SplashActivity.this.finish();
                                    }

                                    @Override
                                    public void onLoginFail(String errorMessage)
                                    {
                                        hideProgressDialog();
                                        // Both branches open LoginActivity, so any failure routes
                                        // to login whatever the message.
                                        if (errorMessage == null)
                                        {
                                            Intent intent = new Intent(
                                                    SplashActivity.this,
                                                    LoginActivity.class);
                                            startActivity(intent);
                                            SplashActivity.this.finish();
                                        } else
                                        {
                                            Intent intent = new Intent(
                                                    SplashActivity.this,
                                                    LoginActivity.class);
                                            startActivity(intent);
                                            SplashActivity.this.finish();
                                        }
                                    }

                                    @Override
                                    public void onTagsSuccessed(Set<String> mTags)
                                    {
                                    }

                                    @Override
                                    public void onTagsFail(String errorMessage)
                                    {
                                    }

                                });
                    } else
                    {
                        mCheckAccountHandler.sendEmptyMessageDelayed(2, 2000);
                    }
                }
            }

        }
    };

    /**
     * True only when an active network exists and is connected or connecting; a missing
     * ConnectivityManager or no active network gives false.
     */
    public boolean isNetworkAvailable()
    {
        boolean available = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null)
            {
                available = info.isConnectedOrConnecting();
            }
        }
        return available;
    }
}
