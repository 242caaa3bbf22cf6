/*
 * Color picker for the default track color. OK stores the picked color in the configuration under
 * the key map.track.color and, when a preview view was passed, paints that view's background with
 * the color; cancel only dismisses. Unlike the GPX and friend pickers, no model object or adapter
 * is updated here, so the configuration value is the only lasting result.
 */
package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

public class AtorTrackColorPickerDialog extends ColorPickerDialog {
    private static final String CLASS_NAME = "com.ralrovik.ralrovik.dialog.AtorTrackColorPickerDialog";

    ArrayAdapter<?> adapter = null;

    public AtorTrackColorPickerDialog(final Context context,
            final int initialColor, final View pView) {
        super(context, initialColor);

        // add buttons to check selection and cancel dialog
        this.setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

        setButton(DialogInterface.BUTTON_POSITIVE,
                RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        Logger.warn(CLASS_NAME, "onClick", "color: "
                                + getNewColor());
                        ConfigurationAndroid.getInstance().setValue(
                                "map.track.color", getNewColor());
                        // pView may be null, and in that case only the configuration is written.
                        if (pView != null) {
                            pView.setBackgroundColor(getNewColor());
                        }
                        dismiss();
                    }
                });

        // set cancel button
        setButton(DialogInterface.BUTTON_NEGATIVE,
                RalroVikApp.getStringStatic(R.string.DISP_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        dismiss();
                    }
                });
    }

    /**
     * get the newly selected color
     */
    public int getNewColor() {
        // Reads the inherited mNewColor field at call time.
        return mNewColor.getColor();
    }

}
