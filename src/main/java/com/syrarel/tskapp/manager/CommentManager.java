/*
 * Sends comment requests for a course or user through a single CommentLoader and relays each
 * result to the caller. Each public request method follows the same order. First it stores the
 * caller's callback. Then it calls checkCommentLoader, which builds the loader on first use or
 * cancels the running request. Last it hands the parameters to the loader. The loader reports to
 * one shared listener field, which passes every result on to whatever callback is stored at that
 * moment. Because each request overwrites that callback, only the most recent caller receives
 * results.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.loader.CommentLoader;
import com.syrarel.tskapp.model.Comment;
import com.syrarel.tskapp.model.UserInfo;

import java.util.ArrayList;

public class CommentManager {
	private Context mContext;
	private CommentLoader mCommentLoader;
	/**
	 * Overwritten by every request method and read by the shared listener when a result arrives.
	 */
	private CommentManagerCallback mCommentManagerCallback;

	/**
	 * Shared by every request. Each method forwards its arguments unchanged and does nothing when
	 * mCommentManagerCallback is null.
	 */
	private CommentLoader.CommentLoaderCallback mCommentLoaderCallback = new CommentLoader.CommentLoaderCallback() {
		@Override
		public void onCommentsRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsRequestFail(error);
			}
		}

		@Override
		public void onCommentsRequestFinish(ArrayList<Comment> comments, int totalPages) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsRequestFinish(comments, totalPages);
			}
		}

		@Override
		public void onCommentsCountRequestFinish(int count) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsCountRequestFinish(count);
			}
		}

		@Override
		public void onCommentsCountRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsCountRequestFail(error);
			}
		}

		@Override
		public void onCommentCreateRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentCreateRequestFail(error);
			}
		}

		@Override
		public void onCommentCreateRequestFinish(Comment comment) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentCreateRequestFinish(comment);
			}
		}

		@Override
		public void onCommentDeleteRequestFinish(String id) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentDeleteRequestFinish(id);
			}
		}

		@Override
		public void onCommentDeleteRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentDeleteRequestFail(error);
			}
		}

		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsReplyRequestFinish(comments);
			}
		}

		@Override
		public void onCommentsReplyRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsReplyRequestFail(error);
			}
		}

		@Override
		public void onCommentReplyRequestFinish(Comment comment) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentReplyRequestFinish(comment);
			}
		}

		@Override
		public void onCommentReplyRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentReplyRequestFail(error);
			}
		}

		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsUserRequestFinish(comments);
			}
		}

		@Override
		public void onCommentsUserRequestFail(String error) {
			if (mCommentManagerCallback != null) {
				mCommentManagerCallback.onCommentsUserRequestFail(error);
			}
		}
	};

	public CommentManager(Context context) {
		// Keeps the application context, so the manager does not hold a reference to the caller's
		// own context.
		mContext = context.getApplicationContext();
	}

	/**
	 * The page number is passed through unchanged. The finished result also reports totalPages for
	 * paging.
	 */
	public void requestComments(String courseId, int page, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		// Must come before the request call, because the loader may not exist yet and any earlier
		// request must be cancelled first.
		checkCommentLoader();

		mCommentLoader.requestComments(courseId, page);
	}

	public void requestCommentsCount(String courseId, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestCommentsCount(courseId);
	}

	public void requestReplyComments(String id, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestReplyComments(id);
	}

	public void requestUserComments(String id, int page, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestUserComments(id, page);
	}

	public void requestCreateComment(String id, String comment, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestCreateComment(id, comment);
	}

	/**
	 * Both the course ID and the ID of the comment being answered are sent along with the text.
	 */
	public void requestReplyComment(String courseId, String commentId, String comment, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestReplyComment(courseId, commentId, comment);
	}

	public void requestDeleteComment(String id, CommentManagerCallback callback) {
		mCommentManagerCallback = callback;

		checkCommentLoader();

		mCommentLoader.requestDeleteComment(id);
	}

	/**
	 * The first call sets up credentials and the listener. Every later call only cancels the
	 * loader's current request before reuse.
	 */
	private void checkCommentLoader() {
		if (mCommentLoader == null) {
			mCommentLoader = new CommentLoader(mContext);
			// Requires a signed-in user. The token, ID and name are read once here, so the loader
			// keeps these first values for as long as this manager exists.
			UserInfo user = ManagerFactory.managerFactory().accountManager()
					.getUser();
			mCommentLoader.setToken(user.getToken());
			mCommentLoader.setUserId(user.getUserID());
			mCommentLoader.setUserName(user.getName());
			mCommentLoader.setCommentLoaderCallback(mCommentLoaderCallback);
		} else
			mCommentLoader.cancel();
	}

	/**
	 * Mirrors CommentLoader.CommentLoaderCallback one method for one method, as seven finish/fail
	 * pairs.
	 */
	public interface CommentManagerCallback {
		public void onCommentsRequestFinish(ArrayList<Comment> comments, int totalPages);

		public void onCommentsRequestFail(String error);

		public void onCommentsCountRequestFinish(int count);

		public void onCommentsCountRequestFail(String error);

		public void onCommentCreateRequestFinish(Comment comment);

		public void onCommentCreateRequestFail(String error);

		public void onCommentDeleteRequestFinish(String id);

		public void onCommentDeleteRequestFail(String error);

		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments);

		public void onCommentsReplyRequestFail(String error);

		public void onCommentReplyRequestFinish(Comment comment);

		public void onCommentReplyRequestFail(String error);

		public void onCommentsUserRequestFinish(ArrayList<Comment> comments);

		public void onCommentsUserRequestFail(String error);
	}
}
