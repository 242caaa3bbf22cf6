/*
 * Shows a text with an optional title and one yes button in a dialog built from the information
 * layout. Callers use a static information helper or construct the object and call show. On the
 * main thread show builds the dialog at once; on any other thread it posts this Runnable to the
 * activity's UI thread, and run does the same build. The dialog, its text view and the yes
 * listener live in fields, so setText can change the text already shown and the button's click
 * handler can call the listener and then dismiss.
 */
package com.ralrovik.libator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.libator.Factory;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.R;
import com.ralrovik.libator.widget.AtorImageButton;

public class InformationDialog implements Runnable
{
   private static final String CLASS_NAME = "com.ralrovik.libator.dialog.InformationDialog";

   protected CharSequence      text       = "";
   protected CharSequence      title       = null;
   protected View.OnClickListener yesListener= null;
   protected Dialog                         dialog     = null;
   protected TextView                         textView     = null;
   /**
    * Field initializers run before the constructor bodies, so the constructors without an Activity
    * keep the Factory's activity as it was when the object was created.
    */
   protected Activity      activity = (Activity) Factory.getActivity();
   protected Context                   context = (Context) Factory.getActivity();

   public InformationDialog(Activity pActivity, CharSequence pInformation)
   {
	      text = pInformation;
	      activity = pActivity;
	      context = pActivity;
   }

   public InformationDialog(Activity pActivity, CharSequence pTitle, CharSequence pInformation)
   {
	  title = pTitle;
	  text = pInformation;
      activity = pActivity;
      context = pActivity;
   }

   public InformationDialog(CharSequence pInformation)
   {
	      text = pInformation;
   }

   public InformationDialog(CharSequence pTitle, CharSequence pInformation)
   {
	  title = pTitle;
	  text = pInformation;
   }

	/**
	 * Before the dialog is built, textView is null and only the field changes, which the later
	 * build then shows. A null text hides the view, and a later non-null text sets the string but
	 * leaves the visibility as it is.
	 */
	protected void setText(CharSequence pText)
	{
		text = pText;
		if(textView != null)
		{
			if (text != null)
			{
				textView.setText(pText);
				textView.invalidate();
			}
			else
			{
				textView.setVisibility(View.GONE);
			}
		}
	}

   public static void information(Activity pActivity, CharSequence pInformation)
   {
      (new InformationDialog(pActivity, pInformation)).show();
   }

   public static void information(CharSequence pInformation)
   {
      (new InformationDialog(pInformation)).show();
   }

   public static void information(CharSequence pTitle, CharSequence pInformation)
   {
      Logger.debug(CLASS_NAME, "information", "start");
      (new InformationDialog(pTitle, pInformation)).show();
   }

   public static void information(Activity pActivity, CharSequence pTitle, CharSequence pInformation)
   {
      Logger.debug(CLASS_NAME, "information", "start");
      (new InformationDialog(pActivity, pTitle, pInformation)).show();
   }
   

   /**
	 * Show the information
	 */
	public void show()
	{
	      Logger.debug(CLASS_NAME, "show", "start");
	      // The main looper's thread is the UI thread, the only thread on which Android views and
	      // dialogs may be created and changed.
	      boolean isUiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
	      if(isUiThread)
	      {
	          Logger.debug(CLASS_NAME, "show", "show directly");
              showInformationDialogInternal();
	      }
	      else
	      {
              Logger.debug(CLASS_NAME, "show", "show in thread");
	          if (activity != null)
	          {
	              // This only queues the work, so show returns before the dialog appears. Without
	              // an activity nothing is shown and only a warning is logged.
	              activity.runOnUiThread(this);
	          }
	          else
	          {
	              Logger.warn(CLASS_NAME, "show", "no activity");
	          }
	      }
	}
   

   public void setYesListener(View.OnClickListener pYesListener)
   {
	   yesListener = pYesListener;
   }
   
