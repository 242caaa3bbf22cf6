package com.ralrovik.ralrovik.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralrovik.libator.Logger;

/**
 * Spinner that registers itself as its own selection listener and keeps the caller's listeners in
 * fields. This lets it drop the first selection callback it receives and report item clicks when
 * the choices are shown in a dialog. Both setters are overridden without calling super, so callers
 * never replace the internal listener, and Spinner's rejection of item click listeners is
 * bypassed.
 */
public class AtorSpinner
		extends
			Spinner
		implements
			android.widget.AdapterView.OnItemSelectedListener {

	private OnItemClickListener onItemClickListener = null;
	private OnItemSelectedListener onItemSelectedListener = null;
	
	final static boolean useOwnItemSelectedListener = true;
	final static boolean ignoreFirstCall = true;
	/**
	 * Counts selection callbacks over the whole life of the instance. The first call makes it 1
	 * and is dropped, and from the second call on every callback is forwarded.
	 */
	int callCounter = 0;
	
	private static final String CLASS_NAME = AtorSpinner.class.getName();

	public AtorSpinner(Context context) {
		super(context);
		
		if (useOwnItemSelectedListener)
			super.setOnItemSelectedListener(this);
	}

	public AtorSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (useOwnItemSelectedListener)
			super.setOnItemSelectedListener(this);
	}

	public AtorSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (useOwnItemSelectedListener)
			super.setOnItemSelectedListener(this);
	}
	
	
	@Override
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}
	
	@Override
	// only called in dialog mode
	public void onClick(DialogInterface dialog, int which) {
		Logger.debug(CLASS_NAME, "onClick", "item: " + super.getSelectedItemId());
		
		if (onItemClickListener != null) {
			// Reports the view and id of the clicked dialog row at which.
			View clickedView = null;
			if (dialog instanceof AlertDialog) {
				ListView list = ((AlertDialog) dialog).getListView();
				// The child index is the position minus the first visible row, and a row that has
				// scrolled out of view yields null.
				clickedView = list.getChildAt(which - list.getFirstVisiblePosition());
			}
			onItemClickListener.onItemClick(this, clickedView, which, getAdapter().getItemId(which));
		}

		// Called last so Spinner applies the selection after the click listener has run.
		super.onClick(dialog, which);
	};

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		callCounter++;
		
		if (ignoreFirstCall == true && callCounter <= 1) {
			Logger.info(CLASS_NAME, "onItemSelected", "ignore first call: " + getId());
			return;
		}
		
		if (onItemSelectedListener != null)
			onItemSelectedListener.onItemSelected(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		// Nothing-selected callbacks are not counted and are always forwarded.
		if (onItemSelectedListener != null)
			onItemSelectedListener.onNothingSelected(parent);
	}

}
