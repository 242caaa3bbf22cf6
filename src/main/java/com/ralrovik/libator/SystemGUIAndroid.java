package com.ralrovik.libator;

import android.widget.Toast;

import com.ralrovik.ralrovik.RalroVikApp;

import java.util.Vector;

/*
 * Abstract out all system dependent GUI handling 
 * and implementation differently for each system (e.g. linux, Android)
 */
public class SystemGUIAndroid 
    extends SystemGUIAndroidBase
    implements SystemGUI {
    @Override
    public void makeToast(String message, GUI.ToastLength length) {
	// if we do not have a context, ignore
	if(RalroVikApp.getContext() != null) {
	    if(length == GUI.ToastLength.LONG) {
		RalroVikApp.makeToast(message, Toast.LENGTH_LONG);
	    }
	    else {
		RalroVikApp.makeToast(message, Toast.LENGTH_SHORT);
	    }
	}
    }

    @Override
    public String selectString(Vector<String> strings) {

	// this not yet implemented
	return null;
    }
}
