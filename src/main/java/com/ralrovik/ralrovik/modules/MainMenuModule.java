/*
 * Supplies the main menu screen as a module: it inflates the menu layout, reports its localized
 * name, offers no action buttons and does nothing on data updates.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class MainMenuModule implements RalroVikModule {

  /** class name */
  private static final String CLASS_NAME = MainMenuModule.class.getName();

  @Override
  public View getView(AbstractRalroVikActivity activity) {
    return activity.getLayoutInflater().inflate(R.layout.menu, null);
  }

  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_MAIN);
  }

  @Override
  public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity) {
    // This module has no action buttons; callers receive null, not an empty vector.
    return null;
  }

  @Override
  public void onDataUpdated() {
  }
}
