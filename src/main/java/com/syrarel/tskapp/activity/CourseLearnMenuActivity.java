/*
 * The comment list loads as a chain of calls on one shared callback: requestComments fills the
 * list from page 1, its success handler asks for the user's own comments, and that handler asks
 * for the count shown above the list. Tapping a row stores it in mOpenComment and asks for its
 * replies, whose handler builds the reply dialog. A successful delete, or a compose screen
 * returning RESULT_OK, starts the chain again from the top. Nothing after the first step runs if
 * the list request fails, so the own-comment ids and the count keep their previous values.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.CommentManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Comment;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.ArrayList;

/**
 * Learn menu of one course: its lessons, each opened the way the course detail screen opens it
 * (page list for zip courses, sections with page grids otherwise), the course detail, objective,
 * notes and bookmarks, and the course comments with their count and a button to write one. A comment
 * opens its replies, to reply to it or, for one's own comment, to delete it.
 */
public class CourseLearnMenuActivity extends BaseActivity {
    /**
     * The same request code serves the new-comment and the reply launches, so onActivityResult
     * reloads after either.
     */
    private static final int COURSE_LEARN_MENU_COMMENT_COMPOSE_REQUEST = 0;

    /**
     * Index into the course manager's list of the user's courses, read once from the intent (-1 if
     * the extra is absent) and passed on to every screen started here.
     */
    private int mStoreCoursePosition;
    private StoreCourse mStoreCourse;
    private ArrayAdapter<String> mCommentAdapter;
    /**
     * Row i of the comment list is always built from mComments.get(i), so a tapped position maps
     * straight back to its Comment; the list is replaced, not merged, on each load.
     */
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    /**
     * Filled only from page 1 of the user's own comments; a comment shows the delete button only
     * if its id is found here.
     */
    private ArrayList<String> mOwnCommentIds = new ArrayList<String>();
    /**
     * Set on tap and read when the replies arrive, so the dialog is built for whichever comment
     * was tapped last.
     */
    private Comment mOpenComment;

