/*
 * Lets the user set a destination coordinate and shows it formatted. The latitude and longitude
 * live in configuration under posfinder.lat and posfinder.lon. getView reads them into two text
 * views and wires up an active toggle plus an edit button that opens LatLonEditDialog with this
 * module. onLatitudeChanged and onLongitudeChanged each store one new value, pass the full pair to
 * the map data as the destination, and refresh the matching text view if getView has already run.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.dialog.LatLonEditDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class PosfinderModule implements RalroVikModule, RalroVikConfigKeys {

  /** class name */
  private static final String CLASS_NAME =
      PosfinderModule.class.getName();

  /** final latitude */
  TextView lat = null;

  /** final longitude */
  TextView lon = null;

  /** active button */
  AtorImageButton active = null;

  /** assign the action button handlers */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity activity) {
    // Offers no action buttons, returned as an empty vector.
    Vector<AtorImageButton> result = new Vector<AtorImageButton>();
    return result;
  }

  /** create the view */
  @Override
  public View getView(AbstractRalroVikActivity activity) {
    View result = activity.getLayoutInflater().inflate(
        R.layout.posfinder, null);
    this.lat = (TextView) result.findViewById(R.id.pos_lat);
    this.lon = (TextView) result.findViewById(R.id.pos_lon);
    this.active = (AtorImageButton) result.findViewById(R.id.pos_active);
    // Clicks on the active button go to a BooleanClickListener bound to the posfinder.active key.
    this.active.setOnClickListener(new BooleanClickListener(
        "posfinder.active", this.active));
    this.lat.setText(CoordinateFormatter.getInstance().formatCoordinate(
        ConfigurationAndroid.getInstance().
        getDoubleValue("posfinder.lat")));
    ((AtorImageButton) result.findViewById(R.id.edit_lat_lon)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PosfinderModule.this.onEditLatLon(v);
      }});;
    this.lon.setText(CoordinateFormatter.getInstance().formatCoordinate(
        ConfigurationAndroid.getInstance().
        getDoubleValue("posfinder.lon")));
    return result;
  }

  /** calculate the longitude */
  protected void calculateLongitude() {
    // Parses the displayed text back into a number and only logs it; the local variable hides the
    // field of the same name.
    String s = lon.getText().toString();
    double lon = Position.coordinateToDouble(s);
    Logger.warn(CLASS_NAME, "calculateLongitude", "lon: " + lon);
  }

  /** calculate latitude */
  protected void calculateLatitude() {
    String s = lat.getText().toString();
    double lat = Position.coordinateToDouble(s);
    Logger.warn(CLASS_NAME, "calculateLatitude", "lat: " + lat);
  }

  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_POSFINDER);
  }

  /** layout handler */
  public void onEditLatLon(View v) {
    Logger.debug(CLASS_NAME, "onEditLatLon", "start");
    LatLonEditDialog dialog = new LatLonEditDialog(v.getContext(), this);
    dialog.show();
  }

  /** latitude handler */
  public void onLatitudeChanged(double lat) {
    ConfigurationAndroid.getInstance().setValue("posfinder.lat", lat);
    // The destination pairs the new latitude with the stored longitude, or 8.1 when no longitude
    // is stored.
    RalroVikFactory.getInstance().getMapData().setDestinationPosition(lat,
        ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon", 8.1));
    if (this.lat != null) {
      // The text is formatted from the value read back from configuration, not from the argument.
      this.lat.setText(CoordinateFormatter.getInstance().formatCoordinate(
          ConfigurationAndroid.getInstance().
          getDoubleValue("posfinder.lat")));
    }
  }

  /** longitude handler */
  public void onLongitudeChanged(double lon) {
    ConfigurationAndroid.getInstance().setValue("posfinder.lon", lon);
    // Mirrors onLatitudeChanged: the stored latitude, or 49.1 when none is stored, is paired with
    // the new longitude.
    RalroVikFactory.getInstance().getMapData().setDestinationPosition(
        ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat", 49.1),
        lon);
    if (this.lon != null) {
      this.lon.setText(CoordinateFormatter.getInstance().formatCoordinate(
          ConfigurationAndroid.getInstance().
          getDoubleValue("posfinder.lon")));
    }
  }

  @Override
  public void onDataUpdated() {
  }
}
