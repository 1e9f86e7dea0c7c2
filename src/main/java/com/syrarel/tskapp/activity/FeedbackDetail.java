/*
 * Shows one feedback entry and its reply, filled from one of two sources chosen by the pre extra.
 * With pre true, the entry comes straight from the feedback manager's list at the index extra.
 * Otherwise a new FeedsManager is asked for the entry matching the fankuiTime extra, and the views
 * are filled from its callback. The back key closes the screen in the first case and opens
 * MainActivity in the second.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.FeedsManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Feedback;
import com.syrarel.tskapp.view.GenericHeaderView;

import java.util.List;

public class FeedbackDetail extends BaseActivity {
	private TextView mFankuiTime, mFankuiContent, mReplyTime, mReplyContent;
	private Feedback feedback;
	private GenericHeaderView mGenericHeaderView;
	private int index; //前一个页面指向条目的位置
	private boolean isPre; //判断是从哪一个页面跳转过来的．

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback_reply_detail);
		this.mGenericHeaderView = (GenericHeaderView) this
				.findViewById(R.id.generic_header_view);
		this.mGenericHeaderView.setTitle(this.getResources().getString(
				R.string.feedback_activity_reply_details));
		this.mGenericHeaderView
				.setBackButtonListener(new View.OnClickListener() {
					public void onClick(View v) {
						FeedbackDetail.this.finish();
					}
				});
		findViewById(R.id.feedback_detail_layout)
				.setBackgroundColor(
						this.getResources().getColor(
								R.color.white));
		// pre defaults to false, so an intent without it takes the request path.
		isPre = getIntent().getBooleanExtra("pre", false);
		if (isPre) {

			// index defaults to 0, and get(index) needs the manager's list to already hold an
			// entry at that position.
			index = getIntent().getIntExtra("index", 0);
			feedback = ManagerFactory.managerFactory().feedbackManager()
					.getFeedbacks().get(index);
			initView();
		} else {
			String time = getIntent().getStringExtra("fankuiTime");
			// Until onFeedbackRequestOneSucceed fires, the text views keep their layout contents,
			// and a failure leaves them that way.
			FeedsManager feedManager = new FeedsManager(this);
			feedManager
					.requestFeedbackByUserIdAndTime(
							time,
							new com.syrarel.tskapp.manager.FeedsManager.FeedsFeedbackCallback() {

								@Override
								public void onFeedbackSucceed() {
								}

								@Override
								public void onFeedbackRequestJsonSucceed(
										List<Feedback> fds) {
								}

								@Override
								public void onFeedbackRequestOneSucceed(
										Feedback fd) {
									feedback = fd;
									initView();
								}

								@Override
								public void onFeedbackFail(String message) {

								}

							});
		}
	}

	/**
	 * Looks up the views on each call and fills them only when feedback is set. A null reply date
	 * is treated as no reply, so the time is blanked and a fixed text replaces the content,
	 * whatever getReplyContent holds.
	 */
	private void initView() {
		mFankuiTime = (TextView) this.findViewById(R.id.fankui_time);
		mFankuiContent = (TextView) findViewById(R.id.fankui_content);
		mReplyTime = (TextView) findViewById(R.id.reply_time);
		mReplyContent = (TextView) findViewById(R.id.reply_content);
		if (feedback != null) {
			mFankuiTime.setText(feedback.getDateTime());
			// The stored text holds &lt; and &gt; entities, which are turned back into angle
			// brackets for display.
			mFankuiContent.setText(feedback.getFeedbackContent()
					.replaceAll("&lt;", "<").replaceAll("&gt;", ">"));

			if (feedback.getReplyDate() == null) {
				mReplyTime.setText("");
				mReplyContent.setText("暂无回复！");
			} else {
				mReplyTime.setText(feedback.getReplyDate());
				mReplyContent.setText(feedback.getReplyContent());
			}
		}
	}
	
	
	/**
	 * Used when this screen was opened without pre: starts MainActivity with NEW_TASK and
	 * RESET_TASK_IF_NEEDED, then finishes.
	 */
	private void exit() {
		Intent intent = new Intent(FeedbackDetail.this,
				MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		FeedbackDetail.this.startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isPre)
				this.finish();
			else
				exit();
		}
		return super.onKeyDown(keyCode, event);
	}
}
