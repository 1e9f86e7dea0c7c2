/*
 * PageControlView draws a row of filled dots, one per page, centered horizontally and vertically,
 * with the current page's dot in the highlight color and the others in the background color.
 * Nothing is drawn until a total page count above zero is set. Each setter only redraws when its
 * value actually changes.
 */
package com.syrarel.tskapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syrarel.tskapp.util.MetrisUtil;

/**
 * A view that acts as a page control.  It paints a series of dots, one for each page of a 
 * multi-page view.
 */
public class PageControlView extends View {

    private Paint mPaint;
    private int mCurrentPage;
    private int mTotalPage;
    private float mRadius;
    private float mSpacing;
    private int mHighlightColor;
    private int mBackgroundColor;

    public PageControlView(Context context) {
        super(context);
        initView(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PageControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        
        // Radius and gap both start at 3 dip, converted to pixels so the dots keep the same
        // physical size on any screen density.
        mRadius = MetrisUtil.dip2Pixel(context, 3);
        mSpacing = MetrisUtil.dip2Pixel(context, 3);
        mHighlightColor = Color.argb(255, 250, 173, 9);
        mBackgroundColor = Color.GRAY;
    }

    /**
     * Draws a centered series of filled circles, with the current page's circle highlighted.
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (mTotalPage > 0) {
        	float position = 0;
            // The first value is the x of the leftmost dot center. It is chosen so the centers are
            // symmetric about the middle of the width. For example, with a width of 100, a radius
            // of 3 and a spacing of 3: four pages give 50 - 6 - 3 - 1.5 + 3 = 36.5, so the centers
            // fall at 36.5, 45.5, 54.5 and 63.5.
            if (0 == mTotalPage % 2) {
            	position = getWidth() / 2 - (mTotalPage / 2) * mRadius * 2 - mSpacing * (mTotalPage / 2 - 1) - mSpacing / 2 + mRadius;
            }else {
            	// For an odd count the middle dot falls exactly on the center. For example, three
            	// pages with the same sizes start at 50 - 6 - 3 = 41, giving centers at 41, 50 and
            	// 59.
            	position = getWidth() / 2 - (mTotalPage / 2) * mRadius * 2 - mSpacing * (mTotalPage / 2);
            }
        	float cy = (float)getHeight() / 2;
        	for (int i = 0; i < mTotalPage; i++) {
        		// A current page outside 0 to total-1 leaves every dot in the background color.
        		if (i == mCurrentPage)
        			mPaint.setColor(mHighlightColor);
        		else
        			mPaint.setColor(mBackgroundColor);
        		canvas.drawCircle(position, cy, mRadius, mPaint);
        		position += (mRadius * 2 + mSpacing);
        	}
        }
        
    }
    
    public void setCurrentPage(int currentPage) {
    	if (mCurrentPage != currentPage) {
    		mCurrentPage = currentPage;
    		invalidate();
    	}
    }
    
    public void setTotalPage(int totalPage) {
    	if (mTotalPage != totalPage) {
    		mTotalPage = totalPage;
    		invalidate();
    	}
    }
    
    /**
     * The value is taken in pixels here, unlike the dip-based default set in initView.
     */
    public void setSpacing(int spacing) {
    	if (mSpacing != spacing) {
    		mSpacing = spacing;
    		invalidate();	
    	}
    }
    
    public void setHighlightColor(int highlight) {
    	if (mHighlightColor != highlight) {
    		mHighlightColor = highlight;
    		invalidate();
    	}	
    }
    
    /**
     * Overrides View.setBackgroundColor without calling super, so this sets the color of the
     * unselected dots and not the view's own background.
     */
    @Override
    public void setBackgroundColor(int background) {
    	if (mBackgroundColor != background) {
    		mBackgroundColor = background;
    		invalidate();
    	}
    	
    }
}
