/*
 * Places visible children in a grid of equal cells sized to the largest child, filling rows left
 * to right. onMeasure stores the largest child size and the cells per row in fields, and onLayout
 * reads them to center each child in its cell, so it relies on a measure pass having run first.
 * Left padding also serves as the gap between columns and top padding as the gap between rows.
 */
package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrovik.libator.Logger;

public class FlowGridLayout extends ViewGroup {
	private static final String CLASS_NAME = FlowGridLayout.class.getName();
		
	private int maxChildWidth = 0;	
	private int maxChildHeight = 0;	
	private int elementsPerRow = 0;
	
	public FlowGridLayout(Context context) {
		super(context);
	}
	
	public FlowGridLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		heightSize = heightSize - this.getPaddingTop() - this.getPaddingBottom();
		Logger.debug(CLASS_NAME, "onMeasure", "before width/height: " + widthSize + "/" + heightSize + " " + widthMeasureSpec
				+ "/" + heightMeasureSpec + " " + this.getPaddingLeft() + "/" + getPaddingRight());		
	
		// every child gets a grid cell the size of the largest child
        int count = getChildCount();
        int heightMode  = MeasureSpec.getMode(heightMeasureSpec);
        int childHeightMeasureSpec = 0;
        // When the parent limits height, children get at most the height less vertical padding;
        // otherwise the mode-0 spec is UNSPECIFIED and children pick their own height.
        if( heightMode == MeasureSpec.AT_MOST ) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        }
        else {
        	childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, 0);
        }
        // determine largest child
        this.maxChildWidth = 0;
        this.maxChildHeight = 0;
        int visibleCount = 0;
        for( int i = 0; i < count; i++ ) {        	                
            View v = getChildAt(i);
            if( v.getVisibility() == View.GONE) {
                continue;
            }            
            visibleCount++;
            v.measure(MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.AT_MOST), childHeightMeasureSpec);
            int width = v.getMeasuredWidth();
            if( width > this.maxChildWidth ) this.maxChildWidth = width;
            int height = v.getMeasuredHeight();
            if( height > this.maxChildHeight ) this.maxChildHeight = height;
        }
        // From here count covers only visible children, so GONE views take no cell.
        count = visibleCount;
        // how many elements per row?
        int cellWidth = this.maxChildWidth + this.getPaddingLeft();
        // Example: widthSize 500, largest child 90 and left padding 10 give cells of 100, so 5 per
        // row; 12 visible children need 2 full rows plus one for the remainder, 3 rows. A cell
        // wider than the width, or no children, still yields 1 per row, which keeps the division
        // below from dividing by zero.
        this.elementsPerRow = cellWidth > 0 ? widthSize/cellWidth : 0; 
        if( this.elementsPerRow == 0 ) this.elementsPerRow = 1;
        // how many rows
        int rows = count / this.elementsPerRow;
        if( count % this.elementsPerRow > 0 ) rows++;         
        
        int width = this.getPaddingLeft() + this.elementsPerRow*(this.maxChildWidth + this.getPaddingLeft());
        int height = this.getPaddingTop() + rows*(this.maxChildHeight + this.getPaddingTop());
        
        Logger.debug(CLASS_NAME, "onMeasure", "after width/height: " + width + "/" + height + " " + this.elementsPerRow + "/" + rows);                
        
        // Never reports less than the spec sizes, so the grid can outgrow its parent but not
        // shrink below it; the earlier super.onMeasure result is overwritten here.
        this.setMeasuredDimension(Math.max(widthSize,width), Math.max(heightSize, height));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.trace(CLASS_NAME,"onLayout",""+l+"/"+r+" "+t+"/"+b);
		int left = getPaddingLeft();
        int top = getPaddingTop();
                
        int column = 0;
        int row = 0;
        for( int i = 0; i < getChildCount(); i++ ) {
            View v = getChildAt(i);              
            if( v.getVisibility() == View.GONE)
                continue;            
            // get element size
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            // determine absolute position of element
            left = getPaddingLeft() + column*(this.maxChildWidth + getPaddingLeft());
            top = getPaddingTop() + row*(this.maxChildHeight + getPaddingTop());
            // center element within its grid cell
            left += (this.maxChildWidth - w)/2;
            top += (this.maxChildHeight - h)/2;
            v.layout(left, top, left + w, top + h);            
            // next column
            Logger.trace(CLASS_NAME,"onLayout","child: "+i+" " + column+"/"+row+" "+left+"/"+top);
            column++;
            if( column >= this.elementsPerRow ) {
            	column = 0;
            	row++;
            }
        }
	}	
}
