/*
 * Sends user feedback, fetches a user's past feedback either in full or for one time, and checks
 * for an app upgrade. Each request method sets the URL and mFeedsLoaderRequestType before
 * executing. handleResponse parses the body according to that type into fbs, mFeedback or the
 * version fields, and handleSucceed or handleFail read the same type to choose a
 * FeedsLoaderCallback method. Feedback requests address the user by mUserId, so setUserId must be
 * called before them.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Feedback;
import com.syrarel.tskapp.model.UserInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class FeedsLoader extends BaseLoader {

    private String mUserId;
    private String mVersionCode;
    private String mVersionName;
    private String mVersionUrl;
    private String mVersionDesc;
    private FeedsLoaderCallback mFeedsLoaderCallback;

    /**
     * Kind of the last started request, read by all three handlers.
     */
    private int mFeedsLoaderRequestType;
    private static final String FEEDBACK_REQUEST_FORMAT = "%s/feeds/feedback";
    private static final String FEEDBACK_REQUEST_BY_USERID_FORMAT = "%s/feeds/%s";
    private static final String FEEDBACK_REQUEST_BY_USERID_AND_TIME_FORMAT = "%s/feeds/%s/%s";
    private static final String UPGRADE_REQUEST_FORMAT = "%s/feeds/checkupdate";

    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST = 1;
    private static final int FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST = 2;
    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID = 3;
    private static final int FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME = 4;

    /**
     * Feedback list from the by-user request; it is set only when the response holds at least one
     * entry.
     */
    private List<Feedback> fbs;
    private Feedback mFeedback;

    /**
     * The user is looked up once, when the loader is built, so requestUpgrade sends that user's
     * token even if the account changes later.
     */
    private UserInfo mUser = ManagerFactory.managerFactory().accountManager().getUser();

    public FeedsLoader(Context context) {
        super(context);
    }

    public void setFeedsLoaderCallback(FeedsLoaderCallback callback) {
        this.mFeedsLoaderCallback = callback;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    /**
     * Posts the feedback text as a JSON object together with the user id and the app version code.
     * If writing the JSON fails, the error is printed and the post still goes out.
     */
    public void requestFeedback(String feedback) {

        setUrl(String.format(FEEDBACK_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST;

        JSONObject obj = new JSONObject();
        obj.put("userid", mUserId);
        obj.put("content", feedback);
        obj.put("versionCode", TskApplication.appVersionCode);

        StringWriter out = new StringWriter();
        try {
            obj.writeJSONString(out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonText = out.toString();

        executePost(jsonText);

    }

    /**
     * Fetches the single feedback stored for the user at the given time. trim drops trailing
     * spaces from the time, since the time ends the URL, and each inner space becomes %20, so a
     * time of "a b" is sent as "a%20b".
     */
    public void requestFeedbackByUserIdAndTime(String time) {
        String url = String.format(FEEDBACK_REQUEST_BY_USERID_AND_TIME_FORMAT, BACKEND_SERVICE_HOST, mUserId, time);
        url = url.trim();
        url = url.replaceAll(" ", "%20");
        setUrl(url);
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME;
        executeGet();
    }

    public void requestFeedbackByUserId() {
        setUrl(String.format(FEEDBACK_REQUEST_BY_USERID_FORMAT, BACKEND_SERVICE_HOST, mUserId));
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID;
        executeGet();
    }

    /**
     * Asks the fixed version service for the latest release. The version fields are cleared first,
     * so handleSucceed can tell whether this response supplied them.
     */
    public void requestUpgrade() {
        setUrl("https://service.example/version/lastVersion");
        mFeedsLoaderRequestType = FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST;
        mVersionCode = null;
        mVersionName = null;
        mVersionUrl = null;
        mVersionDesc = null;
        setToken(mUser.getToken());
        executeGet();
    }

    /**
     * Parses the body according to the request type; plain feedback posts and empty bodies skip
     * parsing. Only an unparseable upgrade response returns false. JSON errors in the feedback
     * branches are printed and the method still returns true, leaving fbs or mFeedback as far as
     * parsing got.
     */
    @Override
    public boolean handleResponse(String repsonse) {

        if ((repsonse != null && repsonse.length() > 0) && mFeedsLoaderRequestType != FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {

            if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {

                JSONObject map;
                try {
                    map = (JSONObject) JSONValue.parseWithException(repsonse);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }

                // Each version value is taken through toString, so a numeric versionCode such as
                // 42 becomes "42" for the later parseInt. Absent keys leave the field null.
                Object versionCodeObject = map.get("versionCode");
                if (versionCodeObject != null) {

                    mVersionCode = versionCodeObject.toString();
                }

                Object versionNameObject = map.get("versionName");
                if (versionNameObject != null) {

                    mVersionName = versionNameObject.toString();
                }

                Object versionUrlObject = map.get("url");
                if (versionUrlObject != null) {

                    mVersionUrl = versionUrlObject.toString();

                }

                Object versionDescObject = map.get("desc");
                if (versionDescObject != null) {
                    mVersionDesc = versionDescObject.toString();
                }

            } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID) {

                try {
                    JSONArray ja = new JSONArray(repsonse);
                    // An empty array leaves fbs as it was, which is null until a non-empty list
                    // has been parsed.
                    if (ja != null && ja.length() > 0) {
                        fbs = new ArrayList<Feedback>();
                        for (int i = 0; i < ja.length(); i++) {
                            org.json.JSONObject fdJson = ja.getJSONObject(i);
                            Feedback fd = new Feedback();
                            fd.setUserID(fdJson.getInt("userid"));
                            fd.setDateTime(fdJson.getString("dateTime"));
                            fd.setFeedbackContent(fdJson.getString("content"));
                            // getJSONObject throws when reply is missing or is not an object, and
                            // the empty catch leaves the reply fields unset for that entry.
                            try {
                                org.json.JSONObject replyJson = fdJson.getJSONObject("reply");
                                if (replyJson != null) {
                                    fd.setReplyContent(replyJson.getString("replycontent"));
                                    fd.setReplyDate(replyJson.getString("replyDate"));
                                }
                            } catch (Exception e) {

                            }
                            fbs.add(fd);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME == mFeedsLoaderRequestType) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(repsonse);
                    mFeedback = new Feedback();
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // leaves the field unset. This response uses the key date, where the list uses
                    // dateTime.
                    if (!json.isNull("content")) {
                        mFeedback.setFeedbackContent(json.getString("content"));
                    }
                    if (!json.isNull("date")) {
                        mFeedback.setDateTime(json.getString("date"));
                    }
                    if (!json.isNull("reply")) {
                        org.json.JSONObject reply = json.getJSONObject("reply");
                        if (!reply.isNull("replycontent")) {
                            mFeedback.setReplyContent(reply.getString("replycontent"));
                        }
                        if (!reply.isNull("replyDate")) {
                            mFeedback.setReplyDate(reply.getString("replyDate"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return true;
    }

    @Override
    public void handleSucceed() {
        if (this.mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST) {
            if (this.mFeedsLoaderCallback != null) {
                this.mFeedsLoaderCallback.onFeedbackSucceed();
            }
        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
            if (this.mFeedsLoaderCallback != null) {

                // An upgrade is reported only when the code, name and URL all arrived; the
                // description may be null.
                if (mVersionCode != null && mVersionName != null && mVersionUrl != null) {
                    this.mFeedsLoaderCallback.onUpgradeSucceed(Integer.parseInt(mVersionCode), mVersionName, mVersionUrl, mVersionDesc);
                } else {
                    this.mFeedsLoaderCallback.onUpgradeFail(null);
                }
            }

        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID) {

            if (mFeedsLoaderCallback != null) {
                mFeedsLoaderCallback.onFeedbackRequestJsonSucceed(fbs);
            }
        } else if (FEEDS_LOADER_REQUEST_TYPE_FEEDBACK_REQUEST_BY_USERID_TIME == mFeedsLoaderRequestType) {

            if (mFeedsLoaderCallback != null) {
                mFeedsLoaderCallback.onFeedbackRequestOneSucceed(mFeedback);
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * Every failure other than an upgrade check, including the feedback fetches, is reported
     * through onFeedbackFail.
     */
    @Override
    public void handleFail() {
        if (this.mFeedsLoaderRequestType != FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
            if (this.mFeedsLoaderCallback != null) {
                this.mFeedsLoaderCallback.onFeedbackFail(null);
            }
        } else if (mFeedsLoaderRequestType == FEEDS_LOADER_REQUEST_TYPE_UPGRADE_REQUEST) {
            if (this.mFeedsLoaderCallback != null) {
                this.mFeedsLoaderCallback.onUpgradeFail(null);
            }
        }
    }

    @Override
    public void handleDestroy() {

    }

    /**
     * Callbacks for each outcome; onFeedbackRequestJsonSucceed may receive null when no list was
     * parsed.
     */
    public interface FeedsLoaderCallback {
        public void onUpgradeSucceed(int versionCode, String versionName, String versionUrl, String desc);

        public void onUpgradeFail(String errors);

        public void onFeedbackSucceed();

        public void onFeedbackFail(String errors);

        public void onFeedbackRequestOneSucceed(Feedback fb);

        public void onFeedbackRequestJsonSucceed(List<Feedback> fbs);
    }
}
