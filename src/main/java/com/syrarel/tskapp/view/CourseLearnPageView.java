/*
 * Builds one lesson page inside this vertical layout. setStoreCourse must run first to pick the
 * lesson, because the item views and the image and video callbacks read mLesson. setLessonSection
 * then clears the old views and note state, adds a title, and adds one view per item, chosen by
 * the first type test in addItem that matches. Tests and notes write the learner's input straight
 * into the item objects, and the submit buttons pass those items to the page callback. Item view
 * events become page callback calls, with the item view or the page as the source.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.model.Lesson;
import com.syrarel.tskapp.model.LessonDidYouKnowTextItem;
import com.syrarel.tskapp.model.LessonExampleTextItem;
import com.syrarel.tskapp.model.LessonFlashItem;
import com.syrarel.tskapp.model.LessonHtmlItem;
import com.syrarel.tskapp.model.LessonImageItem;
import com.syrarel.tskapp.model.LessonImportantTextItem;
import com.syrarel.tskapp.model.LessonLEIAudioItem;
import com.syrarel.tskapp.model.LessonLEIAudioResponseItem;
import com.syrarel.tskapp.model.LessonLEIAudioTextItem;
import com.syrarel.tskapp.model.LessonLEIPracticeItem;
import com.syrarel.tskapp.model.LessonLEIRolePlayItem;
import com.syrarel.tskapp.model.LessonLEIVideoItem;
import com.syrarel.tskapp.model.LessonNoteTextItem;
import com.syrarel.tskapp.model.LessonOptionTestItem;
import com.syrarel.tskapp.model.LessonPlainTextItem;
import com.syrarel.tskapp.model.LessonSection;
import com.syrarel.tskapp.model.LessonSectionItem;
import com.syrarel.tskapp.model.LessonStatementTestItem;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.record.model.Question;
import com.syrarel.tskapp.util.StyleUtil;

import java.util.ArrayList;

/**
 * One lesson page of the reader: the page title and one view per page item, built again by every
 * setLessonSection. Text, notes and option and statement tests are drawn here; the other items
 * use their item views, whose calls are passed on to the page callback.
 */
public class CourseLearnPageView extends LinearLayout {

	/**
	 * Events sent to the reader. Every forward in this file checks for a null callback first, so a
	 * page without one ignores taps and submissions.
	 */
	public interface CourseLearnPageViewCallback {
		void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView itemView, LessonLEIRolePlayItem lessonSectionItem);

		void onSubmitCourseLEIPractice(CourseLearnPageView view, LessonLEIPracticeItem lessonSectionItem);

		void onShowCourseTranscript(CourseLearnPageView view, String content);

		void onClickCourseGlossary(CourseLearnPageView view, String termString);

		void onSubmitCourseStatementTest(CourseLearnPageView view, LessonStatementTestItem lessonSectionItem);

