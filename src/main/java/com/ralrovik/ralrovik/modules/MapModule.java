/*
 * Builds the map screen and a row of seven action buttons that steer it. Each button changes state
 * in the MapDataAndroid singleton or in ConfigurationAndroid, and most then call onDataUpdated,
 * which asks the MapView captured by getView to redraw. Until getView has run there is no view to
 * redraw, so updates before that have no visible effect. Some buttons also have a long press that
 * does a related but different action.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class MapModule implements RalroVikModule, RalroVikConfigKeys {

  /** class name */
  private static final String CLASS_NAME =
      MapModule.class.getName();

  /** view for the map */
  MapView mapView = null;

  /** assign the action button handlers */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity activity) {
    // Buttons are added in a fixed order: plus, minus, zoom, center, track, face north, POI.
    Vector<AtorImageButton> result = new Vector<AtorImageButton>();
    // plus button
    AtorImageButton plus = ModuleHelper.getActionButton(activity, "b_plus96");
    plus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapDataAndroid.getInstance().zoomIn();
        MapModule.this.onDataUpdated();
      }
    });
    // A long press turns auto zoom on. Returning true consumes the press, so the short-click zoom
    // does not also run. Unlike the short click, this does not request a redraw.
    plus.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MapDataAndroid.getInstance().setAutoZoom(true);
        return true;
      }});
    result.add(plus);

    // minus button
    AtorImageButton minus = ModuleHelper.getActionButton(activity, "b_minus96");
    minus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapDataAndroid.getInstance().zoomOut();
        MapModule.this.onDataUpdated();
      }
    });
    // A long press turns auto zoom off, the counterpart of the plus button's long press, and also
    // requests no redraw.
    minus.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MapDataAndroid.getInstance().setAutoZoom(false);
        return true;
      }});
    result.add(minus);

    // zoom button
    AtorImageButton zoom = ModuleHelper.getActionButton(activity, "b_zoom96");
    zoom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapDataAndroid.getInstance().changeScaleFactor();
        MapModule.this.onDataUpdated();
      }
    });
    zoom.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long press resets the scale factor to 1.0 and then redraws.
        MapDataAndroid.getInstance().setScaleFactor(1.0F);
        MapModule.this.onDataUpdated();
        return true;
      }});
    result.add(zoom);

    // center button
    AtorImageButton center = ModuleHelper.getActionButton(activity, "b_center96");
    center.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapDataAndroid.getInstance().centerAtPosition();
        MapModule.this.onDataUpdated();
      }
    });
    // A long press centers on the destination instead of the current position.
    center.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MapDataAndroid.getInstance().centerAtDestination();
        MapModule.this.onDataUpdated();
        return true;
      }
    });
    result.add(center);

    // track button
    AtorImageButton track = ModuleHelper.getActionButton(activity, "b_track96");
    track.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the stored flag, which defaults to true, then shows the value read back in the
        // on-screen text. For example, a stored false becomes true and the text ends in ': true'.
        boolean show = ConfigurationAndroid.getInstance().
            getBooleanValue("map.track.show", true);
        ConfigurationAndroid.getInstance().setValue("map.track.show",
            !show);
        MapDataAndroid.getInstance().showOsdText(Text.getText(Text.DISP_MAP_SHOW_TRACK) +
            ": " + ConfigurationAndroid.getInstance().
            getBooleanValue("map.track.show", true));
        MapModule.this.onDataUpdated();
      }
    });
    result.add(track);

    // face north button
    AtorImageButton faceNorth = ModuleHelper.getActionButton(activity, "b_face_north96");
    faceNorth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapDataAndroid.getInstance().setFaceNorth(!MapDataAndroid.getInstance().isFaceNorth());
        MapModule.this.onDataUpdated();
      }
    });
    result.add(faceNorth);

    // POI button
    AtorImageButton poi = ModuleHelper.getActionButton(activity, "b_poi96");
    poi.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Holds the new, negated value. With nothing stored, the default true makes this false, so
        // POIs become hidden and the hidden message is shown.
        boolean poiAllowed =
            !ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true);
        ConfigurationAndroid.getInstance().setValue("poi.allowed",  poiAllowed);
        if (poiAllowed) {
          MapDataAndroid.getInstance().showOsdText(RalroVikApp.getStringStatic(R.string.DISP_POI_SHOWN));
        } else {
          MapDataAndroid.getInstance().showOsdText(RalroVikApp.getStringStatic(R.string.DISP_POI_HIDDEN));
        }
        MapModule.this.onDataUpdated();
      }
    });
    // poi long click
    poi.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (AbstractRalroVikActivity.getRalroVik() != null) {
          // Opens the configuration module with argument 6, only when the activity reference
          // exists.
          AbstractRalroVikActivity.getRalroVik().showConfigModule(6);
        }
        return true;
      }});
    result.add(poi);

    return result;
  }

  /** create the view */
  @Override
  public View getView(AbstractRalroVikActivity activity) {
    // Inflates without a parent and keeps the MapView so later updates can invalidate it.
    View result = activity.getLayoutInflater().inflate(R.layout.map, null);
    mapView = (MapView) result.findViewById(R.id.mapView);
    return result;
  }

  /** redraw the map */
  @Override
  public void onDataUpdated() {
    Logger.trace(CLASS_NAME, "onDataUpdated", "start");
    // Schedules a redraw of the map view; this is skipped before getView has run.
    if (mapView != null) {
      mapView.invalidate();
      Logger.trace(CLASS_NAME, "onDataUpdated", "invalidated");
    }
  }

  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_MAP);
  }
}
