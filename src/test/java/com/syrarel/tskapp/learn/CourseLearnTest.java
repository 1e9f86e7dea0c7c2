/*
 * Drives the course-learning screens end to end under Robolectric against a stub server. Each test
 * logs in and finds a course in the main screen's my-courses list. It downloads what the course
 * needs through its detail screen, presses learn, then follows the activities that get started:
 * lesson menu, chapter, directory, reader, full-screen image, and the note and bookmark lists.
 * Started activities do not run on their own, so the helpers pop the next started intent from the
 * shadow application, check its target class and build the activity from it; clicks and starts
 * must therefore come in matching order. Reading progress, marks and notes are checked in both
 * RecordManager record stores, keyed by course, lesson, section and page ids.
 */
package com.syrarel.tskapp.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.TestApp;
import com.syrarel.tskapp.activity.ChapterDetailActivity;
import com.syrarel.tskapp.activity.CommentComposeActivity;
import com.syrarel.tskapp.activity.CourseDetailActivity;
import com.syrarel.tskapp.activity.CourseDirectoryActivity;
import com.syrarel.tskapp.activity.CourseLearnActivity;
import com.syrarel.tskapp.activity.CourseLearnImageActivity;
import com.syrarel.tskapp.activity.CourseLearnMenuActivity;
import com.syrarel.tskapp.activity.CourseLearnObjectiveActivity;
import com.syrarel.tskapp.activity.HeaderMenuNoteBookmarkActivity;
import com.syrarel.tskapp.activity.MainActivity;
import com.syrarel.tskapp.activity.MyStoreCourseDetailActivity;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.LessonNoteTextItem;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.view.CourseLearnPageDidYouKnowItemView;
import com.syrarel.tskapp.view.CourseLearnPageExampleItemView;
import com.syrarel.tskapp.view.CourseLearnPageFlashItemView;
import com.syrarel.tskapp.view.CourseLearnPageHtmlItemView;
import com.syrarel.tskapp.view.CourseLearnPageImageItemView;
import com.syrarel.tskapp.view.CourseLearnPageImportantItemView;
import com.syrarel.tskapp.view.CourseLearnPageLEIVideoItemView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseLearnTest {

    /**
     * Runs once before any test in the class; every login, list load and download below depends on
     * the stub server being up.
     */
    @BeforeClass
    public static void server() throws Exception {
        stubs.server.StubServer.start();
    }

    /**
     * Blocks until the condition holds through TestApp.waitFor, then runs the main looper's
     * pending tasks so callbacks posted by the finished work reach the views before the caller
     * asserts.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        TestApp.waitFor(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent the application started, fails unless it targets the given class, and
     * builds and sets up that activity from the intent so its extras reach it; with no started
     * intent the call throws on the null intent.
     */
    private static <T extends Activity> T start(Class<T> c) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Detail screen of the course last opened by openCourse, kept so the zip test can reach its
     * lesson download list while the learn menu is open.
     */
    private MyStoreCourseDetailActivity mDetail;

    /** Logs in, opens the course from the main screen, downloads it (the online course's first lesson, the zip course's package) and presses learn. */
    private CourseLearnMenuActivity openCourse(final String id) throws Exception {
        // The login comes before the main screen is built so the my-courses list belongs to this
        // user, and external storage is reported as mounted before any download.
        TestApp.logIn("student", "123456");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView courses = (ListView) main.findViewById(R.id.main_my_courses_listview);
        // One-element array so the lambda can write the found position; -1 means the course is not
        // listed yet.
        final int[] at = { -1 };
        waitFor(() -> {
            // Bounded by the smaller of the list's row count and the manager's course count, since
            // either may still be filling in; when an id matches more than once, the last index
            // wins.
            for (int i = 0; i < Math.min(courses.getCount(), ManagerFactory.managerFactory().courseManager().getMyStoreCourses().size()); i++) {
                at[0] = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(i).getId().equals(id) ? i : at[0];
            }
            return at[0] >= 0;
        });
        int position = at[0];
        // The click position doubles as the index into the manager's my-courses list read just
        // below, so list order and manager order must agree.
        courses.performItemClick(null, position, position);
        final MyStoreCourseDetailActivity detail = mDetail = start(MyStoreCourseDetailActivity.class);
        final StoreCourse course = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(position);
        // For a zip course whose status is not 3, the download button fetches the package and the
        // dialog is dismissed; the same button is pressed again below to start learning.
        if (course.isZipCourse()) {
            if (course.getStatus() != 3) {
                detail.findViewById(R.id.course_download_button).performClick();
                waitFor(() -> detail.findViewById(R.id.i_know_button1).isShown());
                detail.findViewById(R.id.i_know_button1).performClick();
            }
        } else {
            // For an online course, waits for the lesson download list to show a row, ticks the
            // first row and waits until the first lesson's status is 1.
            waitFor(() -> detail.findViewById(R.id.wait_for_download_listview) != null
                    && ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildCount() > 0);
            ((ListView) detail.findViewById(R.id.wait_for_download_listview)).getChildAt(0).findViewById(R.id.check_imageView1).performClick();
            // my courses may be refreshed meanwhile, so the course is looked up again each time
            waitFor(() -> ManagerFactory.managerFactory().courseManager().getStoreCourseMap().get(id).getCourse().getLessons().get(0).getStatus(false) == 1);
        }
        // Pressed once the download is done, this button starts the learn menu, which is returned.
        detail.findViewById(R.id.course_download_button).performClick();
        return start(CourseLearnMenuActivity.class);
    }

    /**
     * Course 101 is the online course; 102, used directly below, is the zip course.
     */
    private CourseLearnMenuActivity openOnlineCourse() throws Exception {
        return openCourse("101");
    }

    /**
     * Unlike start, this returns the next started intent without checking its target, or null if
     * none was started.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Checks the online course menu's title and its two lessons, then that each menu button starts
     * its screen: a lesson row starts the chapter at lesson position 0, and the detail button
     * starts the course detail with its introduction. The objective and note buttons start their
     * screens, and the comment button starts the compose screen.
     */
    @Test
    public void menuOpensLessonsAndCourseScreens() throws Exception {
        CourseLearnMenuActivity menu = openOnlineCourse();
        assertEquals("英语入门", ((TextView) menu.findViewById(R.id.header_title_textview)).getText().toString());
        ListView lessons = (ListView) menu.findViewById(R.id.course_learn_menu_lesson_listview);
        assertEquals(2, lessons.getCount());
        lessons.performItemClick(null, 0, 0);
        assertEquals(0, start(ChapterDetailActivity.class).getIntent().getIntExtra("GenericActivityCourseLessonPositionInt", -1));
        menu.findViewById(R.id.course_learn_menu_detail_button).performClick();
        assertEquals("课程介绍：日常英语基础。教学目标：能进行简单会话。",
                ((TextView) start(CourseDetailActivity.class).findViewById(R.id.course_introduction_text_view)).getText().toString());
        menu.findViewById(R.id.course_learn_menu_objective_button).performClick();
        start(CourseLearnObjectiveActivity.class);
        menu.findViewById(R.id.course_learn_menu_note_button).performClick();
        start(HeaderMenuNoteBookmarkActivity.class);
        final ListView comments = (ListView) menu.findViewById(R.id.course_learn_menu_comment_listview);
        // The comment list fills asynchronously, so the test waits for a row before pressing the
        // comment button.
        waitFor(() -> comments.getCount() > 0);
        menu.findViewById(R.id.course_learn_menu_comment_button).performClick();
        // The compose screen is only checked through its intent, never built.
        assertEquals(CommentComposeActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Opens the online course and taps its first lesson, returning the chapter screen that starts.
     */
    private ChapterDetailActivity openChapter() throws Exception {
        ((ListView) openOnlineCourse().findViewById(R.id.course_learn_menu_lesson_listview)).performItemClick(null, 0, 0);
        return start(ChapterDetailActivity.class);
    }

    /**
     * Takes the child at the page index in the page grid of the section list's row at the section
     * index; these are child indices, so only rows and cells currently laid out can be reached.
     */
    private static View cell(Activity chapter, int section, int page) {
        View row = ((ListView) chapter.findViewById(R.id.section_listview)).getChildAt(section);
        return ((ViewGroup) row.findViewById(R.id.page_gridview)).getChildAt(page);
    }

    @Test
    public void chapterShowsSectionsAndOpensReaderAtPage() throws Exception {
        // The chapter is rebuilt from openChapter's intent inside a controller so it can be paused
        // and resumed after reading.
        ActivityController<ChapterDetailActivity> chapter = Robolectric.buildActivity(ChapterDetailActivity.class, openChapter().getIntent()).setup();
        ListView sections = (ListView) chapter.get().findViewById(R.id.section_listview);
        assertEquals(2, sections.getCount());
        assertEquals("单词", ((TextView) sections.getChildAt(0).findViewById(R.id.section_name)).getText().toString());
        assertEquals("00:00:00", ((TextView) sections.getChildAt(0).findViewById(R.id.section_study_time)).getText().toString());
        // Clicking the second page cell of the first section starts the reader with section 0 and
        // page 1 as extras.
        cell(chapter.get(), 0, 1).findViewById(R.id.listener_control_layout).performClick();
        Intent intent = next();
        assertEquals(0, intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1));
        assertEquals(1, intent.getIntExtra("GenericActivityCourseLessonSectionPagePositionInt", -1));
        ActivityController<CourseLearnActivity> reader = Robolectric.buildActivity(CourseLearnActivity.class, intent).setup();
        // page 112 holds a video and an audio item
        assertTrue(((ViewGroup) reader.get().findViewById(R.id.course_learn_page_view)).getChildAt(1) instanceof CourseLearnPageLEIVideoItemView);
        // Real time has to pass so the reading time, shown to the second, is no longer 00:00:00
        // when the reader closes.
        Thread.sleep(2100);
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.pause().stop().destroy();
        // Pausing and resuming the chapter refreshes its section list, and idling the looper lets
        // that refresh run before the rows are read again.
        chapter.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        sections = (ListView) chapter.get().findViewById(R.id.section_listview);
        assertNotEquals("00:00:00", ((TextView) sections.getChildAt(0).findViewById(R.id.section_study_time)).getText().toString());
    }

    /**
     * Opens a fresh online-course chapter and clicks the given section's page cell, building the
     * reader from the intent that follows.
     */
    private CourseLearnActivity openReader(int section, int page) throws Exception {
        cell(openChapter(), section, page).findViewById(R.id.listener_control_layout).performClick();
        return Robolectric.buildActivity(CourseLearnActivity.class, next()).setup().get();
    }

    /**
     * Returns course 101 from the study record store when study is true, otherwise from the other
     * store, so it only serves the online course.
     */
    private static com.syrarel.tskapp.record.model.Course record(boolean study) {
        return (study ? RecordManager.getStudyRecordCourse() : RecordManager.getRecordCourse()).get(101);
    }

    /**
     * Page items are the children of the page view in display order, so index 0 is the first item
     * shown.
     */
    private static View item(Activity reader, int index) {
        return ((ViewGroup) reader.findViewById(R.id.course_learn_page_view)).getChildAt(index);
    }

    /**
     * Clicks a toolbar button by id; page moves and toasts take effect during the one-second idle
     * that follows.
     */
    private static void press(Activity reader, int id) {
        reader.findViewById(id).performClick();
        // lets the page-turn animations end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sends a down, move and up sequence from x 300 to 300 + dx at height 400; a negative dx
     * swipes left, which turns forward, and a positive dx turns back.
     */
    private static void swipe(Activity reader, float dx) {
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 + dx, 400, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 + dx, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The first page of section 0 holds the section title, a word and an image. Back on that page
     * shows the first-page toast, and next shows page 2-3 with a video and marks page 111 of
     * section 11 in lesson 1001 complete in both records. A left swipe reaches the page with HTML
     * and Flash, next there shows the end-of-lesson toast, and a right swipe returns to 2-3.
     */
    @Test
    public void readerShowsItemsTurnsPagesAndRecordsThem() throws Exception {
        CourseLearnActivity reader = openReader(0, 0);
        assertEquals("单词", ((TextView) item(reader, 0)).getText().toString());
        assertEquals("apple 苹果", ((TextView) item(reader, 1)).getText().toString());
        assertTrue(item(reader, 3) instanceof CourseLearnPageImageItemView);
        press(reader, R.id.course_learn_toolbar_back);
        assertEquals("已是第一页", ShadowToast.getTextOfLatestToast());
        press(reader, R.id.course_learn_toolbar_next);
        assertEquals("2-3", ((TextView) reader.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
        assertTrue(item(reader, 1) instanceof CourseLearnPageLEIVideoItemView);
        assertEquals(1, record(false).getLessons().get(1001).getSections().get(11).getPages().get(111).getComplete());
        assertEquals(1, record(true).getLessons().get(1001).getSections().get(11).getPages().get(111).getComplete());
        swipe(reader, -200);
        assertTrue(item(reader, 1) instanceof CourseLearnPageHtmlItemView);
        assertTrue(item(reader, 2) instanceof CourseLearnPageFlashItemView);
        press(reader, R.id.course_learn_toolbar_next);
        assertEquals(reader.getString(R.string.course_learn_page_end_of_lesson), ShadowToast.getTextOfLatestToast());
        swipe(reader, 200);
        assertEquals("2-3", ((TextView) reader.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
    }

    /**
     * Marks are keyed by lesson, section and page ids joined with semicolons, here page 111. A
     * toggle must add or remove the mark in both records, and unmarking must still clear the other
     * record after RecordManager.syncSuccessed.
     */
    @Test
    public void bookmarkTogglesAndNoteIsAddedEditedAndRemoved() throws Exception {
        CourseLearnActivity reader = openReader(0, 0);
        View bookmark = reader.findViewById(R.id.course_learn_page_bookmark_imageview);
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        assertNotNull(record(false).getMark("1001;11;111"));
        assertNotNull(record(true).getMark("1001;11;111"));
        bookmark.performClick();
        assertFalse(bookmark.isSelected());
        assertNull(record(false).getMark("1001;11;111"));
        assertNull(record(true).getMark("1001;11;111"));
        // also once a sync has emptied the study record
        bookmark.performClick();
        RecordManager.syncSuccessed();
        bookmark.performClick();
        assertNull(record(false).getMark("1001;11;111"));

        // The note button adds an edit box as a fifth item on this four-item page, and turning the
        // page stores its text for page 111. Coming back shows it again. An emptied note is
        // removed from both records, and the page falls back to its four items.
        press(reader, R.id.course_learn_toolbar_note);
        EditText note = (EditText) item(reader, 4);
        note.setText("my note");
        press(reader, R.id.course_learn_toolbar_next);
        assertEquals("my note", record(false).getNote("1001;11;111").getText());
        press(reader, R.id.course_learn_toolbar_back);
        assertEquals("my note", ((EditText) item(reader, 4)).getText().toString());
        press(reader, R.id.course_learn_toolbar_note);
        ((EditText) item(reader, 4)).setText("");
        press(reader, R.id.course_learn_toolbar_next);
        assertNull(record(false).getNote("1001;11;111"));
        assertNull(record(true).getNote("1001;11;111"));
        press(reader, R.id.course_learn_toolbar_back);
        assertEquals(4, ((ViewGroup) reader.findViewById(R.id.course_learn_page_view)).getChildCount());
    }

    /**
     * A down and up 50 ms apart at the view's centre, followed by an idle, so a tap handler that
     * fires after a delay still runs.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks the image item's clickable ImageView children, and the intent they start carries the
     * image path ending in apple.png; a tap on the full-screen photo finishes that screen. The
     * same intent is then reused with an https address, and the wait ends once the server's image
     * is showing at 64 pixels wide.
     */
    @Test
    public void imageOpensFullScreenAndTapCloses() throws Exception {
        CourseLearnActivity reader = openReader(0, 0);
        ViewGroup image = (ViewGroup) item(reader, 3);
        for (int i = 0; i < image.getChildCount(); i++) {
            if (image.getChildAt(i) instanceof ImageView && image.getChildAt(i).hasOnClickListeners()) {
                image.getChildAt(i).performClick();
            }
        }
        Intent intent = next();
        assertTrue(intent.getStringExtra("CourseLearnImageActivityImageString").endsWith("apple.png"));
        CourseLearnImageActivity full = Robolectric.buildActivity(CourseLearnImageActivity.class, intent).setup().get();
        tap(full.findViewById(R.id.iv_photo));
        assertTrue(full.isFinishing());
        // an https image is fetched as an http one, and the zoom keeps its matrix scale type
        intent.putExtra("CourseLearnImageActivityImageString", "https://apps.backend.example/files/course/101/apple.png");
        ImageView photo = (ImageView) Robolectric.buildActivity(CourseLearnImageActivity.class, intent).setup().get().findViewById(R.id.iv_photo);
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
    }

    /**
     * Section 1 page 0 is practice page 121 of section 12; leaving it with the back key, without
     * submitting, must leave it incomplete.
     */
    @Test
    public void practicePageIsCompleteOnlyOnceSubmitted() throws Exception {
        CourseLearnActivity reader = openReader(1, 0);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, record(false).getLessons().get(1001).getSections().get(12).getPages().get(121).getComplete());
    }

    /** Also a note and a bookmark on the zip course's third page: both lists show page 3 and open it. */
    @Test
    public void zipDirectoryListsPagesAndOpensReader() throws Exception {
        // After openCourse, the detail screen's lesson list still has one row; ticking it
        // downloads that lesson until its status is 1, and its row then reads 0%.
        CourseLearnMenuActivity menu = openCourse("102");
        final ListView lessons = (ListView) mDetail.findViewById(R.id.wait_for_download_listview);
        waitFor(() -> lessons.getChildCount() == 1);
        lessons.getChildAt(0).findViewById(R.id.check_imageView1).performClick();
        waitFor(() -> ManagerFactory.managerFactory().courseManager().getStoreCourseMap().get("102").getCourse().getLessons().get(0).getStatus(true) == 1);
        assertEquals("0%", lessonRow(lessons, R.id.listview_status_textview));
        ((ListView) menu.findViewById(R.id.course_learn_menu_lesson_listview)).performItemClick(null, 0, 0);
        CourseDirectoryActivity directory = start(CourseDirectoryActivity.class);
        ListView pages = (ListView) directory.findViewById(R.id.course_directory_listview);
        // The directory lists the lesson's six pages; clicking the second opens the reader on page
        // 2-6.
        assertEquals(6, pages.getCount());
        assertEquals("看一看", ((TextView) pages.getChildAt(1).findViewById(R.id.listview_description_textview)).getText().toString());
        pages.performItemClick(pages.getChildAt(1), 1, 1);
        CourseLearnActivity reader = Robolectric.buildActivity(CourseLearnActivity.class, next()).setup().get();
        assertEquals("2-6", ((TextView) reader.findViewById(R.id.course_learn_page_number_textview)).getText().toString());

        // A second of real time passes so the lesson row's study time is between 1 and 9 seconds
        // when the page is left.
        Thread.sleep(1000);
        press(reader, R.id.course_learn_toolbar_next);
        // the lesson row counts the page read, of six, and its time
        assertEquals("16%", lessonRow(lessons, R.id.listview_status_textview));
        String time = lessonRow(lessons, R.id.study_time_textview);
        assertTrue(time, time.matches("累计时间：00:00:0[1-9]"));
        // A bookmark and a note go on the third page, the note being the page's last child;
        // turning back stores the note.
        reader.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        press(reader, R.id.course_learn_toolbar_note);
        ViewGroup page = (ViewGroup) reader.findViewById(R.id.course_learn_page_view);
        ((EditText) page.getChildAt(page.getChildCount() - 1)).setText("zip note");
        press(reader, R.id.course_learn_toolbar_back);
        // The first entry of the note and bookmark screen opens the bookmark list and the second
        // the note list. Each is pressed with a down and up pair rather than a click. The started
        // screen's class is read from the intent, and its first row must name the entry and page
        // 3; clicking it starts the reader at page position 2, the zero-based third page.
        for (int entry : new int[] { R.id.textView1, R.id.textView2 }) {
            menu.findViewById(R.id.course_learn_menu_note_button).performClick();
            View v = start(HeaderMenuNoteBookmarkActivity.class).findViewById(entry);
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            Intent next = next();
            ListView list = (ListView) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get().findViewById(entry == R.id.textView1 ? R.id.course_bookmarks_listview : R.id.course_notes_listview);
            View row = list.getAdapter().getView(0, null, list);
            String text = ((TextView) row.findViewById(R.id.more_card)).getText().toString();
            assertTrue(text, text.startsWith(entry == R.id.textView1 ? "记一记 " : "zip note ") && text.endsWith("第 3 页"));
            list.performItemClick(row, 0, 0);
            assertEquals(2, next().getIntExtra("GenericActivityCourseLessonSectionPagePositionInt", -1));
        }
        // my courses loaded again put the note on its page
        ManagerFactory.managerFactory().courseManager().setStoreCoursesNull();
        List<LessonSectionItem> items = ManagerFactory.managerFactory().courseManager().getStoreCourseMap().get("102").getCourse()
                .getLessons().get(0).getSections().get(2).getItems();
        assertEquals("zip note", ((LessonNoteTextItem) items.get(items.size() - 1)).getText());
    }

    /**
     * Builds row 0 fresh from the adapter so it reflects the current data even if the list has not
     * been laid out again.
     */
    private static String lessonRow(ListView lessons, int id) {
        return ((TextView) lessons.getAdapter().getView(0, null, lessons).findViewById(id)).getText().toString();
    }

    /**
     * The zip course's objective screen shows its objective text. From page two, next reaches a
     * page whose important, did-you-know and example items sit at indices 2 to 4. Invoking the
     * first clickable span in the sixth item shows the glossary with its definition, and a touch
     * on the glossary hides it again after an idle.
     */
    @Test
    public void zipReaderGlossaryAndObjective() throws Exception {
        CourseLearnMenuActivity menu = openCourse("102");
        menu.findViewById(R.id.course_learn_menu_objective_button).performClick();
        Activity objective = start(CourseLearnObjectiveActivity.class);
        assertEquals("听懂慢速英语。", ((TextView) objective.findViewById(R.id.course_learn_objective_title_textview)).getText().toString());
        ((ListView) menu.findViewById(R.id.course_learn_menu_lesson_listview)).performItemClick(null, 0, 0);
        ListView pages = (ListView) start(CourseDirectoryActivity.class).findViewById(R.id.course_directory_listview);
        pages.performItemClick(pages.getChildAt(1), 1, 1);
        CourseLearnActivity reader = Robolectric.buildActivity(CourseLearnActivity.class, next()).setup().get();

        press(reader, R.id.course_learn_toolbar_next);
        assertTrue(item(reader, 2) instanceof CourseLearnPageImportantItemView);
        assertTrue(item(reader, 3) instanceof CourseLearnPageDidYouKnowItemView);
        assertTrue(item(reader, 4) instanceof CourseLearnPageExampleItemView);
        TextView words = (TextView) item(reader, 5);
        ((Spanned) words.getText()).getSpans(0, words.length(), ClickableSpan.class)[0].onClick(words);
        View glossary = reader.findViewById(R.id.course_learn_page_glossary_view_layout);
        assertTrue(glossary.isShown());
        assertEquals("重复；跟读。", ((TextView) reader.findViewById(R.id.course_learn_page_glossary_title_textview)).getText().toString());
        glossary.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(glossary.isShown());
    }
}
