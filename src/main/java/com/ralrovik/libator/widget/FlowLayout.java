/*
 * Places visible children left to right in equal-width slots, wrapping to a new row when the next
 * slot would pass the width, and centers each child in its slot. onMeasure finds the largest child
 * width and height, stores them in fields, and replays the wrapping to get the height; onLayout
 * reuses those fields, so it needs a prior measure pass. Left padding doubles as the gap between
 * slots, top padding as the gap between rows.
 */
package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrovik.libator.Logger;

public class FlowLayout extends ViewGroup {
	private static final String CLASS_NAME = FlowLayout.class.getName();
		
	private int maxRowHeight = 0;
	private int maxChildWidth = 0;	
	private int maxChildHeight = 0;	
	/**
	 * Both flags are constant true, so onMeasure always sizes each slot and row by the largest
	 * child rather than the child's own size.
	 */
	private final boolean childsHaveSameHeight = true;
	private final boolean childsHaveSameWidth = true;
	
	public FlowLayout(Context context) {
		super(context);
	}
	
	public FlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes exclude padding, and this padding-free width is what gets reported as the
		// measured width.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - this.getPaddingTop() - this.getPaddingBottom();
		Logger.warn(CLASS_NAME, "onMeasure", "width/height: " + widthSize + "/" + heightSize + " " + widthMeasureSpec + "/" + heightMeasureSpec);		
		int mHeight = 0;
		
        int count = getChildCount();
        
        int left = getPaddingLeft();
        int top = getPaddingTop();

        int heightMode  = MeasureSpec.getMode(heightMeasureSpec);

        int childHeightMeasureSpec;
        
        if( heightMode == MeasureSpec.AT_MOST ) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        }
        else {
        	childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, 0);
        }
        // determine largest child
        this.maxRowHeight = 0;
        this.maxChildWidth = 0;
        for( int i = 0; i < count; i++ ) {        	                
            View v = getChildAt(i);
            if( v.getVisibility() == View.GONE) {
                continue;
            }
            v.measure(MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.AT_MOST), childHeightMeasureSpec);
            int w = v.getMeasuredWidth();
            if( w > this.maxChildWidth ) this.maxChildWidth = w;
            int h = v.getMeasuredHeight();
            if( h > this.maxChildHeight ) this.maxChildHeight = h;
        }
        
        // Second pass re-measures each visible child and replays the row wrapping with the first
        // pass's slot sizes to count rows.
        for( int i = 0; i < count; i++ ) {        	                
            View v = getChildAt(i);            
            
            if( v.getVisibility() == View.GONE) {
                continue;
            }            
            v.measure(MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.AT_MOST), childHeightMeasureSpec);

            int w = v.getMeasuredWidth();
            if( this.childsHaveSameWidth ) w = this.maxChildWidth;
            
            int h = v.getMeasuredHeight();
            maxRowHeight = Math.max(maxRowHeight, h + this.getPaddingTop());
            if( this.childsHaveSameHeight ) maxRowHeight = this.maxChildHeight + this.getPaddingTop();
            
            // Wraps only when the row already holds a slot, so an overwide child still gets a row
            // of its own. Example with widthSize 300, left padding 10 and slots of 90: left goes
            // 10, 110, 210, and the third check 210+90+10=310 > 300 starts a new row, so two fit
            // per row.
            if(left > this.getPaddingLeft() && left + w + this.getPaddingLeft() > widthSize) {
                left = this.getPaddingLeft();
                top += maxRowHeight;
            }
            left += w + this.getPaddingLeft();
        }
        // Height is the last row's top plus one row height; with no visible children it is just
        // the top padding. Under AT_MOST it is cut to the available height.
        mHeight = top + maxRowHeight;
        if (heightMode == MeasureSpec.AT_MOST) {
        	if (mHeight > heightSize) {
                mHeight = heightSize;
            }
        }        
        Logger.warn(CLASS_NAME, "onMeasure", "width/height(after): " + widthSize + "/" + mHeight + " " + widthMeasureSpec + "/" + heightMeasureSpec);
        
        this.setMeasuredDimension(widthSize, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = getPaddingLeft();
        int top = getPaddingTop();
        for( int i = 0; i < getChildCount(); i++ ) {
            View v = getChildAt(i);
            if( v.getVisibility() == View.GONE) {
                continue;
            }
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            // Wraps against the full width r - l using the stored slot size and steps rows by the
            // largest height plus top padding.
            if(left > getPaddingLeft() && left + this.maxChildWidth + this.getPaddingLeft() > width) {
                left = getPaddingLeft();
                top += maxChildHeight + this.getPaddingTop();
            }
            // Centers the child in its slot; integer division puts an odd leftover pixel on the
            // right or bottom.
            int hPos = (this.maxChildWidth - w)/2 + left; 
            int vPos = (this.maxChildHeight - h)/2 + top;
            v.layout(hPos, vPos, hPos + w, vPos + h);
            left += this.maxChildWidth + this.getPaddingLeft();
        }
	}	
}
