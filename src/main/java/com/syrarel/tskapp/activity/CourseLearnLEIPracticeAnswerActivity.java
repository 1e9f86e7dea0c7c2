/*
 * Shows the graded answers for one LEI practice item after it has been submitted. onCreate finds
 * the course, lesson, section and page from intent positions and scores the item's questions. It
 * writes the integer score into both the record tree and the study-record tree held by
 * RecordManager, then hosts a practice content view in answer mode. Zip courses score by the share
 * of questions whose selection list equals the answer list; other courses sum the scores of
 * correct subquestions and also store each subquestion's chosen answer. Audio clips in the view
 * play through one MediaPlayer field, which startAudioPlaying creates, stopAudioPlaying releases
 * and onPause stops.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.RecordManager;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIPracticeQuestion;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Course;
import com.syrarel.tskapp.record.model.Page;
import com.syrarel.tskapp.record.model.Question;
import com.syrarel.tskapp.record.model.Section;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.CourseLearnPageLEIPracticeItemContentView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CourseLearnLEIPracticeAnswerActivity extends BaseActivity {

    private TextView                           mHeadTextView;
    private TextView                           mTitleTextView;

    private StoreCourse                        mStoreCourse;      // 课程对象
    private Lesson                             mLesson;           // 课时对象
    private ArrayList<LessonSection>           mLessonSections;   // 章节对象
    private LessonSection                      mLessonSection;    // 页面对象
    private LessonLEIPracticeItem              mLessonLEIPracticeItem;

    /**
     * Positions read from the intent in onCreate; each defaults to -1 when its extra is missing.
     */
    private int                                mStoreCoursePosition;
    private int                                mLessonPosition;
    private int                                mSectionPostion;
    private int                                mItemPosition;
    private int                                mPageIndex;

    /**
     * Non-null from its creation in startAudioPlaying until stopAudioPlaying releases it, and it
     * stays non-null while preparing even though isPlaying is then false.
     */
    private MediaPlayer                        mAudioPlayer;
    /**
     * Icon of the clip now playing, taken from the clicked view's tag; it is compared by reference
     * to tell a repeat click on the same clip from a click on another clip.
     */
    private ImageView                          mAudioPlayingView;

    private ScrollView                         mLearnTestAnswerScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.courselearnleipracticeansweractivity);

        // 初始化Activity相关数据
        Intent intent = getIntent();
        mStoreCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
        mLessonPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT, -1);
        mSectionPostion = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);
        mPageIndex = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT, -1);

        mItemPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT, -1);

        // The course is looked up by its position in the user's course list, then the lesson by
        // its index within that course.
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
        mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
        mLessonSections = mLesson.getSections();
        // Non-zip courses nest pages inside sections, so the page is found by section index and
        // then page index; zip courses index the section list itself with the page position.
        if (!(mStoreCourse.isZipCourse())) {
            mLessonSection = mLessonSections.get(mSectionPostion).getPages().get(mPageIndex);
        } else {
            mLessonSection = mLessonSections.get(mPageIndex);
        }
        // Marks the page as submitted before any scoring runs.
        mLessonSection.setSubmited(true);
        // The item at mItemPosition must be an LEI practice item, or this cast throws
        // ClassCastException.
        mLessonLEIPracticeItem = (LessonLEIPracticeItem) mLessonSection.getItems().get(mItemPosition);

        mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
        mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
        mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
        mTitleTextView.setText(R.string.course_learn_lei_practice_answer_activity_title);

        // 初始化UI
        mLearnTestAnswerScrollView = (ScrollView) findViewById(R.id.course_learn_lei_practice_answer_scrollview);
        TextView scoreTextView = (TextView) findViewById(R.id.practice_score_textview);

        List<LessonLEIPracticeQuestion> practiceItems = mLessonLEIPracticeItem.getQuestions();
        // Runs before the record lookups below; every get in those chains is dereferenced, so
        // entries for these ids must exist by then.
        RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), Integer.valueOf(mLesson.getId()), mLessonSections.get(mSectionPostion).getId(), mLessonSection.getId());
        float score = 0;
        if (mStoreCourse.isZipCourse()) {
            int answer = 0;
            // Zip scoring counts a question only if its selection list equals its answer list in
            // both order and content, e.g. 3 matching out of 4 gives 3/4*100 = 75.
            for (int i = 0; i < practiceItems.size(); i++) {
                if (practiceItems.get(i).getAnswers().equals(practiceItems.get(i).getSelections())) {
                    answer++;
                }
            }
            // The zero branch also keeps an empty question list from computing 0/0, so that case
            // scores 0.
            if (answer == 0) {
                score = 0;
            } else {
                score = ((float) answer / (float) practiceItems.size()) * 100;
            }
        } else {
            // 非ZIP课程计算分数
            for (int i = 0; i < practiceItems.size(); i++) {
                LessonLEIPracticeQuestion practiceQuestion = practiceItems.get(i);
                // Only subquestions are graded and recorded; a top-level question with a null
                // subquestion list adds nothing.
                if (practiceQuestion.getSubQuestionList() != null) {
                    for (int j = 0; j < practiceQuestion.getSubQuestionList().size(); j++) {
                        LessonLEIPracticeQuestion subQuestion = practiceQuestion.getSubQuestionList().get(j);
                        Question recordQuestion = new Question();
                        // Equal sizes plus containsAll accept selections in any order, e.g.
                        // answers [A,C] and selections [C,A] earn the full subquestion score; a
                        // partial choice such as [A] earns 0 and does not set the record score.
                        if (subQuestion.getAnswers().size() == subQuestion.getSelections().size() && subQuestion.getAnswers().containsAll(subQuestion.getSelections())) {
                            score = score + subQuestion.getScore();

                            recordQuestion.setQuestioniScore(subQuestion.getScore());
                        }
                        // Selections are joined with a comma after each one, so [A,C] becomes
                        // "A,C," before the last comma is cut; no selections leaves an empty
                        // string.
                        String myAnswer = "";
                        for (int k = 0; k < subQuestion.getSelections().size(); k++) {
                            myAnswer += subQuestion.getSelections().get(k) + ",";
                        }
                        recordQuestion.setQuestionID(subQuestion.getID());
                        // 去掉末尾的逗号
                        recordQuestion.setAnswer(myAnswer.isEmpty() ? myAnswer : myAnswer.substring(0, myAnswer.length() - 1));
                        // The subquestion's record is put under its ID in the study-record page,
                        // replacing any earlier entry with the same ID.
                        RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(Integer.valueOf(mLesson.getId())).getSections()
                                .get(mLessonSections.get(mSectionPostion).getId()).getPages().get(mLessonSection.getId()).getQuestions()
                                .put(subQuestion.getID(), recordQuestion);
                    }
                }
            }
        }
        // The same score goes to the section and the page in the record tree, and again in the
        // study-record tree; the int cast truncates, so 66.67 is stored as 66.
        RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(Integer.valueOf(mLesson.getId())).getSections().get(mLessonSections.get(mSectionPostion).getId())
                .setSectionScore(((int) score));
        RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(Integer.valueOf(mLesson.getId())).getSections().get(mLessonSections.get(mSectionPostion).getId())
                .getPages().get(mLessonSection.getId()).setScore((int) score);
        RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(Integer.valueOf(mLesson.getId())).getSections().get(mLessonSections.get(mSectionPostion).getId())
                .setSectionScore(((int) score));
        RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(Integer.valueOf(mLesson.getId())).getSections().get(mLessonSections.get(mSectionPostion).getId())
                .getPages().get(mLessonSection.getId()).setScore((int) score);

        // The section model keeps the float score, while the label below rounds it, e.g. 66.67
        // shows as 67.
        mLessonSection.setmScore(score);
        scoreTextView.setText(String.format(getResources().getString(R.string.course_learn_page_practice_score), Math.round(score)));

        // The content view fills the scroll view and is then given the item to render.
        CourseLearnPageLEIPracticeItemContentView practiceView = new CourseLearnPageLEIPracticeItemContentView(this);
        LinearLayout.LayoutParams practiceViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        practiceView.setLayoutParams(practiceViewParam);
        mLearnTestAnswerScrollView.addView(practiceView);

        // 显示页面
        boolean isShowAnswer = true;

        // Passing true makes the view render the item with its answers shown.
        practiceView.setLessonLEIPracticeItem(mLessonLEIPracticeItem, isShowAnswer);
        practiceView.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {

            @Override
            public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView practiceView, View view) {
                // A click on the playing clip's own icon stops it, and a click on another clip
                // stops the current one and starts the new one. While a clip is still preparing,
                // isPlaying is false, so the click reaches startAudioPlaying, which does nothing
                // because a player already exists.
                if (isAudioPlaying()) {
                    if (mAudioPlayingView != view.getTag(R.id.lei_practice_audio_tag_imageview)) {
                        stopAudioPlaying();
                        startAudioPlaying(view);
                    } else {
                        stopAudioPlaying();
                    }
                } else {
                    startAudioPlaying(view);
                }
            }

            // The submit callbacks are left empty; this screen only displays an item that has
            // already been graded.
            @Override
            public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView practiceView) {
            }

            @Override
            public void onSubmit(ArrayList<Question> recordQuestions) {
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a clip that is actually playing is stopped when the activity leaves the foreground.
        if (isAudioPlaying()) {
            stopAudioPlaying();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    // Private Methods
    private void startAudioPlaying(View view) {
        // A clip starts only when no player exists; otherwise the call does nothing.
        if (mAudioPlayer == null) { // 开始播放语音
            // 获取View参数
            int questionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_question);
            int optionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_option);
            mAudioPlayingView = (ImageView) view.getTag(R.id.lei_practice_audio_tag_imageview);
            // 开始播放
            mAudioPlayer = new MediaPlayer();
            FileInputStream fis = null;
            // The player keeps its own copy of the descriptor, so the stream is closed once it is
            // set. On any failure the stream is closed and the player reference cleared, so the
            // prepare step below is skipped.
            try {
                ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = mLessonLEIPracticeItem.getQuestions();
                LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);
                ArrayList<String> lessonLEIPracticeAudios = lessonLEIPracticeQuestion.getAudios();
                // The audio path is picked by option index within the question's audio list, so
                // both indexes must be in range for get to succeed.
                String audio = lessonLEIPracticeAudios.get(optionIndex);
                fis = new FileInputStream(audio);
                mAudioPlayer.setDataSource(fis.getFD());
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                mAudioPlayer = null;
            }

            // Preparing asynchronously keeps the UI thread free; playback begins in onPrepared,
            // which also swaps the icon to the stop image.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mAudioPlayer.start();
                        mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);
                    }
                });

                // When a clip ends, the player is released and the icon reset, so the next click
                // starts a fresh player.
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAudioPlaying();
                    }

                });
            }
        }
    }

    /**
     * Releases the player if one exists and resets the current icon to the play image;
     * mAudioPlayingView must be non-null when this runs.
     */
    private void stopAudioPlaying() {
        if (mAudioPlayer != null) { // 停止播放语音
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
        mAudioPlayingView = null;
    }

    private boolean isAudioPlaying() {
        // No player counts as not playing, which includes the state after a release.
        return (mAudioPlayer != null) ? mAudioPlayer.isPlaying() : false;
    }

}
