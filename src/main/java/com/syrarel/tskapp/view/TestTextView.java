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
	
	public TestTextView(Context c, AttributeSet as) {
		super(c, as);
	}
	
	public TestTextView(Context c, AttributeSet as, int i) {
		super(c, as, i);
	}
	
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		
		// Records the last id passed here. It is 0 until then, and backgrounds set through other
		// setters are not tracked.
		mBackgroundID = resid;
	}
	
	public int getBackgroundID() {
		return mBackgroundID;
	}
	
}
