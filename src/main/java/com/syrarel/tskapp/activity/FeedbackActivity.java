/*
 * Shows a two-tab feedback screen: a message tab where the user types and submits feedback, and a
 * reply tab that lists the user's feedback entries with their replies. Submitting trims the text
 * and rejects an empty result with a toast. Otherwise it shows a fading progress overlay while the
 * feedback manager sends the text, and success opens a dialog whose OK button closes the screen.
 * Opening the reply tab asks the manager for the user's feedback, stores it in feedbacks, sorts it
 * and hands it to FeedbackAdapter, which reads that shared field to build each row. Tapping a row
 * opens FeedbackDetail with the row position.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.FeedsManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Feedback;
import com.syrarel.tskapp.util.DateUtil;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private RelativeLayout parentLayout;
	private RelativeLayout mMessageTab;
	private RelativeLayout mReplyTab;
	private TextView mMessageTabTextView;
	private TextView mReplyTabTextView;
	private View mMessageTabLine;
	private View mReplyTabLine;
	private RelativeLayout mMessageLayout;
	/**
	 * Last list delivered to the reply tab, sorted in place. FeedbackAdapter reads this field
	 * directly, so it must be set before an adapter is attached; null gives zero rows.
	 */
	private List<Feedback> feedbacks;

	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, because Android needs window
		// features set before any content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackactivity);

		// init only wires the tab bar and the reply list; the edit text, submit button and
		// progress views are bound after it.
		init();

		this.mGenericHeaderView = (GenericHeaderView) this
				.findViewById(R.id.generic_header_view);
		this.mGenericHeaderView.setTitle(this.getResources().getString(
				R.string.feedback_activity_title));
		this.mGenericHeaderView
				.setBackButtonListener(new View.OnClickListener() {
					public void onClick(View v) {
						FeedbackActivity.this.finish();
					}
				});

		this.mFeedbackDetailEditText = (EditText) this
				.findViewById(R.id.feedback_detail_edittext);

		mFeedbackDetailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text over 500 characters is cut to its first 500. setText runs this watcher
				// again once, and then the length is 500.
				if (s.toString().length() > 500) {
					mFeedbackDetailEditText.setText(s.toString().substring(0,
							500));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		this.mFeedbackSubmitButton = (Button) this
				.findViewById(R.id.feedback_submit_button);

		this.mMainProgressBarLayout = (RelativeLayout) this
				.findViewById(R.id.main_progress_bar_layout);
		this.mMainProgressBar = (ProgressBar) this
				.findViewById(R.id.main_progress_bar);

		this.mFeedbackSubmitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				String feedback = FeedbackActivity.this.mFeedbackDetailEditText
						.getText().toString();
				// Trimming first means input made only of spaces or line breaks counts as empty
				// and gets the warning toast.
				feedback = feedback.trim();
				
				if (feedback.length() > 0) {
					// The overlay stays up until the success or failure callback below hides it;
					// the two list callbacks do nothing for this request.
					FeedbackActivity.this.showProgressView(true);

					ManagerFactory.managerFactory().feedbackManager()
							.requestFeedback(feedback,
									new FeedsManager.FeedsFeedbackCallback() {

										@Override
										public void onFeedbackSucceed() {
											FeedbackActivity.this
													.hideProgressView(true);

											AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
											builder.setMessage(R.string.main_menu_feedback_confirm_message);
											builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// Finishing only from the dialog button lets the
													// user read the confirmation before the screen
													// closes.
													FeedbackActivity.this.finish();
												}
											});
											builder.create().show();
										}

										@Override
										public void onFeedbackFail(String message) {
											// On failure the overlay is hidden and the typed text
											// is kept, so the user can press submit again; no
											// message is shown.
											FeedbackActivity.this
													.hideProgressView(true);
										}

										@Override
										public void onFeedbackRequestJsonSucceed(
												List<Feedback> fds) {

										}

										@Override
										public void onFeedbackRequestOneSucceed(
												Feedback feedback) {

										}
									});
				} else {
					Toast.makeText(FeedbackActivity.this.getApplicationContext(),
							R.string.main_menu_invalid_warn_message, Toast.LENGTH_SHORT)
							.show();
				}

				// This runs for both the empty and the non-empty case, so the keyboard is
				// dismissed whenever the button is pressed.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(mFeedbackDetailEditText.getWindowToken(), 0); //强制隐藏键盘  
			}
		});
		// Posting with a 200 ms delay makes the fake tap run after onCreate has returned; the DOWN
		// and then UP events at point 0,0 form a complete tap.
		final Handler handler = new Handler();
		// Simulate a tap on the edit text so it takes focus
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				MotionEvent mEvent = MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0,
						0, 0);
				mFeedbackDetailEditText.dispatchTouchEvent(mEvent);
				
				mEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,
						0, 0);
				mFeedbackDetailEditText.dispatchTouchEvent(mEvent);
			}
		}, 200);
	}

	/**
	 * Fades the overlay in only when it is INVISIBLE, so a layout that is VISIBLE or GONE is left
	 * as it is. The listener makes the bar and the layout visible as the fade starts. With
	 * animated false, the layout is shown at once and the bar is not touched.
	 */
	private void showProgressView(final boolean animated) {
		if (animated) {
			this.mMainProgressBarLayout.clearAnimation();
			if (this.mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				anim.setAnimationListener(new ProgressViewAnimationListener(
						true));
				this.mMainProgressBarLayout.startAnimation(anim);
			}
		} else {
			if (this.mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				this.mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Works in the opposite direction to showProgressView: the layout stays VISIBLE while the
	 * fade-out runs, and the listener sets both views INVISIBLE only at its end, so the overlay is
	 * seen fading rather than vanishing.
	 */
	private void hideProgressView(final boolean animated) {
		if (animated) {
			this.mMainProgressBarLayout.clearAnimation();
			if (this.mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				anim.setAnimationListener(new ProgressViewAnimationListener(
						false));
				this.mMainProgressBarLayout.startAnimation(anim);
			}
		} else {
			if (this.mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				this.mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Counts the overlay as shown while it is VISIBLE or while any animation is attached to it,
	 * which covers a fade that has not yet finished.
	 */
	private boolean isProgressViewShown() {
		if (this.mMainProgressBarLayout.getVisibility() == View.VISIBLE
				|| this.mMainProgressBarLayout.getAnimation() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Binds the two tabs, their labels and underlines, the message panel and the reply list, and
	 * routes tab taps to onClick.
	 */
	private void init() {
		parentLayout = (RelativeLayout) findViewById(R.id.feedbackparent_layout);
		parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
		mMessageTab = (RelativeLayout) findViewById(R.id.feedback_message_relativeLayout);
		mReplyTab = (RelativeLayout) findViewById(R.id.feedback_reply_relativeLayout);
		mMessageTabTextView = (TextView) findViewById(R.id.feedback_title_textview);
		mReplyTabTextView = (TextView) findViewById(R.id.feedback_reply_textview);
		mMessageTabLine = findViewById(R.id.feedback_message_imageView1);
		mReplyTabLine = findViewById(R.id.feedback_reply_imageView1);
		mMessageLayout = (RelativeLayout) findViewById(R.id.feedback_message_layout);
		mListView = (ListView) findViewById(R.id.listView1);
		mMessageTab.setOnClickListener(this);
		mReplyTab.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(FeedbackActivity.this,
						FeedbackDetail.class);
				// When pre is true, FeedbackDetail reads
				// feedbackManager().getFeedbacks().get(index), so this position must match the
				// order of that list.
				intent.putExtra("pre", true);
				intent.putExtra("index", position);

				startActivity(intent);
			}
		});
	}

	/**
	 * Marks the message tab as active with an orange label and a visible underline, shows the
	 * message panel and hides the reply list.
	 */
	private void showMessageTab() {
		// A count of 5 is taken to mean that the placeholder added by showReplyTab is the last child.
		// It is removed so it does not stay on tab 1.
		int i = parentLayout.getChildCount();
		if (i == 5)
			parentLayout.removeViewAt(i-1);
		mMessageTabTextView.setTextColor(getApplication().getResources().getColor(
				R.color.orange));
		mReplyTabTextView.setTextColor(getApplication().getResources().getColor(
				R.color.black_color));
		mMessageTabLine.setVisibility(View.VISIBLE);
		mReplyTabLine.setVisibility(View.GONE);
		mMessageLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

	}

	/**
	 * The tab styling switches right away, but the list or the placeholder only appears when the
	 * manager answers; a failure callback adds nothing.
	 */
	private void showReplyTab() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(mFeedbackDetailEditText.getWindowToken(), 0); //强制隐藏键盘  
		ManagerFactory
				.managerFactory()
				.feedbackManager()
				.requestFeedbackByUserId(new FeedsManager.FeedsFeedbackCallback() {

					@Override
					public void onFeedbackSucceed() {

					}

					// The deprecation warning is suppressed for FILL_PARENT, used in the
					// placeholder's layout params.
					@SuppressWarnings("deprecation")
					@Override
					public void onFeedbackRequestJsonSucceed(List<Feedback> fds) {
						feedbacks = fds;
						// A null result adds a placeholder below the tab bar instead of the list,
						// in place of one an earlier visit left. showMessageTab removes it again.
						if (feedbacks == null) {
							// Index 4 is the same slot that showMessageTab checks, so at most one
							// placeholder sits in the layout at a time.
							if (parentLayout.getChildCount() == 5)
								parentLayout.removeViewAt(4);
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View noReplyView = inflater.inflate(R.layout.no_unit_layout,
									null);
							parentLayout.addView(noReplyView);
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT);
							// BELOW the tab bar's id places the placeholder under the tabs rather
							// than over them.
							param.addRule(
									RelativeLayout.BELOW,
									parentLayout.findViewById(
											R.id.feedback_tab).getId());
							noReplyView.setLayoutParams(param);
							TextView message = (TextView) noReplyView
									.findViewById(R.id.time);
							// The message goes into the view with id time inside no_unit_layout.
							message.setText("还未收到回复您的消息");
						} else {
							// Sorts by comparing the reply date strings, with later replies first and
							// feedback without a reply date last.
							Collections.sort(feedbacks,
									new Comparator<Feedback>() {

										@Override
										public int compare(Feedback lhs,
												Feedback rhs) {

											// For two dated entries this is rhs.compareTo(lhs), a
											// plain string comparison, so order follows the text
											// of the dates. Two undated entries give 1 - 1 = 0 and
											// keep their relative order, because Collections.sort
											// is stable.
											return (rhs.getReplyDate() != null
													&& lhs.getReplyDate() != null ? rhs
													.getReplyDate().compareTo(
															lhs.getReplyDate())
													: (lhs.getReplyDate() == null ? 1 : 0)
															- (rhs.getReplyDate() == null ? 1 : 0));
										}
									});
							// A new adapter is attached on every answer, so the list rebuilds from
							// the freshly sorted feedbacks.
							mListView.setAdapter(null);
							mListView
									.setAdapter(new FeedbackAdapter(
											FeedbackActivity.this));
							mListView.setVisibility(View.VISIBLE);
							mListView.setBackgroundColor(FeedbackActivity.this
									.getResources().getColor(R.color.white));
						}

					}

					@Override
					public void onFeedbackFail(String message) {

					}

					@Override
					public void onFeedbackRequestOneSucceed(Feedback feedback) {

					}

				});
		mMessageTabTextView.setTextColor(getApplication().getResources().getColor(
				R.color.black_color));
		mReplyTabTextView.setTextColor(getApplication().getResources().getColor(
				R.color.orange));
		mMessageTabLine.setVisibility(View.GONE);
		mReplyTabLine.setVisibility(View.VISIBLE);
		mMessageLayout.setVisibility(View.GONE);

	}

	/**
	 * Dispatches on the id of the tapped tab; any other id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_message_relativeLayout:

			
			showMessageTab();
			break;
		case R.id.feedback_reply_relativeLayout:

			showReplyTab();

			break;
		default:
			break;
		}
	}

	/**
	 * Adapter over the activity's feedbacks field. It holds no copy, so sorting or replacing
	 * feedbacks changes what it shows on the next layout pass.
	 */
	class FeedbackAdapter extends BaseAdapter {

		private Context mContext;

		public FeedbackAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows rather than failing.
			return feedbacks != null ? feedbacks.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Feedback; code that needs the entry reads
			// feedbacks by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on each call and convertView is not used, so the top
			// line set for position 0 never carries over to another row.
			FeedbackItemView v = new FeedbackItemView(mContext);
			if (position == 0)
				v.setLine();
			// Missing reply content shows a fixed placeholder text. A missing reply date becomes
			// the empty string, which skips the date formatting below.
			String replycontent = feedbacks.get(position).getReplyContent() == null ? "暂未回复！"
					: feedbacks.get(position).getReplyContent();
			String replyDate = feedbacks.get(position).getReplyDate() == null ? ""
					: feedbacks.get(position).getReplyDate();

			if (!replyDate.equals("")) {
				// The date string must be at least ten characters long. When DateUtil.isPreDay
				// accepts its first ten characters, a fixed label replaces the date; otherwise
				// characters 5 to 9 are kept, which for a value shaped yyyy-MM-dd leaves MM-dd.
				String temp = replyDate.substring(0, 10);
				if (DateUtil.isPreDay(temp))
					replyDate = "昨天";
				else
					replyDate = replyDate.substring(5, 10);
			}

			v.setView(replycontent, replyDate);

			return v;
		}

	}

	/**
	 * Row view that inflates feedback_reply_item into itself and fills its reply text and time
	 * fields.
	 */
	class FeedbackItemView extends RelativeLayout {
		private Context mContext;

		public FeedbackItemView(Context context) {
			super(context);
			mContext = context;
			init();
		}

		private void init() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.feedback_reply_item, this);

		}

		public void setView(String content, String time) {
			((TextView) findViewById(R.id.reply_content)).setText(content);
			((TextView) findViewById(R.id.reply_time_textView1)).setText(time);
		}

		/**
		 * Turns imageView1 into a full-width, 1-pixel line pinned to the row's top and coloured
		 * with feedback_reply_item_line; only the first row gets it.
		 */
		public void setLine() {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			((ImageView) findViewById(R.id.imageView1))
					.setLayoutParams(layoutParams);
			((ImageView) findViewById(R.id.imageView1))
					.setBackgroundColor(getApplication().getResources()
							.getColor(R.color.feedback_reply_item_line));
		}

	}

	private GenericHeaderView mGenericHeaderView;

	private EditText mFeedbackDetailEditText;

	private Button mFeedbackSubmitButton;

	/**
	 * Overlay faded by showProgressView and hideProgressView; its visibility is what those methods
	 * and isProgressViewShown test.
	 */
	private RelativeLayout mMainProgressBarLayout;

	private ProgressBar mMainProgressBar;

	/**
	 * One listener class serves both directions. When showing, it reveals the bar and the layout
	 * at the start of the fade; when hiding, it hides them at the end, so each fade is visible on
	 * screen.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		boolean mIsShow = true;

		ProgressViewAnimationListener(boolean isShow) {
			this.mIsShow = isShow;
		}

		public void onAnimationEnd(Animation animation) {
			if (!this.mIsShow) {
				FeedbackActivity.this.mMainProgressBar
						.setVisibility(View.INVISIBLE);
				FeedbackActivity.this.mMainProgressBarLayout
						.setVisibility(View.INVISIBLE);
			}
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
			if (this.mIsShow) {
				FeedbackActivity.this.mMainProgressBar
						.setVisibility(View.VISIBLE);
				FeedbackActivity.this.mMainProgressBarLayout
						.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes this screen, and the event is still passed on to the base class.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
