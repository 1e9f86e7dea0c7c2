/*
 * String constants shared by senders and receivers of intents: extra keys for values one activity
 * passes to another, and action strings for broadcasts. A value arrives only if sender and
 * receiver use the same constant.
 */
package com.syrarel.tskapp.util;

public class IntentExtraKeys {

    public static final String ACTION_MY_STORE_COURSES_UPDATE = "com.syrarel.leiapp.action.mystorecourseupdate";
    public static final String COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING = "CourseLearnImageActivityImageString";
    /**
     * The stored key text does not follow the constant's name, so code reading this extra has to
     * use the constant rather than rebuild the string.
     */
    public static final String COURSE_LEARN_OPTION_TEST_ANSWER_ACTIVITY_SPLASH_BOOL = "CourseLearnOptionTestAnswerActivityFowwardBool";
    public static final String COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING = "CourseLearnTranscriptActivityContentString";
    /**
     * Each position is a separate extra, so for any level the sender did not set, a receiver gets
     * the default it passes to getIntExtra.
     */
    public static final String GENERIC_ACTIVITY_SUBJECT_POSITION_INT = "GenericActivitySubjectPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_POSITION_INT = "GenericActivityCoursePositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT = "GenericActivityCourseLessonPositionInt";

    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT = "GenericActivityCourseLessonSectionPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT = "GenericActivityCourseLessonSectionItemPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT = "GenericActivityCourseLessonSectionPagePositionInt";

    public static final String COMMENT_ACTIVITY_USER_COMMENT_BOOL = "CommentActivityUserCommentBool";
    public static final String COMMENT_ACTIVITY_USER_COMMENT_CHANGED_BOOL = "CommentActivityUserCommentChangedBool";
    public static final String COMMENT_ACTIVITY_COMMENT_POSITION_INT = "CommentActivityCommentPositionInt";
    public static final String COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT = "CommentComposeActivityCommentObject";
    public static final String PAY_ACTIVITY_URL_STRING = "PayActivityUrlString";
    public static final String TUTORIAL_ACTIVITY_SPLASH_BOOL = "TutorialActivitySplashBool";

    /**
     * The action strings all share the "com.syrarel.leiapp.action." prefix, and a receiver must
     * register the exact same string to get the broadcast.
     */
    public static final String ACTION_CLASS_DETAIL = "com.syrarel.leiapp.action.classdetail";
    public static final String ACTION_CLASS_DETAIL_UPDATE = "com.syrarel.leiapp.action.classdetailupdate";


    public static final String ACTION_MY_CLASS_RECV_MSG = "com.syrarel.leiapp.action.myclassrecvmsg";


    public static final String ACTION_JOIN_EXIT_CLASS = "com.syrarel.leiapp.action.joinexitclass";

}
