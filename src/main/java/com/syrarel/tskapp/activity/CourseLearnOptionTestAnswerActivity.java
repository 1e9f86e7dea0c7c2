/*
 * Five position extras locate one option-test item: the course in the user's course list, the
 * lesson, and then the page, which sits under a section for online courses but is itself a section
 * for zip courses. The item's answers and the user's selections decide the result line and the
 * color of each option, and every row below the result is a TextView built at run time with the
 * learn-page style. The Continue button is the only path that sets RESULT_OK.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonOptionTestItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.StyleUtil;

import java.util.ArrayList;

/**
 * Answer screen of an option test: whether the picks were right, each option marked as answer,
 * wrong pick or neither, and the feedback. Continue returns RESULT_OK, on which the reader turns
 * to the next page; back returns without it.
 */
public class CourseLearnOptionTestAnswerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearnoptiontestansweractivity);

        // Same extras as the practice answer screen; a zip course's pages are its sections.
        Intent intent = getIntent();
        // Each position falls back to -1 when its extra is missing.
        int storeCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
        int lessonPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, -1);
        int sectionPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);
        int pageIndex = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, -1);
        int itemPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT, -1);

        StoreCourse storeCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(storeCoursePosition);
        Lesson lesson = storeCourse.getCourse().getLessons().get(lessonPosition);
        LessonSection page;
        // For an online course the page is found under section sectionPosition; for a zip course
        // sectionPosition is not read and pageIndex picks the section itself.
        if (!storeCourse.isZipCourse()) {
            page = lesson.getSections().get(sectionPosition).getPages().get(pageIndex);
        } else {
            page = lesson.getSections().get(pageIndex);
        }
        // The item at itemPosition is cast, so the caller must point at an option-test item or the
        // cast throws.
        LessonOptionTestItem item = (LessonOptionTestItem) page.getItems().get(itemPosition);

        ((TextView) findViewById(R.id.course_head_textview)).setText(storeCourse.getCourse().getTitle());
        ((TextView) findViewById(R.id.course_title_textview)).setText(R.string.course_learn_option_test_answer_activity_title);

        // A missing list counts as empty, so an item with no answers and no selections is judged
        // right (sizes 0 and 0, containsAll of an empty list is true).
        ArrayList<Integer> answers = item.getAnswers() == null ? new ArrayList<Integer>() : item.getAnswers();
        ArrayList<Integer> selections = item.getSelections() == null ? new ArrayList<Integer>() : item.getSelections();
        // Right means the same options, in any order.
        boolean right = answers.size() == selections.size() && answers.containsAll(selections);
        TextView resultTextView = (TextView) findViewById(R.id.option_test_result_textview);
        // With answers [1, 3], the selections [3, 1] give the right text, [3] gives wrong (size
        // differs), and [1, 2] gives wrong (2 is not an answer).
        resultTextView.setText(right ? R.string.course_learn_option_test_answer_right : R.string.course_learn_option_test_answer_wrong);
        resultTextView.setTextColor(right ? StyleUtil.getLearnPageCorrectTextColor() : StyleUtil.getLearnPageWrongTextColor());

        LinearLayout answerLayout = (LinearLayout) findViewById(R.id.option_test_answer_layout);
        answerLayout.addView(newTextView(item.getQuestion(), StyleUtil.getLearnPageTextColor()));
        ArrayList<String> options = item.getOptions() == null ? new ArrayList<String>() : item.getOptions();
        for (int i = 0; i < options.size(); i++) {
            int color = StyleUtil.getLearnPageTextColor();
            // The answer color wins over the wrong-pick color, so a missed answer still shows as
            // correct. With answers [0] and selections [2], option 0 is correct-colored, option 2
            // wrong-colored and the rest plain.
            if (answers.contains(i)) {
                color = StyleUtil.getLearnPageCorrectTextColor();
            } else if (selections.contains(i)) {
                color = StyleUtil.getLearnPageWrongTextColor();
            }
            TextView optionTextView = newTextView(options.get(i), color);
            optionTextView.setBackgroundResource(R.drawable.course_learn_option_background);
            // The selected state marks the user's picks apart from the color, so a correct pick is
            // both selected and correct-colored.
            optionTextView.setSelected(selections.contains(i));
            answerLayout.addView(optionTextView);
        }
        // Feedback is added only when it is non-null and non-empty.
        if (item.getFeedback() != null && item.getFeedback().length() > 0) {
            answerLayout.addView(newTextView(item.getFeedback(), StyleUtil.getLearnPageTextColor()));
        }

        Button continueButton = (Button) findViewById(R.id.option_test_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves the result at Activity's default RESULT_CANCELED, so only this
                // button tells the caller to move on.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Builds one full-width row with the learn-page margins, padding, line spacing, text size in
     * sp, and the given color; null text is shown as empty.
     */
    private TextView newTextView(String text, int color) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are set on the sides and bottom only, so rows are spaced by the bottom margin
        // alone.
        param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
        textView.setLayoutParams(param);
        textView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),
                StyleUtil.getLearnPageSpacing());
        textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        textView.setTextColor(color);
        textView.setText(text == null ? "" : text);
        return textView;
    }
}
