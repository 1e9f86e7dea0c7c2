/*
 * Shows the current course's learning objective, split into a title and a bulleted detail list,
 * both styled with the shared learn-page text settings from StyleUtil. onCreate reads the course
 * position from the intent, fetches the course, and then divides the objective text at its first
 * bullet character.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.StyleUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

public class CourseLearnObjectiveActivity extends BaseActivity {
    // UI控件变量
    private GenericHeaderView mGenericHeaderView;
    private TextView       mObjectiveTitleTextView;
    private TextView       mObjectiveDetailTextView;

    // Activity之间传入参数
    private int            mStoreCoursePosition;

    // 缓存课程数据
    private StoreCourse    mStoreCourse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearnobjectiveactivity);

        // 初始化Activity相关数据
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing.
        mStoreCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

        // 初始化UI
        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);

        mGenericHeaderView.setTitle(getResources().getString(R.string.course_learn_objective_activity_title));

        mObjectiveTitleTextView = (TextView) findViewById(R.id.course_learn_objective_title_textview);
        mObjectiveDetailTextView = (TextView) findViewById(R.id.course_learn_objective_detail_textview);

        // The line spacing is added to the normal line height with a multiplier of 1, and the size
        // is given in sp so it follows the user's font scale.
        mObjectiveTitleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
        mObjectiveTitleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        mObjectiveTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

        mObjectiveDetailTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
        mObjectiveDetailTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        mObjectiveDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());

        // 显示数据
        String objectiveTitleString = mStoreCourse.getCourse().getObjective();
        // A null objective is treated as empty, which gives a blank title and a blank detail.
        if (objectiveTitleString == null) {
            objectiveTitleString = "";
        }
        String objectiveDetailString = "";
        // Text before the first bullet becomes the title and the rest becomes the detail; with no
        // bullet, the whole text is the title.
        int objectiveDetailPos = objectiveTitleString.indexOf("•");
        if (objectiveDetailPos >= 0) {
            objectiveDetailString = objectiveTitleString.substring(objectiveDetailPos);
            objectiveTitleString = objectiveTitleString.substring(0, objectiveDetailPos);
        }

        // Each bullet is put on its own line with a space after it, and trim drops the leading
        // newline, e.g. "Goals•read•write" gives the title "Goals" and the detail "• read" and "•
        // write" on two lines.
        objectiveDetailString = objectiveDetailString.replace("•", "\n• ").trim();

        mObjectiveTitleTextView.setText(objectiveTitleString);
        mObjectiveDetailTextView.setText(objectiveDetailString);
    }

}
