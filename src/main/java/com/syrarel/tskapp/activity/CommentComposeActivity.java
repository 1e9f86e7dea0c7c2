/*
 * Lets the user write a comment on a stored course, or a reply when the launching intent carries a
 * Comment parcelable. The course is found from a position extra through the course manager. The
 * header shows the course title, and the screen title picks create or reply text. Tapping send
 * trims the text and, if any is left, shows the progress overlay and asks the comment manager to
 * create or reply. mCommentManagerCallback then returns the new comment as RESULT_OK and finishes,
 * or on failure only hides the overlay and leaves the text in place.
 */
package com.syrarel.tskapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.CommentManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Comment;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CommentComposeActivity extends BaseActivity {

	private TextView mHeadTextView;
	private TextView mTitleTextView;

	private TextView mCommentSendTextView;
	private EditText mCommentComposeEditText;
	private StoreCourse mStoreCourse;
	private Comment mComment;
	private int mStoreCoursePosition;

	private RelativeLayout mMainProgressBarLayout;
	private ProgressBar mMainProgressBar;

	/**
	 * Only the create and reply outcomes are acted on; every other callback is empty.
	 */
	private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback() {

		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {

		}

		@Override
		public void onCommentsUserRequestFail(String error) {

		}

		@Override
		public void onCommentsRequestFinish(ArrayList<Comment> comments,
				int total) {

		}

		@Override
		public void onCommentsRequestFail(String error) {

		}

		@Override
		public void onCommentCreateRequestFinish(Comment comment) {
			// The new comment goes back to the caller as its toString() form, under the same key
			// used to pass in the comment being replied to.
			Intent intent = new Intent();
			intent.putExtra(IntentExtraKeys.COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT,
					comment.toString());
			setResult(Activity.RESULT_OK, intent);
			CommentComposeActivity.this.hideProgressView();
			finish();

		}

		@Override
		public void onCommentCreateRequestFail(String error) {
			CommentComposeActivity.this.hideProgressView();
		}

		@Override
		public void onCommentDeleteRequestFinish(String commentId) {

		}

		@Override
		public void onCommentDeleteRequestFail(String error) {

		}

		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {

		}

		@Override
		public void onCommentsReplyRequestFail(String error) {

		}

		@Override
		public void onCommentReplyRequestFinish(Comment comment) {
			Intent intent = new Intent();
			intent.putExtra(IntentExtraKeys.COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT,
					comment.toString());
			setResult(Activity.RESULT_OK, intent);
			CommentComposeActivity.this.hideProgressView();
			finish();

		}

		@Override
		public void onCommentReplyRequestFail(String error) {
			CommentComposeActivity.this.hideProgressView();
		}

		@Override
		public void onCommentsCountRequestFinish(int count) {

		}

		@Override
		public void onCommentsCountRequestFail(String error) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.commentcomposeactivity);

		mHeadTextView = (TextView) this
				.findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) this
				.findViewById(R.id.course_title_textview);
		mCommentComposeEditText = (EditText) this
				.findViewById(R.id.comment_compose_edittext);

		mCommentComposeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text over 500 characters is cut to its first 500 in one call. setText fires this
				// watcher once more, which then finds nothing to cut.
				if (s.toString().length() > 500) {
					mCommentComposeEditText.setText(s.toString().substring(0, 500));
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

		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

		mCommentSendTextView = (TextView) this
				.findViewById(R.id.comment_send_textview);
		// The listener reads mStoreCourse and mComment when tapped; both are filled in further
		// down this method, before any tap can occur.
		mCommentSendTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = mCommentComposeEditText.getText().toString();
				comment = comment.trim();
				// Text that is empty or only whitespace is ignored: no request is sent and no
				// overlay is shown.
				if (comment.length() > 0) {

					CommentComposeActivity.this.showProgressView();
					if (mComment == null) {
						ManagerFactory.managerFactory().commentManager()
								.requestCreateComment(
										mStoreCourse.getCourse().getId(),
										comment, mCommentManagerCallback);
					} else {
						// Replies also write an operation log entry through LogUtil: operation
						// type 17, a fixed content string, the course title and id, the current
						// time and the reply text.
						String content = "发布课程评论";
						Map<String, Object> data = new HashMap<String, Object>();
						String title = mStoreCourse.getTitle();
						data.put("operationType",
								17);
						data.put("operationContent", content);
						data.put("title", title);
						data.put("courseID", mStoreCourse.getId());
						data.put("operationDate", Calendar.getInstance()
								.getTime());
						data.put("comment", comment);
						LogUtil.writeLog(data);

						ManagerFactory
								.managerFactory()
								.commentManager()
								.requestReplyComment(
										mStoreCourse.getCourse().getId(),
										mComment.getId(), comment,
										mCommentManagerCallback);
					}
				}
			}
		});

		Intent intent = this.getIntent();
		mStoreCoursePosition = intent.getIntExtra(
				IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
		// A null comment means a new comment is being written; a non-null one is the comment being
		// answered, and it switches both the screen title and the send path.
		mComment = intent.getParcelableExtra(IntentExtraKeys.COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT);
		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		if (mComment == null) {
			mTitleTextView
					.setText(R.string.comment_compose_create_activity_title);
		} else {
			mTitleTextView
					.setText(R.string.comment_compose_reply_activity_title);
		}
		
		// After 200 ms a down/up touch pair at (0, 0) is sent to the text field, so the field
		// handles it as a tap and takes focus as it would from a real touch.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * clearAnimation cancels any fade in progress. The fade-in only starts from INVISIBLE, and its
	 * listener makes the bar and layout visible when it begins; from any other state, GONE
	 * included, nothing happens.
	 */
	private void showProgressView() {
		mMainProgressBarLayout.clearAnimation();
		if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(
							true));
			mMainProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * Counterpart of showProgressView: it fades out only from VISIBLE, and the views become
	 * INVISIBLE when the animation ends, which is the state showProgressView needs to fade in
	 * again.
	 */
	private void hideProgressView() {
		mMainProgressBarLayout.clearAnimation();
		if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(
							false));
			mMainProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * mIsShow selects which end of the animation changes visibility: a show acts when the fade
	 * starts, a hide when it ends.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