   protected void showInformationDialogInternal()
   {
      Logger.debug(CLASS_NAME, "showInformationDialogInternal", "start: " + text);
      try
      {
	      // The activity is read from the Factory again in case it was null when the object was
	      // created.
	      if (activity == null)
	      {
	         activity = (Activity) Factory.getActivity();
	      }
		  // The context is taken from the activity only when it is missing. The else branch also
		  // logs when a context was already set.
		  if (context == null && activity != null)
		  {
		      Logger.warn(CLASS_NAME, "showInformationDialogInternal", "found activity but no context");
          	 if (activity instanceof Activity)
          	 {
          		 context = activity;
          	 }
          	 else
          	 {
          		 Logger.warn(CLASS_NAME, "showInformationDialogInternal", "activity not of type Activity: " + activity);       	 
          	 }      	  
		  }
		  else
		  {
	          Logger.warn(CLASS_NAME, "showInformationDialogInternal", "no activity: " + activity);
		  }
		  // Without a context no dialog is built, and a new Exception is logged so that the stack
		  // trace shows the caller.
		  if (context != null)
		  {
			  dialog = new Dialog(context);
			  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			  dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);

			  LayoutInflater     mInflater = dialog.getLayoutInflater();
			  View               dialogView  =  mInflater.inflate(R.layout.information,null);
			  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					  ViewGroup.LayoutParams.WRAP_CONTENT,
					  ViewGroup.LayoutParams.WRAP_CONTENT);


			  // now add that view to dialog's content view
			  dialog.addContentView(dialogView, params);

			  // A layout without the title or text view is tolerated. A null title or text hides
			  // its view instead of showing an empty line.
			  TextView lTitelView = (TextView) dialogView.findViewById(R.id.information_title);
			  if(lTitelView != null)
			  {
				  if (title != null)
				  {
					  lTitelView.setText(title);
				  }					
				  else
				  {
					  lTitelView.setVisibility(View.GONE);
				  }
			  }
			  // Kept in a field so that setText can update the dialog while it is shown.
			  textView = (TextView) dialogView.findViewById(R.id.information_text);
			  if(textView != null)
			  {
				  if (text != null)
				  {
					  textView.setText(text);
				  }					
				  else
				  {
					  textView.setVisibility(View.GONE);
				  }
			  }
			  
			  // The yes button is added only if the layout has this bar.
			  LinearLayout mActionMenuBar = (LinearLayout) dialogView.findViewById(R.id.actionMenuBar);
			  if (mActionMenuBar != null)
			  {
		          AtorImageButton yesImageButton = new AtorImageButton(context, "b_yes96");
		          
		          yesImageButton.setPadding(0, 0, 0, 0);
		          yesImageButton.setOnClickListener(new View.OnClickListener()
		          {
		            @Override
		            public void onClick(View v)
		            {
		            	// The field is read at click time, so a listener set after show still
		            	// runs.
		            	if(yesListener != null)
		            	{
		            		yesListener.onClick(v);		            		
		            	}
						// The dialog is dismissed only after the listener returns.
						dialog.dismiss();
		            }
		          });		          
		          
		          mActionMenuBar.addView(yesImageButton);

			  }
			  dialogView.requestLayout();
	          dialog.getWindow().setBackgroundDrawableResource(R.color.lightBackground);
		      Logger.debug(CLASS_NAME, "showInformationDialogInternal", "color set");
			  dialog.show();
		  }
		  else
		  {
		      Logger.warn(CLASS_NAME, "showInformationDialogInternal", "no context",new Exception());
		  }
      }
      catch(Exception e)
      {
          // Any failure while building is logged together with the text and not rethrown, so
          // callers never see it.
          Logger.warn(CLASS_NAME, "showInformationDialogInternal", "text: " + text);
          Logger.warn(CLASS_NAME, "showInformationDialogInternal", e.toString());
      }
   }

   @Override
   public void run()
   {
      Logger.debug(CLASS_NAME, "run", "start");
      showInformationDialogInternal();      
   }
   
   
}
