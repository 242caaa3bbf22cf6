/*
 * Builds a dialog that shows one numbered tooltip text at a time and persists the position under
 * "ralrovik.tooltip.last". show picks the start index from that setting, showTooltip wraps the
 * index, loads the text by reflection and records it in shown, and the arrow buttons built by
 * addConfig step from shown. showInformationDialogInternal must attach the arrow row and the
 * show-tooltips switch as the additional view before the parent builds the dialog.
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.lang.reflect.Field;

/**
 * dialog for showing tooltips.
 */

public class TooltipDialog
    extends YesNoDialog
    implements RalroVikConfigKeys {
    /**
     * Default constructor.
     */
    public TooltipDialog() {
        // The text starts as null and is filled in by showTooltip before the dialog is displayed.
        super(RalroVikApp.getStringStatic(R.string.DISP_TOOLTIP), null);
    }

    @Override
    protected void showInformationDialogInternal() {
        TableLayout layout;
        layout = new TableLayout(activity);
        layout.setPadding(0, 0, 0, 0);
        layout.setStretchAllColumns(true);
        addConfig(activity, layout);

        addAdditionalView(layout);

        // The parent reads additionalView while it builds the dialog, so the layout has to be
        // attached first.
        super.showInformationDialogInternal();
    }

    public void addConfig(final Context context,
                          final TableLayout layout
    ){

        LayoutInflater inflater;
        inflater = AbstractRalroVikActivity
                    .getRalroVik().getLayoutInflater();
        TableRow leftRightRow;
        leftRightRow = (TableRow) inflater.inflate(
                        R.layout.config_tablerow_left_right, null);

        AtorImageButton left;
        left = (AtorImageButton) leftRightRow.findViewById(R.id.left);
        AtorImageButton right;
        right = (AtorImageButton) leftRightRow.findViewById(R.id.right);

        // Both arrows step from the tooltip on screen and let showTooltip wrap it, so no range
        // check is needed here.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos;
                pos = shown;
                TooltipDialog.this.showTooltip(pos - 1);
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos;
                pos = shown;
                TooltipDialog.this.showTooltip(pos + 1);
            }
        });

        layout.addView(leftRightRow);

        // Adds an on/off switch for the "ralrovik.tooltip.show" setting, defaulting to true.
        ConfigModule.addBooleanConfig(context, layout,
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW),
                RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW_TOOLTIP),
                "ralrovik.tooltip.show", true);


    }

    @Override
    public void show() {
        int last;

        last = ConfigurationAndroid.getInstance().getIntValue("ralrovik.tooltip.last", 0);

        // Values past the count restart at 0, and showTooltip wraps a value equal to the count.
        if (last > Integer.parseInt(RalroVikApp.getStringStatic(R.string.TOOLTIP_COUNT))) {
            last = 0;
        }

        // With a count of 5 and a stored value of 3, DISP_TOOLTIP_3 is shown and 4 is saved, so
        // the next opening shows the following tooltip.
        showTooltip(last);
        super.show();

        // Runs after showTooltip has stored the shown index, so it overwrites that value with the
        // next one.
        ConfigurationAndroid.getInstance().setValue("ralrovik.tooltip.last", last+1);
    }

    /**
     * called internally to show one specific tooltip.
     * @param which id of the tooltip
     */
    private void showTooltip(int which) {
        int numEntries = Integer.parseInt(RalroVikApp.getStringStatic(R.string.TOOLTIP_COUNT));
        // Wraps in both directions: stepping left from 0 gives -1, which becomes numEntries - 1.
        if (which >= numEntries) {
            which = 0;
        }
        if (which < 0) {
            which = numEntries - 1;
        }

        Logger.debug(CLASS_NAME, "showTooltip", "show tooltip: " + which);

        Field field;
        Object value;
        try {
           // tooltip texts are looked up by their resource field name
           field = R.string.class.getDeclaredField("DISP_TOOLTIP_" + which);

           // The field is static, so it is read with a null instance; a resource field holds an
           // Integer id.
           value = field.get(null);

           Logger.debug(CLASS_NAME, "showTooltip", "type: " + value.getClass().getName());
           if (value instanceof Integer) {
               setText(RalroVikApp.getStringStatic(((Integer) value).intValue()));
           } else {
               setText(value.getClass().getName());
           }
        } catch (Exception e) {
           // Any lookup failure, such as a missing DISP_TOOLTIP_ field, falls back to the first
           // tooltip.
           setText(RalroVikApp.getStringStatic(R.string.DISP_TOOLTIP_0));
        }

        // Saves the wrapped position; the left and right buttons step from the tooltip on screen.
        shown = which;
        ConfigurationAndroid.getInstance().setValue("ralrovik.tooltip.last", which);

    }

    /** the tooltip on screen */
    private int shown;

    /** class name for logging purposes */
    private static final String CLASS_NAME =
            TooltipDialog.class.getName();
}
