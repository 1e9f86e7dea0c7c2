/*
 * Builds, in code, the views for one lesson practice item inside a vertical LinearLayout and
 * handles the answering that happens in them. setLessonLEIPracticeItem picks one of two modes.
 * When the item has tsk questions, it lays out big questions with their sub-questions as lettered
 * choice rows, true/false rows, a text box or ordering chips, under a submit button that runs
 * showAnswer; showAnswer reads the answers back from the view tree by child position, marks them,
 * adds right-answer and analysis rows, and passes record questions to the callback's onSubmit.
 * Otherwise it lays out practice questions with text, paired image or audio options, and
 * OnOptionClickListener writes each pick into that question's selections. The current item and the
 * per-question lists of option views are the state these paths share.
 */
package com.syrarel.tskapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIPracticeQuestion;
import com.syrarel.tskapp.model.Question;
import com.syrarel.tskapp.model.QuestionItem;
import com.syrarel.tskapp.util.HtmlHelper;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.util.NumberToChinese;
import com.syrarel.tskapp.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Children are only ever appended with addView and never removed in this class. showAnswer maps
 * child positions back to questions, so an item is expected to be set on a view that starts with
 * no children.
 */
public class CourseLearnPageLEIPracticeItemContentView extends LinearLayout {
	/**
	 * The item from the last setLessonLEIPracticeItem call. OnOptionClickListener reads its
	 * questions and showAnswer reads its tsk questions when they fire, so both act on whichever
	 * item is current at click time rather than the one they were built for.
	 */
	private LessonLEIPracticeItem mLessonLEIPracticeItem;
	/**
	 * One list of option views per question that has options, in the order built. Within a list, a
	 * view's position equals its option index: text and audio options add one view, and an image
	 * pair adds two. OnOptionClickListener relies on this when it clears previous picks.
	 */
	private ArrayList<ArrayList<View>> mCourseLearnPageLEIPracticeOptionItemViews;
	/**
	 * Maps an option index to its display letter: index 0 gives "A" and index 2 gives "C". With 26
	 * entries, any index of 26 or more throws ArrayIndexOutOfBoundsException wherever a letter is
	 * looked up, in building rows, in answer strings and in showAnswer.
	 */
	private static final String[] optionNumberCharacters = new String[] { "A", "B",
		"C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
		"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * The context handed to the constructor; every child view, layout parameter in dp and resource
	 * lookup in this class is built from it.
	 */
	private Context mContext;
	/**
	 * Null until a callback is set. Every call site checks for null, so without a callback the
	 * audio boxes and the practice-mode submit button do nothing; the tsk-mode submit still runs
	 * showAnswer but skips onSubmit.
	 */
	private CourseLearnPageLEIPracticeItemContentViewCallback mCourseLearnPageLEIPracticeItemContentViewCallback;
	
	/**
	 * Events this view reports to its owner. The owner plays audio and handles practice-mode
	 * submission itself; tsk-mode grading is done here and only its result is reported.
	 */
	public interface CourseLearnPageLEIPracticeItemContentViewCallback {
		/**
		 * audioView is the box that was tapped. Its tags under lei_practice_audio_tag_question and
		 * lei_practice_audio_tag_option hold indices, and the tag under
		 * lei_practice_audio_tag_imageview holds the play icon ImageView inside it.
		 */
		public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView v, View audioView);
		/**
		 * Fired by the practice-mode submit button. By then every pick is already stored in the
		 * questions' selections lists by OnOptionClickListener, so the receiver reads the answers
		 * from the item's model.
		 */
		public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView v);
		/**
		 * Fired at the end of showAnswer with one record per sub-question, in the order they
		 * appear on screen, each holding the question id, the answer string and, only for an exact
		 * match, the question's score.
		 */
		public void onSubmit(ArrayList<com.syrarel.tskapp.record.model.Question> questions);
	}
	
	/**
	 * Listeners read the field each time they fire, so a callback set after the views are built
	 * still receives their events.
	 */
	public void setCourseLearnPageLEIPracticeItemContentViewCallback(CourseLearnPageLEIPracticeItemContentViewCallback callback) {
		mCourseLearnPageLEIPracticeItemContentViewCallback = callback;
	}
	
	/**
	 * Used when the view is inflated from XML. Both constructors set vertical orientation because
	 * every question, row and button is stacked top to bottom by addView.
	 */
	public CourseLearnPageLEIPracticeItemContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
		mContext = context;
	}

	public CourseLearnPageLEIPracticeItemContentView(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
		mContext = context;
	}

	/**
	 * Returns null until setLessonLEIPracticeItem has been called once.
	 */
	public LessonLEIPracticeItem getLessonLEIPracticeItem() {
		return mLessonLEIPracticeItem;
	}
	
	/**
	 * Builds all child views for the item. hasStartPractice is only read in practice mode: when
	 * true, options are shown with their saved selections but take no clicks, a result box follows
	 * each question, and the top divider and submit button are left out. In tsk mode it is
	 * ignored.
	 */
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	public void setLessonLEIPracticeItem(LessonLEIPracticeItem lessonLEIPracticeItem, boolean hasStartPractice) {
		mLessonLEIPracticeItem = lessonLEIPracticeItem;
		
		// The option view index is created on the first call and cleared on later ones, so lists
		// from an earlier item can't be matched against new views. The earlier item's child views
		// are not removed here.
		if (mCourseLearnPageLEIPracticeOptionItemViews == null) {
			mCourseLearnPageLEIPracticeOptionItemViews = new ArrayList<ArrayList<View>>();
		} else {
			mCourseLearnPageLEIPracticeOptionItemViews.clear();
		}
		// Both getTskQuestions() and getQuestions() are dereferenced here, so neither may be null.
		// When both are empty the method returns with the index cleared and no views added.
		if(lessonLEIPracticeItem.getTskQuestions().size() == 0 && lessonLEIPracticeItem.getQuestions().size()==0){
			return ;
		}
		// Tsk mode wins whenever the tsk list has entries; the practice questions list is then
		// ignored even if it has entries too.
		if(lessonLEIPracticeItem.getTskQuestions()!=null&&lessonLEIPracticeItem.getTskQuestions().size()>0){
			
			//主问题
			ArrayList<Question> questions = lessonLEIPracticeItem.getTskQuestions();
			for(int i = 0; i < questions.size(); i++){
				Question bigQuestin = questions.get(i);
				// One vertical layout per big question, added directly to this view in list order.
				// showAnswer treats this view's child i as tsk question i, so these layouts must
				// be this view's first children.
				LinearLayout bigQuestionLayout = new LinearLayout(mContext);
				bigQuestionLayout.setOrientation(LinearLayout.VERTICAL);
				addView(bigQuestionLayout);
				
				TextView bigQuestionTitleTextView = new TextView(mContext);
				bigQuestionTitleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
				bigQuestionTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
				bigQuestionTitleTextView.setLayoutParams(questionTextViewlayoutParam);
				bigQuestionTitleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				bigQuestionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
				bigQuestionTitleTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
				// Question content is HTML and is turned into styled text by HtmlHelper.fromHtml;
				// the sub-question titles and choice rows below do the same.
				bigQuestionTitleTextView.setText(HtmlHelper.fromHtml(bigQuestin.getContent()));
				bigQuestionLayout.addView(bigQuestionTitleTextView);
				
				//小问题
				if(bigQuestin.getChildQuestions()!=null&&bigQuestin.getChildQuestions().size()>0){
					ArrayList<Question> subQuestions = bigQuestin.getChildQuestions();
					for(int j = 0; j < subQuestions.size(); j++){
						// Each sub-question layout holds its title as child 0 followed by the
						// answer widgets. showAnswer finds answers by these positions: the text
						// box at child 1, choice rows as LinearLayout children, and the ordering
						// slot row as the second-to-last child.
						LinearLayout subQuestionLayout = new LinearLayout(mContext);
						subQuestionLayout.setOrientation(LinearLayout.VERTICAL);
						subQuestionLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
						bigQuestionLayout.addView(subQuestionLayout);
						final Question subQuestion = subQuestions.get(j);
						//更改背景颜色
						TextView subQuestionTitleTextView = new TextView(mContext);
						subQuestionTitleTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
						subQuestionTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						questionTextViewlayoutParam.setMargins(MetrisUtil.dip2Pixel(mContext, -1), MetrisUtil.dip2Pixel(mContext, 15), MetrisUtil.dip2Pixel(mContext, -1), 0);
						subQuestionTitleTextView.setLayoutParams(questionTextViewlayoutParam);
						subQuestionTitleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
						subQuestionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
						subQuestionTitleTextView.setBackgroundResource(R.drawable.question_title_xuxian_bg);
						subQuestionTitleTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
						subQuestionTitleTextView.setText(HtmlHelper.fromHtml(subQuestion.getContent()));
						subQuestionLayout.addView(subQuestionTitleTextView);
						
						// Types 1 and 2 get one horizontal row per item, each wrapping exactly one
						// selectable TextView as child 0; the click handler and showAnswer both
						// reach the option through getChildAt(0) of each row.
						if(subQuestion.getType()==1 ||subQuestion.getType()==2){
							final ArrayList<QuestionItem> items = subQuestion.getItems();
							if(items != null&&items.size()>0){
								for(int k = 0; k < items.size(); k++) {
									LinearLayout listLayout = new LinearLayout(mContext);
									listLayout.setOrientation(LinearLayout.HORIZONTAL);
									listLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
									subQuestionLayout.addView(listLayout);
									
									TextView listTextView = new TextView(mContext);
									listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
									// Item k is shown as its letter, two spaces and the item text,
									// parsed as HTML; for example, the third item with text
									// "apple" reads "C.  apple".
									listTextView.setText(HtmlHelper.fromHtml(String.format("%s.  %s", optionNumberCharacters[k],items.get(k).getItemText())));
									listTextView.setTextColor(StyleUtil.getLearnPageTextColor());
									listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT );
									
									LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
									listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2), 0, 0);
									listTextViewLayoutParam.weight = 1;
									listTextView.setLayoutParams(listTextViewLayoutParam);
									listTextView.setBackgroundResource(R.drawable.question_item_bg_selector);
									listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
									// The tag holds the item index. showAnswer instead uses the
									// row's position under the sub-question layout, which is the
									// same index plus one because the title comes first.
									listTextView.setTag(k);
									listTextView.setClickable(true);
									listTextView.setSelected(false);
									listTextView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// v sits in listLayout, which sits in the sub-question
											// layout, so two steps up reaches the layout that
											// holds every row of this one question and no other.
											LinearLayout parent = (LinearLayout)v.getParent().getParent();
											v.setSelected(!v.isSelected());
											
											// The right answer decides single or multiple choice:
											// split on ';', "A;C" gives two parts and leaves every
											// pick as a plain toggle, while "B" gives one part and
											// the loop below unselects the other rows. Because v
											// was toggled first, tapping the picked option in
											// single mode leaves none picked.
											if(subQuestion.getRightAnswer().split(";").length>1){
												//多选
												return;
											}else{
												for(int k=0;k<parent.getChildCount();k++){
													// The title TextView is not a LinearLayout, so only
													// the option rows are visited, each through its
													// single child.
													if(parent.getChildAt(k) instanceof LinearLayout){
														if(((LinearLayout)parent.getChildAt(k)).getChildAt(0)!=v){
															((LinearLayout)parent.getChildAt(k)).getChildAt(0).setSelected(false);
														}
													}
												}
											}
										}
									});
									listLayout.addView(listTextView);
								}
							}
						}else if(subQuestion.getType()==4){
							// True/false always has exactly two rows: A is 正确 and B is 错误.
							// showAnswer turns row 1 into "true" and row 2 into "false", the same
							// strings showAnswer looks for in the right answer.
							for(int k = 0; k < 2; k++) {
								// Each true/false row has the same shape as a choice row: a
								// horizontal layout holding one selectable TextView at child 0.
								LinearLayout listLayout = new LinearLayout(mContext);
								listLayout.setOrientation(LinearLayout.HORIZONTAL);
								listLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
								subQuestionLayout.addView(listLayout);
								
								TextView listTextView = new TextView(mContext);
								listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
								listTextView.setText(HtmlHelper.fromHtml(String.format("%s.  %s", optionNumberCharacters[k],k==0?"正确":"错误")));
								listTextView.setTextColor(StyleUtil.getLearnPageTextColor());
								listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
								listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT );
								
								LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
								listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2), 0, 0);
								listTextViewLayoutParam.weight = 1;
								listTextView.setLayoutParams(listTextViewLayoutParam);
								listTextView.setBackgroundResource(R.drawable.question_item_bg_selector);
								listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
								listTextView.setTag(k);
								listTextView.setClickable(true);
								listTextView.setSelected(false);
								listTextView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Same rule as the choice rows: the right answer, split on
										// ';', decides whether other rows are unselected. A right
										// answer of "true" or "false" has one part, so picking one
										// row clears the other.
										LinearLayout parent = (LinearLayout)v.getParent().getParent();
										v.setSelected(!v.isSelected());
										if(subQuestion.getRightAnswer().split(";").length>1){
											//多选
											return;
										}else{
											for(int k=0;k<parent.getChildCount();k++){
												if(parent.getChildAt(k) instanceof LinearLayout){
													if(((LinearLayout)parent.getChildAt(k)).getChildAt(0)!=v){
														((LinearLayout)parent.getChildAt(k)).getChildAt(0).setSelected(false);
													}
												}
											}
										}
									}
								});
								listLayout.addView(listTextView);
							}
						}else if(subQuestion.getType()==3||subQuestion.getType()==5){
							//填空题
							final EditText answerEditText = new EditText(mContext);
							// Types 3 and 5 get a single EditText placed right after the title, so
							// it is child 1; showAnswer casts child 1 to EditText and takes its
							// text as the answer.
							LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
							listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), MetrisUtil.dip2Pixel(mContext, 10), StyleUtil.getLearnPageMargin(), 0);
							answerEditText.setLayoutParams(listTextViewLayoutParam);
							// At least 80dp tall so there is room for more than one line of text.
							answerEditText.setMinHeight(MetrisUtil.dip2Pixel(mContext, 80));
							answerEditText.setHint("在此输入答案...");
							answerEditText.setHintTextColor(Color.rgb(145, 145, 145));
							subQuestionLayout.addView(answerEditText);
						}else if(subQuestion.getType()==12){
							//排序题
							final LinearLayout mWaitAnswerLayout;
							// Both row layouts are final so the anonymous chip and slot listeners
							// below can reach them.
							final LinearLayout mWaitSelectAnswerLayout;
							final ArrayList<QuestionItem> items = subQuestion.getItems();
							if(items!=null&&items.size()>0){
								
								//先列出各选项内容
								for(int k = 0; k < items.size(); k++) {
									// Item texts come first as plain rows with no selector
									// background and no click listener; they only show what each
									// chip letter refers to.
									LinearLayout listLayout = new LinearLayout(mContext);
									listLayout.setOrientation(LinearLayout.HORIZONTAL);
									listLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
									subQuestionLayout.addView(listLayout);
									
									TextView listTextView = new TextView(mContext);
									listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
									listTextView.setText(HtmlHelper.fromHtml(String.format("%s.  %s", optionNumberCharacters[k],items.get(k).getItemText())));
									listTextView.setTextColor(StyleUtil.getLearnPageTextColor());
									listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT );
									
									LinearLayout.LayoutParams listTextViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
									listTextViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 2), 0, 0);
									listTextViewLayoutParam.weight = 1;
									listTextView.setLayoutParams(listTextViewLayoutParam);
									listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
									listTextView.setTag(k);
									listLayout.addView(listTextView);
								}
								
								// One layout parameter object shared by every chip and every slot:
								// 50dp wide and the full 50dp height of their rows.
								LinearLayout.LayoutParams choiceItemParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 50), LayoutParams.MATCH_PARENT);

								LinearLayout.LayoutParams p;
								
								// The chip row is as wide as its content, 50dp tall, centred, with
								// 10dp above and below.
								p= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 50));
									
								p.gravity = Gravity.CENTER_HORIZONTAL;
								p.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
								p.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
								mWaitSelectAnswerLayout = new LinearLayout(mContext);
								mWaitSelectAnswerLayout.setLayoutParams(p);
								mWaitSelectAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);									
								
								mWaitAnswerLayout = new LinearLayout(mContext);
								p= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MetrisUtil.dip2Pixel(mContext, 50));
								p.gravity = Gravity.CENTER_HORIZONTAL;
								mWaitAnswerLayout.setLayoutParams(p);
								mWaitAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);									
																	
																
								// The slot row is added before the chip row, so slots appear above
								// chips. showAnswer finds the slot row as the second-to-last
								// child, so nothing may be appended to this layout after these two
								// during building.
								subQuestionLayout.addView(mWaitAnswerLayout);
								subQuestionLayout.addView(mWaitSelectAnswerLayout);
								
								for(int k = 0; k < items.size(); k++){
									//把待选区先整出来
									final TestTextView chipTextView = new TestTextView(mContext);
									// Chip k shows letter k and carries tag k, the item index that
									// a slot copies when the chip is placed.
									chipTextView.setLayoutParams(choiceItemParam);
									chipTextView.setBackgroundResource(R.drawable.juxing_seleted);
									chipTextView.setTextColor(getResources().getColor(R.color.white));
									chipTextView.setText(optionNumberCharacters[k]);		
									chipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
									chipTextView.setGravity(Gravity.CENTER);
									chipTextView.setTag(k);												
									mWaitSelectAnswerLayout.addView(chipTextView);
									// Tapping a chip moves its letter into the first empty slot
									// and greys the chip out.
									chipTextView.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// A chip whose background id reads as
											// question_choose_item_bg_color was already placed and
											// is ignored, so each chip can fill at most one slot
											// until its slot is emptied again.
											if (((TestTextView) v).getBackgroundID() != R.color.question_choose_item_bg_color) {
												TextView tv = null;
												//待选区选择了一项
												int j = 0;
												// Slots sit at even child positions 0, 2, 4 with
												// dashes between them, so j * 2 visits slot j. The
												// first slot with empty text becomes the target.
												for (j = 0; j < items.size(); j++) {
													if (((TextView) mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
														tv = (TextView) mWaitAnswerLayout.getChildAt(j * 2);
														break;
													}
												}
												// If every slot is full, tv stays null and the tap
												// does nothing. For example, with three items and
												// all slots empty, tapping chip C sets slot 0 to "C"
												// with tag 2 and greys chip C.
												if (tv != null) {
													tv.setTag(v.getTag());
													tv.setText(((TextView) v).getText());
													tv.setBackgroundResource(R.drawable.juxing_seleted);
													tv.setTextColor(getResources().getColor(R.color.white));
													((TextView) v).setBackgroundResource(R.color.question_choose_item_bg_color);//被选过的，要显示已选过但是是灰色的
													
													// The next empty slot gets the dashed background,
													// marking where the next chip will go; when no slot
													// is left empty, no slot gets it.
													for (j = 0; j < items.size(); j++) {
														if (((TextView) mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
															((TextView) mWaitAnswerLayout.getChildAt(j * 2)).setBackgroundResource(R.drawable.juxing_xuxian_normal);
															break;
														}
													}
												}
											
											}
										}
									});
									
									// A 5dp spacer follows every chip except the last, so chip k
									// sits at child 2k of the chip row; the slot click handler
									// relies on this.
									if(k!=items.size()-1){
										//添加分割控制
										View view = new View(mContext);
										view.setLayoutParams(new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 5), LayoutParams.MATCH_PARENT));
										mWaitSelectAnswerLayout.addView(view);
									}									
									//然后把答案列表整了出来
									TextView slotTextView = new TextView(mContext);
									// Slots share the chips' size. The first slot starts with the
									// dashed background because it is the first target, and the
									// others start plain.
									slotTextView.setLayoutParams(choiceItemParam);
									slotTextView.setGravity(Gravity.CENTER);
									if (k == 0) {
										slotTextView.setBackgroundResource(R.drawable.juxing_xuxian_normal);
									} else {
										slotTextView.setBackgroundResource(R.drawable.juxing_normal);
									}
									slotTextView.setTextColor(getResources().getColor(R.color.black_color));
									
									mWaitAnswerLayout.addView(slotTextView);
									// Tapping a filled slot empties it and gives its letter back
									// to the chip row.
									slotTextView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											String value = ((TextView) v).getText().toString();
											int tempIndex = -1;
											// The slot's letter gives the chip's child position,
											// which is twice the letter's index: A is 0, B is 2, C
											// is 4. Only A to G are mapped here; an empty slot
											// reads "" and leaves tempIndex at -1, so that tap
											// does nothing.
											if (value.equalsIgnoreCase("A")) {
												tempIndex = 0;
											} else if (value.equalsIgnoreCase("B")) {
												tempIndex = 2;
											} else if (value.equalsIgnoreCase("C")) {
												tempIndex = 4;
											} else if (value.equalsIgnoreCase("D")) {
												tempIndex = 6;
											} else if (value.equalsIgnoreCase("E")) {
												tempIndex = 8;
											} else if (value.equalsIgnoreCase("F")) {
												tempIndex = 10;
											} else if (value.equalsIgnoreCase("G")) {
												tempIndex = 12;
											}
											if (tempIndex != -1) {
												// Restoring the chip's normal background and white
												// text lets it be placed again.
												mWaitSelectAnswerLayout.getChildAt(tempIndex).setBackgroundResource(R.drawable.juxing_seleted);
												((TextView) mWaitSelectAnswerLayout.getChildAt(tempIndex)).setTextColor(getResources().getColor(R.color.white));

												((TextView) v).setText("");																							
												// With the tag cleared, showAnswer skips this slot
												// when it builds the answer.
												v.setTag(null);
												((TextView) v).setBackgroundResource(R.drawable.juxing_normal);
												// Restyles every slot: the first empty one gets the
												// dashed background and the flag stops later empty
												// ones from getting it. For example, after emptying
												// the middle of "A", "B", "C" the slots read filled,
												// dashed, filled.
												boolean flag = false;
												for (int j = 0; j < items.size(); j++) {													
													if(!flag && ((TextView) mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
															((TextView) mWaitAnswerLayout.getChildAt(j * 2)).setBackgroundResource(R.drawable.juxing_xuxian_normal);
															flag = true;														
														
													}else {
														TextView tv = (TextView) mWaitAnswerLayout.getChildAt(j * 2);
														if(tv.getText().toString().equals("")){
															tv.setBackgroundResource(R.drawable.juxing_normal);
														}else{
															tv.setBackgroundResource(R.drawable.juxing_seleted);
															tv.setTextColor(getResources().getColor(R.color.white));
														}
													}
												}
											}									
										}
									});
									// A 5dp dash follows every slot except the last, so slot k
									// sits at child 2k; showAnswer steps through the slot row two
									// children at a time for the same reason.
									if(k!=items.size()-1){
										//添加分割控制
										TextView dashTextView = new TextView( mContext);
										dashTextView.setLayoutParams(new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 5), LayoutParams.MATCH_PARENT));
										dashTextView.setText("—");
										dashTextView.setGravity(Gravity.CENTER);
										dashTextView.setTextColor(getResources().getColor(R.color.question_practice_blue_color));
										dashTextView.setGravity(Gravity.CENTER);
										mWaitAnswerLayout.addView( dashTextView);
									}
								}
							}			
						}
					}
				}
			}
			// Added after every big-question layout. The spacers are TextViews and the button is a
			// Button, not LinearLayouts, so showAnswer's scan of this view's children passes over
			// them.
			TextView spacingTextView = new TextView(mContext);
			LayoutParams spacingTextViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
			spacingTextView.setLayoutParams(spacingTextViewParam);
			addView(spacingTextView);
			
			Button submitButton = new Button(mContext);
			LayoutParams submitButtonLayoutParam = new LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
			submitButtonLayoutParam.gravity = Gravity.CENTER;
			submitButton.setLayoutParams(submitButtonLayoutParam);
			submitButton.setBackgroundResource(R.drawable.generic_button_background);
			submitButton.setText(R.string.course_learn_page_option_submit);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			submitButton.setTextColor(Color.WHITE);
			submitButton.setPadding(0, 0, 0, 0);
			// In tsk mode the button grades locally; showAnswer receives the button itself so it
			// can hide it afterwards.
			submitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAnswer(v);
				}
			});
			addView(submitButton);
			//把多余的空间占了，给人一种有空的感觉
			TextView spacingTextView2 = new TextView(mContext);
			LayoutParams spacingTextViewParam2 = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
			spacingTextView2.setLayoutParams(spacingTextViewParam2);
			addView(spacingTextView2);
		}else{
			// Practice mode: each question either has options of its own or holds sub-questions
			// with their own options.
			ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();

			// The top divider appears only before practice has started.
			if(!hasStartPractice){
				TextView dividerView = new TextView(mContext);
				LayoutParams dividerViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
				dividerView.setLayoutParams(dividerViewParam);
				dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
				addView(dividerView);
			}

			TextView spacingTextView = new TextView(mContext);
			LayoutParams spacingTextViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageMargin());
			spacingTextView.setLayoutParams(spacingTextViewParam);
			addView(spacingTextView);

			// Each top-level question gets its own list of option views, which joins the index
			// only if the question has options.
			for (int questionIndex = 0; questionIndex < lessonLEIPracticeQuestions.size(); questionIndex++) {
				
				ArrayList<View> courseLearnPageLEIPracticeOptionTextItemViews = new ArrayList<View>();
				LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);
				
				TextView questionTextView = new TextView(mContext);
				questionTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
				String question = lessonLEIPracticeQuestion.getQuestion();
				// Detects a number the question already carries: digits, then any single character
				// because the dot is not escaped, then one or more spaces, '|' or tabs. "2. Fill
				// in" and "2、 Fill in" both match; "Fill in" does not and gets a prefix below.
				Pattern pattern = Pattern.compile("^([0-9]+.[ |\t]+)");
				Matcher matcher = pattern.matcher(question);
				questionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				LayoutParams questionTextViewlayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				questionTextViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
				questionTextView.setLayoutParams(questionTextViewlayoutParam);
				questionTextView.setTextColor(StyleUtil.getLearnPageTextColor());
				questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
				questionTextView.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
				questionTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
				addView(questionTextView);
				
				// A null sub-question list means a plain question with its own options. Any
				// non-null list, even an empty one, takes the sub-question branch instead.
				if(lessonLEIPracticeQuestion.getSubQuestionList()==null){
					
					//选择题要显示在此处
					if(!matcher.find()){
						// The prefix uses the 1-based position, so the first question without a
						// number becomes "1. " followed by its text.
						question = String.format("%d. ", questionIndex + 1) + question;
					}
					questionTextView.setText(question);
					
					// The three lists are parallel and read by option position. At each position
					// text wins over image and image over audio; a position where all three are
					// empty gets an empty row and no option view.
					ArrayList<String> optionsList = lessonLEIPracticeQuestion.getOptions();
					ArrayList<String> imagesList = lessonLEIPracticeQuestion.getImages();
					ArrayList<String> audiosList = lessonLEIPracticeQuestion.getAudios();
					// Only questions with options get an entry in the option view index. A click
					// finds its question's entry by the option view it holds.
					if (optionsList != null && optionsList.size() > 0) {
						
						for (int optionsIndex = 0; optionsIndex < optionsList.size(); optionsIndex++) {
							LinearLayout listLayout = new LinearLayout(mContext);
							listLayout.setOrientation(LinearLayout.HORIZONTAL);
							
							LayoutParams listLayoutLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							// The first row gets no top margin; later rows get twice the page
							// spacing above them.
							if (optionsIndex == 0) {
								listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
							} else {
								listLayoutLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
							}
							listLayout.setLayoutParams(listLayoutLayoutParam);
							addView(listLayout);

							String optionText = optionsList.get(optionsIndex);
							// imagesList and audiosList are read at every option index here, so
							// both must be at least as long as optionsList. The sub-question
							// branch below falls back to "" instead.
							String optionImage = imagesList.get(optionsIndex);
							String optionAudio = audiosList.get(optionsIndex);
							
							if (optionText.length() > 0) {
								// Saved selections are restored as the selected state, so
								// rebuilding an item shows earlier picks and, with
								// hasStartPractice, shows the final picks. The == compares an
								// Integer with an int, which unboxes and compares the numbers.
								boolean selectionMatch = false;
								ArrayList<Integer> selectionsList = lessonLEIPracticeQuestion.getSelections();
								if (selectionsList != null) {
									for (Integer selection : selectionsList) {
										if (selection == optionsIndex) {
											selectionMatch = true;
											break;
										}
									}
								}

								TextView listTextView = new TextView(mContext);
								listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
								listTextView.setText(String.format("%s.  %s", optionNumberCharacters[optionsIndex], optionText));
								// A ColorStateList uses the first state set that matches, so
								// pressed, focused and selected take the selected color and the
								// empty set last serves as the default.
								ColorStateList colors = new ColorStateList(new int[][] {{ android.R.attr.state_pressed },
										{ android.R.attr.state_focused },{ android.R.attr.state_selected },
										new int[] {}},new int[] {StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageTextColor() });

								listTextView.setTextColor(colors);
								listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
								listTextView.setGravity(Gravity.CENTER_VERTICAL	| Gravity.LEFT);

								LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
								listTextView.setLayoutParams(listTextViewLayoutParam);
								listTextView.setBackgroundResource(R.drawable.course_learn_option_background);
								listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),StyleUtil.getLearnPageSpacing());
								// After practice has started the option keeps its saved selection
								// but gets no listener, so picks can no longer change.
								if (!hasStartPractice) {
									listTextView.setClickable(true);
									listTextView.setOnClickListener(new OnOptionClickListener(optionsIndex, questionIndex));
								}
								listTextView.setSelected(selectionMatch);
								listLayout.addView(listTextView);

								courseLearnPageLEIPracticeOptionTextItemViews.add(listTextView);
							} else if (optionImage.length() > 0) {
								// Image options are laid out two per row. single is true when the
								// image option is the last one, and then the second half is a
								// weight-1 placeholder so the lone image keeps half the width.
								// With three image options the rows hold A and B, then C and the
								// placeholder.
								boolean single = optionsIndex==optionsList.size()-1;
								for (int optionImageIndex = 0; optionImageIndex < 2; optionImageIndex++) {
									if (optionImageIndex == 1 && single) {
										View placeHolderView = new View(mContext);
										LayoutParams placeHolderViewParam = new LayoutParams(0, StyleUtil.getLearnPageSpacing());
										placeHolderViewParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
										placeHolderViewParam.weight = 1.0f;
										placeHolderView.setLayoutParams(placeHolderViewParam);
										listLayout.addView(placeHolderView);
									} else {
										boolean selectionMatch = false;
										ArrayList<Integer> selectionsList = lessonLEIPracticeQuestion.getSelections();
										if (selectionsList != null) {
											for (Integer selection : selectionsList) {
												// Selections store absolute option indices, so the
												// right half of a pair matches optionsIndex + 1.
												if (selection == optionsIndex + optionImageIndex) {
													selectionMatch = true;
													break;
												}
											}
										}
										
										// Reads imagesList at optionsIndex + 1 for the right half,
										// so imagesList must reach that index.
										// BitmapFactory.decodeFile returns null for a path it
										// can't decode, which leaves the image empty.
										String optionImage1 = imagesList.get(optionsIndex + optionImageIndex);
										LinearLayout optionImageLayout = new LinearLayout(mContext);
										optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
										LayoutParams optionImageLayoutParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
										if (optionImageIndex == 0) {
											optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
										} else {
											optionImageLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
										}
										optionImageLayoutParam.weight = 1.0f;
										optionImageLayout.setLayoutParams(optionImageLayoutParam);
										
										TextView listTextView = new TextView(mContext);
										LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
										listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
										listTextViewLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
										listTextView.setLayoutParams(listTextViewLayoutParam);
										listTextView.setText(String.format("%s.",optionNumberCharacters[optionsIndex + optionImageIndex]));
										ColorStateList colors = new ColorStateList(new int[][] {{ android.R.attr.state_pressed },
												{ android.R.attr.state_focused },{ android.R.attr.state_selected },
												new int[] {}},new int[] {StyleUtil.getLearnPageSelectedTextColor(),
												StyleUtil.getLearnPageSelectedTextColor(),
												StyleUtil.getLearnPageSelectedTextColor(),
												StyleUtil.getLearnPageTextColor() });
										listTextView.setTextColor(colors);
										listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
										listTextView.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
										optionImageLayout.addView(listTextView);
										
										RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
										LayoutParams listImageViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
										listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(),StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
										listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
										optionImageLayout.addView(listImageViewLayout);

										ImageView listImageView = new ImageView(mContext);
										RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 65),MetrisUtil.dip2Pixel(mContext, 65));
										listImageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
										listImageView.setLayoutParams(listImageViewParam);
										listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage1));
										listImageViewLayout.addView(listImageView);
										
										optionImageLayout.setBackgroundResource(R.drawable.course_learn_option_background);
										if (!hasStartPractice) {
											optionImageLayout.setClickable(true);
											// The listener gets the absolute option index, so the
											// right image of the first pair reports 1.
											optionImageLayout.setOnClickListener(new OnOptionClickListener(optionsIndex + optionImageIndex, questionIndex));
										}
										optionImageLayout.setSelected(selectionMatch);
										courseLearnPageLEIPracticeOptionTextItemViews.add(optionImageLayout);

										listLayout.addView(optionImageLayout);
									}
								}

								// The pair used two indices, so this skips the second. At index 0,
								// images 0 and 1 are drawn, this makes it 1, and the loop's own
								// increment moves on to 2.
								optionsIndex++;
							} else if (optionAudio.length() > 0) {
								// An audio option is a row with the letter, a play box and the row
								// itself acting as the selectable option.
								boolean selectionMatch = false;
								ArrayList<Integer> selectionsList = lessonLEIPracticeQuestion.getSelections();
								if (selectionsList != null) {
									for (Integer selection : selectionsList) {
										if (selection == optionsIndex) {
											selectionMatch = true;
											break;
										}
									}
								}

								TextView listTextView = new TextView(mContext);
								LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,MetrisUtil.dip2Pixel(mContext, 45));
								listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
								listTextView.setLayoutParams(listTextViewLayoutParam);
								listTextView.setText(String.format("%s.",	optionNumberCharacters[optionsIndex]));
								ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_pressed },
										{ android.R.attr.state_focused },{ android.R.attr.state_selected }, new int[] {} }, 
										new int[] {StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageSelectedTextColor(),
										StyleUtil.getLearnPageTextColor() });
								listTextView.setTextColor(colors);
								listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
								listTextView.setGravity(Gravity.CENTER_VERTICAL	| Gravity.LEFT);
								listLayout.addView(listTextView);
								
								// The play box takes the row's remaining width through weight 1,
								// inside margins of 30dp on the left and 90dp on the right.
								RelativeLayout listImageLayout = new RelativeLayout(mContext);
								LayoutParams listImageLayoutParam = new LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 35));
								listImageLayoutParam.setMargins(MetrisUtil.dip2Pixel(mContext, 30), 0, MetrisUtil.dip2Pixel(mContext, 90), 0);
								listImageLayoutParam.gravity = Gravity.CENTER;
								listImageLayoutParam.weight = 1.0f;
								listImageLayout.setLayoutParams(listImageLayoutParam);
								// The play box is clickable itself, so taps on it go to its own
								// listener and play audio, while taps elsewhere on the row go to
								// the row's option listener.
								listImageLayout.setClickable(true);
								listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
								// For a plain question the question tag holds the top-level
								// question index and the option tag the option index; the callback
								// reads both from the tapped box.
								listImageLayout.setTag(R.id.lei_practice_audio_tag_question,questionIndex);
								listImageLayout.setTag(R.id.lei_practice_audio_tag_option,optionsIndex);
								listImageLayout.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
											mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView.this, v);
										}
									}
								});
								listLayout.addView(listImageLayout);

								ImageView listImageView = new ImageView(mContext);
								RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30),MetrisUtil.dip2Pixel(mContext, 30));
								listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT,1);
								listImageView.setLayoutParams(listImageViewLayoutParam);
								listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
								listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
								listImageLayout.addView(listImageView);
								// Storing the icon as a tag gives the callback direct access to
								// the play image inside the box.
								listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);
								
								// The whole row is the option view: it carries the selected state,
								// the option listener and the place in this question's option
								// list.
								listLayout.setBackgroundResource(R.drawable.course_learn_option_background);
								if (!hasStartPractice) {
									listLayout.setClickable(true);
									listLayout.setOnClickListener(new OnOptionClickListener(optionsIndex, questionIndex));
								}
								listLayout.setSelected(selectionMatch);

								courseLearnPageLEIPracticeOptionTextItemViews.add(listLayout);
							}
						}
						
						// Added only when the question has options, so list positions in the index
						// do not follow question positions once any question has no options.
						mCourseLearnPageLEIPracticeOptionItemViews.add(courseLearnPageLEIPracticeOptionTextItemViews);
					}
					
					TextView spacingTextView2 = new TextView(mContext);
					LayoutParams spacingTextViewParam2 = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
					spacingTextView2.setLayoutParams(spacingTextViewParam2);
					addView(spacingTextView2);

					if (hasStartPractice) {
						// answers is iterated without a null check, so questions must carry a
						// non-null answer list when hasStartPractice is true. Answers [0, 2] build
						// the string "A,C".
						ArrayList<Integer> answers = lessonLEIPracticeQuestion.getAnswers();
						StringBuffer answerString = new StringBuffer();
						for (Integer answer : answers) {
							if (answerString.length() > 0) {
								answerString.append(",");
							}
							answerString.append(optionNumberCharacters[answer]);
						}

						// Correct only when both lists are non-empty, of equal length and equal
						// position by position. Selections [0, 2] against answers [0, 2] is
						// correct; no selection at all counts as wrong.
						boolean correct = false;
						ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
						if (selections != null && selections.size() > 0) {
							if (answers != null && answers.size() > 0) {
								if (selections.size() == answers.size()) {
									correct = true;
									for (int index = 0; index < selections.size(); index++) {
										Integer selection = selections.get(index);
										Integer answer = answers.get(index);
										if (selection.intValue() != answer.intValue()) {
											correct = false;
											break;
										}
									}
								}
							}
						}

						LinearLayout resultViewLayout = new LinearLayout(mContext);
						resultViewLayout.setOrientation(LinearLayout.VERTICAL);
						LayoutParams resultViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						resultViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(),	StyleUtil.getLearnPageMargin());
						resultViewLayout.setLayoutParams(resultViewLayoutParam);
						resultViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
						resultViewLayout.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2,	StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
						addView(resultViewLayout);

						if (correct) {
							TextView resultTextView = new TextView(mContext);
							resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
							resultTextView.setText(R.string.course_learn_test_result_answer_correct);
							LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							resultTextView.setLayoutParams(resultTextViewLayoutParam);
							resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
							resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
							resultViewLayout.addView(resultTextView);

							SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
							// Colors characters 6 and 7 of the result text. setSpan throws
							// IndexOutOfBoundsException if the resource string is shorter than 8
							// characters.
							style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							resultTextView.setText(style);
						} else {
							TextView resultTextView = new TextView(mContext);
							resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
							resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
							LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							resultTextView.setLayoutParams(resultTextViewLayoutParam);
							resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
							resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
							resultViewLayout.addView(resultTextView);
							
							SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
							style.setSpan(new ForegroundColorSpan(StyleUtil	.getLearnPageWrongTextColor()), 6, 8,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							resultTextView.setText(style);

							TextView answerTextView = new TextView(mContext);
							answerTextView.setLineSpacing(StyleUtil	.getLearnPageLineSpacing(), 1.0f);
							// A wrong result also shows the answer title from resources, a space
							// and the answer letters, for example "A,C".
							answerTextView.setText(new StringBuilder(getResources().getString(R.string.course_learn_test_result_answer_title))
											.append(" ").append(answerString).toString());
							LayoutParams answerTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
							answerTextView.setLayoutParams(answerTextViewLayoutParam);
							answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
							answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
							resultViewLayout.addView(answerTextView);
						}
					}

					// A divider and a spacer separate each question from the next one, but none
					// follows the last question.
					if (questionIndex < lessonLEIPracticeQuestions.size() - 1) {
						TextView dividerView = new TextView(mContext);
						LayoutParams dividerViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
						dividerView.setLayoutParams(dividerViewParam);
						dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
						addView(dividerView);

						TextView spacingTextView3 = new TextView(mContext);
						LayoutParams spacingTextViewParam3 = new LayoutParams(LayoutParams.MATCH_PARENT,StyleUtil.getLearnPageSpacing() * 2);
						spacingTextView3.setLayoutParams(spacingTextViewParam3);
						addView(spacingTextView3);
					}
				
				}else{
					//包含子问题的情况
					if(!matcher.find()){
						// The parent's prefix comes from NumberToChinese.transForm applied to the
						// 1-based position, not from the digit form used for plain questions.
						question = String.format("%s. ", NumberToChinese.transForm(questionIndex + 1)) + question;
					}
					questionTextView.setText(question);
					
					// Each sub-question gets its own title, its own option list in the index and
					// its own result box; numbering restarts at 1 within each parent.
					for(int subSuestionIndex=0;subSuestionIndex<lessonLEIPracticeQuestion.getSubQuestionList().size();subSuestionIndex++){

						ArrayList<View> courseLearnPageLEIPracticeOptionTextItemViews1 = new ArrayList<View>();
						LessonLEIPracticeQuestion subLessonLEIPracticeQuestion = lessonLEIPracticeQuestion.getSubQuestionList().get(subSuestionIndex);
						
						TextView questionTextView1 = new TextView(mContext);
						questionTextView1.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
						String question1 = subLessonLEIPracticeQuestion.getQuestion();
						Pattern pattern1 = Pattern.compile("^([0-9]+.[ |\t]+)");
						Matcher matcher1 = pattern1.matcher(question1);
						
						// Sub-questions use the same number check and are numbered 1, 2, 3 within
						// their parent when they carry no number.
						if(!matcher1.find()){
							question1 = String.format("%d. ", subSuestionIndex + 1) + question1;
						}
						questionTextView1.setText(question1);
						
						questionTextView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						LayoutParams questionTextViewlayoutParam1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						questionTextViewlayoutParam1.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2);
						questionTextView1.setLayoutParams(questionTextViewlayoutParam1);
						questionTextView1.setTextColor(StyleUtil.getLearnPageTextColor());
						questionTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
						questionTextView1.setBackgroundResource(R.drawable.course_learn_lei_practice_question_background);
						questionTextView1.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
						addView(questionTextView1);
						
						ArrayList<String> optionsList = subLessonLEIPracticeQuestion.getOptions();
						ArrayList<String> imagesList = subLessonLEIPracticeQuestion.getImages();
						ArrayList<String> audiosList = subLessonLEIPracticeQuestion.getAudios();
						if (optionsList != null && optionsList.size() > 0) {
							
						
							for (int optionsIndex = 0; optionsIndex < optionsList.size(); optionsIndex++) {
								LinearLayout listLayout = new LinearLayout(mContext);
								listLayout.setOrientation(LinearLayout.HORIZONTAL);
								
								LayoutParams listLayoutLayoutParam1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								if (optionsIndex == 0) {
									listLayoutLayoutParam1.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
								} else {
									listLayoutLayoutParam1.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageMargin(), 0);
								}
								listLayout.setLayoutParams(listLayoutLayoutParam1);
								addView(listLayout);
								String optionText = optionsList.get(optionsIndex);
								// Unlike plain questions, sub-questions tolerate short image or
								// audio lists: a missing entry reads as "", so that option kind is
								// skipped at that position.
								String optionImage = imagesList.size()>optionsIndex?imagesList.get(optionsIndex):"";
								String optionAudio = audiosList.size()>optionsIndex?audiosList.get(optionsIndex):"";
								if (optionText.length() > 0) {
									boolean selectionMatch1 = false;
									ArrayList<Integer> selectionsList = subLessonLEIPracticeQuestion.getSelections();
									if (selectionsList != null) {
										for (Integer selection : selectionsList) {
											if (selection == optionsIndex) {
												selectionMatch1 = true;
												break;
											}
										}
									}
									TextView listTextView = new TextView(mContext);
									listTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
									listTextView.setText(String.format("%s.  %s", optionNumberCharacters[optionsIndex], optionText));
									ColorStateList colors = new ColorStateList(new int[][] {{ android.R.attr.state_pressed },
											{ android.R.attr.state_focused },{ android.R.attr.state_selected },
											new int[] {}},new int[] {StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageTextColor() });
									listTextView.setTextColor(colors);
									listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.CENTER_VERTICAL	| Gravity.LEFT);
									LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
									listTextView.setLayoutParams(listTextViewLayoutParam);
									listTextView.setBackgroundResource(R.drawable.course_learn_option_background);
									listTextView.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),StyleUtil.getLearnPageSpacing());
									if (!hasStartPractice) {
										listTextView.setClickable(true);
										// The listener gets the parent's index plus the
										// sub-question index; onClick first finds the parent and
										// then steps into this sub-question.
										OnOptionClickListener listener = new OnOptionClickListener(optionsIndex, questionIndex);
										listener.setSubQuestionIndex(subSuestionIndex);
										listTextView.setOnClickListener(listener);
									}
									listTextView.setSelected(selectionMatch1);
									listLayout.addView(listTextView);
		
									courseLearnPageLEIPracticeOptionTextItemViews1.add(listTextView);
								} else if (optionImage.length() > 0) {
									boolean single = optionsIndex==optionsList.size()-1;
									for (int optionImageIndex = 0; optionImageIndex < 2; optionImageIndex++) {
										if (optionImageIndex == 1 && single) {
											View placeHolderView = new View(mContext);
											LayoutParams placeHolderViewParam = new LayoutParams(0, StyleUtil.getLearnPageSpacing());
											placeHolderViewParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
											placeHolderViewParam.weight = 1.0f;
											placeHolderView.setLayoutParams(placeHolderViewParam);
											listLayout.addView(placeHolderView);
										} else {
											boolean selectionMatch1 = false;
											ArrayList<Integer> selectionsList = subLessonLEIPracticeQuestion.getSelections();
											if (selectionsList != null) {
												for (Integer selection : selectionsList) {
													if (selection == optionsIndex + optionImageIndex) {
														selectionMatch1 = true;
														break;
													}
												}
											}
											
											// The fallback above covers only the current index;
											// the right half of a pair still reads imagesList at
											// optionsIndex + 1 directly.
											String optionImage1 = imagesList.get(optionsIndex + optionImageIndex);
											LinearLayout optionImageLayout = new LinearLayout(mContext);
											optionImageLayout.setOrientation(LinearLayout.HORIZONTAL);
											LayoutParams optionImageLayoutParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
											if (optionImageIndex == 0) {
												optionImageLayoutParam.setMargins(0, 0, StyleUtil.getLearnPageSpacing(), 0);
											} else {
												optionImageLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
											}
											optionImageLayoutParam.weight = 1.0f;
											optionImageLayout.setLayoutParams(optionImageLayoutParam);
											
											TextView listTextView = new TextView(mContext);
											LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
											listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0, 0);
											listTextViewLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
											listTextView.setLayoutParams(listTextViewLayoutParam);
											listTextView.setText(String.format("%s.",optionNumberCharacters[optionsIndex + optionImageIndex]));
											ColorStateList colors = new ColorStateList(new int[][] {{ android.R.attr.state_pressed },
													{ android.R.attr.state_focused },{ android.R.attr.state_selected },
													new int[] {}},new int[] {StyleUtil.getLearnPageSelectedTextColor(),
													StyleUtil.getLearnPageSelectedTextColor(),
													StyleUtil.getLearnPageSelectedTextColor(),
													StyleUtil.getLearnPageTextColor() });
											listTextView.setTextColor(colors);
											listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
											listTextView.setGravity(Gravity.CENTER_VERTICAL	| Gravity.LEFT);
											optionImageLayout.addView(listTextView);
											
											RelativeLayout listImageViewLayout = new RelativeLayout(mContext);
											LayoutParams listImageViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
											listImageViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(),StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
											listImageViewLayout.setLayoutParams(listImageViewLayoutParam);
											optionImageLayout.addView(listImageViewLayout);
											
											ImageView listImageView = new ImageView(mContext);
											RelativeLayout.LayoutParams listImageViewParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 65),	MetrisUtil.dip2Pixel(mContext, 65));
											listImageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
											listImageView.setLayoutParams(listImageViewParam);
											listImageView.setImageBitmap(BitmapFactory.decodeFile(optionImage1));
											listImageViewLayout.addView(listImageView);
											
											optionImageLayout.setBackgroundResource(R.drawable.course_learn_option_background);
											if (!hasStartPractice) {
												optionImageLayout.setClickable(true);
												OnOptionClickListener listener = new OnOptionClickListener(optionsIndex + optionImageIndex, questionIndex);
												listener.setSubQuestionIndex(subSuestionIndex);
												optionImageLayout.setOnClickListener(listener);
											}
											optionImageLayout.setSelected(selectionMatch1);
											courseLearnPageLEIPracticeOptionTextItemViews1.add(optionImageLayout);
											
											listLayout.addView(optionImageLayout);
										}
									}
		
									// Same skip as for plain questions: the pair took two option
									// indices, so the loop resumes two positions later.
									optionsIndex++;
								} else if (optionAudio.length() > 0) {
									boolean selectionMatch1 = false;
									ArrayList<Integer> selectionsList = subLessonLEIPracticeQuestion.getSelections();
									if (selectionsList != null) {
										for (Integer selection : selectionsList) {
											if (selection == optionsIndex) {
												selectionMatch1 = true;
												break;
											}
										}
									}
									
									TextView listTextView = new TextView(mContext);
									LayoutParams listTextViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,MetrisUtil.dip2Pixel(mContext, 45));
									listTextViewLayoutParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
									listTextView.setLayoutParams(listTextViewLayoutParam);
									listTextView.setText(String.format("%s.",	optionNumberCharacters[optionsIndex]));
									ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_pressed },
											{ android.R.attr.state_focused },{ android.R.attr.state_selected }, new int[] {} }, 
											new int[] {StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageSelectedTextColor(),
											StyleUtil.getLearnPageTextColor() });
									listTextView.setTextColor(colors);
									listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
									listTextView.setGravity(Gravity.CENTER_VERTICAL	| Gravity.LEFT);
									listLayout.addView(listTextView);
									
									RelativeLayout listImageLayout = new RelativeLayout(mContext);
									LayoutParams listImageLayoutParam = new LayoutParams(0, MetrisUtil.dip2Pixel(mContext, 35));
									listImageLayoutParam.setMargins(MetrisUtil.dip2Pixel(mContext, 30), 0, MetrisUtil.dip2Pixel(mContext, 90), 0);
									listImageLayoutParam.gravity = Gravity.CENTER;
									listImageLayoutParam.weight = 1.0f;
									listImageLayout.setLayoutParams(listImageLayoutParam);
									listImageLayout.setClickable(true);
									listImageLayout.setBackgroundResource(R.drawable.course_lei_practice_audio_background);
									// For sub-question audio, the question tag holds the
									// sub-question's index within its parent.
									listImageLayout.setTag(R.id.lei_practice_audio_tag_question,subSuestionIndex);
									listImageLayout.setTag(R.id.lei_practice_audio_tag_option,optionsIndex);
									listImageLayout.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
												mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView.this, v);
											}
										}
									});
									listLayout.addView(listImageLayout);
									
									ImageView listImageView = new ImageView(mContext);
									RelativeLayout.LayoutParams listImageViewLayoutParam = new RelativeLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 30),MetrisUtil.dip2Pixel(mContext, 30));
									listImageViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT,1);
									listImageView.setLayoutParams(listImageViewLayoutParam);
									listImageView.setImageResource(R.drawable.course_lei_practice_audio_play);
									listImageView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
									listImageLayout.addView(listImageView);
									listImageLayout.setTag(R.id.lei_practice_audio_tag_imageview, listImageView);
									
									listLayout.setBackgroundResource(R.drawable.course_learn_option_background);
									if (!hasStartPractice) {
										listLayout.setClickable(true);
										// The row listener carries the sub-question index, so a
										// pick lands in the sub-question's selections and not the
										// parent's.
										OnOptionClickListener listener = new OnOptionClickListener(optionsIndex, questionIndex);
										listener.setSubQuestionIndex(subSuestionIndex);
										listLayout.setOnClickListener(listener);
									}
									listLayout.setSelected(selectionMatch1);
									courseLearnPageLEIPracticeOptionTextItemViews1.add(listLayout);
								}
							}
							
							// Sub-question option lists are appended after any earlier entries.
							mCourseLearnPageLEIPracticeOptionItemViews.add(courseLearnPageLEIPracticeOptionTextItemViews1);
						}
						
						TextView spacingTextView21 = new TextView(mContext);
						LayoutParams spacingTextViewParam21 = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
						spacingTextView21.setLayoutParams(spacingTextViewParam21);
						addView(spacingTextView21);

						if (hasStartPractice) {
							// Same grading as for plain questions, run per sub-question against
							// the sub-question's own answers and selections.
							ArrayList<Integer> answers = subLessonLEIPracticeQuestion.getAnswers();
							StringBuffer answerString = new StringBuffer();
							for (Integer answer : answers) {
								if (answerString.length() > 0) {
									answerString.append(",");
								}
								answerString.append(optionNumberCharacters[answer]);
							}

							boolean correct = false;
							ArrayList<Integer> selections = subLessonLEIPracticeQuestion.getSelections();
							if (selections != null && selections.size() > 0) {
								if (answers != null && answers.size() > 0) {
									if (selections.size() == answers.size()) {
										correct = true;
										for (int index = 0; index < selections.size(); index++) {
											Integer selection = selections.get(index);
											Integer answer = answers.get(index);
											if (selection.intValue() != answer.intValue()) {
												correct = false;
												break;
											}
										}
									}
								}
							}

							LinearLayout resultViewLayout = new LinearLayout(mContext);
							resultViewLayout.setOrientation(LinearLayout.VERTICAL);
							LayoutParams resultViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							resultViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(),	StyleUtil.getLearnPageMargin());
							resultViewLayout.setLayoutParams(resultViewLayoutParam);
							resultViewLayout.setBackgroundResource(R.drawable.course_learn_question_background);
							resultViewLayout.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2,	StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
							addView(resultViewLayout);

							if (correct) {
								TextView resultTextView = new TextView(mContext);
								resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
								resultTextView.setText(R.string.course_learn_test_result_answer_correct);
								LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								resultTextView.setLayoutParams(resultTextViewLayoutParam);
								resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
								resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
								resultViewLayout.addView(resultTextView);

								SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
								style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								resultTextView.setText(style);
							} else {
								TextView resultTextView = new TextView(mContext);
								resultTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
								resultTextView.setText(R.string.course_learn_test_result_answer_wrong);
								LayoutParams resultTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								resultTextView.setLayoutParams(resultTextViewLayoutParam);
								resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
								resultTextView.setTextColor(StyleUtil.getLearnPageTextColor());
								resultViewLayout.addView(resultTextView);
								
								SpannableStringBuilder style = new SpannableStringBuilder(resultTextView.getText());
								style.setSpan(new ForegroundColorSpan(StyleUtil	.getLearnPageWrongTextColor()), 6, 8,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								resultTextView.setText(style);

								TextView answerTextView = new TextView(mContext);
								answerTextView.setLineSpacing(StyleUtil	.getLearnPageLineSpacing(), 1.0f);
								answerTextView.setText(new StringBuilder(getResources().getString(R.string.course_learn_test_result_answer_title))
												.append(" ").append(answerString).toString());
								LayoutParams answerTextViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
								answerTextView.setLayoutParams(answerTextViewLayoutParam);
								answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
								answerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
								resultViewLayout.addView(answerTextView);
							}
						}

						if (subSuestionIndex < lessonLEIPracticeQuestions.size() - 1) {
							TextView dividerView = new TextView(mContext);
							LayoutParams dividerViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
							dividerView.setLayoutParams(dividerViewParam);
							dividerView.setBackgroundResource(R.drawable.course_learn_lei_practice_divier);
							addView(dividerView);
							TextView spacingTextView5 = new TextView(mContext);
							LayoutParams spacingTextViewParam5 = new LayoutParams(LayoutParams.MATCH_PARENT,StyleUtil.getLearnPageSpacing() * 2);
							spacingTextView5.setLayoutParams(spacingTextViewParam5);
							addView(spacingTextView5);
						}
					}
				}
			}
			// The practice-mode submit button appears only before practice starts. It only
			// notifies the callback; the view itself grades nothing in this mode.
			if (!hasStartPractice) {
				Button submitButton = new Button(mContext);
				LayoutParams submitButtonLayoutParam = new LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
				submitButtonLayoutParam.gravity = Gravity.CENTER;
				submitButton.setLayoutParams(submitButtonLayoutParam);
				submitButton.setBackgroundResource(R.drawable.generic_button_background);
				submitButton.setText(R.string.course_learn_page_option_submit);
				submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				submitButton.setTextColor(Color.WHITE);
				submitButton.setPadding(0, 0, 0, 0);
				submitButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCourseLearnPageLEIPracticeItemContentViewCallback != null) {
							mCourseLearnPageLEIPracticeItemContentViewCallback.onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView.this);
						}
					}
				});
				addView(submitButton);

				TextView spacingTextView2 = new TextView(mContext);
				LayoutParams spacingTextViewParam2 = new LayoutParams(LayoutParams.MATCH_PARENT, StyleUtil.getLearnPageSpacing() * 2);
				spacingTextView2.setLayoutParams(spacingTextViewParam2);
				addView(spacingTextView2);

			}
		}
	}
	
	/**
	 * Grades tsk mode from the view tree. Each big-question layout is matched to a tsk question
	 * and each sub-question layout to a child question; answers are read from the widgets, widgets
	 * are frozen, right/wrong marks and answer rows are added, and one record per sub-question
	 * goes to onSubmit.
	 */
	private void showAnswer(View v) {
		ArrayList<Question> questions = mLessonLEIPracticeItem.getTskQuestions();
		// score adds up the scores of exactly matched sub-questions within this call.
		float score = 0;
		ArrayList<com.syrarel.tskapp.record.model.Question> recordQuestions = new ArrayList<com.syrarel.tskapp.record.model.Question>();
		for(int i = 0;i<getChildCount();i++){
			View view = getChildAt(i);
			if(view instanceof LinearLayout){
				LinearLayout bigQuestionLayout = (LinearLayout)view;
				// i counts every child of this view, so it works as a tskQuestions index only
				// because big-question layouts come first (see setLessonLEIPracticeItem).
				Question bigQuestion = questions.get(i);
				for(int j = 0;j<bigQuestionLayout.getChildCount();j++){
					if(bigQuestionLayout.getChildAt(j) instanceof LinearLayout){
						LinearLayout subQuestionLayout = (LinearLayout)bigQuestionLayout.getChildAt(j);
						// Child 0 of a big-question layout is its title TextView, so the
						// sub-question layout at child j belongs to child question j - 1.
						Question subQuestion = bigQuestion.getChildQuestions().get(j-1);
						String myAnswer = "";
						if(subQuestion.getType()==1 ||subQuestion.getType()==2){
							for(int k = 0;k<subQuestionLayout.getChildCount();k++){
								if(subQuestionLayout.getChildAt(k) instanceof LinearLayout){
									LinearLayout itemLayout = (LinearLayout)subQuestionLayout.getChildAt(k);
									// A disabled view does not run its click listener, so the
									// options can't change after grading.
									itemLayout.getChildAt(0).setEnabled(false);
									if(itemLayout.getChildAt(0).isSelected()){
										// Row k holds option k - 1 because the title is child 0.
										// Selected letters collect as "A;C;", and the check below cuts
										// the trailing ';'.
										myAnswer +=optionNumberCharacters[k-1]+";";
										itemLayout.getChildAt(0).setSelected(false);
										ImageView resultImage = new ImageView(mContext);
										LayoutParams param = new LayoutParams(MetrisUtil.dip2Pixel(mContext, 45), MetrisUtil.dip2Pixel(mContext, 45));
										param.gravity = Gravity.CENTER_VERTICAL;
										param.weight=1;
										param.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
										resultImage.setLayoutParams(param);
										// A picked letter that appears in the right answer string
										// gets question_right and any other picked letter gets
										// question_wrong; unpicked options get no mark. With right
										// answer "A;C" and picks A and B, A is marked right, B
										// wrong, and the answer "A;B" earns no score.
										if(subQuestion.getRightAnswer().indexOf(optionNumberCharacters[k-1])!=-1){
											if(myAnswer.indexOf(optionNumberCharacters[k-1])!=-1){
												resultImage.setImageResource(R.drawable.question_right);
											}else{
												resultImage.setImageResource(R.drawable.question_wrong);
											}
										}else{
											resultImage.setImageResource(R.drawable.question_wrong);
										}
										// The mark is appended to the option's row beside the
										// option text, 45dp square with a 10dp right margin.
										itemLayout.addView(resultImage);
									}
								}
							}
						}else if(subQuestion.getType()==4){
							for(int k = 0;k<subQuestionLayout.getChildCount();k++){
								if(subQuestionLayout.getChildAt(k) instanceof LinearLayout){
									LinearLayout itemLayout = (LinearLayout)subQuestionLayout.getChildAt(k);
									itemLayout.getChildAt(0).setEnabled(false);
									if(itemLayout.getChildAt(0).isSelected()){
										// Row 1 is 正确 and becomes "true"; row 2 becomes "false".
										// These match the strings checked in the right answer below.
										myAnswer+=(k-1==0?"true":"false");
										itemLayout.getChildAt(0).setSelected(false);
										ImageView resultImage = new ImageView(mContext);
										LayoutParams param = new LayoutParams(MetrisUtil.dip2Pixel(mContext, 45), MetrisUtil.dip2Pixel(mContext, 45));
										param.gravity = Gravity.CENTER_VERTICAL;
										param.weight=1;
										param.rightMargin = MetrisUtil.dip2Pixel(mContext, 10);
										resultImage.setLayoutParams(param);
										// The mark compares the whole answer: with right answer
										// "false", picking row 2 gives "false" and a right mark.
										if(subQuestion.getRightAnswer().equals(myAnswer)){
											resultImage.setImageResource(R.drawable.question_right);
										}else{
											resultImage.setImageResource(R.drawable.question_wrong);
										}
										itemLayout.addView(resultImage);
									}
								}
							}
						}else if(subQuestion.getType()==3||subQuestion.getType()==5){
							//填空题
							EditText answerEditText = (EditText)subQuestionLayout.getChildAt(1);
							answerEditText.setEnabled(false);
							myAnswer = answerEditText.getText().toString();
						}else if(subQuestion.getType()==12){
							//排序题
							LinearLayout answerLinearLayout = (LinearLayout)subQuestionLayout.getChildAt(subQuestionLayout.getChildCount()-2);
							for(int l = 0;l<answerLinearLayout.getChildCount();l=l+2){
								TextView tv = (TextView)answerLinearLayout.getChildAt(l);
								if(tv.getTag()!=null)
									myAnswer +=optionNumberCharacters[(Integer)tv.getTag()]+";";
							}
						}
						// Cuts the last character of any answer that contains ';', typed text
						// included. For built answers that character is the trailing ';', so
						// "C;A;" becomes "C;A".
						if(myAnswer.lastIndexOf(";")!=-1){
							myAnswer = myAnswer.substring(0, myAnswer.length()-1);
						}
						if (i != getChildCount() - 1) {
							ImageView lineImageView = new ImageView(mContext);
							LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	
							lineParams.topMargin = MetrisUtil.dip2Pixel(mContext, 10);
							lineImageView.setLayoutParams(lineParams);
							lineImageView.setImageResource(R.drawable.course_dividing_line);
							subQuestionLayout.addView(lineImageView);
						}

						//判断完答案就显示出来
						LinearLayout rightAnswerLayout = new LinearLayout(mContext);
						rightAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
						LayoutParams rightAnswerParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
						rightAnswerParams.topMargin = MetrisUtil.dip2Pixel(mContext, 15);
						rightAnswerLayout.setLayoutParams(rightAnswerParams);
						rightAnswerLayout.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
						subQuestionLayout.addView(rightAnswerLayout);
						
						TextView rightAnswerTitle = new TextView(mContext);
						rightAnswerTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						rightAnswerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						rightAnswerTitle.setTextColor(StyleUtil.getLearnPageTextColor());
						rightAnswerTitle.setText("正确答案：");
						rightAnswerLayout.addView(rightAnswerTitle);
						
						TextView rightAnswerTextView = new TextView(mContext);
						rightAnswerTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						rightAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						rightAnswerTextView.setTextColor(Color.rgb(111, 199, 146));
						String answer = "";
						// The right answers "true" and "false" are shown as 正确 and 错误; any other
						// right answer is shown as stored.
						if(subQuestion.getRightAnswer().equals("true")){
							answer = "正确";
						}else if(subQuestion.getRightAnswer().equals("false")){
							answer = "错误";
						}else{
							answer = subQuestion.getRightAnswer();
						}
						rightAnswerTextView.setText(answer);
						rightAnswerLayout.addView(rightAnswerTextView);
						
						LayoutParams myAnswerParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
						rightAnswerLayout.setLayoutParams(rightAnswerParams);
						LinearLayout myAnswerLayout = new LinearLayout(mContext);
						myAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
						myAnswerLayout.setLayoutParams(myAnswerParams);
						myAnswerLayout.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
						subQuestionLayout.addView(myAnswerLayout);
						
						TextView myAnswerTitle = new TextView(mContext);
						myAnswerTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						myAnswerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						myAnswerTitle.setTextColor(StyleUtil.getLearnPageTextColor());
						myAnswerTitle.setText("你的答案：");
						myAnswerLayout.addView(myAnswerTitle);
						
						TextView myAnswerTextView = new TextView(mContext);
						myAnswerTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						myAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						myAnswerTextView.setTextColor(Color.rgb(111, 199, 146));
						String myAnswerText = "";
						if(myAnswer.equals("true")){
							myAnswerText = "正确";
						}else if(myAnswer.equals("false")){
							myAnswerText = "错误";
						}else{
							// Separators are shown as '|', so "A;C" reads "A|C".
							myAnswerText = myAnswer.replaceAll(";", "|");
						}
						myAnswerTextView.setText(myAnswerText);
						myAnswerLayout.addView(myAnswerTextView);

						LinearLayout answerAnalysisLayout = new LinearLayout(mContext);
						answerAnalysisLayout.setOrientation(LinearLayout.HORIZONTAL);
						answerAnalysisLayout.setLayoutParams(myAnswerParams);
						answerAnalysisLayout.setPadding(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
						subQuestionLayout.addView(answerAnalysisLayout);
						
						TextView answerAnalysisTitle = new TextView(mContext);
						answerAnalysisTitle.setLayoutParams(new LayoutParams(MetrisUtil.dip2Pixel(mContext, 70),MetrisUtil.dip2Pixel(mContext, 30)));
						answerAnalysisTitle.setBackgroundColor(Color.rgb(199, 240, 215));
						answerAnalysisTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						answerAnalysisTitle.setGravity(Gravity.CENTER);
						answerAnalysisTitle.setText("解析");
						answerAnalysisTitle.setTextColor(StyleUtil.getLearnPageTextColor());
						answerAnalysisLayout.addView(answerAnalysisTitle);

						View middleView = new View(mContext);
						middleView.setLayoutParams(new LayoutParams(MetrisUtil.dip2Pixel(mContext, 10),MetrisUtil.dip2Pixel(mContext, 30)));
						answerAnalysisLayout.addView(middleView);

						TextView answerAnalysisTextView = new TextView(mContext);
						answerAnalysisTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						answerAnalysisTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
						answerAnalysisTextView.setTextColor(StyleUtil.getLearnPageTextColor());
						// The analysis from getAnswerJiex is HTML and is rendered through
						// HtmlHelper.fromHtml.
						answerAnalysisTextView.setText(HtmlHelper.fromHtml(subQuestion.getAnswerJiex()));
						answerAnalysisLayout.addView(answerAnalysisTextView);
						
						com.syrarel.tskapp.record.model.Question question = new com.syrarel.tskapp.record.model.Question();
						
						// Only an exact string match with the right answer counts: "A;C" against
						// "A;C" adds the score and sets it on the record, while "C;A" gets nothing
						// and the record's score is left unset.
						if(subQuestion.getRightAnswer().equals(myAnswer)){
							score +=subQuestion.getScore();
							question.setQuestioniScore(subQuestion.getScore());
						}
						question.setQuestionID(subQuestion.getQuestionID());
						question.setAnswer(myAnswer);
						recordQuestions.add(question);
					}
				}
			}
		}
		
		// Hiding the submit button means it can't be tapped again to grade the same views a second
		// time.
		v.setVisibility(View.GONE);
		if(mCourseLearnPageLEIPracticeItemContentViewCallback!=null){
			// The records go out in big-question and sub-question order, one for every
			// sub-question layout found.
			mCourseLearnPageLEIPracticeItemContentViewCallback.onSubmit(recordQuestions);
		}
	}
	
	/**
	 * Click handler for practice-mode options. It writes the pick into the target question's
	 * selections list and updates the selected state of the views; mOptionIndex is the absolute
	 * option index, so the right image of the first pair is 1.
	 */
	private class OnOptionClickListener implements View.OnClickListener {
		private int mOptionIndex;
		private int mQuestionIndex;
		/**
		 * Stays 0 unless setSubQuestionIndex is called, which only the sub-question branch does.
		 */
		private int mSubQuestionIndex;

		public OnOptionClickListener(int optionIndex, int questionIndex) {
			mOptionIndex = optionIndex;
			mQuestionIndex = questionIndex;
		}

		public int getOptionIndex() {
			return mOptionIndex;
		}
		
		public int getSubQuestionIndex() {
			return mSubQuestionIndex;
		}

		public void setSubQuestionIndex(int index) {
			mSubQuestionIndex = index;
		}

		public int getQuestionIndex() {
			return mQuestionIndex;
		}

		@Override
		public void onClick(View v) {
			ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = mLessonLEIPracticeItem.getQuestions();
			LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(getQuestionIndex());
			// For a parent with sub-questions, the target is the sub-question at
			// mSubQuestionIndex, which stays 0 unless setSubQuestionIndex was called.
			if(lessonLEIPracticeQuestion.getSubQuestionList()!=null && lessonLEIPracticeQuestion.getSubQuestionList().size()>0){
				lessonLEIPracticeQuestion = lessonLEIPracticeQuestion.getSubQuestionList().get(getSubQuestionIndex());
			}
			// More than one answer makes the question multiple choice, where taps toggle;
			// otherwise a tap replaces the earlier pick. getAnswers() must not be null here.
			if (lessonLEIPracticeQuestion.getAnswers().size() > 1) {
				// The first pick creates the list, so a question with no picks yet may have a null
				// selections list.
				if (lessonLEIPracticeQuestion.getSelections() == null) {
					ArrayList<Integer> selections = new ArrayList<Integer>();
					selections.add(getOptionIndex());
					lessonLEIPracticeQuestion.setSelections(selections);

					v.setSelected(true);
				} else {
					ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
					Integer indexObject = getOptionIndex();
					// indexObject is an Integer, so remove(Object) removes that value rather than
					// the entry at that position. With selections [0, 3], tapping option 3 leaves
					// [0]; remove(int) would try position 3 instead.
					if (selections.contains(indexObject)) {
						selections.remove(indexObject);

						v.setSelected(false);
					} else {
						selections.add(indexObject);

						v.setSelected(true);
					}
					
					//让选项按顺序排列
					Collections.sort(selections, new Comparator<Integer>() {
						@Override
						public int compare(Integer selection1, Integer selection2) {
							return selection1.compareTo(selection2);
						}
					});
				}
			} else {
				// Single choice: earlier picks are unselected on screen before the list is
				// replaced with the new index.
				ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
				if (selections != null && selections.size() > 0) {
					// The views of the previous picks are found by option index within the list
					// that holds v, this question's list (see mCourseLearnPageLEIPracticeOptionItemViews).
					ArrayList<View> courseLearnPageLEIPracticeOptionItemViews = null;
					// Searches every list and keeps the one that holds v, the list for this
					// question, whose positions match option indices.
					for (ArrayList<View> optionItemViews : mCourseLearnPageLEIPracticeOptionItemViews) {
						if (optionItemViews.contains(v)) {
							courseLearnPageLEIPracticeOptionItemViews = optionItemViews;
						}
					}
					for (Integer selection : selections) {
						// Selections hold option indices, so each one finds the view of an earlier
						// pick. With selections [2], tapping option 0 unselects the view at
						// position 2, stores [0] and selects v.
						View selectedListTextView = courseLearnPageLEIPracticeOptionItemViews.get(selection);
						selectedListTextView.setSelected(false);
					}

					selections.clear();
					selections.add(getOptionIndex());
				} else {
					ArrayList<Integer> selections1 = new ArrayList<Integer>();
					selections1.add(getOptionIndex());
					lessonLEIPracticeQuestion.setSelections(selections1);
				}

				// Tapping the option that is already picked unselects it in the loop above and
				// selects it again here, so it stays picked.
				v.setSelected(true);
			}
		}
	}
}
