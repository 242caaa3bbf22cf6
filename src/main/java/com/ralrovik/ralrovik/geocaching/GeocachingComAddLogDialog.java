/*
 * Dialog for writing a log for one cache. It adds the cache name, a spinner with two log choices,
 * a date picker and a multi-line comment, in that order, to the geocachingLayout of the inflated
 * geocaching_add_log layout. The confirm button stores the comment as the default for next time,
 * converts the chosen date and spinner position, and hands them to GeocachingComActions.sendLog.
 * It then closes the dialog and the calling activity, while the cancel button only closes the
 * dialog. Both buttons are added only when the layout contains actionMenuBar.
 */
package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Add log dialog for geocaching.com.
 *
 */
public class GeocachingComAddLogDialog extends Dialog implements RalroVikConfigKeys {
    /** class for logging */
    private static final String CLASS_NAME = GeocachingComAddLogDialog.class.getName();
    /** the view */
    View view = null;
    /** the layout for the log entries */
    private LinearLayout logLayout = null;
    /** the layout for the action menue */
    LinearLayout actionMenuBar = null;
	/** spinner for options. */
	Spinner spinner = null;
	/** date picker. */
	DatePicker datePicker = null;
	/** comment */
	EditText comment = null;
	/** the calling activity */
	PoiDetailActivity activity = null;
	/** the geocache for the log. */
	PoiGeoCache geocache = null;
	

    /**
     * Constructor.
     * @param activity the calling Activity
     * @param pgc the geocache to log
     */
    public GeocachingComAddLogDialog(PoiDetailActivity activity, PoiGeoCache pgc) {
        super(activity);
        this.activity = activity;
        geocache = pgc;
        setTitle(getContext().getText(R.string.DISP_GEOCACHING_COM_ADD_LOG));

        view = getLayoutInflater().inflate(R.layout.geocaching_add_log, null);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(view, layout);

        logLayout = (LinearLayout) view.findViewById(R.id.geocachingLayout);
        actionMenuBar = (LinearLayout) view.findViewById(R.id.actionMenuBar);
        
        {
	        // geocache name
	        TextView tv1 = new TextView(activity);
	        
	        tv1.setText(pgc.getName());
	        logLayout.addView(tv1);
        }
        
        {
	        // log type
	        spinner = new Spinner(activity);
	        
	        // The order of these strings fixes the spinner positions read in the click handler:
	        // position 0 is the first entry, position 1 the second.
	        List<String> strings = new ArrayList<String>();
	        
	        strings.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_FOUND).toString());
	        strings.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_NOT_FOUND).toString());
	        
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, strings);
	        
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(dataAdapter);
	        
	        logLayout.addView(spinner);
        }
        
        {
        	// date picker
        	datePicker = new DatePicker(activity);
        	
        	try {
        		// setCalendarViewShown is not available on every Android version; catching
        		// Throwable, for example NoSuchMethodError, lets the picker still be added with
        		// its default look.
        		datePicker.setCalendarViewShown(false);
        	} catch (Throwable th) {
        		// ignore
        	}
        	
        	logLayout.addView(datePicker);
        }

        {
	        // comment entry
	        comment = new EditText(activity);
	        
	        // Five visible lines with text starting at the top, filling the remaining width and
	        // height.
	        comment.setSingleLine(false);
	        comment.setLines(5);
	        
	        // take comment from config - if available
	        comment.setText(ConfigurationAndroid.getInstance().getValue("geocaching.logComment", ""));
	        
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	  
	    	comment.setLayoutParams(lp);
	    	comment.setGravity(Gravity.TOP);
	    	
	        logLayout.addView(comment);
        }
        // add the menu
        if (actionMenuBar != null) {
            AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_yes96");

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		Logger.debug(CLASS_NAME, "GeocachingComAddLogDialog", "found: " + spinner.getSelectedItemPosition());
            		String logComment = comment.getText().toString();
            		
            		Logger.debug(CLASS_NAME, "GeocachingComAddLogDialog", "comment: " + logComment);
            		
            		// Storing the comment under the same key the constructor reads makes it the
            		// prefilled text the next time this dialog opens.
            		ConfigurationAndroid.getInstance().setValue("geocaching.logComment", logComment);
            		
                    // convert from internal to geocaching.com 
                    int myDatePickerYear = datePicker.getYear();
                    int myDatePickerMonth = datePicker.getMonth();
                    int myDatePickerDay = datePicker.getDayOfMonth(); 
                    // The deprecated Date constructor counts years from 1900 and months from 0. So
                    // the picker year is reduced by 1900 and its zero-based month passes through
                    // unchanged. The result is local midnight of the chosen day, sent as epoch
                    // milliseconds.
                    @SuppressWarnings("deprecation")
                    Date date = new Date(myDatePickerYear-1900, myDatePickerMonth, myDatePickerDay);
                    
                    // Spinner position 0 sends 2 and position 1 sends 3; any other position would
                    // leave 0.
                    int logType = 0; 
            		
            		switch (spinner.getSelectedItemPosition()) {
            		case 0 :
            			logType = 2;
            			break;
            		case 1 :
            			logType = 3;
            			break;
            		}
                    
            		// sendLog only checks the token and starts a thread, so the dialog and
            		// activity close without waiting for the upload; without a token the login
            		// dialog from sendLog appears instead.
            		GeocachingComActions.sendLog(geocache.getIdentifier(), logType, date.getTime(), logComment);
    	            dismiss();
                    if (activity != null) activity.finish();
                }
            });
            actionMenuBar.addView(button);

            button = ModuleHelper.getActionButton(getContext(), "b_no96");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    	            dismiss();
                }
            });
            actionMenuBar.addView(button);
        }


        // Stretches the dialog window over the whole screen and hides the status bar.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
