/*
 * Contract for a screen module: it supplies its view, display name and action buttons, and
 * refreshes itself when onDataUpdated is called.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public interface RalroVikModule
{
	public View getView(AbstractRalroVikActivity mainActivity);
	public String getModuleName();
	public void onDataUpdated();
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity);
}