    /**
     * One callback instance is handed to every comment request; the handlers left empty make no
     * change to the screen.
     */
    private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback() {
        @Override
        public void onCommentsRequestFinish(ArrayList<Comment> comments, int totalPages) {
            // The comments are stored before the rows are rebuilt, so list positions and mComments
            // stay in step.
            mComments = comments;
            mCommentAdapter.clear();
            for (Comment comment : comments) {
                // Each row reads as the user name and the content joined by ": ", for example a
                // user "Li" writing "Good" gives "Li: Good".
                mCommentAdapter.add(String.format("%s: %s", comment.getUserName(), comment.getContent()));
            }
            // One loader serves all comment calls and a new call cancels the running one, so they run in turn.
            ManagerFactory.managerFactory().commentManager().requestUserComments(mStoreCourse.getCourse().getId(), 1, this);
        }

        @Override
        public void onCommentsRequestFail(String error) {
            // Only a failed list load is reported; the user-comment and count steps are not
            // reached.
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
        }

        // The count is put into a string resource with one format argument, so a count of 12
        // becomes that text with 12 filled in.
        @Override
        public void onCommentsCountRequestFinish(int count) {
            ((TextView) findViewById(R.id.course_learn_menu_comments_textview)).setText(getString(R.string.course_learn_menu_comments_count, count));
        }

        @Override
        public void onCommentsCountRequestFail(String error) {
        }

        @Override
        public void onCommentCreateRequestFinish(Comment comment) {
        }

        @Override
        public void onCommentCreateRequestFail(String error) {
        }

        @Override
        public void onCommentDeleteRequestFinish(String id) {
            // Rerunning the whole chain drops the deleted comment from the list, from the own-id
            // set and from the count.
            requestComments();
        }

        @Override
        public void onCommentDeleteRequestFail(String error) {
        }

        @Override
        public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {
            // Replies are shown as plain dialog items with no click listener, formatted like the
            // main rows.
            String[] replies = new String[comments.size()];
            for (int i = 0; i < replies.length; i++) {
                replies[i] = String.format("%s: %s", comments.get(i).getUserName(), comments.get(i).getContent());
            }
            // Held in a final local so the button listeners keep this comment even if mOpenComment
            // changes before they are tapped.
            final Comment comment = mOpenComment;
            AlertDialog.Builder builder = new AlertDialog.Builder(CourseLearnMenuActivity.this);
            builder.setTitle(String.format("%s: %s", comment.getUserName(), comment.getContent()));
            builder.setItems(replies, null);
            builder.setPositiveButton(R.string.course_learn_menu_comment_reply, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(CourseLearnMenuActivity.this, CommentComposeActivity.class);
                    intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
                    // The comment extra is what sets this launch apart from the comment button's,
                    // which passes only the course position.
                    intent.putExtra(IntentExtraKeys.COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT, comment);
                    startActivityForResult(intent, COURSE_LEARN_MENU_COMMENT_COMPOSE_REQUEST);
                }
            });
            // The delete button appears only for the user's own comments, as collected by
            // onCommentsUserRequestFinish.
            if (mOwnCommentIds.contains(comment.getId())) {
                builder.setNeutralButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the list reloads through onCommentDeleteRequestFinish; a
                        // failed delete changes nothing.
                        ManagerFactory.managerFactory().commentManager().requestDeleteComment(comment.getId(), mCommentManagerCallback);
                    }
                });
            }
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.create().show();
        }

        @Override
        public void onCommentsReplyRequestFail(String error) {
        }

        @Override
        public void onCommentReplyRequestFinish(Comment comment) {
        }

        @Override
        public void onCommentReplyRequestFail(String error) {
        }

        @Override
        public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
            // Cleared first so ids from an earlier run, such as a deleted comment's, do not
            // linger.
            mOwnCommentIds.clear();
            for (Comment comment : comments) {
                mOwnCommentIds.add(comment.getId());
            }
            // Last step of the chain; the count request starts only after the own ids are in
            // place.
            ManagerFactory.managerFactory().commentManager().requestCommentsCount(mStoreCourse.getCourse().getId(), this);
        }

        @Override
        public void onCommentsUserRequestFail(String error) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearnmenuactivity);

        mStoreCoursePosition = getIntent().getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
        // The course is resolved once here; every later click and request uses this object.
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

        GenericHeaderView genericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        genericHeaderView.setTitle(mStoreCourse.getTitle());
        genericHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Notes and bookmarks open from the header menu, as on the course detail screen, and from their button.
        View.OnClickListener openNotes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCourseActivity(HeaderMenuNoteBookmarkActivity.class);
            }
        };
        // The header menu and the note button share one listener, so both open the same screen.
        genericHeaderView.setMyStoreMenuOnClickListener(openNotes);

        findViewById(R.id.course_learn_menu_detail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCourseActivity(CourseDetailActivity.class);
            }
        });
        findViewById(R.id.course_learn_menu_objective_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCourseActivity(CourseLearnObjectiveActivity.class);
            }
        });
        findViewById(R.id.course_learn_menu_note_button).setOnClickListener(openNotes);
        findViewById(R.id.course_learn_menu_comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseLearnMenuActivity.this, CommentComposeActivity.class);
                intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
                startActivityForResult(intent, COURSE_LEARN_MENU_COMMENT_COMPOSE_REQUEST);
            }
        });

        // Titles are added in lesson order, so a list position is also an index into getLessons().
        ArrayList<String> lessonTitles = new ArrayList<String>();
        for (Lesson lesson : mStoreCourse.getCourse().getLessons()) {
            lessonTitles.add(lesson.getTitle());
        }
        ListView lessonListView = (ListView) findViewById(R.id.course_learn_menu_lesson_listview);
        lessonListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lessonTitles));
        lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position p opens getLessons().get(p), the lesson whose title is in row p.
                openLesson(mStoreCourse.getCourse().getLessons().get(position));
            }
        });

        mCommentAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView commentListView = (ListView) findViewById(R.id.course_learn_menu_comment_listview);
        commentListView.setAdapter(mCommentAdapter);
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for mComments because the adapter was filled from it in
                // the same order.
                mOpenComment = mComments.get(position);
                ManagerFactory.managerFactory().commentManager().requestReplyComments(mOpenComment.getId(), mCommentManagerCallback);
            }
        });
        // Starts the comment chain described at the top of the file.
        requestComments();
    }

    /**
     * The started screens receive only the course position and look up the course themselves.
     */
    private void startCourseActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
        startActivity(intent);
    }

    /**
     * A lesson of an online course opens only once it is open (lesson status not 0; 0 is closed by the teacher).
     */
    private void openLesson(Lesson lesson) {
        // Zip courses skip the status check, so their lessons always open.
        if (!mStoreCourse.isZipCourse() && lesson.getLessonStatus() == 0) {
            Toast.makeText(getApplicationContext(), R.string.course_learn_menu_lesson_closed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A zip course opens its page list; any other course opens the lesson's sections.
        Intent intent = new Intent(this, mStoreCourse.isZipCourse() ? CourseDirectoryActivity.class : ChapterDetailActivity.class);
        intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, lesson.getIndex());
        intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, mStoreCoursePosition);
        intent.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, lesson.getIndex());
        startActivity(intent);
    }

    private void requestComments() {
        // Always asks for page 1, with the shared callback, so the chain continues from
        // onCommentsRequestFinish.
        ManagerFactory.managerFactory().commentManager().requestComments(mStoreCourse.getCourse().getId(), 1, mCommentManagerCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled compose leaves the list as it is; only RESULT_OK reloads it.
        if (requestCode == COURSE_LEARN_MENU_COMMENT_COMPOSE_REQUEST && resultCode == RESULT_OK) {
            requestComments();
        }
    }
}
