/*
 * Wraps an inflated popup Button that reacts to the touch release itself instead of relying on the
 * view's click handling. A release inside the button runs the click listener, opens the child
 * popup at the raw screen position of the touch, and dismisses the parent menu. outside records
 * whether ACTION_OUTSIDE arrived since the last press, and in that case the release goes to the
 * view's normal touch handling. AtorPopupMenu.addButton sets the parent link.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

public class AtorPopupMenuButton implements View.OnTouchListener {
    private static final String CLASS_NAME = AtorPopupMenuButton.class.getName();

    AtorPopupMenu parentPopup = null;
    AtorPopupMenu childPopup = null;
    View.OnClickListener listener = null;

    String text = null;
    boolean outside = false;
    Button button = null;

    public AtorPopupMenuButton(Context context) {

        LayoutInflater li = AbstractRalroVikActivity.getRalroVik().getLayoutInflater();
        button = (Button) li.inflate(R.layout.map_popup_button, null);
        button.setClickable(true);
        // All touches go through onTouch, which decides whether the view's own handling runs.
        button.setOnTouchListener(this);
    }

    public void setParentPopupMenu(AtorPopupMenu parent) {
        parentPopup = parent;
    }

    public void setChildPopupMenu(AtorPopupMenu child) {
        childPopup = child;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        this.text = text;
        button.setText(text);
    }

    public void setIcon(Bitmap bitmap) {

        // Only BitmapAndroid carries a platform bitmap; any other kind leaves the button
        // unchanged. The image replaces the button background.
        if (bitmap instanceof BitmapAndroid) {
            BitmapAndroid bitmapAndroid = (BitmapAndroid) bitmap;

            BitmapDrawable drawable = new BitmapDrawable(button.getResources(), bitmapAndroid.getAndroidBitmap());

            button.setBackgroundDrawable(drawable);
        } else {
            Logger.warn(CLASS_NAME, "setIcon", "could not get icon");
        }
    }

    public String getText() {
        return text;
    }

    public Button getButton() {
        return button;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // Returning false lets the view's own onTouchEvent run too, so pressed-state
                // handling still happens.
                outside = false;
                return false;

            case MotionEvent.ACTION_OUTSIDE:
                Logger.warn(CLASS_NAME, "show", "action outside");
                outside = true;
                return false;

            case MotionEvent.ACTION_UP:

                if (outside) {
                    // A release after an outside event is passed on unchanged, and the listener
                    // and popups are left alone.
                    return view.onTouchEvent(event);
                } else {
                    if (listener != null) {
                        listener.onClick(view);
                    }

                    if (childPopup != null) {
                        Logger.debug(CLASS_NAME, "show", "show childPopup: " + event.getRawX() + "/" + event.getRawY());

                        // Raw coordinates are screen positions, which AtorPopupMenu.show uses as
                        // the new menu's top-left.
                        childPopup.show(new Point((int) event.getRawX(), (int) event.getRawY()));

                        if (parentPopup != null) {
                            Logger.trace(CLASS_NAME, "show", "dismiss parent1");
                            parentPopup.dismiss();
                        }
                    }

                    if (parentPopup != null) {
                        Logger.trace(CLASS_NAME, "show", "dismiss parent");
                        parentPopup.dismiss();
                    }

                    // Consuming the release keeps the view's own onTouchEvent from running, so the
                    // click is delivered only through the direct listener call above.
                    return true;
                }

            default:
                return view.onTouchEvent(event);
        }
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
    }

}
