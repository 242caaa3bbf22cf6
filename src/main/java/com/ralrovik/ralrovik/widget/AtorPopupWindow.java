/*
 * PopupWindow that logs its height on each update. From API 24 on, it places drop-downs itself
 * with showAtLocation just below the anchor, using the anchor's window coordinates instead of the
 * framework's drop-down placement.
 */
package com.ralrovik.ralrovik.widget;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralrovik.libator.Logger;

public class AtorPopupWindow extends PopupWindow {
    private static final String CLASS_NAME = AtorPopupWindow.class.getName();

    public AtorPopupWindow(LinearLayout layout, int measureSpec, int measureSpec2, boolean b) {
        super(layout, measureSpec, measureSpec2, b);
    }

    @Override
    public void update() {
        super.update();

        Logger.warn(CLASS_NAME, "update", "height: " + getHeight());
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            int[] location = new int[2];
            anchor.getLocationInWindow(location);

            Logger.warn(CLASS_NAME, "showAsDropDown", "height: " + location[1]);
            // Gravity 0 means no gravity. An anchor at window y 200 with height 50 and yoff 10
            // puts the popup top at 260.
            showAtLocation(anchor, 0, xoff, location[1] + anchor.getHeight() + yoff);
        } else {
            super.showAsDropDown(anchor, xoff, yoff);
        }
    }
}
