/*
 * Color picker dialog bound to one GPX file. The OK button writes the picked color into that file
 * and tells the given list adapter to redraw; cancel only closes the dialog. The picked value is
 * read through getNewColor from the inherited mNewColor field, so the file keeps its old color
 * until OK is pressed.
 */
package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

/**
 * Ator extension of normal color selection dialog, updates the color of a gpx
 * file
 */
public class AtorGpxColorPickerDialog extends ColorPickerDialog {
    private static final String CLASS_NAME = "com.ralrovik.ralrovik.dialog.AtorGpxColorPickerDialog";
    GpxFile gpxFile;
    ArrayAdapter<?> adapter;

    public AtorGpxColorPickerDialog(final ArrayAdapter<?> adapter,
            final GpxFile gpxFile, final Context context, final int initialColor) {
        // constructor of color picker
        super(context, initialColor);

        // save gpx file reference to update its color later
        this.gpxFile = gpxFile;
        this.adapter = adapter;

        // add buttons to check selection and cancel dialog
        this.setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

        // On OK the color is logged at warn level and stored on the GPX file, and then the adapter
        // is notified, so a list row showing that file redraws with the new color; the dialog is
        // dismissed last.
        setButton(DialogInterface.BUTTON_POSITIVE,
                RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        Logger.warn(CLASS_NAME, "onClick", "color: "
                                + getNewColor());
                        AtorGpxColorPickerDialog.this.gpxFile
                                .setColor(getNewColor());
                        adapter.notifyDataSetChanged();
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
        // Reads the inherited mNewColor field at each call, so the value reflects the picker's
        // state at that moment.
        return mNewColor.getColor();
    }

}
