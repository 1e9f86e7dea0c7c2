/*
 * Shows the transcript text passed in the intent in a highlight-capable text view, with a header
 * that has a back button closing the screen.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.StyleUtil;
import com.syrarel.tskapp.view.GenericHeaderView;
import com.syrarel.tskapp.view.HightlightTextView;

/**
 * Shows the transcript of a lesson video, styled like learn pages. The caller also passes the
 * page's position extras; only the text extra is read.
 */
public class CourseLearnTranscriptActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearntranscriptactivity);

        Intent intent = getIntent();
        // The extra is null when the caller did not set it, and the text view then shows an empty
        // string.
        String content = intent.getStringExtra(IntentExtraKeys.COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING);

        GenericHeaderView genericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        genericHeaderView.setTitle(getResources().getString(R.string.course_learn_transcript_activity_title));
        genericHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        HightlightTextView transcriptTextView = (HightlightTextView) findViewById(R.id.course_learn_transcript_textview);
        // Line spacing is added on top of a multiplier of 1, and size, color and spacing come from
        // StyleUtil so the transcript matches the learn pages.
        transcriptTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1);
        transcriptTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        transcriptTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        transcriptTextView.setText(content == null ? "" : content);
    }
}
