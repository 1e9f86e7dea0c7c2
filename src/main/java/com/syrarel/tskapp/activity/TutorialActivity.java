/*
 * Shows a two-page tutorial of full-screen images that the user pages through by horizontal flings
 * on the image. Each page change copies the outgoing image into a snapshot view that slides out
 * while the image view, already set to the new page, slides in; the snapshot is hidden when its
 * slide ends. When opened from the splash screen, a start button enters with the last page and
 * leaves when paging back. A forward fling past the last page, the start button and the back key
 * all set result code 10; the first two also finish.
 */
package com.syrarel.tskapp.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.view.PageControlView;

public class TutorialActivity extends BaseActivity {
	private RelativeLayout mRootLayout;
	private ImageView mImageView, mSnapImaveView;
	private boolean mFromSplash;
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	/**
	 * Drawable ids of the pages in order; mImageDrawableIndex indexes it and is kept within 0 to
	 * length - 1.
	 */
	private int mImageDrawables[];
	private int mImageDrawableIndex;

	/**
	 * Optional page indicator; every update checks it for null.
	 */
	private PageControlView mPageControlView;

	private RelativeLayout mStartButtonLayout;
	private Button mStartButton;

	/**
	 * Fling thresholds in pixels and pixels per second: horizontal travel must exceed 120 at a
	 * speed above 200, and vertical drift must not exceed 250.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes before the layout
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorialactivity);

		mFromSplash = getIntent().getBooleanExtra(
				IntentExtraKeys.TUTORIAL_ACTIVITY_SPLASH_BOOL, false);
		// Only a launch from the splash shows the start button on the last page.
		mImageDrawables = new int[] { R.drawable.tutorial_3_1,
				R.drawable.tutorial_3_2 };

		mImageDrawableIndex = 0;

		mRootLayout = (RelativeLayout) findViewById(R.id.tutorial_rootview);

		mImageView = (ImageView) findViewById(R.id.tutorial_imageview);
		mImageView.setImageResource(mImageDrawables[mImageDrawableIndex]);

		mGestureDetector = new GestureDetector(new FlingGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Inverted so the listener consumes events the detector does not handle, including
				// ACTION_DOWN since the default onDown returns false; consuming the down keeps the
				// rest of the gesture coming to this view so onFling can fire. A single tap, which
				// the detector reports as handled, is passed on instead.
				return !mGestureDetector.onTouchEvent(event);
			}
		};

		mImageView.setOnTouchListener(mGestureListener);

		mSnapImaveView = (ImageView) findViewById(R.id.tutorial_snapshot_imageview);

		mStartButtonLayout = (RelativeLayout) findViewById(R.id.tutorial_start_layout);
		mStartButton = (Button) findViewById(R.id.tutorial_start_button);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(10);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the result is set here; the key is then passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(10);
		}
		return super.onKeyDown(keyCode, event);
	}

	class FlingGestureDetector extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Mostly vertical flings are dropped before the direction checks.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Forward fling: the current image goes into the snapshot view before the
					// index moves, so the old page can slide out over the new one.
					if (mImageDrawableIndex < mImageDrawables.length - 1) {
						mSnapImaveView
								.setImageResource(mImageDrawables[mImageDrawableIndex]);
						mSnapImaveView.setVisibility(View.VISIBLE);

						++mImageDrawableIndex;

						mImageView
								.setImageResource(mImageDrawables[mImageDrawableIndex]);
						if (mPageControlView != null) {
							mPageControlView
									.setCurrentPage(mImageDrawableIndex);
						}

						Animation animation = AnimationUtils.loadAnimation(
								TutorialActivity.this, R.anim.slide_left_out);
						animation.setDuration(500);
						animation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(
											Animation animation) {
										mSnapImaveView
												.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationStart(
											Animation animation) {
									}
								});
						mSnapImaveView.startAnimation(animation);

						animation = AnimationUtils.loadAnimation(
								TutorialActivity.this, R.anim.slide_left_in);
						animation.setDuration(500);
						animation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationStart(
											Animation animation) {
									}
								});
						mImageView.startAnimation(animation);

						// Reaching the last page from the splash brings the start button in with
						// the same slide-in animation object as the image.
						if (mImageDrawableIndex == mImageDrawables.length - 1
								&& mFromSplash) {
							mStartButtonLayout.setVisibility(View.VISIBLE);
							mStartButtonLayout.startAnimation(animation);
						}
					} else {
						// A forward fling on the last page ends the tutorial.
						setResult(10);
						finish();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Backward fling takes the mirror steps; on the first page it does nothing.
					if (mImageDrawableIndex > 0) {
						mSnapImaveView
								.setImageResource(mImageDrawables[mImageDrawableIndex]);
						mSnapImaveView.setVisibility(View.VISIBLE);

						--mImageDrawableIndex;
						mImageView
								.setImageResource(mImageDrawables[mImageDrawableIndex]);
						if (mPageControlView != null) {
							mPageControlView
									.setCurrentPage(mImageDrawableIndex);
						}

						Animation animation = AnimationUtils.loadAnimation(
								TutorialActivity.this, R.anim.slide_right_out);
						animation.setDuration(500);
						animation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(
											Animation animation) {
										mSnapImaveView
												.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationStart(
											Animation animation) {
									}
								});

						mSnapImaveView.startAnimation(animation);

						// After stepping back, index length - 2 means the last page was just left,
						// so the start button slides out and is set GONE when its slide ends.
						// Example: with two pages, going from index 1 to 0 matches.
						if (mImageDrawableIndex == mImageDrawables.length - 2
								&& mFromSplash) {
							animation = AnimationUtils.loadAnimation(
									TutorialActivity.this,
									R.anim.slide_right_out);
							animation.setDuration(500);
							animation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationEnd(
												Animation animation) {
											mStartButtonLayout
													.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationStart(
												Animation animation) {
										}
									});
							mStartButtonLayout.startAnimation(animation);
						}

						animation = AnimationUtils.loadAnimation(
								TutorialActivity.this, R.anim.slide_right_in);
						animation.setDuration(500);
						animation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationStart(
											Animation animation) {
									}
								});
						mImageView.startAnimation(animation);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
