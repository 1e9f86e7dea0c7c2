/*
 * Robolectric tests that drive the app's activities against a stub server started once per class,
 * each test starting from a fresh process with the static record holders of `RecordManager`
 * cleared. `openCourse` logs in and waits for course 101's structure, and `writeNoteAndBookmark`
 * builds on it to put a bookmark and a note on the first page and sync them. `fromMenu` walks from
 * the course menu to the notes or bookmarks screen. `otherDevice` and `online` drop local records
 * and rebroadcast the connect action so the records come back from the server. Every wait goes
 * through `waitFor`, which repeats `idle` (main looper, a 50 ms sleep, main looper again) until a
 * callable returns non-null, so the callables here return null rather than false while the
 * condition is unmet.
 */
package com.syrarel.tskapp.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.activity.BookmarkActivity;
import com.syrarel.tskapp.activity.CourseLearnActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.NotesActivity;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.CourseManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.manager.SyncManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;

import org.afinal.simplecache.ACache;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Notes and bookmarks of the online course 101: written in the reader, listed, opened and deleted from the course
 * menu's notes and bookmarks screens, uploaded by the course screen's sync and read back on another device; the
 * course comments on the course menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesBookmarksCommentsTest {
    /**
     * Key that `getNote` and `getMark` use for the page the reader opens at lesson, section and
     * page position 0; every note and bookmark in these tests is stored and looked up under it.
     */
    private static final String KEY = "1001;11;111";

    @BeforeClass
    public static void server() throws Exception {
        // Started once before any test; the courses, records and comments the assertions expect
        // come from it.
        stubs.server.StubServer.start();
    }

    @Before
    public void freshApp() throws Exception {
        TestApp.freshProcess();
        // These are static, so without clearing them a record loaded by one test would still be
        // there in the next.
        RecordManager.recordCourse = null;
        RecordManager.studyRecordCourse = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void notesListOpensANoteAndDeletesIt() throws Exception {
        int pos = writeNoteAndBookmark("apple 的笔记");
        NotesActivity notes = (NotesActivity) fromMenu(pos, R.id.textView2);
        ListView list = (ListView) notes.findViewById(R.id.course_notes_listview);
        // Only the note written by the helper is listed.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("第一课 问候", ((TextView) row.findViewById(R.id.listview_lesson_textview)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.more_card)).getText().toString().startsWith("apple 的笔记 "));

        // Clicking the row starts the reader at positions 0/0/0, the same page where the note was
        // written; building the activity from that intent checks the reader accepts it.
        list.performItemClick(row, 0, 0);
        Intent reader = shadowOf(notes).getNextStartedActivity();
        assertEquals(CourseLearnActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(0, reader.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
        assertEquals(0, reader.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
        assertEquals(0, reader.getIntExtra("GenericActivityCourseLessonSectionPagePositionInt", -1));
        Robolectric.buildActivity(CourseLearnActivity.class, reader).setup();

        // Deletes through the row's own control and its confirm dialog, then waits for the list to
        // empty.
        deleteRow(list);
        assertNull(record().getNote(KEY));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.course_notes_empty_view).getVisibility());
        // a sync still running when the records are requested
        ManagerFactory.managerFactory().syncManager().requestSync(null, null);
        // The server copy is checked after local records are dropped: the note is gone but the
        // bookmark on the same page survives.
        Course other = otherDevice();
        assertNull(other.getNote(KEY));
        assertNotNull(other.getMark(KEY));
    }

    @Test
    public void bookmarksListOpensABookmarkAndDeletesItAtTheBookmarksEndpoint() throws Exception {
        int pos = writeNoteAndBookmark("banana");
        BookmarkActivity marks = (BookmarkActivity) fromMenu(pos, R.id.textView1);
        ListView list = (ListView) marks.findViewById(R.id.course_bookmarks_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Bookmark rows start with the fixed label "单词" followed by a space, where note rows start
        // with the note's own text.
        assertTrue(((TextView) row.findViewById(R.id.more_card)).getText().toString().startsWith("单词 "));
        list.performItemClick(row, 0, 0);
        assertEquals(CourseLearnActivity.class.getName(), shadowOf(marks).getNextStartedActivity().getComponent().getClassName());

        // deleted while my courses refresh; the note on the same page stays, here and on the server
        ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(null);
        // The delete happens while the my-courses refresh is still running, so the list must still
        // empty.
        deleteRow(list);
        assertNull(record().getMark(KEY));
        assertNotNull(record().getNote(KEY));
        Course other = otherDevice();
        assertNull(other.getMark(KEY));
        assertEquals("banana", other.getNote(KEY).getText());
    }

    @Test
    public void notesAndBookmarksComeBackOnAnotherDeviceUnderTheirPageKeys() throws Exception {
        int pos = writeNoteAndBookmark("cherry");
        // the records' download fails after their new timestamp: the next request downloads them, though the course has a record here
        RecordManager.onDestroy();
        ACache.getCourseRecordsCache().remove("record");
        RecordManager.initStudyLesson(101, 1001);
        // One-element array so the anonymous callback can set a flag that the test's lambda can
        // read.
        final boolean[] failed = new boolean[1];
        ManagerFactory.managerFactory().syncManager().requestStudyRecord(new SyncManager.SyncManagerCallback() {
            public void onSyncRequestFinish() { }
            public void onSyncRequestFail(String error) { }
            public void onRequestStudyRecordTimestampFinish() { }
            public void onRequestStudyRecordFinish() { }
            public void onRequestStudyRecordTimestampFail() { }
            public void onRequestStudyRecordFail() { failed[0] = true; }
        });
        // `network(null)` takes the app offline and returns the current network info, which is put
        // back once the study-record request has reported its failure.
        NetworkInfo network = TestApp.network(null);
        TestApp.waitOffline(() -> failed[0]);
        TestApp.network(network);
        // Back online, the records must be downloaded even though the failed attempt came after
        // their new timestamp.
        online();
        // no records here and the timestamp unchanged
        Course other = otherDevice();
        assertEquals("cherry", other.getNote(KEY).getText());
        assertEquals("单词", other.getMark(KEY).getText());
        // Both screens must show what came back: the note's text on the notes list and one row on
        // the bookmarks list.
        NotesActivity notes = (NotesActivity) fromMenu(pos, R.id.textView2);
        ListView list = (ListView) notes.findViewById(R.id.course_notes_listview);
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.more_card)).getText().toString().startsWith("cherry "));
        assertEquals(1, ((ListView) fromMenu(pos, R.id.textView1).findViewById(R.id.course_bookmarks_listview)).getAdapter().getCount());
    }

    @Test
    public void commentsListWithRepliesAndCountWriteReplyAndDeleteOwn() throws Exception {
        int pos = openCourse();
        Activity menu = Robolectric.buildActivity(com.syrarel.tskapp.activity.CourseLearnMenuActivity.class,
                new Intent().putExtra("GenericActivityCoursePositionInt", pos)).setup().get();
        final ListView list = (ListView) menu.findViewById(R.id.course_learn_menu_comment_listview);
        final TextView count = (TextView) menu.findViewById(R.id.course_learn_menu_comments_textview);
        // Polls until the count reads like "评论（12）"; stripping every non-digit leaves "12", so
        // `before` is 12. Any other text returns null and keeps the wait going.
        int before = waitFor(new Callable<Integer>() {
            public Integer call() {
                String text = count.getText().toString();
                return text.startsWith("评论（") ? Integer.valueOf(text.replaceAll("\\D", "")) : null;
            }
        });
        assertTrue(position(list, "李四: 课程很实用。") >= 0);

        // write a comment
        menu.findViewById(R.id.course_learn_menu_comment_button).performClick();
        compose(menu, "我的评论");
        // The count must rise by exactly one and the new comment must appear as "张三: 我的评论".
        waitFor(shows(count, before + 1, list, "张三: 我的评论", true));

        // the other user's comment shows its replies; reply to it; it cannot be deleted
        AlertDialog replies = openComment(list, "李四: 课程很实用。");
        // The first entry of the replies dialog is the existing reply, and the neutral button
        // (delete) is hidden because the comment is another user's.
        assertEquals("张三: 同意！", replies.getListView().getAdapter().getItem(0));
        assertEquals(View.GONE, replies.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Positive starts a reply in the compose screen, which `compose` then fills in.
        replies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cleared so the wait below cannot pass on the old text and must see the refresh write the
        // count again.
        count.setText("");
        compose(menu, "我也同意");
        // the refresh ends with the count; a comment opened before it ends would share its loader
        waitFor(shows(count, before + 1, list, "张三: 我的评论", true));
        AlertDialog again = openComment(list, "李四: 课程很实用。");
        // The newest reply is listed first.
        assertEquals("张三: 我也同意", again.getListView().getAdapter().getItem(0));
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // delete one's own
        openComment(list, "张三: 我的评论").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(shows(count, before, list, "张三: 我的评论", false));
    }

    /** Waits for the count shown and for the comment being listed or not. */
    private static Callable<Boolean> shows(final TextView count, final int n, final ListView list, final String comment, final boolean listed) {
        // Returns null rather than false when unmet, because `waitFor` stops only on a non-null
        // value.
        return new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().toString().equals("评论（" + n + "）") && (position(list, comment) >= 0) == listed ? true : null;
            }
        };
    }

    private static int position(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with `equals`, so they are strings of the form "name: text"; -1
            // means not listed.
            if (list.getAdapter().getItem(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    private static AlertDialog openComment(final ListView list, final String comment) throws Exception {
        // The dialog shown before the click is remembered so the wait below accepts only a newer
        // one.
        final android.app.Dialog shown = ShadowDialog.getLatestDialog();
        int at = waitFor(new Callable<Integer>() {
            public Integer call() {
                return position(list, comment) >= 0 ? position(list, comment) : null;
            }
        });
        // The clicked view is null, so the click handling works from the position alone.
        list.performItemClick(null, at, 0);
        return waitFor(new Callable<AlertDialog>() {
            public AlertDialog call() {
                // Only a dialog different from the one remembered counts as the comment's dialog.
                return ShadowDialog.getLatestDialog() != shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
            }
        });
    }

    /** Writes the text in the compose screen the menu started and hands its result back to the menu. */
    private static void compose(Activity menu, String text) throws Exception {
        // Lets the menu's pending `startActivityForResult` run so the started intent can be read.
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        final Activity compose = Robolectric.buildActivity(com.syrarel.tskapp.activity.CommentComposeActivity.class, started.intent).setup().get();
        EditText edit = (EditText) compose.findViewById(R.id.comment_compose_edittext);
        // a paste thousands of characters over the limit is cut to 500 at once
        edit.setText(new String(new char[20000]).replace('\0', '评'));
        // The editor caps its text at 500 characters, even for a 20000-character paste.
        assertEquals(500, edit.length());
        edit.setText(text);
        compose.findViewById(R.id.comment_send_textview).performClick();
        // The compose screen finishes on its own after sending, which may take several looper
        // rounds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return compose.isFinishing() ? true : null;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // Delivers the compose screen's result to the menu as its activity result, since
        // Robolectric does not route it by itself.
        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
    }

    /** Logs in as student and gets the structure of course 101; returns its position among my courses. */
    private int openCourse() throws Exception {
        // On success a `MainActivity` is built, as a real login would lead to the home screen.
        ManagerFactory.managerFactory().accountManager().performLogin("student", "123456", new AccountManager.AccountManagerCallback() {
            public void onLoginSucceed() {
                Robolectric.buildActivity(MainActivity.class).setup();
            }

            public void onLoginFail(String error) {
            }

            public void onTagsSuccessed(Set<String> tags) {
            }

            public void onTagsFail(String error) {
            }
        });
        // Waits until the login is no longer in progress before using the course manager.
        final CourseManager courses = waitFor(new Callable<CourseManager>() {
            public CourseManager call() {
                return ManagerFactory.managerFactory().accountManager().isLoginProgress() ? null : ManagerFactory.managerFactory().courseManager();
            }
        });
        // Position of course "101" among my courses; the list can be null until it has loaded,
        // which keeps the wait going.
        final int pos = waitFor(new Callable<Integer>() {
            public Integer call() {
                ArrayList<StoreCourse> mine = courses.getMyStoreCourses();
                for (int i = 0; mine != null && i < mine.size(); i++) {
                    if (mine.get(i).getId().equals("101")) {
                        return i;
                    }
                }
                return null;
            }
        });
        // while my courses refresh
        courses.requestMyStoreCourses(null);
        // Requests the course structure and waits for the course's status to reach 3 before the
        // position is returned.
        courses.requestCourseStruct(courses.getMyStoreCourse(pos), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return courses.getMyStoreCourse(pos).getStatus() == 3 ? true : null;
            }
        });
        return pos;
    }

    /** Bookmarks the first page of course 101 and writes a note there in the reader, then syncs. */
    private int writeNoteAndBookmark(String text) throws Exception {
        int pos = openCourse();

        // Opens the reader at lesson, section and page 0, the page `KEY` refers to.
        Activity reader = Robolectric.buildActivity(CourseLearnActivity.class, new Intent().putExtra("GenericActivityCoursePositionInt", pos)
                .putExtra("GenericActivityCourseLessonPositionInt", 0).putExtra("GenericActivityCourseLessonSectionPositionInt", 0)
                .putExtra("GenericActivityCourseLessonSectionPagePositionInt", 0)).setup().get();
        reader.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        // The note button adds an `EditText` as the last child of the page view; `idle` lets it be
        // added before it is looked up.
        reader.findViewById(R.id.course_learn_toolbar_note).performClick();
        idle();
        ViewGroup page = (ViewGroup) reader.findViewById(R.id.course_learn_page_view);
        ((EditText) page.getChildAt(page.getChildCount() - 1)).setText(text);
        // The note text is set before this touch and the sync starts only after it, so whatever
        // the reader does on the touch happens before the upload.
        reader.findViewById(R.id.course_learn_page_scrollview).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));

        Activity detail = Robolectric.buildActivity(com.syrarel.tskapp.activity.MyStoreCourseDetailActivity.class,
                new Intent().putExtra("GenericActivityCoursePositionInt", pos)).setup().get();
        // The course detail screen's sync button uploads; an empty study-record map is taken as
        // the sync having finished.
        detail.findViewById(R.id.generic_sync_imageview).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RecordManager.getStudyRecordCourse().isEmpty() ? true : null;
            }
        });
        return pos;
    }

    /** The course menu's notes and bookmarks entry, then one of its two entries (textView1 bookmarks, textView2 notes). */
    private Activity fromMenu(int pos, int entry) throws Exception {
        Activity menu = Robolectric.buildActivity(com.syrarel.tskapp.activity.CourseLearnMenuActivity.class,
                new Intent().putExtra("GenericActivityCoursePositionInt", pos)).setup().get();
        menu.findViewById(R.id.course_learn_menu_note_button).performClick();
        Activity header = Robolectric.buildActivity(com.syrarel.tskapp.activity.HeaderMenuNoteBookmarkActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // The entry gets a press as a down event followed by an up event through
        // `dispatchTouchEvent`, not a click.
        View v = header.findViewById(entry);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next = shadowOf(header).getNextStartedActivity();
        // The next screen is built from the class named in the started intent, so one helper
        // returns either the notes or the bookmarks activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private void deleteRow(final ListView list) throws Exception {
        // The row's `listview_setting_hotline` view is its delete control; the latest dialog is
        // the confirm dialog it opens.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listview_setting_hotline).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0 ? true : null;
            }
        });
    }

    private static Course record() {
        // Course 101's local record, or null when none is loaded.
        return RecordManager.getRecordCourse().get(101);
    }

    /** Another device of the same user: no local records; going online downloads them. */
    private Course otherDevice() throws Exception {
        RecordManager.onDestroy();
        // Both cached keys are removed so nothing from this device's records is left to reload.
        ACache.getCourseRecordsCache().remove("record");
        ACache.getCourseRecordsCache().remove("syncRecord");
        return online();
    }

    /** Going online downloads the records that differ. */
    private Course online() throws Exception {
        // The app's own connect broadcast, which makes it download the records that differ.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.syrarel.intent.network.connected"));
        // the course's record may come first from its structure; the test's page has a note or a bookmark on the server
        return waitFor(new Callable<Course>() {
            public Course call() {
                Course course = RecordManager.getRecordCourse().get(101);
                // A course record without the note or bookmark on `KEY` does not count, since it
                // may still come only from the structure.
                return course != null && (course.getNote(KEY) != null || course.getMark(KEY) != null) ? course : null;
            }
        });
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background requests answer, until the value is not null (10 s at most). */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        // After 200 rounds of at least 50 ms each the wait fails with an `AssertionError`.
        for (int i = 0; i < 200; i++) {
            idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }
}
