/*
 * Provides the Android configuration, activity and context by handing out the RalroVik
 * application's objects: the RalroVikConfiguration instance, the activity returned by
 * AbstractRalroVikActivity.getRalroVik, and the RalroVikApp context.
 */
package com.ralrovik.libator;

import android.app.Activity;
import android.content.Context;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfiguration;

/*
 * Abstract out all system dependent factories in a class
 */
public class SystemFactoryAndroid
    implements SystemFactory {
    private static final String CLASS_NAME = SystemFactoryAndroid.class.getName();

    @Override
    public Configuration getConfig() {
	return RalroVikConfiguration.getInstance();
    }
    @Override
    public Activity getActivity() {
	return AbstractRalroVikActivity.getRalroVik();
    }
    @Override
    public Context getContext() {
	return RalroVikApp.getContext();
    }
}
