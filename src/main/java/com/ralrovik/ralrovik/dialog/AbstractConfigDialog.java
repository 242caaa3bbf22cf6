/*
 * Base for title-less configuration dialogs built from the preferences layout. The constructor
 * inflates the layout, hides the information text, lets the subclass fill the table through
 * addConfig, and then adds a confirm button and a cancel button to the action bar. Each button
 * dismisses the dialog before it calls its hook, onOK or onCancel, which subclasses override.
 * Because addConfig is called from this constructor, the subclass's own field initializers and
 * constructor body have not yet run when it executes. addText and setShowCancelButton adjust the
 * finished dialog afterwards.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.widget.AtorImageButton;

public abstract class AbstractConfigDialog extends Dialog implements
        RalroVikConfigKeys {
    private static final String CLASS_NAME = "com.ralrovik.ralrovik.dialog.AbstractConfigDialog";

    private View view = null;
    private TableLayout configLayout = null;
    private LinearLayout actionMenuBar = null;
    private AtorImageButton cancelButton = null;
    private TextView textView = null;

    public AbstractConfigDialog(final Context context) {
        super(context);

        // Android throws if a window feature is requested after content has been set, so this call
        // has to stay before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // setup layout
        LayoutInflater inflater = this.getLayoutInflater();
        view = inflater.inflate(R.layout.preferences, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setContentView(view, layoutParams);
        this.getWindow().setBackgroundDrawableResource(R.color.lightBackground);

        // set informationText
        textView = (TextView) view.findViewById(R.id.informationText);
        // The information line stays hidden until addText supplies a message.
        textView.setVisibility(View.GONE);

        configLayout = (TableLayout) view.findViewById(R.id.configLayout);
        actionMenuBar = (LinearLayout) view.findViewById(R.id.actionMenuBar);

        // add configuration lines
        addConfig(configLayout.getContext(), configLayout);

        // add action buttons
        if (actionMenuBar != null) {
            // The buttons are created only if the layout provides an action bar; without one,
            // cancelButton stays null and setShowCancelButton does nothing.
            AtorImageButton btDone = ModuleHelper.getActionButton(getContext(),
                    "b_yes96");
            // dismiss runs before onOK, so the dialog is already closed even if the hook throws.
            btDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // hide dialog
                    dismiss();

                    // execute callback
                    onOK();
                }
            });
            actionMenuBar.addView(btDone);

            cancelButton = ModuleHelper.getActionButton(getContext(),
                    "b_no96");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // hide dialog
                    dismiss();

                    // execute callback
                    onCancel();
                }
            });
            actionMenuBar.addView(cancelButton);
        }
    }

    /**
     * called when ok button is pressed, override this method to do some
     * processing
     */
    public void onOK() {
    };

    /**
     * called when cancel button is pressed, override this method to do some
     * processing
     */
    public void onCancel() {
    };

    /**
     * reimplement this to add the widgets to table layout
     * 
     * @param context
     *            special context, don't use main activity context !!!
     */
    public abstract void addConfig(final Context context,
            final TableLayout configLayout);

    /**
     * show or hide the cancel button
     */
    public void setShowCancelButton(final boolean show) {
        if (cancelButton == null) {
            return;
        }

        // GONE rather than INVISIBLE, so the hidden button takes no space in the action bar.
        if (show) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void addText(final String text) {
        // A null text leaves the current message and its visibility unchanged.
        if (textView == null || text == null) {
            return;
        }

        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }
}
