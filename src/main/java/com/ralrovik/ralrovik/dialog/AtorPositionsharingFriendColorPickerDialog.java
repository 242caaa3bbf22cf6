/*
 * Color picker dialog bound to one position sharing friend, following the same pattern as the GPX
 * variant. OK copies the picked color onto the friend and notifies the list adapter, while cancel
 * only dismisses. Nothing changes on the friend until OK is pressed, because the color is read
 * from the inherited mNewColor field only inside the OK handler.
 */
package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

public class AtorPositionsharingFriendColorPickerDialog extends
        ColorPickerDialog {
    private static final String CLASS_NAME = "com.ralrovik.ralrovik.dialog.AtorPositionsharingFriendColorPickerDialog";
    PositionsharingFriend friend;

    ArrayAdapter<?> adapter;

    public AtorPositionsharingFriendColorPickerDialog(
            final ArrayAdapter<?> adapter, final PositionsharingFriend friend,
            final Context context, final int initialColor) {
        // constructor of color picker
        super(context, initialColor);

        // save friend reference to update its color later
        this.friend = friend;
        this.adapter = adapter;

        // add buttons to check selection and cancel dialog
        this.setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

        // The friend is updated before notifyDataSetChanged, so the redraw that the adapter
        // triggers sees the new color; the color is also logged at warn level.
        setButton(DialogInterface.BUTTON_POSITIVE,
                RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        Logger.warn(CLASS_NAME, "onClick", "color: "
                                + getNewColor());
                        AtorPositionsharingFriendColorPickerDialog.this.friend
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
        // Returns the color held by the inherited mNewColor field at call time; the OK handler
        // reads it twice, once for the log and once for the friend.
        return mNewColor.getColor();
    }
}
