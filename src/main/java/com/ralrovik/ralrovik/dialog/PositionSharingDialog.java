/*
 * Shows the position sharing policy as a yes/no dialog, with a table of two settings under the
 * text: the sharing interval in minutes and a sharing ID. The negative button stores false under
 * "positionSharing.allowed". A filter on the ID field lets only ASCII letters and digits through.
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.security.SecureRandom;

public class PositionSharingDialog extends YesNoDialog implements RalroVikConfigKeys
{

    /**
     * Name of class for logging
     */
    private static final String CLASS_NAME = PositionSharingDialog.class.getName();

    /**
     * Create a new position sharing dialog
     */
    public PositionSharingDialog()
    {
        // Title and message are fetched through the static string lookup, so no Context is needed
        // at construction.
        super(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING), RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_POLICY));

        showNegativeButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.debug(CLASS_NAME, "onClick", "start");
                ConfigurationAndroid.getInstance().setValue("positionSharing.allowed", false);
            }
        });

    }

    /**
     * show the dialog with content from internal data
     *
     */
    @Override
    protected void showInformationDialogInternal()
    {
        // The table is built on each show, using the base class's activity, and is attached before
        // the base shows the dialog.
        TableLayout table = new TableLayout(activity);
        table.setStretchAllColumns(true);
        table.setShrinkAllColumns(true);

        addConfig(activity, table);

        addAdditionalView(table);
        super.showInformationDialogInternal();

    }

    public void addConfig(Context context, TableLayout table)
    {
        ConfigModule.addIntegerConfig(context, table,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES),
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES_TOOLTIP),
                "positionSharing.minutes", 1, 30, 1, 1);

        // The default ID is a random number written as decimal text; the returned field is kept so
        // the filter can be attached.
        EditText editText = ConfigModule.addStringConfig(context, table,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ID),
                "positionSharing.id",
                "" + Math.abs(new SecureRandom().nextInt()));

        InputFilter filter = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // source is only the text being inserted, so a paste longer than 20 characters is
                // dropped whole, while shorter inputs are checked character by character.
                if(source.length() > 20)
                {
                    return ""; //do not let the user type more 20 characters
                }

                // Returning a new sequence replaces the inserted text. For example, "ab-1" becomes
                // "ab1".
                StringBuffer str = new StringBuffer();
                // only allow a-z A-Z 0-9

                for(int i = start; i < end; i++)
                {
                    char c = source.charAt(i);

                    if(((c >= 'a') && (c <= 'z')) ||
                            ((c >= 'A') && (c <= 'Z')) ||
                            ((c >= '0') && (c <= '9')))
                    {
                        str.append(c);
                    }
                }

                // only show char which pass the filter
                return str;
            }
        };

        editText.setFilters(new InputFilter[]{filter});
    }
}
