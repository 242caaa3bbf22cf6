/*
 * Configuration dialog for the geocaching.com search. It adds a header and two integer settings,
 * geocaching.com.distance and geocaching.com.entries, which searchGeocaches reads as the radius
 * (multiplied by 1000 into meters) and as MaxPerPage. Confirming calls onLoadCaches on the
 * GeocachingComOauth singleton.
 */
package com.ralrovik.ralrovik.geocaching;

import android.content.Context;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.dialog.AbstractConfigDialog;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik_lib.R;

/**
 * Provides the needed configuration items for geocaching.
 *
 */
public class GeocachingComConfigDialog extends AbstractConfigDialog {
    /** class for logging */
    private static final String CLASS_NAME = GeocachingComConfigDialog.class.getName();

    /**
     * Constructor.
     * @param context calling Context
     */
    public GeocachingComConfigDialog(Context context) {
        super(context);
    }

    /**
     * add config items
     */
    @Override
    public void addConfig(Context context, TableLayout layoutKeys) {
        ConfigModule.addHeader1(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_COM));
        
        // The keys must match the ones searchGeocaches reads; the final argument 20 equals the
        // fallback that searchGeocaches uses for both keys.
        ConfigModule.addIntegerConfig(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP), "geocaching.com.distance", 10, 50, 10, 20);
        ConfigModule.addIntegerConfig(context, layoutKeys, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP), "geocaching.com.entries", 10, 50, 10, 20);
    }

	@Override
	public void onOK() {
		GeocachingComOauth gOauth = GeocachingComOauth.getInstance();
		
		gOauth.onLoadCaches();
	}

}
