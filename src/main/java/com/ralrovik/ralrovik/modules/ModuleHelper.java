/*
 * Creates an action button from the given name and context, with all padding set to zero.
 */
package com.ralrovik.ralrovik.modules;

import android.content.Context;

import com.ralrovik.libator.widget.AtorImageButton;

public class ModuleHelper {
  public static AtorImageButton getActionButton(Context context, String name) {
    AtorImageButton result = new AtorImageButton(context, name);
    result.setPadding(0, 0, 0, 0);
    return result;
  }
}