		void onConfirmCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonSectionItem);

		void onSelectCourseImage(CourseLearnPageView view, String image);

		void onSubmitCourseOptionTest(CourseLearnPageView view, LessonOptionTestItem lessonSectionItem);

		void onRequestCourseTurnPage(CourseLearnPageItemView itemView, boolean turnToNextPage);

		void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView itemView, LessonLEIRolePlayItem lessonSectionItem,
				int speaker);

		void onPlayCourseVideo(CourseLearnPageItemView itemView, String videoFile, int position);

		void onPlayCourseLEIAudio(CourseLearnPageItemView itemView, boolean on);

		void onRecordCourseLEIAudio(CourseLearnPageItemView itemView, boolean on);

		void onPlayCourseLEIVideo(CourseLearnPageItemView itemView, boolean on);

		void onSubmit(ArrayList<Question> rightQuestions);
	}

	private CourseLearnPageViewCallback mCallback;
	private StoreCourse mStoreCourse;
	private Lesson mLesson;
	/**
	 * The note editor and item of the current page. addNote overwrites both, so with several note
	 * items only the last one built is kept here.
	 */
	private EditText mNoteEditText;
	private LessonNoteTextItem mNoteItem;
	/**
	 * Becomes true when the note gains focus or startNoteEdit runs. Only stopNoteEdit or a new
	 * setLessonSection sets it back to false.
	 */
	private boolean mNoteEditing;
	/**
	 * True while a speaking practice item handles a touch itself; the reader then skips its swipe.
	 */
	private boolean mHandleGesture;

	/**
	 * Glossary taps inside item views, forwarded with the page as the source.
	 */
	private CourseLearnPageItemView.CourseLearnPageItemViewCallback mItemViewCallback = new CourseLearnPageItemView.CourseLearnPageItemViewCallback() {
		@Override
		public void onClickGlossary(CourseLearnPageItemView courseLearnPageItemView, String glossary) {
			if (mCallback != null) {
				mCallback.onClickCourseGlossary(CourseLearnPageView.this, glossary);
			}
		}
	};

	/**
	 * Glossary taps on the text views built here, for plain text, test questions and statements.
	 */
	private HightlightTextView.HightlightTextViewCallback mGlossaryCallback = new HightlightTextView.HightlightTextViewCallback() {
		@Override
		public void onGlossaryHighlighted(HightlightTextView view, String text) {
			if (mCallback != null) {
				mCallback.onClickCourseGlossary(CourseLearnPageView.this, text);
			}
		}
	};

	public CourseLearnPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public CourseLearnPageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Short pages still fill the screen, so the snapshot of a page covers the whole reader.
	 */
	public void setPageHeight(int height) {
		setMinimumHeight(height);
	}

	public void setStoreCourse(StoreCourse storeCourse, int lessonPosition) {
		mStoreCourse = storeCourse;
		// lessonPosition indexes the course's lesson list. The resource maps read by the image and
		// video callbacks come from this lesson.
		mLesson = storeCourse.getCourse().getLessons().get(lessonPosition);
	}

	public void setCourseLearnPageViewCallback(CourseLearnPageViewCallback callback) {
		mCallback = callback;
	}

	public boolean isHandleGesuture() {
		return mHandleGesture;
	}

	public void setLessonSection(String title, LessonSection lessonSection) {
		// Each call starts empty. Resetting the note fields and the gesture flag keeps a previous
		// page's note or touch state from carrying over.
		removeAllViews();
		mNoteEditText = null;
		mNoteItem = null;
		mNoteEditing = false;
		mHandleGesture = false;
		setBackgroundColor(Color.WHITE);

		TextView titleTextView = new TextView(getContext());
		LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(),
				StyleUtil.getLearnPageSpacing());
		titleTextView.setLayoutParams(titleParam);
		titleTextView.setText(title);
		titleTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		// The title is 4sp larger than the body text size.
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize() + 4);
		addView(titleTextView);

		// Items are added in list order. A page with no items shows only the title.
		for (LessonSectionItem item : lessonSection.getItems()) {
			addItem(lessonSection, item);
		}
	}

	private void addItem(LessonSection page, final LessonSectionItem item) {
		// Each item takes the first branch whose test it passes, and an item matching none gets no
		// view. Notes are tested before plain text and audio response items before audio items, so
		// those branches win for any item that passes both tests.
		if (item instanceof LessonNoteTextItem) {
			addNote((LessonNoteTextItem) item);
		} else if (item instanceof LessonPlainTextItem) {
			HightlightTextView textView = newTextView();
			// A null text is shown as an empty string.
			textView.setText(((LessonPlainTextItem) item).getText() == null ? "" : ((LessonPlainTextItem) item).getText());
			textView.setHightlightTextViewCallback(mGlossaryCallback);
			addView(textView);
		} else if (item instanceof LessonImportantTextItem) {
			addItemView(new CourseLearnPageImportantItemView(getContext()), page, item);
		} else if (item instanceof LessonExampleTextItem) {
			addItemView(new CourseLearnPageExampleItemView(getContext()), page, item);
		} else if (item instanceof LessonDidYouKnowTextItem) {
			addItemView(new CourseLearnPageDidYouKnowItemView(getContext()), page, item);
		} else if (item instanceof LessonHtmlItem) {
			addItemView(new CourseLearnPageHtmlItemView(getContext()), page, item);
		} else if (item instanceof LessonFlashItem) {
			addItemView(new CourseLearnPageFlashItemView(getContext()), page, item);
		} else if (item instanceof LessonImageItem) {
			CourseLearnPageImageItemView imageItemView = new CourseLearnPageImageItemView(getContext());
			imageItemView.setCourseLearnPageImageItemViewCallback(new CourseLearnPageImageItemView.CourseLearnPageImageItemViewCallback() {
				@Override
				public void onCourseLearnPageImageSelected(CourseLearnPageImageItemView view) {
					// Resolved when the image is tapped, not when it is built. A downloaded file
					// in the lesson's resource map replaces the image name; otherwise the name is
					// passed on unchanged.
					String image = ((LessonImageItem) item).getImage();
					if (mLesson.getLessonResourceMap().get(image) != null) {
						image = mLesson.getLessonResourceMap().get(image);
					}
					if (mCallback != null) {
						mCallback.onSelectCourseImage(CourseLearnPageView.this, image);
					}
				}
			});
			addItemView(imageItemView, page, item);
		} else if (item instanceof LessonOptionTestItem) {
			addOptionTest((LessonOptionTestItem) item);
		} else if (item instanceof LessonStatementTestItem) {
			addStatementTest((LessonStatementTestItem) item);
		} else if (item instanceof LessonLEIAudioResponseItem) {
			CourseLearnPageLEIAudioResponseItemView view = new CourseLearnPageLEIAudioResponseItemView(getContext());
			view.setCourseLearnPageLEIAudioResponseItemViewCallback(new CourseLearnPageLEIAudioResponseItemView.CourseLearnPageLEIAudioResponseItemViewCallback() {
				public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, true);
					}
				}

				public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, false);
					}
				}

				public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView view) {
					if (mCallback != null) {
						mCallback.onRecordCourseLEIAudio(view, true);
					}
				}

				public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView view) {
					if (mCallback != null) {
						mCallback.onRecordCourseLEIAudio(view, false);
					}
				}

				public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView view) {
					// While this flag is true, isHandleGesuture reports true and the reader leaves
					// the touch to the item.
					mHandleGesture = true;
				}

				public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView view) {
					mHandleGesture = false;
				}

				public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView view) {
					// A touch on the page area asks for the previous page on start (false) and the
					// next page on finish (true).
					if (mCallback != null) {
						mCallback.onRequestCourseTurnPage(view, false);
					}
				}

				public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView view) {
					if (mCallback != null) {
						mCallback.onRequestCourseTurnPage(view, true);
					}
				}
			});
			addItemView(view, page, item);
		} else if (item instanceof LessonLEIAudioItem) {
			// The audio text item is an audio item with a text, so it is told apart here.
			CourseLearnPageLEIAudioItemView view = item instanceof LessonLEIAudioTextItem ? new CourseLearnPageLEIAudioTextItemView(
					getContext()) : new CourseLearnPageLEIAudioItemView(getContext());
			view.setCourseLearnPageLEIAudioItemViewCallback(new CourseLearnPageLEIAudioItemView.CourseLearnPageLEIAudioItemViewCallback() {
				public void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, true);
					}
				}

				public void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, false);
					}
				}
			});
			addItemView(view, page, item);
		} else if (item instanceof LessonLEIVideoItem) {
			CourseLearnPageLEIVideoItemView view = new CourseLearnPageLEIVideoItemView(getContext());
			view.setCourseLearnPageLEIVideoItemViewCallback(new CourseLearnPageLEIVideoItemView.CourseLearnPageLEIVideoItemViewCallback() {
				public void onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView videoItemView) {
					if (mCallback != null) {
						mCallback.onShowCourseTranscript(CourseLearnPageView.this, ((LessonLEIVideoItem) item).getTranscript());
					}
				}

				public void onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView videoItemView) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIVideo(videoItemView, true);
					}
				}

				public void onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView videoItemView) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIVideo(videoItemView, false);
					}
				}

				public void onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView videoItemView, int position) {
					// Same resolution as for images: a mapped local file replaces the video name,
					// and the item's position is passed on unchanged.
					String video = ((LessonLEIVideoItem) item).getVideo();
					if (mLesson.getLessonResourceMap().get(video) != null) {
						video = mLesson.getLessonResourceMap().get(video);
					}
					if (mCallback != null) {
						mCallback.onPlayCourseVideo(videoItemView, video, position);
					}
				}
			});
			addItemView(view, page, item);
		} else if (item instanceof LessonLEIPracticeItem) {
			CourseLearnPageLEIPracticeItemView view = new CourseLearnPageLEIPracticeItemView(getContext());
			view.setCourseLearnPageLEIPracticeItemViewCallback(new CourseLearnPageLEIPracticeItemView.CourseLearnPageLEIPracticeItemViewCallback() {
				public void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, true);
					}
				}

				public void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIAudio(view, false);
					}
				}

				public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView view) {
					if (mCallback != null) {
						mCallback.onSubmitCourseLEIPractice(CourseLearnPageView.this, (LessonLEIPracticeItem) item);
					}
				}

				public void onSubmit(ArrayList<Question> questions) {
					// The item's question list is passed to the reader as it is.
					if (mCallback != null) {
						mCallback.onSubmit(questions);
					}
				}
			});
			addItemView(view, page, item);
		} else if (item instanceof LessonLEIRolePlayItem) {
			CourseLearnPageLEIRolePlayItemView view = new CourseLearnPageLEIRolePlayItemView(getContext());
			view.setCourseLearnPageLEIRolePlayItemViewCallback(new CourseLearnPageLEIRolePlayItemView.CourseLearnPageLEIRolePlayItemViewCallback() {
				public void onCourseLearnPageLEIRolePlayItemViewSpeakerSelected(CourseLearnPageLEIRolePlayItemView view, int speaker) {
					if (mCallback != null) {
						mCallback.onSelectCourseLEIRolePlaySpeaker(view, (LessonLEIRolePlayItem) item, speaker);
					}
				}

				public void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(CourseLearnPageLEIRolePlayItemView view) {
					if (mCallback != null) {
						mCallback.onShowCourseLEIRolePlayTranscript(view, (LessonLEIRolePlayItem) item);
					}
				}

				public void onCourseLearnPageLEIRolePlayItemViewPlayStarted(CourseLearnPageLEIRolePlayItemView view) {
					// Role-play plays are reported through the same video on/off event as video
					// items, so the reader handles both kinds in one place.
					if (mCallback != null) {
						mCallback.onPlayCourseLEIVideo(view, true);
					}
				}

				public void onCourseLearnPageLEIRolePlayItemViewPlayFinished(CourseLearnPageLEIRolePlayItemView view) {
					if (mCallback != null) {
						mCallback.onPlayCourseLEIVideo(view, false);
					}
				}
			});
			addItemView(view, page, item);
		}
	}

	/**
	 * The item views read the course, lesson and page while they build, so those come first.
	 */
	private void addItemView(CourseLearnPageItemView view, LessonSection page, LessonSectionItem item) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Item views span the full width with only bottom spacing here; any side margins come from
		// the item views themselves.
		param.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing());
		view.setLayoutParams(param);
		view.setmStoreCourse(mStoreCourse);
		view.setLesson(mLesson);
		view.setmLessonSection(page);
		view.setCourseLearnPageItemViewCallback(mItemViewCallback);
		view.setLessonSectionItem(item);
		addView(view);
	}

	private HightlightTextView newTextView() {
		HightlightTextView textView = new HightlightTextView(getContext());
		textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		textView.setTextColor(StyleUtil.getLearnPageTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		textView.setLayoutParams(param);
		return textView;
	}

	private void addNote(LessonNoteTextItem item) {
		mNoteItem = item;
		mNoteEditText = new EditText(getContext());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		mNoteEditText.setLayoutParams(param);
		// The text is set before the watcher is added, so loading an existing note does not write
		// it back into the item.
		mNoteEditText.setText(item.getText() == null ? "" : item.getText());
		mNoteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mNoteEditText.setHint(R.string.course_learn_page_note_hint);
		// The item follows the typed text, since the reader reads it when the page is left.
		mNoteEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps mNoteItem equal to what is on screen on every keystroke. The page
				// therefore holds the current text even if stopNoteEdit is never called.
				mNoteItem.setText(s.toString());
			}
		});
		mNoteEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus does not clear the flag. Only stopNoteEdit does, and it then
				// confirms the note to the owner.
				if (hasFocus) {
					mNoteEditing = true;
				}
			}
		});
		addView(mNoteEditText);
	}

	public boolean isNoteEditing() {
		return mNoteEditing;
	}

	public void startNoteEdit() {
		// Does nothing on a page without a note. Otherwise it places the cursor at the end of the
		// text and asks for the soft keyboard.
		if (mNoteEditText != null) {
			mNoteEditing = true;
			mNoteEditText.requestFocus();
			mNoteEditText.setSelection(mNoteEditText.getText().length());
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mNoteEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Copies the typed text into the note item and hands it to the owner, which keeps or drops
	 * the note.
	 */
	public void stopNoteEdit() {
		if (mNoteEditing && mNoteEditText != null) {
			// The flag is cleared before the callback runs, so a second call without a new edit
			// does nothing.
			mNoteEditing = false;
			mNoteEditText.clearFocus();
			LessonNoteTextItem item = mNoteItem;
			item.setText(mNoteEditText.getText().toString());
			if (mCallback != null) {
				mCallback.onConfirmCourseNote(this, item);
			}
		}
	}

	private TextView newChoiceView(String text) {
		TextView choiceView = new TextView(getContext());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		choiceView.setLayoutParams(param);
		choiceView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(),
				StyleUtil.getLearnPageSpacing());
		choiceView.setBackgroundResource(R.drawable.course_learn_option_background);
		choiceView.setTextColor(StyleUtil.getLearnPageTextColor());
		choiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		choiceView.setText(text);
		return choiceView;
	}

	private Button newSubmitButton() {
		Button submitButton = new Button(getContext());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		submitButton.setLayoutParams(param);
		submitButton.setBackgroundResource(R.drawable.generic_button_background);
		submitButton.setTextColor(Color.WHITE);
		submitButton.setText(R.string.course_learn_page_option_submit);
		return submitButton;
	}

	/**
	 * Options are picked by tapping; with more than one answer several may be picked, otherwise a
	 * tap replaces the pick. Picks are kept in the item's selections in tap order.
	 */
	private void addOptionTest(final LessonOptionTestItem item) {
		if (item.getSelections() == null) {
			item.setSelections(new ArrayList<Integer>());
		}
		// A null answer list or a list with one answer means single choice. Two or more answers
		// allow several picks.
		final boolean multiple = item.getAnswers() != null && item.getAnswers().size() > 1;
		HightlightTextView questionView = newTextView();
		questionView.setText(item.getQuestion() == null ? "" : item.getQuestion());
		questionView.setHightlightTextViewCallback(mGlossaryCallback);
		addView(questionView);
		final ArrayList<TextView> optionViews = new ArrayList<TextView>();
		ArrayList<String> options = item.getOptions() == null ? new ArrayList<String>() : item.getOptions();
		for (int i = 0; i < options.size(); i++) {
			// Boxed on purpose. selections.remove(option) then removes the value; with a plain
			// int, remove would treat it as a list index.
			final Integer option = i;
			TextView optionView = newChoiceView(options.get(i));
			optionView.setSelected(item.getSelections().contains(option));
			optionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<Integer> selections = item.getSelections();
					// Single choice with picks [1]: tapping option 2 clears the list and gives
					// [2], and tapping 2 again gives []. Multiple choice with [0]: tapping 2 gives
					// [0, 2].
					if (selections.contains(option)) {
						selections.remove(option);
					} else {
						if (!multiple) {
							selections.clear();
						}
						selections.add(option);
					}
					// Every option view is refreshed from the list after each tap, because in
					// single choice a tap can unselect another option.
					for (int j = 0; j < optionViews.size(); j++) {
						optionViews.get(j).setSelected(selections.contains(j));
					}
				}
			});
			optionViews.add(optionView);
			addView(optionView);
		}
		Button submitButton = newSubmitButton();
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onSubmitCourseOptionTest(CourseLearnPageView.this, item);
				}
			}
		});
		addView(submitButton);
	}

	/**
	 * Each statement gets a true and a false choice; selection i holds 0 for true, 1 for false
	 * and -1 while unanswered, one entry per answer.
	 */
	private void addStatementTest(final LessonStatementTestItem item) {
		int count = item.getAnswers() == null ? 0 : item.getAnswers().size();
		// A saved list of the wrong length is replaced. Example: 3 answers but 2 saved picks gives
		// [-1, -1, -1], so earlier picks are lost. Three saved picks are kept and shown.
		if (item.getSelections() == null || item.getSelections().size() != count) {
			ArrayList<Integer> selections = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				selections.add(-1);
			}
			item.setSelections(selections);
		}
		for (int i = 0; i < count; i++) {
			final int statement = i;
			// The statement text is shown only when one exists at this index, but the true and
			// false choices are added either way.
			if (item.getStatements() != null && i < item.getStatements().size()) {
				HightlightTextView statementView = newTextView();
				statementView.setText(item.getStatements().get(i));
				statementView.setHightlightTextViewCallback(mGlossaryCallback);
				addView(statementView);
			}
			final TextView[] choiceViews = new TextView[] {
					newChoiceView(getContext().getString(R.string.course_learn_page_statement_true)),
					newChoiceView(getContext().getString(R.string.course_learn_page_statement_false)) };
			for (int j = 0; j < 2; j++) {
				final int choice = j;
				// A stored -1 matches neither choice, so an unanswered statement shows nothing
				// selected.
				choiceViews[j].setSelected(item.getSelections().get(statement) == choice);
				choiceViews[j].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pick is written to the item at once, and both views are reset so
						// only the tapped choice stays selected.
						item.getSelections().set(statement, choice);
						choiceViews[0].setSelected(choice == 0);
						choiceViews[1].setSelected(choice == 1);
					}
				});
				addView(choiceViews[j]);
			}
		}
		Button submitButton = newSubmitButton();
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					// Submission does not check for unanswered statements; those reach the owner
					// as -1.
					mCallback.onSubmitCourseStatementTest(CourseLearnPageView.this, item);
				}
			}
		});
		addView(submitButton);
	}
}
