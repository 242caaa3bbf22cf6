/*
 * Keeps the most recent NMEA sentences and shows them in a text box, newest first. addNmea shifts
 * each incoming sentence into a fixed array and rewrites the text, but only while this module is
 * the one on screen and output is not paused. The array outlives any single view, because getView
 * fills each newly inflated text box from it. The constructor publishes itself through a static
 * reference, so getInstance returns whichever module was built last.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.EditText;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class NmeaModule implements RalroVikModule {

  /** class name */
  private static final String CLASS_NAME =
      NmeaModule.class.getName();

  /** a static reference to this module */
  static private NmeaModule instance = null;

  /** max lines to display */
  private static final int MAX_LINES = 15;

  /** text array to display */
  private final String lines[] = new String[MAX_LINES];

  /** edit text item */
  private EditText text = null;

  /** running info */
  private boolean started = true;

  /** registers the instance and clears the lines */
  public NmeaModule() {
    // Replaces any earlier instance; getInstance returns null until the first construction.
    instance = this;
    for (int i = 0; i < MAX_LINES; i++) {
      lines[i] = "";
    }
  }

  /** static instance */
  static public NmeaModule getInstance() {
    return instance;
  }

  /** create action button vector */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity activity) {
    Vector<AtorImageButton> result = new Vector<AtorImageButton>();
    // start/resume button
    AtorImageButton resume = (started) ?
        ModuleHelper.getActionButton(activity, "b_pause96") :
        ModuleHelper.getActionButton(activity, "b_play96");
    resume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (started) {
          pause();
        } else {
          resume();
        }
        // After toggling, asks the activity, when one exists, to show the module again.
        if (AbstractRalroVikActivity.getRalroVik() != null) {
          AbstractRalroVikActivity.getRalroVik().showModule();
        }
      }
    });
    result.add(resume);
    return result;
  }

  /** continue the nmea output */
  protected void resume() {
    this.started = true;
  }

  /** pause the nmea output */
  protected void pause() {
    this.started = false;
  }

  /** build the layout */
  @Override
  public View getView(AbstractRalroVikActivity activity) {
    View result = activity.getLayoutInflater().inflate(R.layout.nmea, null);
    text = (EditText) result.findViewById(R.id.nmea_text);
    StringBuffer sb = new StringBuffer(1024);
    for (int i = 0; i < MAX_LINES; i++) {
      sb.append(lines[i]);
      sb.append('\n');
    }
    text.setText(sb);
    return result;
  }

  /** add next nmea line */
  public void addNmea(String nmea) {
    // only display if necessary
    if (AbstractRalroVikActivity.getRalroVik() != null) {
      // Sentences that arrive while another module is shown, or while output is paused, are
      // dropped and never stored.
      if (getModuleName().equals(AbstractRalroVikActivity.getRalroVik().getActualModuleName())) {
        if (started) {
          if (text != null) {
            if (nmea != null) {
              try {
                // Moves every line down one slot and drops the oldest. With 15 slots, the 16th
                // sentence pushes out the first.
                for (int i = MAX_LINES - 1; i > 0; i--) {
                  lines[i] = lines[i - 1];
                }
                lines[0] = nmea.trim();
                // process data
                StringBuffer sb = new StringBuffer(1024);
                for (int i = 0; i < MAX_LINES; i++) {
                  sb.append(lines[i]);
                  sb.append('\n');
                }
                text.setText(sb);
              } catch (Throwable ex) {
                Logger.warn(CLASS_NAME, "addNmea", ex);
              }
            }
          }
        }
      }
    }
  }

  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_NMEA);
  }

  /** not used in this module */
  @Override
  public void onDataUpdated() {
  }

}
