/*
 * Shows the details of one point of interest handed over in the starting Intent, and lets the user
 * edit its name, description and icon when it is editable. onCreate binds the views, applies the
 * configured font scale and reads the editable flag and the Poi extra. setPoi then fills each view
 * according to the Poi's runtime subclass and builds the action bar buttons. Descriptions go
 * through three showDescription overloads; the geocache overload also pages through logs using
 * logEntryShown, which the prev/next buttons move. Button handlers act on shared singletons (map
 * destination, POI and geocache databases) and leave through close.
 */
package com.ralrovik.ralrovik.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.geocaching.GeocachingComAddLogDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeAddLogDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeLoader;
import com.ralrovik.ralrovik.geocaching.PoiGeoCache;
import com.ralrovik.ralrovik.geocaching.PoiGeoCacheLog;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.poi.PoiWithType;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * Runs full screen without a title bar. The caller must put a Poi under BROADCAST_ACTION_POI and
 * may put a Boolean under BROADCAST_ACTION_EDITABLE.
 */
public class PoiDetailActivity extends Activity implements RalroVikConfigKeys
{
    private static final String CLASS_NAME = PoiDetailActivity.class.getName();
    /**
     * Takes a day count, a unit label, then zero-padded hours, minutes and seconds; setPoi uses it
     * for the age of a friend's last position.
     */
    private static final String FORMAT_DAYS_HOUR_MIN_SEC = "%d%s %02d:%02d:%02d"; // X days hh:mm:ss

    /**
     * Intent extra keys; each is read with getSerializableExtra, so the values must be
     * Serializable.
     */
    public static final String BROADCAST_ACTION_POI = "POI";
    public static final String BROADCAST_ACTION_EDITABLE = "EDITABLE";

    /**
     * The Poi being shown. setPoi sets it, and every button handler reads this field at click
     * time, so they all act on the same object that the icon picker and save handler change.
     */
    Poi poi = null;
    /**
     * These views are bound in onCreate from the poi_details layout before setPoi runs; setPoi
     * checks most of them for null before use.
     */
    EditText title = null;
    TextView idTV = null;
    AtorImageButton icon = null;
    TextView typeTV = null;
    TextView elevationTV = null;
    WebView descriptionWV = null;
    EditText descriptionEdit = null;
    TextView hintTV = null;
    TextView copyrightTV = null;
    LinearLayout actionMenuBar = null;

