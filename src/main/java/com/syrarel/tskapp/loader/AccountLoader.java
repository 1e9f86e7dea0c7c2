/*
 * Sends a login request and, when the server accepts it, copies the returned profile into the
 * shared user record and registers the user's push alias and tags. requestLogin sets the request
 * type, URL and form parameters, then posts. handleResponse parses the JSON and records either the
 * user data or a server error in mError. handleSucceed and handleFail turn that state into a
 * single AccountLoaderCallback call, so mError is the value that carries the outcome between these
 * handlers.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.JsonUtil;
import com.syrarel.tskapp.util.LogUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoader extends BaseLoader {

    private static final String ACCOUNT_LOGIN_REQUEST_FORMAT = "%s/auth/login";

    /**
     * When this is null, handleResponse skips parsing and returns true, and the other handlers
     * call nothing.
     */
    private AccountLoaderCallback mAccountLoaderCallback;

    private static final int ACCOUNT_LOADER_REQUEST_TYPE_LOGIN = 0;

    /**
     * Only the login type exists, yet every handler still checks this field against that constant
     * before acting.
     */
    private int mAccountLoaderRequestType;

    /**
     * Holds the server's message from a refused login. Null means the login succeeded or that no
     * message was recorded.
     */
    private String mError;

    public interface AccountLoaderCallback {
        public void onLoginSucceed();

        public void onLoginFail(String error);

        public void onTagsSuccessed(Set<String> tags);

        public void onTagsFail(String alias);
    }

    public AccountLoader(Context context) {
        super(context);
    }

    public void setAccountLoaderCallback(AccountLoaderCallback accountLoaderCallback) {
        mAccountLoaderCallback = accountLoaderCallback;
    }

    /**
     * Clearing mError first keeps a refusal from an earlier attempt from being reported for this
     * one. pMap is reused when it already exists, so its old entries are cleared before the three
     * login fields are put.
     */
    public void requestLogin(String loginName, String password) {
        mError = null;
        mAccountLoaderRequestType = ACCOUNT_LOADER_REQUEST_TYPE_LOGIN;
        String fullUrl = String.format(ACCOUNT_LOGIN_REQUEST_FORMAT, "https://apps.tsk.example");
        setUrl(fullUrl);
        if (pMap != null) {
            pMap.clear();
        } else {
            pMap = new HashMap<String, String>();
        }
        String passwordMD5 = null;
        // Sends an MD5 of the password as lowercase hex with two characters per byte. A byte 0x0A
        // gives "a" from toHexString and is padded to "0a", so the 16 digest bytes always give 32
        // characters. If MD5 is unavailable, the password entry is put as null.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password.getBytes());
            byte[] messageDigest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            String temp;
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff"
                // rather than "ffffffff".
                temp = Integer.toHexString(0xFF & messageDigest[i]);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                hexString.append(temp);
            }
            passwordMD5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        pMap.put("loginname", loginName);
        pMap.put("password", passwordMD5);
        pMap.put("operation", "login");
        executePost(null);
    }

    /**
     * Returns false when the body is not JSON or any field read throws. A refused login still
     * returns true, with its reason kept in mError for handleSucceed to report.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        if (mAccountLoaderCallback != null && mAccountLoaderRequestType == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(repsonse);
            } catch (Exception e) {
                return false;
            }
            try {
                String status = JsonUtil.getString(jsonObject, "status");

                if (status.equals("true")) {

                    UserInfo userInfo = ManagerFactory.managerFactory().accountManager().getUser();
                    userInfo.setUserID(JsonUtil.getString(jsonObject, "userID"));
                    userInfo.setName(JsonUtil.getString(jsonObject, "name"));
                    userInfo.setRole(JsonUtil.getInt(jsonObject, "role"));
                    // Only the string "1" maps to true; any other value maps to false.
                    userInfo.setSex(JsonUtil.getString(jsonObject, "sex").equals("1") ? true : false);
                    userInfo.setStudentID(JsonUtil.getString(jsonObject, "studentID"));
                    userInfo.setToken(JsonUtil.getString(jsonObject, "token"));
                    userInfo.setTimestamp(JsonUtil.getString(jsonObject, "timestamp"));

                    // pushIDs is a comma-separated list. For example, "a,b,a" gives the tags {a,
                    // b}, because the set drops duplicates.
                    String[] pushIDArray = JsonUtil.getString(jsonObject, "pushIDs").split(",");
                    HashSet<String> tags = new HashSet<String>();
                    userInfo.setPushTags(tags);
                    for (int i = 0; i < pushIDArray.length; i++) {
                        tags.add(pushIDArray[i]);
                    }

                    // org and classes are optional. When they are absent, this code leaves the
                    // user's existing organisation and class entries as they were.
                    if (JsonUtil.exists(jsonObject, "org")) {
                        JSONObject jsonOrg = jsonObject.getJSONObject("org");
                        userInfo.setOrg(JsonUtil.getInt(jsonOrg, "id"), JsonUtil.getString(jsonOrg, "name"));
                    }

                    if (JsonUtil.exists(jsonObject, "classes")) {
                        JSONArray classesArray = jsonObject.getJSONArray("classes");
                        for (int i = 0; i < classesArray.length(); i++) {
                            JSONObject classJsonObj = classesArray.getJSONObject(i);
                            userInfo.addClass(JsonUtil.getInt(classJsonObj, "classID"), JsonUtil.getString(classJsonObj, "className"),
                                    JsonUtil.getString(classJsonObj, "classCode"), JsonUtil.getInt(classJsonObj, "classStatus"),
                                    JsonUtil.getInt(classJsonObj, "teaID"), JsonUtil.getString(classJsonObj, "teaName"));
                        }
                    }
                    // Registers the user id as the alias together with the tag set. The result
                    // arrives later in gotResult, which stores it in
                    // TskApplication.mSetPushtagsSuccess: code 0 sets it true, 6002 and 6008 set
                    // it false, and any other code leaves it unchanged.
                    JPushInterface.setAliasAndTags(TskApplication.getInstance(), userInfo.getUserID(), tags,
                            new TagAliasCallback() {

                                @Override
                                public void gotResult(int responseCode, String alias, Set<String> tags) {
                                    if (responseCode == 0) {
                                        TskApplication.mSetPushtagsSuccess = true;
                                        LogUtil.err("推送设置成功。");
                                    } else if (6002 == responseCode) {
                                        TskApplication.mSetPushtagsSuccess = false;
                                        LogUtil.err("超时。");
                                    } else if (6008 == responseCode) {
                                        TskApplication.mSetPushtagsSuccess = false;
                                        LogUtil.err("别名超长。");
                                    }
                                }
                            });

                } else {
                    mError = JsonUtil.getString(jsonObject, "error_msg");
                }

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Reports success only when handleResponse left mError null. Otherwise it passes the server's
     * message to onLoginFail.
     */
    @Override
    public void handleSucceed() {

        if (mAccountLoaderCallback != null && mAccountLoaderRequestType == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
            if (mError == null) {
                mAccountLoaderCallback.onLoginSucceed();
            } else {
                mAccountLoaderCallback.onLoginFail(mError);
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * onLoginFail may receive null here, because requestLogin clears mError and only a refused
     * login sets it.
     */
    @Override
    public void handleFail() {
        if (mAccountLoaderCallback != null && mAccountLoaderRequestType == ACCOUNT_LOADER_REQUEST_TYPE_LOGIN) {
            mAccountLoaderCallback.onLoginFail(mError);
        }

    }

    @Override
    public void handleDestroy() {

    }

}
