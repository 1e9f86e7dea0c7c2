/*
 * Shows one store course picked by subject and course position from the store manager's cached
 * subjects: its cover, title, price, and the introduction and objective sections when they have
 * text. The cover comes from the image manager, either at once or later through
 * mImageLoadCallback, and both paths downsample by powers of two toward the item height. Tapping
 * buy shows the progress overlay and requests an order. On success the order string goes to
 * PayActivity and mPayCheck is set, so the next onResume, on return from that screen, hides the
 * overlay and shows the purchase dialog. On failure only the overlay is hidden.
 */
package com.syrarel.tskapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ImageManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.manager.PayManager;
import com.syrarel.tskapp.model.StoreCourse;
import com.syrarel.tskapp.model.StoreSubject;
import com.syrarel.tskapp.util.ImageUtil;
import com.syrarel.tskapp.util.IntentExtraKeys;
import com.syrarel.tskapp.util.MetrisUtil;
import com.syrarel.tskapp.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreCourseDetailActivity extends BaseActivity {
	/**
	 * Cover placeholder and sampling target size in dip, converted to pixels in onCreate; the
	 * width and outline only shape the placeholder bitmap.
	 */
	private static final int STORE_COURSE_IMAGE_ITEM_WIDTH_DIP = 85;
	private static final int STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP = 85;
	private static final int STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP = 1;
	
	/**
	 * Pixel sizes derived from the dip constants for this screen's density; the height is the
	 * target that cover decoding samples toward.
	 */
	private int mStoreImageViewItemHeight;
	private int mStoreImageViewItemWidth;
	private int mStoreImageViewItemOutlineWidth;
	
	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mPriceTextView;
	private TextView mIntroductionTextView;
	private TextView mIntroductionTitleTextView;
	private TextView mObjectiveTextView;
	private TextView mObjectiveTitleTextView;
	private Button mPayButton;
	
	
	private GenericHeaderView mGenericHeaderView;
	private RelativeLayout mMainProgressBarLayout;
	private ProgressBar mMainProgressBar;
	
	/**
	 * Course shown here, resolved once in onCreate; the pay request and the image callback's URL
	 * filter both read it.
	 */
	private StoreCourse mStoreCourse;
	private int mSubjectPosition;
	private int mCoursePosition;
	
	/**
	 * Set when an order succeeds, just before PayActivity is started; onResume consumes it to show
	 * the purchase dialog once.
	 */
	private boolean mPayCheck;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storecoursedetailactivity);
		
		// Converted before any view work because the placeholder and the sampling below need pixel
		// sizes.
		mStoreImageViewItemWidth = MetrisUtil.dip2Pixel(this, StoreCourseDetailActivity.STORE_COURSE_IMAGE_ITEM_WIDTH_DIP);
		mStoreImageViewItemHeight = MetrisUtil.dip2Pixel(this, StoreCourseDetailActivity.STORE_COURSE_IMAGE_ITEM_HEIGHT_DIP);
		mStoreImageViewItemOutlineWidth = MetrisUtil.dip2Pixel(this, StoreCourseDetailActivity.STORE_COURSE_IMAGE_ITEM_OUTLINE_WIDTH_DIP);
		
		mGenericHeaderView = (GenericHeaderView)findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.store_course_detail_activity_title));
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mCoverImageView = (ImageView)findViewById(R.id.course_icon_imageview);
		mTitleTextView = (TextView)findViewById(R.id.course_title_text_view);
		mPriceTextView = (TextView)findViewById(R.id.course_price_text_view);
		mPayButton = (Button)findViewById(R.id.course_buy_button);
		mIntroductionTitleTextView = (TextView)findViewById(R.id.course_introduction_title_text_view);
		mIntroductionTextView = (TextView)findViewById(R.id.course_introduction_text_view);
		mObjectiveTitleTextView = (TextView)findViewById(R.id.course_objective_title_text_view);
		mObjectiveTextView = (TextView)findViewById(R.id.course_objective_text_view);

		
		mMainProgressBarLayout = (RelativeLayout)findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar)findViewById(R.id.main_progress_bar);
		
		mPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The overlay stays up through the request and, on success, until onResume runs
				// after PayActivity returns.
				showProgressView(true);
				ManagerFactory
				.managerFactory()
				.payManager()
				.requestOrder(mStoreCourse.getId(), new PayManager.PayManagerCallback(){

					@Override
					public void onPaySucceed(String order) {
						// Set before startActivity so that the onResume following the pay screen
						// sees it.
						mPayCheck = true;

						//shift pay activity
						{
							//友盟统计
							HashMap<String, String> m = new HashMap<String, String>();
							ManagerFactory
							.managerFactory()
							.accountManager();
							m.put("userId", mUser.getUserID());
							m.put("courseId", mStoreCourse.getId());
							
							MobclickAgent.onEvent(StoreCourseDetailActivity.this, "COURSE_PAY", m);
						}
						
						
						// The order string from the pay manager is the only extra PayActivity
						// receives.
						Intent intent = new Intent(StoreCourseDetailActivity.this, PayActivity.class);
						intent.putExtra("PayActivityUrlString", order);
	                    startActivity(intent);
						
					}

					@Override
					public void onPayFail(String error) {
						// Failure only hides the overlay; no message is shown and mPayCheck stays
						// false.
						hideProgressView(true);
					}
					
				});
			}
		});
		
		Intent intent = getIntent();
		// Both positions default to -1 and are used directly as list indexes, so the caller must
		// pass positions that exist in the store manager's current subject list and that subject's
		// course list.
		mSubjectPosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_SUBJECT_POSITION_INT, -1);
		mCoursePosition = intent.getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT, -1);
		
		ArrayList<StoreSubject> storeSubjects = ManagerFactory.managerFactory().storeManager().getStoreSubjects();
		mStoreCourse = storeSubjects.get(mSubjectPosition).getCourses().get(mCoursePosition);

		ImageManager imageManager = ManagerFactory.managerFactory().imageManager();
		// Passing the callback lets the image manager deliver the bytes later; a null or empty
		// result here means they are not available yet.
		byte[] bytes = imageManager.loadImageData(mStoreCourse.getCover(), mImageLoadCallback);
		if(bytes == null || bytes.length == 0){
			// Placeholder is an outlined bitmap of the item size, shown until imageBytesLoaded
			// replaces it.
			Bitmap bitmap = ImageUtil.getOutlineBitmap(mStoreImageViewItemWidth, mStoreImageViewItemHeight, mStoreImageViewItemOutlineWidth, 0xffcecece, null);
			mCoverImageView.setImageBitmap(bitmap);
		}else{
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			// First pass reads only the image bounds, so outHeight is known without allocating
			// pixels.
			preOption.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, preOption);
			int heightExpected = mStoreImageViewItemHeight;
			int heightActual = preOption.outHeight;
			int scale = 1;
			// Halves while the next halving would still be at least the target height, so the
			// decoded height stays at or above it. Example: outHeight 800 and a target of 170 px
			// give 400 (scale 2), then 200 (scale 4), then 100 is below 170 and stops, so
			// inSampleSize is 4 and the bitmap is about 200 px tall.
			while ((heightActual / 2) >= heightExpected) {
				heightActual = heightActual / 2;
				scale = scale * 2;
			}
			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = scale;
			Bitmap sampledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, postOption);
			mCoverImageView.setImageBitmap(sampledBitmap);
			
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			mCoverImageView.startAnimation(animation);
		}
		
		mTitleTextView.setText(mStoreCourse.getTitle());
		// The price resource is a format template filled with the course price.
		mPriceTextView.setText(String.format(getResources().getText(R.string.store_course_detail_price).toString(), mStoreCourse.getPrice()));
		
		mIntroductionTitleTextView.setText(R.string.store_course_introduction_title);
		mObjectiveTitleTextView.setText(R.string.store_course_objective_title);
		
		String introduction = mStoreCourse.getIntroduction();
		// Null or empty text hides both the section title and its body, so no empty heading is
		// left on screen.
		if(introduction == null || introduction.equals("")){
			mIntroductionTitleTextView.setVisibility(View.GONE);
			mIntroductionTextView.setVisibility(View.GONE);
		}else{
			mIntroductionTextView.setText(introduction);
			mIntroductionTitleTextView.setVisibility(View.VISIBLE);
			mIntroductionTextView.setVisibility(View.VISIBLE);
		}
		
		String objective = mStoreCourse.getObjective();
		if(objective == null || objective.equals("")){
			mObjectiveTitleTextView.setVisibility(View.GONE);
			mObjectiveTextView.setVisibility(View.GONE);
		}else{
			mObjectiveTextView.setText(objective);
			mObjectiveTitleTextView.setVisibility(View.VISIBLE);
			mObjectiveTextView.setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.linearLayout1).setBackgroundColor(getResources().getColor(R.color.white));
		
		mPayCheck = false;
	}
	
	/**
	 * Built as a field initializer, so it already exists when onCreate passes it to loadImageData.
	 */
	private ImageManager.IImageLoadCallback mImageLoadCallback = new ImageManager.IImageLoadCallback(){
		@Override
		public void imageBytesLoaded(String url, byte[] bytes) {
			// Only bytes for this course's cover are used; loads for any other URL are ignored.
			// Decoding repeats the two-pass sampling from onCreate.
			if(url.equals(mStoreCourse.getCover())){
				BitmapFactory.Options preOption = new BitmapFactory.Options();
				preOption.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, preOption);
				int heightExpected = mStoreImageViewItemHeight;
				int heightActual = preOption.outHeight;
				int scale = 1;
				while ((heightActual / 2) >= heightExpected) {
					heightActual = heightActual / 2;
					scale = scale * 2;
				}
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, postOption);
				mCoverImageView.setImageBitmap(bitmap);
				Animation animation = AnimationUtils.loadAnimation(StoreCourseDetailActivity.this, android.R.anim.fade_in);
				mCoverImageView.startAnimation(animation);
			}
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first so later resumes do not repeat the dialog.
		if(mPayCheck == true){
			mPayCheck = false;
			hideProgressView(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.main_menu_store_course_buy_message);
			builder.setTitle(R.string.main_menu_store_course_buy_title);
			// Both buttons only close the dialog; no choice is carried back to this screen.
			builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			AlertDialog mAlert = builder.create();
			mAlert.show();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {  
        super.onWindowFocusChanged(hasFocus);  
    } 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * When animated, any running overlay animation is cleared and a fade-in starts only if the
	 * layout is INVISIBLE; the listener makes the bar and layout visible as the fade starts.
	 * Without animation only the layout's visibility is switched.
	 */
	private void showProgressView(boolean animated){
		if(animated){
			mMainProgressBarLayout.clearAnimation();
			if(mMainProgressBarLayout.getVisibility() == View.INVISIBLE){
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				animation.setAnimationListener(new ProgressViewAnimationListener(true));
				mMainProgressBarLayout.startAnimation(animation);
			}
		}else{
			if(mMainProgressBarLayout.getVisibility() == View.INVISIBLE){
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Mirror of showProgressView: the fade-out starts only from VISIBLE, and the listener sets the
	 * bar and layout INVISIBLE only when the fade ends, so the overlay stays on screen while it
	 * fades.
	 */
	private void hideProgressView(boolean animated){
		if(animated){
			mMainProgressBarLayout.clearAnimation();
			if(mMainProgressBarLayout.getVisibility() == View.VISIBLE){
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				animation.setAnimationListener(new ProgressViewAnimationListener(false));
				mMainProgressBarLayout.startAnimation(animation);
			}
		}else{
			if(mMainProgressBarLayout.getVisibility() == View.VISIBLE){
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private boolean isProgressViewShown(){
		return mMainProgressBarLayout.getVisibility() == View.VISIBLE || mMainProgressBarLayout.getAnimation() != null;
	}
	
    /**
     * Applies the visibility change at the edge of the fade that fits its direction: at the start
     * when showing, at the end when hiding.
     */
    private class ProgressViewAnimationListener implements Animation.AnimationListener{
		boolean mIsShow;
		ProgressViewAnimationListener(boolean show){
			mIsShow = show;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if(mIsShow == false){
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationStart(Animation animation) {
			if(mIsShow == true){
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
}