    /**
     * -1 selects the cache description; 0 to size-1 select a geocache log. The prev/next buttons
     * change it without bounds, and showDescription(PoiGeoCache) clamps it and writes the clamped
     * value back. So pressing next on the last log keeps it there instead of counting past the
     * end.
     */
    int logEntryShown = -1;
    /**
     * Starts from the Intent extra, and setPoi forces it true for identifiers with the local
     * prefix. It picks EditText versus WebView and decides whether the save button and the icon
     * picker appear.
     */
    boolean editable = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling it later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stretches the window to fill the screen; setPoi sets the same layout again.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.poi_details);

        title = (EditText)findViewById(R.id.title);
        idTV = (TextView)findViewById(R.id.id);
        icon = (AtorImageButton)findViewById(R.id.icon);
        typeTV = (TextView)findViewById(R.id.type);
        elevationTV = (TextView)findViewById(R.id.elevation);
        descriptionWV = (WebView)findViewById(R.id.description);
        descriptionEdit = (EditText)findViewById(R.id.descriptionEdit);
        hintTV = (TextView)findViewById(R.id.hint);
        copyrightTV = (TextView)findViewById(R.id.copyright);
        actionMenuBar = (LinearLayout)findViewById(R.id.actionMenuBar);

        // Runs after the findViewById calls, because its WebView settings are applied only when
        // descriptionWV is already bound.
        setFontScale();

        Intent nameCallingIntent = getIntent();
        // The instanceof check rejects both a missing extra (null) and a wrong type, which leaves
        // editable false.
        Serializable editableS = nameCallingIntent.getSerializableExtra(BROADCAST_ACTION_EDITABLE);
        if (editableS instanceof Boolean)
        {
            editable = (Boolean)editableS;
        }
        Serializable poiS = nameCallingIntent.getSerializableExtra(BROADCAST_ACTION_POI);
        // Without a Poi extra, close() only asks to finish. onCreate still runs the mode block
        // below, because finish takes effect after onCreate returns.
        if (poiS instanceof Poi)
        {
            setPoi((Poi)poiS);
        }
        else
        {
            close();
        }

        Logger.debug(CLASS_NAME, "onCreate", "editable: "+editable);
        // This runs after setPoi, so an editable flag forced by the identifier prefix also puts
        // the title and description into edit mode here.
        if (editable)
        {
            // The title is an EditText either way; turning focus, touch focus and the cursor on or
            // off decides whether it can be edited or only read like a label.
            title.setClickable(true);
            title.setCursorVisible(true);
            title.setFocusable(true);
            title.setFocusableInTouchMode(true);

            descriptionWV.setVisibility(View.GONE);
            descriptionEdit.setVisibility(View.VISIBLE);
        }
        else
        {
            title.setClickable(false);
            title.setCursorVisible(false);
            title.setFocusable(false);
            title.setFocusableInTouchMode(false);

            descriptionWV.setVisibility(View.VISIBLE);
            descriptionEdit.setVisibility(View.GONE);
        }
    }

    public void setFontScale()
    {
        // The scale factor comes from shared configuration, with 1.0 as the default when it is not
        // set.
        float fontScale = ConfigurationAndroid.getInstance().getFloatValue("ator.fontScale", 1.0f);
        Logger.debug(CLASS_NAME, "setFontScale", "scale: "+fontScale);

        Configuration configuration = getResources().getConfiguration();
        // Changes the Resources' own configuration object; updateConfiguration below then applies
        // the new font scale together with the current display metrics.
        configuration.fontScale = fontScale; //0.85 small size, 1 normal size, 1,15 big etc

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getResources().updateConfiguration(configuration, metrics);
        if (descriptionWV != null)
        {
            // The initial scale is a percentage: the current zoom times 100 times the font scale.
            // For example, zoom 1.0 and fontScale 1.15 give setInitialScale(115).
            float webViewScale = descriptionWV.getScale();
            descriptionWV.setInitialScale((int)(webViewScale*100*fontScale));

            // With LOAD_CACHE_ELSE_NETWORK the WebView uses cached resources under the app cache
            // directory even when they have expired, and goes to the network only when nothing is
            // cached.
            descriptionWV.getSettings().setAppCacheMaxSize(50 * 1024 * 1024); // 50MB
            descriptionWV.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            descriptionWV.getSettings().setAllowFileAccess(true);
            descriptionWV.getSettings().setAppCacheEnabled(true);
            descriptionWV.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    public void setPoi(Poi inPoi)
    {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        this.poi = inPoi;

        Logger.debug(CLASS_NAME, "setPoi", "poi: "+poi);

        // Identifiers with this prefix mark POIs that are editable whatever the Intent said. The
        // save handler checks the same prefix before writing.
        if (poi.getIdentifier().startsWith("RALROVIK_"))
        {
            editable = true;
        }

        // set title
        if (title != null)
        {
            title.setText(inPoi.getName());

        }

        if (idTV != null)
        {
            idTV.setText(inPoi.getIdentifier());
        }

        // icon
        if (icon != null && poi instanceof PoiWithType)
        {
            Logger.debug(CLASS_NAME, "setPoi", "set icon");
            Bitmap iconBmp = ((PoiWithType)poi).getIcon();
            if (iconBmp instanceof BitmapAndroid)
            {
                BitmapAndroid iconBmpAndroid = (BitmapAndroid)iconBmp;
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), iconBmpAndroid.getAndroidBitmap());
                icon.setIcon(bitmapDrawable);
                if (editable)
                {
                    // In edit mode, tapping the icon opens a popup with every known icon. Picking
                    // one sets the in-memory poi's type to that key and swaps the displayed icon
                    // through setIcon.
                    icon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Logger.warn(CLASS_NAME, "setPoi", "TODO show all icons for selection");
                            AtorPopupMenu popupMenu = new AtorPopupMenu(icon);

                            // The tapped view's window coordinates become the popup's anchor
                            // point.
                            int[] location = new int[2];
                            view.getLocationInWindow(location);
                            final HashMap<String, Bitmap> icons = PoiIconAndroid.getInstance().getIcons();
                            // HashMap iteration order is undefined, so the keys are sorted to give
                            // a stable alphabetical list of icons.
                            ArrayList<String> keys = new ArrayList<String>(icons.keySet());
                            Collections.sort(keys);
                            for (final String key : keys)
                            {
                                AtorPopupMenuButton popupMenuButton = new AtorPopupMenuButton(RalroVikApp.getContext());
                                popupMenuButton.setIcon(icons.get(key));
                                popupMenuButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Each button captures its own final key from the loop, so
                                        // a click applies the icon it shows.
                                        if (poi instanceof PoiWithType)
                                        {
                                            ((PoiWithType)poi).setType(key);
                                            Logger.debug(CLASS_NAME, "setPoi", "set type: "+key);
                                            setIcon(icons.get(key));
                                        }
                                        else
                                        {
                                            Logger.warn(CLASS_NAME, "setPoi", "unknown poi class: "+poi.getClass().getName());
                                        }
                                    }
                                });
                                popupMenu.addButton(popupMenuButton);
                            }
                            popupMenu.show(new Point(location[0], location[1]));
                        }
                    });
                }
            }
            else
            {
                Logger.warn(CLASS_NAME, "setPoi", "could not get icon");
            }
        }

        if (typeTV != null)
        {
            // For a cache the type line reads type, container, difficulty and terrain. Type
            // "Traditional", container "Small", difficulty 1.5 and terrain 2.0 give "Traditional
            // (Small D1.5 T2)", because "#.#" drops a trailing zero. Negative ratings are left
            // out, and a cache the user has found is wrapped in a green font tag that
            // Html.fromHtml renders.
            if (poi instanceof PoiGeoCache)
            {
                PoiGeoCache poiGeoCache = (PoiGeoCache)poi;
                String text = poiGeoCache.getType();
                DecimalFormat formatter = new DecimalFormat("#.#");
                text += " (";
                if (poiGeoCache.getContainer() != null)
                {
                    text += poiGeoCache.getContainer();
                }
                if (poiGeoCache.getDifficulty() >= 0)
                {
                    text += " D"+formatter.format(poiGeoCache.getDifficulty());
                }
                if (poiGeoCache.getTerrain() >= 0)
                {
                    text += " T"+formatter.format(poiGeoCache.getTerrain());
                }
                text += ")";
                if (poiGeoCache.isFoundByUser())
                {
                    text = "<font color=\"green\">"+text+"</font>";
                }
                typeTV.setText(Html.fromHtml(text));
            }
            else if (poi instanceof PoiFriend)
            {
                PoiFriend poiFriend = ((PoiFriend)poi);
                Logger.debug(CLASS_NAME, "setPoi", "time: "+poiFriend.getTime());
                String time = "";
                // A time of 0 is treated as unknown and gives "Last seen: " with nothing after it.
                if (poiFriend.getTime() != 0)
                {
                    // getTime is subtracted from currentTimeMillis, so it is an epoch time in
                    // milliseconds. For example, 90061 elapsed seconds format as "1days 01:01:01":
                    // 90061/86400 = 1 day, (90061/3600)%24 = 1, (90061/60)%60 = 1, 90061%60 = 1.
                    int timeSeconds = (int)((System.currentTimeMillis() - poiFriend.getTime())/1000);
                    time = String.format(FORMAT_DAYS_HOUR_MIN_SEC,
                            timeSeconds/60/60/24,
                            "days",
                            (timeSeconds/60/60)%24,
                            (timeSeconds/60)%60,
                            timeSeconds%60);
                }
                String text = "Last seen: "+time;
                typeTV.setText(text);
            }
            else if (poi instanceof PoiWithType)
            {
                String text = ((PoiWithType)poi).getType();
                typeTV.setText(text);
            }
            else
            {
                typeTV.setVisibility(View.GONE);
            }
        }

        if (elevationTV != null)
        {
            // The view is hidden first, so it only appears for a PoiWithTypeDescription that has
            // an elevation. The int cast truncates, so 1234.7 shows as "1234m".
            elevationTV.setVisibility(View.GONE);
            if (poi instanceof PoiWithTypeDescription)
            {
                PoiWithTypeDescription poiWithType = (PoiWithTypeDescription)poi;
                if (poiWithType.hasElevation())
                {
                    elevationTV.setVisibility(View.VISIBLE);
                    elevationTV.setText((int)poiWithType.getElevation()+"m");
                }
            }
        }

        // description
        if (editable)
        {
            descriptionWV.setVisibility(View.GONE);
            if (descriptionEdit != null)
            {
                if (poi instanceof PoiGeoCache)
                {
                    showDescription((PoiGeoCache) poi);
                }
                else if (poi instanceof PoiGeonames)
                {
                    showDescription((PoiGeonames) poi);
                }
                else if (poi instanceof PoiWithTypeDescription)
                {
                    showDescription((PoiWithTypeDescription) poi);
                }
                else
                {
                    descriptionEdit.setVisibility(View.GONE);
                }
            }
        }
        else if (descriptionWV != null)
        {
            if (poi instanceof PoiGeoCache)
            {
                showDescription((PoiGeoCache) poi);
            }
            else if (poi instanceof PoiGeonames)
            {
                showDescription((PoiGeonames) poi);
            }
            else if (poi instanceof PoiWithTypeDescription)
            {
                showDescription((PoiWithTypeDescription) poi);
            }
            else
            {
                descriptionWV.setVisibility(View.GONE);
            }
        }

        // hint
        if (hintTV != null)
        {
            Logger.debug(CLASS_NAME, "setPoi", "hint");
            if (poi instanceof PoiGeoCache)
            {
                String hint = ((PoiGeoCache) poi).getHint();
                if (hint != null && !hint.isEmpty())
                {
                    hintTV.setText(hint);
                }
                else
                {
                    hintTV.setVisibility(View.GONE);
                }
            }
            else
            {
                hintTV.setVisibility(View.GONE);
            }
        }

        // copyright
        if (copyrightTV != null)
        {
            copyrightTV.setVisibility(View.GONE);
        }

        // Buttons are added in this order: close, target, then for caches prev/next, hint, log and
        // internet, then internet for geonames, save when editable, and finally delete.
        if (actionMenuBar != null)
        {
            AtorImageButton closeButton = ModuleHelper.getActionButton(this, "b_no96");
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    close();
                }
            });
            actionMenuBar.addView(closeButton);


            // Sets the map destination to this POI and closes; a PoiFriend goes through its own
            // setDestinationPosition overload.
            AtorImageButton goTopButton = ModuleHelper.getActionButton(this, "b_target96");
            goTopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (poi != null)
                    {
                        if (poi instanceof PoiFriend)
                        {
                            MapDataAndroid.getInstance().setDestinationPosition((PoiFriend)poi);
                        }
                        else {
                            MapDataAndroid.getInstance().setDestinationPosition(poi);
                        }
                        close();
                    }
                }
            });
            actionMenuBar.addView(goTopButton);


            if (poi instanceof PoiGeoCache)
            {
                PoiGeoCache poiGeoCache = ((PoiGeoCache)poi);

                // The log paging buttons are added only when the cache has at least one log.
                if (poiGeoCache.getLogs().size() > 0)
                {
                    AtorImageButton prevButton = ModuleHelper.getActionButton(this, "b_left96");
                    prevButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The cast holds because these buttons are added only when poi is a
                            // PoiGeoCache, and poi is not replaced afterwards.
                            PoiGeoCache poi = (PoiGeoCache)PoiDetailActivity.this.poi;
                            logEntryShown--;
                            showDescription(poi);
                        }
                    });
                    actionMenuBar.addView(prevButton);


                    AtorImageButton nextButton = ModuleHelper.getActionButton(this, "b_right96");
                    nextButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
                            logEntryShown++;
                            showDescription(poi);
                        }
                    });
                    actionMenuBar.addView(nextButton);
                }

                String hint = poiGeoCache.getHint();
                if (hint != null && !hint.isEmpty())
                {
                    // The hint button appears only for a non-empty hint, and the click reads the
                    // hint again from the poi.
                    AtorImageButton hintButton = ModuleHelper.getActionButton(this, "b_help96");
                    hintButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            String hint = ((PoiGeoCache)poi).getHint();
                            InformationDialog.information(PoiDetailActivity.this, hint);
                        }
                    });
                    actionMenuBar.addView(hintButton);
                }

                // The log dialog for each source appears only when that service is usable: a
                // feature flag for one source, a logged-in session for the other.
                if (poiGeoCache.getSource() == PoiGeoCache.Source.GEOCACHING_COM && RalroVikApp.hasFeatureGeocachingCom())
                {
                    AtorImageButton sendLogButton = ModuleHelper.getActionButton(this, "b_edit96");
                    sendLogButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PoiGeoCache poiGeoCache = (PoiGeoCache) poi;
                            GeocachingComAddLogDialog addLogDialog = new GeocachingComAddLogDialog(PoiDetailActivity.this, poiGeoCache);
                            addLogDialog.show();
                        }
                    });
                    actionMenuBar.addView(sendLogButton);
                }
                if (poiGeoCache.getSource() == PoiGeoCache.Source.OPENCACHING_DE && OpencachingDeLoader.isLoggedIn())
                {
                    AtorImageButton sendLogButton = ModuleHelper.getActionButton(this, "b_edit96");
                    sendLogButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PoiGeoCache poiGeoCache = (PoiGeoCache) poi;
                            OpencachingDeAddLogDialog addLogDialog = new OpencachingDeAddLogDialog(PoiDetailActivity.this, poiGeoCache);
                            addLogDialog.show();
                        }
                    });
                    actionMenuBar.addView(sendLogButton);
                }

                // On click, an external URL is opened first. If there is none, a cache from the
                // geocaching source gets a short link built from its identifier. In every other
                // case the click does nothing.
                AtorImageButton showInternetButton = ModuleHelper.getActionButton(this, "b_internet96");
                showInternetButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
                        if (poi.getExternalUrl() != null && !poi.getExternalUrl().isEmpty())
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(poi.getExternalUrl()));
                            startActivity(intent);
                        }
                        else if (poi.getSource() == PoiGeoCache.Source.GEOCACHING_COM && RalroVikApp.hasFeatureGeocachingCom())
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://coord.info/" + PoiDetailActivity.this.poi.getIdentifier()));
                            startActivity(intent);
                        }
                    }
                });
                actionMenuBar.addView(showInternetButton);
            }

            if (poi instanceof PoiGeonames)
            {
                PoiGeonames poiGeonames = ((PoiGeonames) poi);

                if (poiGeonames.getExternalUrl() != null && !poiGeonames.getExternalUrl().isEmpty())
                {
                    AtorImageButton showInternetButton = ModuleHelper.getActionButton(this, "b_internet96");
                    showInternetButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PoiGeonames poi = (PoiGeonames) PoiDetailActivity.this.poi;
                            if (poi.getExternalUrl() != null && !poi.getExternalUrl().isEmpty())
                            {
                                String url = poi.getExternalUrl();
                                // Adds the http scheme when the URL lacks it; URLs starting with
                                // https also match the test and stay unchanged.
                                if (!url.startsWith("http"))
                                {
                                    url = "http://"+url;
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    });
                    actionMenuBar.addView(showInternetButton);
                }
            }

            Logger.debug(CLASS_NAME, "setPoi", "button: editable: "+editable);
            if (editable)
            {
                // save button
                AtorImageButton saveButton = ModuleHelper.getActionButton(this, "b_save96");
                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Saving requires the local prefix and casts to PoiGeonames. A
                        // ClassCastException or a database error is caught and only logged. After
                        // a save the map's POIs are cleared, and the activity stays open.
                        if (poi.getIdentifier().startsWith("RALROVIK_"))
                        {
                            try {
                                PoiGeonames poiGeonames = (PoiGeonames)poi;
                                poiGeonames.setName(title.getText().toString());
                                poiGeonames.setDescription(descriptionEdit.getText().toString());
                                Logger.warn(CLASS_NAME, "setPoi", "save poi: " + poiGeonames);
                                PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(poiGeonames);
                                RalroVikFactory.getInstance().getMapData().clearPois();
                            }
                            catch (Exception e)
                            {
                                Logger.warn(CLASS_NAME, "setPoi", e);
                            }
                        }
                    }
                });
                actionMenuBar.addView(saveButton);
                Logger.debug(CLASS_NAME, "setPoi", "save added");
            }

            // Delete is added for every POI. Caches are removed from the geocache database,
            // everything else from the POI database. The map's POIs are cleared and the activity
            // closes only when the delete does not throw.
            AtorImageButton deleteButton = ModuleHelper.getActionButton(this, "b_trash96");
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (poi instanceof PoiGeoCache)
                        {
                            GcDatabaseAndroid.getInstance().delete(poi);
                        }
                        else {
                            PoiDatabaseAndroid.getInstance().delete(poi);
                        }
                        RalroVikFactory.getInstance().getMapData().clearPois();
                        close();
                    }
                    catch (Exception e)
                    {
                        Logger.warn(CLASS_NAME, "setPoi", "could not delete poi: "+e);
                    }
                }
            });
            actionMenuBar.addView(deleteButton);
            Logger.debug(CLASS_NAME, "setPoi", "delete added");
        }
    }

    /**
     * Shows either the description or one log. It clamps logEntryShown into [-1, size-1] first:
     * with 3 logs, -2 becomes -1 and 5 becomes 2. With no logs the upper bound is -1, so any index
     * falls back to the description.
     */
    private void showDescription(PoiGeoCache poiGeoCache)
    {
        if (descriptionWV == null)
        {
            return;
        }
        if (logEntryShown < -1)
        {
            logEntryShown = -1;
        }
        Vector<PoiGeoCacheLog> logs = poiGeoCache.getLogs();
        if (logEntryShown >= logs.size())
        {
            logEntryShown = logs.size()-1;
        }
        if (logEntryShown == -1)
        {
            // An empty description hides the WebView. Showing a log makes it visible again, so
            // paging back from a log to an empty description hides it once more.
            String text = poiGeoCache.getDescription();
            if (text != null && !text.isEmpty())
            {
                descriptionWV.getSettings().setPluginState(WebSettings.PluginState.ON);
                // The external URL is the base, so relative links and images in the HTML resolve
                // against it. A null base makes the WebView use about:blank.
                descriptionWV.loadDataWithBaseURL(poiGeoCache.getExternalUrl(), text, "text/html", "UTF-8", null);

                // Setting any WebViewClient makes tapped links load inside this WebView instead of
                // being handed to another app; the empty onPageFinished adds nothing beyond that.
                descriptionWV.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                    }
                });
            }
            else
            {
                descriptionWV.setVisibility(View.GONE);
            }
        }
        else
        {
            // Forced visible because the description path may have hidden the WebView.
            descriptionWV.setVisibility(View.VISIBLE);
            descriptionWV.loadDataWithBaseURL(poiGeoCache.getExternalUrl(), logs.elementAt(logEntryShown).getText(), "text/html", "UTF-8", null);
        }
    }

    /**
     * In edit mode the description goes into the EditText; in view mode it is rendered as HTML,
     * with the external URL as base.
     */
    private void showDescription(PoiGeonames poiGeonames)
    {
        if (editable)
        {
            String text = poiGeonames.getDescription();
            if (text != null && !text.isEmpty())
            {
                descriptionEdit.setText(text);
            }
            else
            {
                descriptionWV.setVisibility(View.GONE);
            }
        }
        else
        {
            if (descriptionWV == null)
            {
                return;
            }

            String text = poiGeonames.getDescription();
            if (text != null && !text.isEmpty())
            {
                descriptionWV.getSettings().setPluginState(WebSettings.PluginState.ON);
                descriptionWV.loadDataWithBaseURL(poiGeonames.getExternalUrl(), text, "text/html", "UTF-8", null);

                descriptionWV.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                    }
                });
            }
            else
            {
                descriptionWV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In edit mode the WebView is always hidden, and the EditText is shown only when there is
     * description text.
     */
    private void showDescription(PoiWithTypeDescription poiWithTypeDescription)
    {
        if (editable)
        {
            descriptionWV.setVisibility(View.GONE);
            if (descriptionEdit == null)
            {
                return;
            }

            String text = poiWithTypeDescription.getDescription();
            if (text != null && !text.isEmpty())
            {
                descriptionEdit.setVisibility(View.VISIBLE);
                descriptionEdit.setText(text);
            }
            else
            {
                Logger.warn(CLASS_NAME, "showDescription(PoiWithTypeDescription)", "no description");
                descriptionEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            if (descriptionWV == null)
            {
                return;
            }

            String text = poiWithTypeDescription.getDescription();
            if (text != null && !text.isEmpty())
            {
                descriptionWV.setVisibility(View.VISIBLE);
                descriptionWV.getSettings().setPluginState(WebSettings.PluginState.ON);
                // Unlike the other overloads, loadData gives no base URL, so relative references
                // in this HTML have nothing to resolve against.
                descriptionWV.loadData(text, "text/html", "UTF-8");

                Logger.debug(CLASS_NAME, "showDescription(PoiWithTypeDescription)", text);

                descriptionWV.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                    }
                });
            }
            else
            {
                Logger.warn(CLASS_NAME, "showDescription(PoiWithTypeDescription)", "no description");
                descriptionWV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every exit path, including the missing-extra case in onCreate, goes through here; it only
     * finishes the activity.
     */
    private void close()
    {
        finish();
    }

    /**
     * The icon picker uses this to swap the header icon. Non-Android bitmaps are ignored.
     * requestLayout is called because the new drawable may have a different size.
     */
    public void setIcon(Bitmap iconBmp)
    {
        if (iconBmp instanceof BitmapAndroid)
        {
            BitmapAndroid iconBmpAndroid = (BitmapAndroid)iconBmp;
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), iconBmpAndroid.getAndroidBitmap());
            icon.setIcon(bitmapDrawable);
            icon.requestLayout();
        }
    }
}
