/*
 * Shows information messages on Android through InformationDialog; subclasses supply the remaining
 * SystemGUI methods.
 */
package com.ralrovik.libator;

import com.ralrovik.libator.dialog.InformationDialog;

public abstract class SystemGUIAndroidBase 
    implements SystemGUI {
    @Override
    public void showInformation(String message) {
	InformationDialog.information(message);
    }
}
