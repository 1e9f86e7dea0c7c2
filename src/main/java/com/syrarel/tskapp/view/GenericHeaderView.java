/*
 * GenericHeaderView is a header bar that inflates its layout into itself and then lets the hosting
 * screen decide which optional controls appear: back, left and right buttons, a right image
 * button, a store toggle, menu, sync and refresh images. Setters with a null listener, null text
 * or -1 drawable hide the matching control, and the others make it visible. The left and right
 * buttons keep their own click handlers, which forward to the stored listeners, so a listener can
 * be swapped without touching the widgets. The store toggle needs a Question handed over through
 * showStoreImageView before it is clicked, because its click handler reads and flips that
 * question's stored flag.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.Question;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class GenericHeaderView extends RelativeLayout{

	ImageView mMenuImageButton;
	RelativeLayout mBackImageButton;
	ImageView mRefreshCourseButton;
	Button mLeftButton;
	TextView mTitle;
	Button mRightButton;
	ImageButton mRightImageButton;
	/**
	 * Held here and not set on the widgets, because the click handlers made in createViews read
	 * these fields each time; a later setter call changes what runs on the next tap.
	 */
	View.OnClickListener mLeftButtonListener;
	View.OnClickListener mRightButtonListener;
	Context mContext;
	private ImageView mMystoreMenuImg;
	private ImageView mStoreImageView;
	private Question mQuestion;
	private ImageView mSyncImageView;

	public GenericHeaderView(Context context) {
		super(context);
		mContext = context;
		createViews();
	}
	public GenericHeaderView(Context context,AttributeSet set){
		super(context,set);
		mContext = context;
		createViews();
	}
	
	public void setLeftButtonText(String text){
	}
	
	/**
	 * A null text hides the right text button with INVISIBLE, so it still takes its space in the
	 * layout.
	 */
	public void setRightButtonText(String text) {
		if (text == null)
			mRightButton.setVisibility(RelativeLayout.INVISIBLE);	
		else {
			mRightButton.setText(text);
			mRightButton.setVisibility(RelativeLayout.VISIBLE);		
		}		
	}
	
	/**
	 * -1 is the hide signal; any other value is used as a drawable resource id for the button
	 * background.
	 */
	public void setRightButtonImage(int drawableID){
		if (drawableID == -1)
			mRightImageButton.setVisibility(RelativeLayout.INVISIBLE);
		else {
			mRightImageButton.setBackgroundResource(drawableID);
			mRightImageButton.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	
	/**
	 * The left button is INVISIBLE after createViews and only becomes visible once a non-null
	 * listener arrives here.
	 */
	public void setLeftButtonListener(View.OnClickListener listener) {
		mLeftButtonListener = listener;
		if (mLeftButtonListener == null){
			mLeftButton.setVisibility(RelativeLayout.INVISIBLE);
		}
		else
			mLeftButton.setVisibility(RelativeLayout.VISIBLE);
	}
	
	/**
	 * Visibility is not touched here; the right controls only appear through setRightButtonText or
	 * setRightButtonImage, and both of them forward taps to this one listener.
	 */
	public void setRightButtonListener(View.OnClickListener listener) {
		mRightButtonListener = listener;
	}
	
	
	public void setTitle(String title){
		mTitle.setText(title);
	}
	
	
	public void setMenuButtonShow(boolean b){
		if(b){
			mMenuImageButton.setVisibility(VISIBLE);
		}else{
			mMenuImageButton.setVisibility(GONE);
		}
	
	}
	
	
	/**
	 * Unlike the left button, null hides the back area with GONE, and the listener is set straight
	 * on the layout instead of being stored in a field.
	 */
	public void setBackButtonListener(View.OnClickListener listener){
		if(listener != null){
			mBackImageButton.setVisibility(VISIBLE);
			mBackImageButton.setOnClickListener(listener);
		}else{
			mBackImageButton.setVisibility(GONE);
		}
	}
	
	public RelativeLayout getBackButton(){
		return mBackImageButton;
	}
	
/**
 * 
 * @param show true: show menu
 */
	public void showMenu(boolean show){
		if (show) {
			mMystoreMenuImg.setVisibility(VISIBLE);
		}else{
			mMystoreMenuImg.setVisibility(GONE);
		}
		
	}
	
	/**
	 * Makes the menu image visible as well, so a caller does not also need showMenu(true).
	 */
	public void setMyStoreMenuOnClickListener(View.OnClickListener clickListener){
		mMystoreMenuImg.setVisibility(VISIBLE);
		mMystoreMenuImg.setOnClickListener(clickListener);
	}

	/**
	 * Must run before the store image is tapped, since the click handler in createViews
	 * dereferences mQuestion. A stored question gets question_store_normal, and any other gets
	 * question_store_focus.
	 */
	public void showStoreImageView(Question q) {
		mStoreImageView.setVisibility(VISIBLE);
		this.mQuestion = q;
		if (mQuestion.isStore()) {
			mStoreImageView.setBackgroundResource(R.drawable.question_store_normal);
		}else {
			mStoreImageView.setBackgroundResource(R.drawable.question_store_focus);
		}
		
	}
	
	public void showSyncImageView(){
		mSyncImageView.setVisibility(VISIBLE);
	}
	
	/**
	 * Only the view is exposed; the caller attaches its own click behavior or animation to it.
	 */
	public ImageView syncImageView(){
		return mSyncImageView;
	}

	private void createViews() 
	{
		LayoutInflater layoutInflater = (LayoutInflater)mContext. getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Passing this with attach set to true puts the inflated children directly under this
		// layout, so the findViewById calls that follow can find them.
		layoutInflater.inflate(R.layout.genericheaderview, this, true );

		mMenuImageButton = (ImageView) findViewById(R.id.menu_imageButton);
		mBackImageButton = (RelativeLayout) findViewById(R.id.back_layout);
		mRefreshCourseButton = (ImageView)findViewById(R.id.refresh_course_img);
		mLeftButton = (Button)findViewById(R.id.header_left_button);
		mMystoreMenuImg = (ImageView)findViewById(R.id.mystore_menu_img);
		mStoreImageView = (ImageView)findViewById(R.id.store_imageview);
		mSyncImageView = (ImageView)findViewById(R.id.generic_sync_imageview);
		// Tapping the store image switches to the drawable for the opposite state, shows a short
		// toast, flips the question's flag and then saves the new flag through the question
		// manager.
		mStoreImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mQuestion.isStore()) {
					Toast.makeText(mContext, "取消收藏", Toast.LENGTH_SHORT).show();
					mStoreImageView.setBackgroundResource(R.drawable.question_store_focus);
				}else {
					Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
					mStoreImageView.setBackgroundResource(R.drawable.question_store_normal);
					
					//umeng statistics
					HashMap<String , String> map = new HashMap<String , String>();
					// A Umeng analytics event with the user id and question id is sent only when a
					// question becomes stored, never when it is removed.
					map.put("userId", ManagerFactory.managerFactory().accountManager().getUser().getUserID());
					map.put("questionId", mQuestion.getQuestionID()+"");
					MobclickAgent.onEvent(mContext, "ON_COLLECT_QUESTION", map);
				}
				// Runs after the branch above, so the branch saw the old state; storeQuestion then
				// receives the new one. For example, a question that was not stored gets the
				// normal drawable, becomes stored, and storeQuestion gets true.
				mQuestion.setStore(mQuestion.isStore() ? false : true);
				ManagerFactory.managerFactory().getQuestionManager().storeQuestion(mQuestion.getQuestionID(), mQuestion.isStore());
			}
		});
		mLeftButton.setVisibility(INVISIBLE);
		mLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mLeftButtonListener != null)
					mLeftButtonListener.onClick(view);
			}
		});
		
		mRightButton = (Button)findViewById(R.id.header_right_button);
		mRightButton.setVisibility(INVISIBLE);
		mRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mRightButtonListener != null)
					mRightButtonListener.onClick(view);
			}
		});
		
		mRightImageButton = (ImageButton)findViewById(R.id.header_right_imagebutton);
		mRightImageButton.setVisibility(INVISIBLE);
		mRightImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mRightButtonListener != null)
					mRightButtonListener.onClick(view);
			}
		});
		
		
		mTitle = (TextView)findViewById(R.id.header_title_textview);
	}


	
	/**
	 * true shows the refresh image and false removes it from the layout with GONE; refreshButton
	 * returns the same view so the caller can handle its clicks.
	 */
	public void setRefreshCourseButton(boolean b){
		mRefreshCourseButton.setVisibility(b ? VISIBLE : GONE);
	} 
	public ImageView refreshButton(){
		return mRefreshCourseButton;
	}
}
