/*
 * Application object created once per process that fills shared static state on start. That state
 * is JPush setup, the database and app versions read from the package, the device id, a crash
 * handler, the first network snapshot and a shutdown receiver. It tracks open activities through
 * addActivity and removeActivity, so it can close all of them, close all but MainActivity, or kill
 * the process. Other methods build per-user storage folders, report the network type and the
 * Wi-Fi-only download rule, and post custom notifications whose lights, sound and vibration come
 * from per-user preferences.
 */
package com.syrarel.tskapp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.generic.UnCeHandler;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.receiver.DeviceStatusReceiver;
import com.syrarel.tskapp.util.ApplicationSettings;
import com.syrarel.tskapp.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TskApplication extends Application {
    /**
     * Set in onCreate and returned by getInstance, so it is null before the application is
     * created.
     */
    private static TskApplication globalContext = null;
    /**
     * Read from the DBVersion meta-data entry in onCreate; stays 0 if the package lookup fails.
     */
    public static int DBVERSION;
    public static int appVersionCode;
    public static final int SDK_LEVEL = Build.VERSION.SDK_INT;
    /**
     * Taken once in onCreate and not refreshed here; null when no network was active at start.
     */
    public static NetworkInfo mNetworkInfo;
    public static File appBaseDir;
    public static File mCacheDir;
    /**
     * Becomes true when the tsk folder or the per-user folder under external storage exists or
     * could be made.
     */
    public static boolean sdAvailable;
    public static String devicetoken;
    //判断是否设置了jpush的标签
    public static boolean mSetPushtagsSuccess =false;

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.init(this);
        globalContext = this;
        // Creates the manager factory before anything here calls getUser on it.
        ManagerFactory.checkManagerFactory(this);
        try {
            PackageManager pm = this.getPackageManager();
            // Requires an integer DBVersion meta-data entry in the manifest's application element.
            DBVERSION = (Integer) pm.getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("DBVersion");
            appVersionCode = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        devicetoken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // 全局捕获异常
        UnCeHandler unCeHandler = new UnCeHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(unCeHandler);
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = conMan.getActiveNetworkInfo();


        DeviceStatusReceiver dsr = new DeviceStatusReceiver();
        // Registered only for ACTION_SHUTDOWN and kept for the life of the process.
        registerReceiver(dsr, new IntentFilter(
                Intent.ACTION_SHUTDOWN));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

   /**
    * Picks the storage folders for the current user. With external storage,
    * <sd>/syrarel/tsk/<loginName> becomes appBaseDir and its cache subfolder becomes mCacheDir;
    * for login "alice" that is <sd>/syrarel/tsk/alice/cache. Without it, a folder named after the
    * login name inside the internal cache dir is used, or the cache dir itself if that folder
    * cannot be made. Requires a logged-in user, since getUser() is dereferenced in both branches.
    */
   public void makeTskBaseDir() {
        String sdstorage = makeDir();
        if (sdstorage != null) {
            File tskBaseDir = new File(sdstorage + "/tsk");
            if (!tskBaseDir.exists()) {
                if (tskBaseDir.mkdir()) {
                    sdAvailable = true;
                }
            } else {
                sdAvailable = true;
            }

            File personalDir = new File(tskBaseDir, ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
            if (!personalDir.exists()) {
                if (personalDir.mkdir()) {
                    sdAvailable = true;
                }
            } else {
                sdAvailable = true;
            }

            appBaseDir = personalDir;

            File cacheDir = new File(personalDir.getAbsolutePath() + "/cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            mCacheDir = cacheDir;
        } else {
            File file = new File(getCacheDir(), ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
            if (!file.exists()) {
                if (file.mkdir()) {
                    mCacheDir = file;
                } else {
                    mCacheDir = getCacheDir();
                }
            } else {
                mCacheDir = file;
            }
        }
    }

    /**
     * Returns the absolute path of a syrarel folder at the root of external storage, creating it
     * if needed; returns null when storage is not mounted or the folder cannot be made.
     */
    private String makeDir() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdextral = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/syrarel");
            if (sdextral.exists()) {
                return sdextral.getAbsolutePath();
            } else {
                if (sdextral.mkdir()) {
                    return sdextral.getAbsolutePath();
                }
            }
        }

        return null;
    }

    /**
     * goto settings Manager and show App details
     *
     * @param context
     */
    public void showInstalledAppDetails(Context context) {
        final String SCHEME = "package";
        /**
         * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.1及之前版本)
         */
        final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
        /**
         * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.2)
         */
        final String APP_PKG_NAME_22 = "pkg";
        /**
         * InstalledAppDetails所在包名
         */
        final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
        /**
         * InstalledAppDetails类名
         */
        final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
        Toast.makeText(context, "请设置录音权限！", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();

        // Takes the package from the stored application instance, so it names this app whatever
        // context is passed in.
        String packageName = globalContext.getApplicationInfo().packageName;

        // 9是9以后就都有了 8是2.2用 其余的是以前的pkg
        if (SDK_LEVEL >= Build.VERSION_CODES.GINGERBREAD) {
            // API 9 and later accept a package: URI on this public action, such as package:<name>.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else {
            // 2.2以及以前的版本
            final String appPkgName = (SDK_LEVEL == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
                    : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME,
                    APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * Holds open activities in the order they were added; getLastActivity returns the last one.
     * Adding the same activity twice keeps both entries, and remove drops only the first match.
     */
    private ArrayList<Activity> ctxs = new ArrayList<Activity>();

    /**
     * Finishes every tracked activity, then kills the process; the list is not cleared because the
     * process ends.
     */
    public void finishProgram() {
        for (Activity activity : ctxs) {
            if (activity != null) {
                activity.finish();
            }
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finishes every tracked activity except MainActivity instances, leaving the main screen; the
     * list itself is not changed here.
     */
    public void goHome() {
        for (Activity activity : ctxs) {
            if (activity != null && !(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every tracked activity like finishProgram but keeps the process alive, and starts no
     * other screen itself.
     */
    public void forwardLoginActivity() {
        for (Activity activity : ctxs) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void removeActivity(Activity activity) {
        ctxs.remove(activity);
    }

    public void addActivity(Activity activity) {
        ctxs.add(activity);
    }

    public Activity getLastActivity() {
        Activity lastActivity = null;
        if (ctxs != null && ctxs.size() != 0) {
            lastActivity = ctxs.get(ctxs.size() - 1);
        }
        return lastActivity;
    }

    /**
     * 判断当前网络是否允许下载（设置了仅wifi下载时须连接wifi）
     *
     * @return true or false
     */
    public boolean canDownload() {
        // Reads the shared settings file directly, not the per-user file from getSharePref.
        SharedPreferences sp = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Activity.MODE_PRIVATE);
        boolean iswifi = sp.getBoolean(
                "BankAppSharedPreferenceKeySettingWifi", false);
        // Refuses only when the Wi-Fi-only setting is on and Wi-Fi is not connected; e.g. setting
        // on with mobile data (2) gives false, and setting off gives true even with no network.
        if (iswifi
                && !(iswifi && checkNetworkInfo() == 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取网络连接状态
     *
     * @return -1 不可用 1 wifi网络 2 手机网络 11 wifi连接中 12 手机网络连接中
     */
    public int checkNetworkInfo() {
        // 无网络
        int result = -1;
        // Wifi连接中
        int resultWifi = 11;
        // 手机网络连接中
        int resultMobile = 12;
        // 手机网络
        int stateMobile = 2;

        int stateWifi = 1;

        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = null;
        // getNetworkInfo can return null on a device without a mobile network, so the lookup is
        // guarded; mobile then stays null and matches no state.
        try {
            mobile = conMan.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE).getState();
        } catch (Exception e) {
        }
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        // Checked in priority order: connected Wi-Fi beats connected mobile, and any connected
        // network beats one still connecting; e.g. Wi-Fi connecting while mobile is connected
        // returns 2.
        if (NetworkInfo.State.CONNECTED == wifi) {
            result = stateWifi;
        } else if (NetworkInfo.State.CONNECTED == mobile) {
            result = stateMobile;
        } else if (NetworkInfo.State.CONNECTING == wifi) {
            result = resultWifi;
        } else if (NetworkInfo.State.CONNECTING == mobile) {
            result = resultMobile;
        }
        return result;
    }

    public static TskApplication getInstance() {
        return globalContext;
    }

    /**
     * Posts a notification with a custom layout whose id is also the notification id, so a later
     * call with the same layout replaces the earlier one. The layout must contain the
     * notification_title, notification_time, notification_content and notification_icon views.
     */
    public void notify(int layoutID, String title, String content,
                              Context fromActivity, Class<?> openActivity,
                              HashMap<String, String> params, String showStatusContent) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notif = new Notification();

        Intent intent = new Intent();
        if (openActivity != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(fromActivity, openActivity);

            // Extras are copied only when a target activity is given.
            if (params != null && params.size() > 0) {
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    intent.putExtra(key, params.get(key));
                }
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications that open the same activity
        // share one PendingIntent, whose extras are replaced by the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notif.contentIntent = pendingIntent;
        notif.tickerText = showStatusContent;
        notif.icon = R.drawable.notify;
        notif.when = System.currentTimeMillis();

        // Each effect is on unless false is stored under its key in the user's notify_default
        // preferences.
        boolean lights = getNotifyDefault("lights");
        boolean sounds = getNotifyDefault("sounds");
        boolean vibrate = getNotifyDefault("vibrate");
        if (lights) {
            notif.defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (sounds) {
            notif.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Assigned rather than or-ed, so auto-cancel is the only flag set.
        notif.flags = Notification.FLAG_AUTO_CANCEL;

        RemoteViews contentView = new RemoteViews(getPackageName(), layoutID);
        contentView.setTextViewText(R.id.notification_title, title);
        Date now = Calendar.getInstance().getTime();
        String time = DateUtil.chatFormDate(now);
        contentView.setTextViewText(R.id.notification_time, time);
        contentView.setTextViewText(R.id.notification_content, content);
        contentView.setImageViewResource(R.id.notification_icon, R.drawable.icon);

        notif.contentView = contentView;
        mNotificationManager.notify(layoutID, notif);
    }

    /**
     * Appends the user id for a per-user file, e.g. notify_default_42 for user 42; with nobody
     * logged in the bare name is used, so those values are shared by no user.
     */
    public SharedPreferences getSharePref(String keyname) {
        UserInfo ui = ManagerFactory.managerFactory().accountManager().getUser();
        if (ui == null) {
            return getSharedPreferences(keyname, MODE_PRIVATE);
        }

        return getSharedPreferences(keyname + "_" + ui.getUserID(), MODE_PRIVATE);
    }

    public boolean getNotifyDefault(String key) {
        SharedPreferences sf = getSharePref("notify_default");
        boolean result = sf.getBoolean(key, true);
        return result;
    }

    public void setNotifyDefault(String key, boolean value) {
        SharedPreferences sf = getSharePref("notify_default");
        sf.edit().putBoolean(key, value).commit();
    }
}
