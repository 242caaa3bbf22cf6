/*
 * Shows the app settings as a config dialog: a version header and boolean toggles for internet,
 * speech, GPX writing, Bluetooth LE and position sharing. The constructor registers the dialog as
 * a configuration listener and onStop removes it. While registered, a boolean change to
 * "positionSharing.allowed" refreshes that toggle's icon, so a change made elsewhere, such as the
 * negative button of PositionSharingDialog, shows up here. onOK clears the first-time flag.
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

public class PreferencesDialog extends AbstractConfigDialog implements ConfigurationValueChangedListener, BleConfigKeys
{

    /**
     * name of the class for logging
     */
    private static final String CLASS_NAME = PreferencesDialog.class.getName();

    /**
     * Set in addConfig and null before it runs; valueChanged checks for null.
     */
    protected AtorImageButton positionSharingButton;

    public PreferencesDialog(final Context context)
    {
        super(context);

        Logger.trace(CLASS_NAME, "PreferencesDialog", "constructor");

        // With no cancel button, the empty onCancel has nothing to handle.
        setShowCancelButton (false);

        // Registered here and removed in onStop; the two must stay paired so the configuration
        // does not keep calling a closed dialog.
        ConfigurationAndroid.getInstance().addValueChangedListener(this);
    }

    @Override
    public void addConfig(final Context context, TableLayout table)
    {
        try
        {
            // If the package info lookup fails, the version header is left out and the error is
            // logged.
            String versionName = RalroVikApp.getApp().getPackageManager().getPackageInfo(RalroVikApp.getApp().getPackageName(), 0).versionName;
            ConfigModule.addHeader2(context, table, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_VERSION) + ": " + versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.warn(CLASS_NAME, "addConfig", e.toString());
        }

        ConfigModule.addBooleanConfig(context, table,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET), "inet.allowed", true);

        ConfigModule.addBooleanConfig(context, table,
                RalroVikApp.getStringStatic(R.string.SPEECH), "tts.allowed", false);

        ConfigModule.addBooleanConfig(context, table,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_ALLOWED), "gpx.allowed", false);

        // The Bluetooth LE toggle appears only on devices that report the feature.
        if (RalroVikApp.getApp().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            ConfigModule.addBooleanConfig(context, table,
                    RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BLUETOOTH_LE), "ble.allowed", false);
        }

        // This toggle's button is kept so its icon can be refreshed from valueChanged.
        positionSharingButton = ConfigModule.addBooleanConfig(context, table,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW), "positionSharing.allowed", false);

        Logger.debug(CLASS_NAME, "addConfig", "button: " + positionSharingButton + " " + this);

    }

    @Override
    public void onOK()
    {
        // Only confirming clears the first-time flag.
        RalroVikApp.setShownFirstTime(false);
    }

    @Override
    public void onCancel()
    {
    }

    @Override
    public void valueChanged(String key, boolean value)
    {
        Logger.trace(CLASS_NAME, "valueChanged", "key: " + key + " value: " + value);

        // Other keys are ignored; only this toggle is refreshed from outside.
        if (key.equals("positionSharing.allowed"))
        {
            Logger.trace(CLASS_NAME, "valueChanged", "positionsharing");

            if (positionSharingButton != null)
            {
                Logger.debug(CLASS_NAME, "valueChanged", "button");

                BooleanClickListener.setIcon(positionSharingButton, "positionSharing.allowed");
            }
            else
            {
                Logger.warn(CLASS_NAME, "valueChanged", "no button " + positionSharingButton + " " + this);

            }

        }

    }

    /**
     * Changes of other value types need no action here.
     */
    @Override
    public void valueChanged(String key, double value)
    {

    }

    @Override
    public void valueChanged(String key, long value)
    {

    }

    @Override
    public void valueChanged(String key, String value)
    {

    }

    /**
     * stop listening to configuration changes
     */
    @Override
    public void onStop()
    {
        Logger.debug(CLASS_NAME, "valueChanged", "start");

        // Removed before the base stop so no change arrives while the dialog is stopping.
        ConfigurationAndroid.getInstance().removeValueChangedListener(this);

        super.onStop();
    }

}
