/*
 * Shows a full-window dialog with latitude and longitude text fields, prefilled from the stored
 * posfinder position, and buttons to accept, cancel or clear. Accepting runs setValues, which
 * parses the text into doubles and passes both to the PosfinderModule given to the constructor.
 * Cancel only dismisses. The latitude field may hold both coordinates marked with hemisphere
 * letters, and the longitude field is read only when no longitude was taken from it.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.modules.PosfinderModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

/**
 * dialog to enter latitude and longitude
 */
public class LatLonEditDialog extends Dialog implements RalroVikConfigKeys
{
    /*
  Name of class for logging
   */
    private static final String CLASS_NAME = LatLonEditDialog.class.getName();
    
    View view = null;
    EditText editLat = null;
    EditText editLon = null;
    LinearLayout actionMenuBar = null;
    /**
     * Receiver of the parsed values; when null, setValues still parses but notifies nobody.
     */
    PosfinderModule module = null;

    public LatLonEditDialog(Context context, PosfinderModule module)
    {
        super(context);
        this.module = module;

        setTitle(getContext().getText(R.string.DISP_POSFINDER_ENTER_VALUE));

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view = getLayoutInflater().inflate(R.layout.lat_lon_edit, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addContentView(view, layoutParams);

        editLat = view.findViewById(R.id.edit_lat);
        editLon = view.findViewById(R.id.edit_lon);
        actionMenuBar = view.findViewById(R.id.actionMenuBar);

        // init values
        editLat.setText(CoordinateFormatter.getInstance().formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat")));
        // Both fields show the values stored under "posfinder.lat" and "posfinder.lon", formatted
        // by CoordinateFormatter.
        editLon.setText(CoordinateFormatter.getInstance().formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon")));

        // If the layout has no actionMenuBar, no buttons are added and values cannot be accepted
        // from this dialog.
        if (actionMenuBar != null)
        {
            AtorImageButton b_yes = ModuleHelper.getActionButton(getContext(), "b_yes96");
            b_yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // setValues runs before dismiss, while the fields are still in place.
                    setValues();
                    dismiss();
                }
            });
            actionMenuBar.addView(b_yes);

            AtorImageButton b_no = ModuleHelper.getActionButton(getContext(), "b_no96");
            b_no.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            actionMenuBar.addView(b_no);

            AtorImageButton b_reset = ModuleHelper.getActionButton(getContext(), "b_reset96");
            b_reset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reset only clears the text; nothing is stored or sent until the accept
                    // button is pressed.
                    editLat.setText("");
                    editLon.setText("");
                }
            });
            actionMenuBar.addView(b_reset);


        }

    }

    /**
     * Decides which text holds which coordinate and sends the results to the module, latitude
     * first. For example, if the cleaned text is "N48.1E11.5", posNS is 0 and posEW is 5, so
     * "N48.1" becomes the latitude and "E11.5" the longitude.
     */
    protected void setValues()
    {
        String lat = editLat.getText().toString();

        // The marks go back to their symbols, so that coordinateToDouble, which cleans its
        // pieces again, does not read the seconds mark as south.
        String value = Position.cleanupCoordinate(lat).replace('d', '\u00b0').replace('m', '\'').replace('s', '"');

        int posN = value.indexOf("N");
        int posS = value.indexOf("S");

        // indexOf returns -1 for a missing letter, so max yields the found one; if both N and S
        // appear, the later position wins.
        int posNS = Math.max(posN, posS);

        double dlatitude = Double.NaN;
        double dlongitude = Double.NaN;

        if (posNS >= 0)
        {
            // latitude field contains a hemisphere letter, it may hold both coordinates

            int posE = value.indexOf("E");
            int posW = value.indexOf("W");

            int posEW = Math.max(posE, posW);

            // An E or W anywhere in the text, including at index 0, marks a longitude.
            if (posEW >= 0)
            {
                if (posEW > posNS)
                {
                    String sublat = value.substring(posNS, posEW);

                    dlatitude = Position.coordinateToDouble(sublat);

                    String sublon = value.substring(posEW);

                    dlongitude = Position.coordinateToDouble(sublon);

                }
                else
                {
                    // With longitude first, e.g. "E11.5N48.1": the part from N/S to the end is
                    // parsed as latitude and the part between E/W and N/S as longitude.
                    String sublat = value.substring(posNS);


                    dlatitude = Position.coordinateToDouble(sublat);

                    String sublon = value.substring(posEW, posNS);

                    dlongitude = Position.coordinateToDouble(sublon);
                }
            }
            else
            {
                // Only a hemisphere letter for latitude was found, so the whole cleaned text is
                // the latitude and the longitude comes from the second field.
                dlatitude = Position.coordinateToDouble(value);
            }
        }
        else
        {
            // With no N or S, the raw field text is parsed rather than the cleaned value.
            dlatitude = Position.coordinateToDouble(lat);
        }

        // Still NaN when the latitude field gave no E/W part, or when parsing that part returned
        // NaN.
        if (Double.isNaN(dlongitude))
        {
            String lon = editLon.getText().toString();

            dlongitude = Position.coordinateToDouble(lon);
        }

        Logger.warn(CLASS_NAME, "setValues", "value: " + dlatitude + " " + dlatitude);

        if (module != null)
        {
            module.onLatitudeChanged(dlatitude);
            module.onLongitudeChanged(dlongitude);
        }
    }

}
