/*
 * Lists, counts, creates, replies to and deletes course comments through a backend, turning JSON
 * replies into Comment objects for a CommentLoaderCallback. Each request method stores its request
 * type and ids in fields, formats a URL from BACKEND_SERVICE_HOST, and starts a GET, POST or
 * DELETE. handleResponse parses the body according to that type into mComments, mComment or
 * mCount. handleSucceed or handleFail then deliver the matching callback and clear those fields.
 * All of this state lives in one set of fields, so starting a new request overwrites the type the
 * handlers branch on for any earlier request.
 */
package com.syrarel.tskapp.loader;

import android.content.Context;

import com.syrarel.tskapp.model.Comment;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class CommentLoader extends BaseLoader {

    /**
     * The placeholders are host, course id and page. For example, course "c7" and page 2 give the
     * host followed by "/course/comments/c7/2".
     */
    private static final String COMMENT_LOADER_LIST_FORMAT = "%s/course/comments/%s/%d";
    /**
     * Takes the parent comment id, and the resulting URL ends with a slash.
     */
    private static final String COMMENT_LOADER_REPLY_LIST_FORMAT = "%s/course/comments/replies/%s/";
    /**
     * The placeholders are host, course id, user id and page, and the user id comes from mUserId.
     */
    private static final String COMMENT_LOADER_USER_LIST_FORMAT = "%s/course/comments/%s/%s/%d";
    /**
     * Serves both new comments and replies. A reply differs only by the parentid field in its
     * body.
     */
    private static final String COMMENT_LOADER_CREATE_FORMAT = "%s/course/comments/%s/%s";
    /**
     * Delete and count share this same pattern. Count fills in a course id and sends a GET, while
     * delete fills in a comment id and sends a DELETE.
     */
    private static final String COMMENT_LOADER_DELETE_FORMAT = "%s/course/comments/%s";
    private static final String COMMENT_LOADER_COUNT_FORMAT = "%s/course/comments/%s";

    public interface CommentLoaderCallback {
        public void onCommentsRequestFinish(ArrayList<Comment> commentsForAdapter, int count);

        public void onCommentsRequestFail(String error);

        public void onCommentsReplyRequestFinish(ArrayList<Comment> commentsForAdapter);

        public void onCommentsReplyRequestFail(String error);

        public void onCommentsUserRequestFinish(ArrayList<Comment> commentsForAdapter);

        public void onCommentsUserRequestFail(String error);

        public void onCommentCreateRequestFinish(Comment comment);

        public void onCommentCreateRequestFail(String error);

        public void onCommentReplyRequestFinish(Comment comment);

        public void onCommentReplyRequestFail(String error);

        public void onCommentDeleteRequestFinish(String comment);

        public void onCommentDeleteRequestFail(String error);

        public void onCommentsCountRequestFinish(int count);

        public void onCommentsCountRequestFail(String error);
    }

    private CommentLoaderCallback mCommentLoaderCallback;

    /**
     * Request kinds. mCommentLoaderRequestType holds the current one, and every handler branches
     * on it.
     */
    private static final int COMMENT_LOADER_REQUEST_TYPE_LIST = 0;
    private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST = 1;
    private static final int COMMENT_LOADER_REQUEST_TYPE_USER_LIST = 2;
    private static final int COMMENT_LOADER_REQUEST_TYPE_CREATE = 3;
    private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY = 4;
    private static final int COMMENT_LOADER_REQUEST_TYPE_DELETE = 5;
    private static final int COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT = 6;

    private int mCommentLoaderRequestType;

    /**
     * mCourseId and mCommentId belong to the request in flight, and the handlers null them after
     * reporting. mUserId and mUserName are set by callers and persist across requests.
     */
    private String mCourseId;
    private String mCommentId;
    private String mUserId;
    private String mUserName;

    /**
     * Results handed from handleResponse to handleSucceed. A null list or comment tells
     * handleSucceed to report failure.
     */
    private ArrayList<Comment> mComments;
    private Comment mComment;
    /**
     * Holds the total from a list reply or the count from a count reply.
     */
    private int mCount;

    public CommentLoader(Context context) {
        super(context);
    }

    public void setCommentLoaderCallback(CommentLoaderCallback callback) {
        mCommentLoaderCallback = callback;
    }

    /**
     * Must be set before requestUserComments, requestCreateComment or requestReplyComment, which
     * put it in the URL. A null id is formatted as the text "null".
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Sent as the username field of new comments and replies.
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Clears mComments so that a reply which parses to nothing is reported as a failure, not as a
     * leftover list.
     */
    public void requestComments(String courseId, int page) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST;
        mCourseId = courseId;
        mComments = null;
        String fullUrl = String.format(COMMENT_LOADER_LIST_FORMAT, BACKEND_SERVICE_HOST, courseId, page);
        setUrl(fullUrl);
        executeGet();
    }

    /**
     * Does not set mCourseId, so the parsed replies carry whatever course id that field currently
     * holds.
     */
    public void requestReplyComments(String commentId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST;
        mCommentId = commentId;
        mComments = null;
        String fullUrl = String.format(COMMENT_LOADER_REPLY_LIST_FORMAT, BACKEND_SERVICE_HOST, commentId);
        setUrl(fullUrl);
        executeGet();
    }

    /**
     * mCount is not cleared here. handleSucceed reports its current value even when the reply is
     * empty.
     */
    public void requestCommentsCount(String courseId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT;
        mCourseId = courseId;
        mComment = null;
        String fullUrl = String.format(COMMENT_LOADER_COUNT_FORMAT, BACKEND_SERVICE_HOST, courseId);
        setUrl(fullUrl);
        executeGet();
    }

    /**
     * Unlike requestComments, this leaves mComments untouched. The field is null unless a list
     * result is still waiting to be reported.
     */
    public void requestUserComments(String courseId, int page) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_USER_LIST;
        mCourseId = courseId;
        String fullUrl = String.format(COMMENT_LOADER_USER_LIST_FORMAT, BACKEND_SERVICE_HOST, courseId, mUserId, page);
        setUrl(fullUrl);
        executeGet();
    }

    /**
     * Posts a JSON body with username and text. Writing to a StringWriter performs no real I/O, so
     * the IOException branch is not expected to run.
     */
    public void requestCreateComment(String courseId, String comment) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_CREATE;
        mCourseId = courseId;
        String fullUrl = String.format(COMMENT_LOADER_CREATE_FORMAT, BACKEND_SERVICE_HOST, mCourseId, mUserId);
        setUrl(fullUrl);
        JSONObject commentObj = new JSONObject();
        commentObj.put("username", mUserName);
        commentObj.put("text", comment);
        StringWriter commentObjOut = new StringWriter();
        try {
            commentObj.writeJSONString(commentObjOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String commentObjString = commentObjOut.toString();
        executePost(commentObjString);
    }

    /**
     * Posts to the same URL as a new comment, adding parentid, and its result is reported through
     * the reply callbacks instead of the create callbacks.
     */
    public void requestReplyComment(String courseId, String commentId, String comment) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY;
        mCourseId = courseId;
        mCommentId = commentId;
        String fullUrl = String.format(COMMENT_LOADER_CREATE_FORMAT, BACKEND_SERVICE_HOST, mCourseId, mUserId);
        setUrl(fullUrl);
        JSONObject commentObj = new JSONObject();
        commentObj.put("username", mUserName);
        commentObj.put("text", comment);
        commentObj.put("parentid", commentId);
        StringWriter commentObjOut = new StringWriter();
        try {
            commentObj.writeJSONString(commentObjOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String commentObjString = commentObjOut.toString();
        executePost(commentObjString);
    }

    /**
     * The id is kept in mCommentId so that handleSucceed can pass it to
     * onCommentDeleteRequestFinish, because the delete reply body is never read.
     */
    public void requestDeleteComment(String commentId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_DELETE;
        mCommentId = commentId;
        String fullUrl = String.format(COMMENT_LOADER_DELETE_FORMAT, BACKEND_SERVICE_HOST, mCommentId);
        setUrl(fullUrl);
        executeDelete();
    }

    /**
     * Parses the body by request type and returns false only on malformed JSON. A null or empty
     * body returns true with nothing stored, which handleSucceed reports as a failure for list,
     * create and reply requests. Without a callback, nothing is parsed. Only ParseException is
     * caught here, so a reply of the wrong shape, such as an array where an object is expected,
     * raises ClassCastException out of this method.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        if (mCommentLoaderCallback != null) {
            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        JSONObject commentsJsonObject = (JSONObject) JSONValue.parseWithException(repsonse);
                        // The list reply is an object, and total is read through toString, so the
                        // number 25 and the string "25" both give 25. A missing comments array
                        // leaves mComments null.
                        mCount = Integer.valueOf(commentsJsonObject.get("total").toString());
                        JSONArray commentsJsonArray = (JSONArray) commentsJsonObject.get("comments");
                        if (commentsJsonArray != null) {
                            mComments = parseCommentsData(commentsJsonArray);
                        }
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        // Reply lists arrive as a bare JSON array, with no total.
                        JSONArray commentsJsonArray = (JSONArray) JSONValue.parseWithException(repsonse);
                        mComments = parseCommentsData(commentsJsonArray);
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        JSONArray commentsJsonArray = (JSONArray) JSONValue.parseWithException(repsonse);
                        mComments = parseCommentsData(commentsJsonArray);
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        JSONObject commentJson = (JSONObject) JSONValue.parseWithException(repsonse);
                        mComment = parseCommentData(commentJson);
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        JSONObject commentJson = (JSONObject) JSONValue.parseWithException(repsonse);
                        mComment = parseCommentData(commentJson);
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
                // The delete body is not read, so success depends only on the request reaching
                // this handler.
                return true;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
                try {
                    if (repsonse != null && !repsonse.equals("")) {
                        JSONObject commentsJsonObject = (JSONObject) JSONValue.parseWithException(repsonse);
                        // Reads count from an object; for example, {"count": 3} gives mCount 3.
                        mCount = Integer.valueOf(commentsJsonObject.get("count").toString());
                    }
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Turns the parsed state into exactly one callback for the current request type, then clears
     * the fields that request used so the next one starts from null.
     */
    @Override
    public void handleSucceed() {
        if (mCommentLoaderCallback != null) {
            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
                if (mComments != null) {
                    mCommentLoaderCallback.onCommentsRequestFinish(mComments, mCount);
                } else {
                    mCommentLoaderCallback.onCommentsRequestFail(null);
                }
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
                if (mComments != null) {
                    mCommentLoaderCallback.onCommentsReplyRequestFinish(mComments);
                } else {
                    mCommentLoaderCallback.onCommentsReplyRequestFail(null);
                }
                mCommentId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
                if (mComments != null) {
                    mCommentLoaderCallback.onCommentsUserRequestFinish(mComments);
                } else {
                    mCommentLoaderCallback.onCommentsUserRequestFail(null);
                }
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
                if (mComment != null) {
                    mCommentLoaderCallback.onCommentCreateRequestFinish(mComment);
                } else {
                    mCommentLoaderCallback.onCommentCreateRequestFail(null);
                }
                mCourseId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
                if (mComment != null) {
                    mCommentLoaderCallback.onCommentReplyRequestFinish(mComment);
                } else {
                    mCommentLoaderCallback.onCommentReplyRequestFail(null);
                }
                mCourseId = null;
                mCommentId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
                // Passes back the id that was given to requestDeleteComment.
                if (mCommentId != null) {
                    mCommentLoaderCallback.onCommentDeleteRequestFinish(mCommentId);
                } else {
                    mCommentLoaderCallback.onCommentDeleteRequestFail(null);
                }
                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
                // Reports the count even when the reply was empty, then resets mCount to 0.
                mCommentLoaderCallback.onCommentsCountRequestFinish(mCount);
                mCourseId = null;
                mCount = 0;
            }

        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * Every failure callback receives null as its error, and the same fields are cleared as in
     * handleSucceed.
     */
    @Override
    public void handleFail() {
        if (mCommentLoaderCallback != null) {
            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {
                mCommentLoaderCallback.onCommentsRequestFail(null);
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {
                mCommentLoaderCallback.onCommentsReplyRequestFail(null);
                mCommentId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {
                mCommentLoaderCallback.onCommentsUserRequestFail(null);
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {
                mCommentLoaderCallback.onCommentCreateRequestFail(null);
                mCourseId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {
                mCommentLoaderCallback.onCommentReplyRequestFail(null);
                mCourseId = null;
                mComment = null;
                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {
                mCommentLoaderCallback.onCommentDeleteRequestFail(null);
                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {
                mCommentLoaderCallback.onCommentsCountRequestFail(null);
                mCourseId = null;
                mCount = 0;
            }

        }
    }

    @Override
    public void handleDestroy() {

    }

    /**
     * Keeps the array order. An empty array gives an empty list, which handleSucceed treats as
     * success rather than failure.
     */
    private ArrayList<Comment> parseCommentsData(JSONArray commentsData) {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        for (int commentIndex = 0; commentIndex < commentsData.size(); commentIndex++) {
            JSONObject commentData = (JSONObject) commentsData.get(commentIndex);
            Comment comment = parseCommentData(commentData);
            comments.add(comment);
        }
        return comments;
    }

    private Comment parseCommentData(JSONObject commentData) {
        // The id is read through toString, so a numeric id 42 becomes "42".
        String id = commentData.get("id").toString();
        String content = (String) commentData.get("text");
        try {
            // Encodes the text with the platform default charset and decodes it as UTF-8. Where
            // the default is UTF-8, as on Android, the text comes back unchanged.
            content = new String(content.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String userName = (String) commentData.get("username");
        String userId = (String) commentData.get("userid");
        String dateString = (String) commentData.get("date");
        int replyCount = 0;
        // sub_num is optional; without it, the reply count is 0.
        if (commentData.containsKey("sub_num")) {
            replyCount = Integer.valueOf(commentData.get("sub_num").toString());
        }

        Comment comment = new Comment();
        comment.setId(id);
        comment.setContent(content);
        // The course id comes from the loader rather than the JSON, so it is the id stored for the
        // current request.
        comment.setCourseId(mCourseId);
        comment.setReplyCount(replyCount);
        comment.setUserId(userId);
        comment.setUserName(userName);
        // Expects a year-month-day date followed by a 24-hour time. A string that does not match
        // leaves the date null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        comment.setDate(date);
        return comment;
    }

}
