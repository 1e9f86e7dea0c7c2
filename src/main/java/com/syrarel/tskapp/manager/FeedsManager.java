/*
 * Sends feedback and upgrade-check requests through two separate FeedsLoader instances and relays
 * their results to the caller. The signed-in user is captured once in the constructor, and its
 * token and ID are given to each loader when that loader is first built. The three feedback
 * methods share one loader and one callback field. Each of those methods installs an identical
 * listener if it is the first to run. requestUpgrade uses its own loader and callback. Each
 * loader's listener ignores the other kind of event. The most recent feedback list is also kept in
 * this manager for getFeedbacks.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.tskapp.loader.FeedsLoader;
import com.syrarel.tskapp.model.Feedback;
import com.syrarel.tskapp.model.UserInfo;

import java.util.List;

public class FeedsManager {

	private Context mContext;
	/**
	 * Taken from AccountManager at construction, so a user must already be signed in. A later
	 * login is not seen by this manager.
	 */
	private UserInfo mUser;

	private FeedsFeedbackCallback mFeedsFeedbackCallback;
	private FeedsUpgradeCallback mFeedsUpgradeCallback;

	/**
	 * Kept separate so that an upgrade check never replaces the feedback callback, and the
	 * reverse.
	 */
	private FeedsLoader mFeedsFeedbackLoader;
	private FeedsLoader mFeedsUpgradeLoader;

	/**
	 * The latest list from onFeedbackRequestJsonSucceed. It stays null until the first list
	 * arrives.
	 */
	private List<Feedback> feedbacks;

	public FeedsManager(Context context) {
		mContext = context;

		mUser = ManagerFactory.managerFactory().accountManager().getUser();
	}

	public void requestFeedback(String content, FeedsFeedbackCallback f) {
		mFeedsFeedbackCallback = f;

		// Whichever of the three feedback methods runs first builds this loader, and the other two
		// reuse it. Their listeners behave the same, so it does not matter which one is installed.
		if (mFeedsFeedbackLoader == null) {
			mFeedsFeedbackLoader = new FeedsLoader(mContext);
			mFeedsFeedbackLoader.setToken(mUser.getToken());
			mFeedsFeedbackLoader.setUserId(mUser.getUserID());
			mFeedsFeedbackLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						// Upgrade events are ignored on the feedback loader.
						@Override
						public void onUpgradeSucceed(int versionCode,
								String versionName, String apiUrl,
								String description) {
						}

						@Override
						public void onUpgradeFail(String error) {
						}

						@Override
						public void onFeedbackSucceed() {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackSucceed();
							}
						}

						@Override
						public void onFeedbackFail(String error) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackFail(error);
							}
						}

						@Override
						public void onFeedbackRequestJsonSucceed(
								List<Feedback> list) {
							// Stored before the caller is told, so getFeedbacks already returns
							// this list inside the callback.
							FeedsManager.this.setFeedbacks(list);
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackRequestJsonSucceed(list);
							}
						}

						@Override
						public void onFeedbackRequestOneSucceed(Feedback fd) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackRequestOneSucceed(fd);
							}
						}

					});
		}
		// Sent without cancelling any earlier request on this loader. Results go to whichever
		// callback is set when they arrive.
		mFeedsFeedbackLoader.requestFeedback(content);
	}

	/**
	 * The time string is passed to the loader unchanged, and results come through the shared
	 * feedback listener.
	 */
	public void requestFeedbackByUserIdAndTime(String time,
			FeedsFeedbackCallback f) {
		mFeedsFeedbackCallback = f;

		if (mFeedsFeedbackLoader == null) {
			mFeedsFeedbackLoader = new FeedsLoader(mContext);
			mFeedsFeedbackLoader.setToken(mUser.getToken());
			mFeedsFeedbackLoader.setUserId(mUser.getUserID());
			mFeedsFeedbackLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						@Override
						public void onUpgradeSucceed(int versionCode,
								String versionName, String apiUrl,
								String description) {
						}

						@Override
						public void onUpgradeFail(String error) {
						}

						@Override
						public void onFeedbackSucceed() {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackSucceed();
							}
						}

						@Override
						public void onFeedbackFail(String error) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackFail(error);
							}
						}

						@Override
						public void onFeedbackRequestJsonSucceed(
								List<Feedback> fbs) {
							FeedsManager.this.setFeedbacks(fbs);
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback
										.onFeedbackRequestJsonSucceed(fbs);
							}
						}

						@Override
						public void onFeedbackRequestOneSucceed(Feedback fd) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback
										.onFeedbackRequestOneSucceed(fd);
							}
						}
					});
		}
		mFeedsFeedbackLoader.requestFeedbackByUserIdAndTime(time);
	}

	/**
	 * Takes no ID parameter; the loader uses the user ID it was given when it was built.
	 */
	public void requestFeedbackByUserId(FeedsFeedbackCallback f) {
		mFeedsFeedbackCallback = f;

		if (mFeedsFeedbackLoader == null) {
			mFeedsFeedbackLoader = new FeedsLoader(mContext);
			mFeedsFeedbackLoader.setToken(mUser.getToken());
			mFeedsFeedbackLoader.setUserId(mUser.getUserID());
			mFeedsFeedbackLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						@Override
						public void onUpgradeSucceed(int versionCode,
								String versionName, String apiUrl,
								String description) {

						}

						@Override
						public void onUpgradeFail(String error) {

						}

						@Override
						public void onFeedbackSucceed() {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackSucceed();
							}
						}

						@Override
						public void onFeedbackFail(String error) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackFail(error);
							}
						}

						@Override
						public void onFeedbackRequestJsonSucceed(
								List<Feedback> fbs) {
							FeedsManager.this.setFeedbacks(fbs);
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback
										.onFeedbackRequestJsonSucceed(fbs);
							}
						}

						@Override
						public void onFeedbackRequestOneSucceed(Feedback fd) {
							if (mFeedsFeedbackCallback != null) {
								mFeedsFeedbackCallback.onFeedbackRequestOneSucceed(fd);
							}
						}
					});
		}
		mFeedsFeedbackLoader.requestFeedbackByUserId();
	}

	public void requestUpgrade(FeedsUpgradeCallback feedsUpgradeCallback) {
		mFeedsUpgradeCallback = feedsUpgradeCallback;

		// Built on the first upgrade check with the same token and user ID. Feedback events from
		// this loader are ignored.
		if (mFeedsUpgradeLoader == null) {
			mFeedsUpgradeLoader = new FeedsLoader(mContext);
			mFeedsUpgradeLoader.setToken(mUser.getToken());
			mFeedsUpgradeLoader.setUserId(mUser.getUserID());
			mFeedsUpgradeLoader
					.setFeedsLoaderCallback(new FeedsLoader.FeedsLoaderCallback() {
						@Override
						public void onUpgradeSucceed(int versionCode,
								String versionName, String apiUrl,
								String description) {
							// The four values are passed on as received and none of them is stored
							// here.
							if (mFeedsUpgradeCallback != null) {
								mFeedsUpgradeCallback.onUpgradeSucceed(
										versionCode, versionName, apiUrl,
										description);
							}
						}

						@Override
						public void onUpgradeFail(String error) {
							if (mFeedsUpgradeCallback != null) {
								mFeedsUpgradeCallback.onUpgradeFail(error);
							}
						}

						@Override
						public void onFeedbackSucceed() {
						}

						@Override
						public void onFeedbackFail(String error) {
						}

						@Override
						public void onFeedbackRequestJsonSucceed(
								List<Feedback> fbs) {
						}

						@Override
						public void onFeedbackRequestOneSucceed(Feedback fd) {
						}
					});
		}
		mFeedsUpgradeLoader.requestUpgrade();
	}

	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(List<Feedback> feedbacks) {
		this.feedbacks = feedbacks;

	}

	/**
	 * Its onCreate and onUpgrade are empty, so a database opened through this helper gets no
	 * tables from this class.
	 */
	class FeedbackDatabaseHelp extends SQLiteOpenHelper {

		public FeedbackDatabaseHelp(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Fed only by the upgrade loader's listener.
	 */
	public interface FeedsUpgradeCallback {

		public void onUpgradeSucceed(int versionCode, String versionName,
				String apiUrl, String description);

		public void onUpgradeFail(String error);

	}

	/**
	 * Fed only by the feedback loader's listener, which relays all four of these methods.
	 */
	public interface FeedsFeedbackCallback {

		public void onFeedbackSucceed();

		public void onFeedbackRequestJsonSucceed(List<Feedback> fbs);

		public void onFeedbackRequestOneSucceed(Feedback fd);

		public void onFeedbackFail(String error);

	}

}
