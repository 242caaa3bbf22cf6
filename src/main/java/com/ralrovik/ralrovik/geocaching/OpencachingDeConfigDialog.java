package com.ralrovik.ralrovik.geocaching;

import android.content.Context;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.dialog.AbstractConfigDialog;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;

/**
 * Provides the needed configuration items for loading caches from opencaching.de.
 *
 */
public class OpencachingDeConfigDialog extends AbstractConfigDialog {
    /** class for logging */
    private static final String CLASS_NAME = OpencachingDeConfigDialog.class.getName();

    /**
     * Constructor.
     * @param context calling Context
     */
    public OpencachingDeConfigDialog(Context context) {
        super(context);
    }

    /**
     * add config items (as the opencaching.de rows of the settings)
     */
    @Override
    public void addConfig(Context context, TableLayout layoutKeys) {
        ConfigModule.addHeader1(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE));

        // The distance in km, sent as the search radius by OpencachingDeLoader.
        ConfigModule.addIntegerConfig(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP), CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE, 20, 50, 10, CONFIG_OPENCACHING_DE_DOWNLOAD_DISTANCE_DEFAULT_VALUE);
        // Sent as the search limit by OpencachingDeLoader.
        ConfigModule.addIntegerConfig(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP), CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES, 20, 100, 20, CONFIG_OPENCACHING_DE_DOWNLOAD_ENTRIES_DEFAULT_VALUE);
        ConfigModule.addBooleanConfig(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE_USE_LOGIN), CONFIG_OPENCACHING_DE_USE_LOGIN, CONFIG_OPENCACHING_DE_USE_LOGIN_DEFAULT_VALUE);
    }

    @Override
    public void onOK() {
        // With useLogin the login is started first; the caches are loaded meanwhile without
        // login (Level 1) and signed once a token is stored.
        if (ConfigurationAndroid.getInstance().getBooleanValue(CONFIG_OPENCACHING_DE_USE_LOGIN, CONFIG_OPENCACHING_DE_USE_LOGIN_DEFAULT_VALUE) && !OpencachingDeLoader.isLoggedIn()) {
            // Returns at once and the login runs in its own thread, so loadCaches below starts
            // unsigned.
            OpencachingDeOauth.getInstance().getAccessToken();
        }
        // Runs whether login is off, pending or failed.
        OpencachingDeLoader.getInstance().loadCaches();
    }

}
