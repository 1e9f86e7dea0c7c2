/*
 * TestTextView is a TextView that remembers the last background resource id set through
 * setBackgroundResource, so callers can read it back with getBackgroundID.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TestTextView extends TextView {

	private boolean mSelected;
	private int mBackgroundID;
	
	public TestTextView(Context context) {
		super(context);
	}
	
	public TestTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TestTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The id is recorded only through this method; backgrounds set through other setters leave it
	 * unchanged.
	 */
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		
		mBackgroundID = resid;
	}
	
	public int getBackgroundID() {
		return mBackgroundID;
	}
	
}
