package com.ralrovik.ralrovik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

/**
 * Simple dialog for information purposes.
 */
public class YesNoDialog extends InformationDialog {

    /**
     * The negative button stays hidden until a listener, an icon or an explicit flag turns it on.
     */
    boolean showNegativeButton = false;
    String negativeButtonIconName = "b_no96";
    View.OnClickListener noListener = null;

    View additionalView = null;

    /**
     * constructor with only a text.
     *
     * @param text text which will be displayed
     */
    public YesNoDialog(CharSequence text) {
        super(text);
    }

    /**
     * Constructor with title and text.
     *
     * @param title title of the dialog
     * @param text  text of the dialog (main content)
     */
    public YesNoDialog(CharSequence title,
                       CharSequence text
    ) {
        super(title, text);
    }

    /**
     * Constructor.
     *
     * @param activity the parent activity
     * @param text     the text which will be displayed in the dialog
     */
    public YesNoDialog(Activity activity,
                       CharSequence text
    ) {
        super(activity, text);
    }

    /**
     * constructor with activity, title and text.
     *
     * @param activity the parent activity
     * @param title    the dialog title
     * @param text     the text to show in the dialog
     */
    public YesNoDialog(Activity activity,
                       CharSequence title,
                       CharSequence text
    ) {
        super(activity, title, text);
    }

    /**
     * simple information dialog, with only the confirm button.
     *
     * @param text text to display
     */
    public static void information(Activity activity,
                                          CharSequence text
    ) {
        new YesNoDialog(activity, text).show();
    }


    /**
     * simple yes no dialog with only text, without title.
     *
     * @param text text to display
     */
    public static void yesNo(CharSequence text
    ) {
        new YesNoDialog(text).show();
    }

    /**
     * display a yes/no dialog (simplified).
     *
     * @param title the internally defined title
     * @param text  the internally defined text
     */
    public static void yesNo(CharSequence title,
                             CharSequence text
    ) {

        Logger.debug(CLASS_NAME, "yesNo", "start");
        new YesNoDialog(title, text).show();
    }

    /**
     * display a yes/no dialog (simplified).
     *
     * @param activity parent activity
     * @param title    the internally defined title
     * @param text     the internally defined text
     */
    public static void yesNo(Activity activity,
                             CharSequence title,
                             CharSequence text
    ) {

        Logger.debug(CLASS_NAME, "yesNo", "start");
        new YesNoDialog(activity, title, text).show();

    }


    // -----------------------------------------------------------------------
    // Member Methods
    // -----------------------------------------------------------------------

    /**
     * show the dialog, if the current thread is the UI thread then
     * this method will call the internal dialog show method, otherwise
     * the activity is used to execute this class as runnable on UI
     * thread.
     */
    @Override
    public void show() {
        Logger.debug(CLASS_NAME, "show", "start");
        // Views may only be built on the UI thread; from any other thread the work is posted to
        // the activity.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Logger.debug(CLASS_NAME, "show", "show directly");
            this.showInformationDialogInternal();
        } else {
            Logger.debug(CLASS_NAME, "show", "show in thread");
            // Without an activity a call from a background thread does nothing.
            if (activity != null) {
                activity.runOnUiThread(this);
            }
        }
    }

    /**
     * A null listener leaves the flag unchanged, so it never hides a button already turned on.
     */
    public void setNoListener(View.OnClickListener lis){
        noListener = lis;
        if (lis != null){
            showNegativeButton = true;
        }
    }

    @Override
    protected void showInformationDialogInternal() {
        Logger.debug(CLASS_NAME, "showInformationDialogInternal", "start: " + text);
        try {
            // Without an activity no dialog is created and the call does nothing.
            if (activity != null) {
                dialog = new Dialog(activity);
                // The title feature must be dropped before content is added, or the platform
                // throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                LayoutInflater inflater = dialog.getLayoutInflater();
                View root = inflater.inflate(R.layout.information, null);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.addContentView(root, lp);

                TextView titleView = (TextView) root.findViewById(R.id.information_title);
                // A layout without a title view is allowed; a null title hides the view rather
                // than showing empty space.
                if (titleView != null) {
                    if (title != null) {
                        titleView.setText(title);
                    } else {
                        titleView.setVisibility(View.GONE);

                    }
                }


                // Kept in the inherited field so later setText calls can reach the shown view.
                textView = (TextView) root.findViewById(R.id.information_text);
                if (textView != null) {
                    if (text != null) {
                        textView.setText(text);
                    } else {
                        textView.setVisibility(View.GONE);

                    }
                }


                if (additionalView != null) {
                    LinearLayout additionalLayout = (LinearLayout) root.findViewById(R.id.additionalContent);
                    if (additionalLayout != null) {
                        // A view can have only one parent, so showing the same dialog again with
                        // the same additional view fails and ends in the catch below.
                        additionalLayout.addView(additionalView);
                    }

                }


                LinearLayout actionMenuBar = (LinearLayout) root.findViewById(R.id.actionMenuBar);
                if (actionMenuBar != null) {
                    AtorImageButton image;
                    image = ModuleHelper.getActionButton(activity, "b_yes96");
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The yes button always dismisses the dialog, with or without a
                            // listener.
                            if (YesNoDialog.this.yesListener != null) {
                                YesNoDialog.this.yesListener.onClick(v);
                            }
                            YesNoDialog.this.dialog.dismiss();
                        }
                    });
                    actionMenuBar.addView(image);

                    if (showNegativeButton){

                        ImageView spacer = new ImageView(activity);
                        // Weight 1 lets the spacer take the free width, pushing the negative
                        // button to the far side.
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
                        actionMenuBar.addView(spacer);

                        image = ModuleHelper.getActionButton(activity, negativeButtonIconName);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.trace(CLASS_NAME, "onClick", "start");
                                if (YesNoDialog.this.noListener  != null) {
                                    Logger.debug(CLASS_NAME, "onClick", "call noListener");
                                    YesNoDialog.this.noListener.onClick(v);
                                }
                                // The negative button also always dismisses, after the listener if
                                // one is set.
                                YesNoDialog.this.dialog.dismiss();
                            }
                        });
                        actionMenuBar.addView(image);
                    }



                }

                root.requestLayout();


                dialog.getWindow().setBackgroundDrawableResource(R.color.lightBackground);
                dialog.show();
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "showInformationDialogInternal", "text: " + text);
            Logger.warn(CLASS_NAME, "showInformationDialogInternal", e.toString());
        }
    }


    /**
     * Unlike setNoListener, this turns the button on even for a null listener.
     */
    public void showNegativeButton(View.OnClickListener lis){
        noListener = lis;
        showNegativeButton = true;
    }
    public void showNegativeButton(){
        showNegativeButton = true;
    }
    /**
     * The only setter that can hide the negative button again.
     */
    public void showNegativeButton(boolean show){
        showNegativeButton = show;
    }

    /**
     * Choosing an icon also turns the negative button on.
     */
    public void setNegativeIcon(String iconName){
        negativeButtonIconName = iconName;
        showNegativeButton = true;
    }

    /**
     * Must be set before show, because the view is attached only while the dialog is built.
     */
    public void addAdditionalView(View additionalView){
        this.additionalView = additionalView;
    }


    /**
     * classname for logging purposes.
     */
    private static final String CLASS_NAME =
            YesNoDialog.class.getName();
}
