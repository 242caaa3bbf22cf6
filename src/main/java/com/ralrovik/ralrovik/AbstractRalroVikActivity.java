/*
 * Hosts one "module" screen at a time inside a drawer layout and wires it to the Android
 * lifecycle, configuration, GPX loading, NFC and permissions. The module whose name is stored
 * under "ralrovik.module" is selected on create, start, restart and resume. showModule then swaps
 * that module's action buttons and view into the layout. Data-change broadcasts refresh the
 * current module at most once per 500 ms and rewrite the status line. GPX files from broadcasts or
 * ACTION_VIEW file URIs are added to a recent-files list and loaded. A static instance lets other
 * code reach the live activity, and subclasses supply stopRalroVik for leaving the app.
 */
package com.ralrovik.ralrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.dialog.PreferencesDialog;
import com.ralrovik.ralrovik.dialog.TooltipDialog;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.ralrovik.gps.GpsServiceAndroid;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid;
import com.ralrovik.ralrovik.map.MapImageFetcher;
import com.ralrovik.ralrovik.modules.BarometerModule;
import com.ralrovik.ralrovik.modules.RalroVikModule;
import com.ralrovik.ralrovik.modules.CompassModule;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik.modules.GpxModule;
import com.ralrovik.ralrovik.modules.HeartrateModule;
import com.ralrovik.ralrovik.modules.HelpModule;
import com.ralrovik.ralrovik.modules.MainMenuModule;
import com.ralrovik.ralrovik.modules.MapModule;
import com.ralrovik.ralrovik.modules.NmeaModule;
import com.ralrovik.ralrovik.modules.PosfinderModule;
import com.ralrovik.ralrovik.modules.PositionsharingModule;
import com.ralrovik.ralrovik.modules.SatelliteModule;
import com.ralrovik.ralrovik.modules.SearchModule;
import com.ralrovik.ralrovik.modules.SpeechModule;
import com.ralrovik.ralrovik.modules.SpeedoModule;
import com.ralrovik.ralrovik.modules.TemperatureModule;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Factory;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;
import com.ralrovik.libator.SelectConfigDirectoryActivity;
import com.ralrovik.libator.widget.AtorImageButton;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements RalroVikConfigKeys so that interface's constants can be used here without
 * qualification.
 */
public abstract class AbstractRalroVikActivity extends AppCompatActivity
    implements RalroVikConfigKeys {
  ///Static variables//////////////////////////////////////////////////

  private final static String CLASS_NAME= AbstractRalroVikActivity.class.getName();

  /**
   * Set in the constructor, onCreate and startUp, and cleared in onDestroy and clear();
   * getRalroVik returns it, so callers see null once the activity is destroyed.
   */
  private static AbstractRalroVikActivity instance;

  /**
   * When false, onShowSlidingMenu only logs the click and never opens the drawer.
   */
  private final static boolean USE_DRAWER= true;

  ///NFC//////////////////////////////////////////////////
  private NfcAdapter nfcAdapter= null;
  /**
   * Selects the NFC mode applied in onResume. When false, tags are read through foreground
   * dispatch; when true, the position message is pushed. Only setNfcSendEnabled changes it.
   */
  private boolean nfcSendEnabled= false;
  /**
   * Relaunches this same activity class with SINGLE_TOP, so discovered tags arrive in onNewIntent
   * instead of starting a new instance; it is built only when an adapter exists.
   */
  private PendingIntent nfcPendingIntent= null;
  private IntentFilter[] nfcIntentFilters= null;
  /**
   * Lists NfcF as the only tag technology passed to enableForegroundDispatch.
   */
  private String[][] nfcTechLists= null;
  /**
   * Holds latitude and longitude text records captured when the message was built, in onCreate or
   * setNfcSendEnabled(true); it is not refreshed as the position changes.
   */
  private NdefMessage nfcNdefMessage= null;

  /**
   * Created lazily in onCreate; onRequestPermissionsResult delegates to PermissionRequester only
   * once this is set.
   */
  private PermissionRequester pr= null;

  ///Instance variables//////////////////////////////////////////////////

  //Menus
  private LinearLayout actionMenuBar= null;
  /**
   * Hidden in onCreate, then shown or hidden by showModule, onKeyDown and onBackPressed depending
   * on the module and the "ralrovik.menubar.show" option.
   */
  private LinearLayout actionMainMenuBar= null;
  /**
   * Container whose only child is the current module's view; showModule empties it before adding
   * the new one.
   */
  private LinearLayout moduleView= null;
  /**
   * Status line written by showStatus after every data update; it stays null if the layout has no
   * status view.
   */
  private TextView statusView= null;

  /**
   * Each module is created once per activity instance and reused on every switch; mainMenu is also
   * the initial actualModule.
   */
  private MainMenuModule mainMenu= new MainMenuModule();
  private SpeechModule speechModule= new SpeechModule();
  private GpxModule gpxModule= new GpxModule();
  private MapModule mapModule= new MapModule();
  private SpeedoModule speedoModule= new SpeedoModule();
  private BarometerModule barometerModule= new BarometerModule();
  private ConfigModule configModule= new ConfigModule();
  private SatelliteModule satModule= new SatelliteModule();
  private CompassModule compassModule= new CompassModule();
  private HelpModule helpModule= new HelpModule();
  private PosfinderModule posfinderModule= new PosfinderModule();
  private SearchModule searchModule= new SearchModule();
  private NmeaModule nmeaModule = new NmeaModule();
  private HeartrateModule heartrateModule = new HeartrateModule();
  private TemperatureModule temperatureModule= new TemperatureModule();
  private PositionsharingModule positionsharingModule= new PositionsharingModule();
  /**
   * The module whose view and buttons are shown and which receives onDataUpdated; it starts as
   * mainMenu and is nulled by clear().
   */
  private RalroVikModule actualModule= mainMenu;

  //Broadcast Receiver
  private long lastDataUpdateFinished= 0;
  /**
   * Registered for "com.ralrovik.data.change" in onResume and unregistered in onPause, so data
   * updates reach the module only while the activity is in the foreground.
   */
  private BroadcastReceiver gpsDataBroadcastReceiver= new BroadcastReceiver() {


    @Override
    public void onReceive(Context context, Intent intent) {
      onDataUpdated(intent);
    }
  };


  /**
   * Request code that onActivityResult checks to recognize the document-tree picker's answer.
   */
  public static final int REQUEST_CODE_STORAGE_ACCESS= 3;

  /**
   * Stores the instance during construction, so getRalroVik works even before onCreate runs.
   */
  public AbstractRalroVikActivity() {
    AbstractRalroVikActivity.instance= this;
  }


  /**
   * Opens the system document-tree picker; its answer comes back in onActivityResult under
   * REQUEST_CODE_STORAGE_ACCESS.
   */
  private void triggerStorageAccessFramework() {
    Logger.info(CLASS_NAME, "triggerStorageAccessFramework", "start intend ACTION_OPEN_DOCUMENT_TREE");
    Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
    startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
    Logger.info(CLASS_NAME, "triggerStorageAccessFramework", "started intend ACTION_OPEN_DOCUMENT_TREE");
  }

  /**
   * Declared final so subclasses cannot override it. A successfully picked tree URI is only logged
   * and shown as a toast.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode,
                               Intent resultData) {
    Logger.trace(CLASS_NAME, "onActivityResult", "start");
    // The ACTION_OPEN_DOCUMENT_TREE intent was sent with the request code
    // REQUEST_CODE_STORAGE_ACCESS. If the request code seen here doesn't match, it's the
    // response to some other intent, and the code below shouldn't run at all.

    if (requestCode == REQUEST_CODE_STORAGE_ACCESS && resultCode == Activity.RESULT_OK) {
      // The document selected by the user won't be returned in the intent.
      // Instead, a URI to that document will be contained in the return intent
      // provided to this method as a parameter.
      // Pull that URI using resultData.getData().
      Uri uri = resultData.getData();
      Logger.info(CLASS_NAME, "onActivityResult", "uri: " + uri.toString());
      GUI.makeToast(uri.toString());
    }
    // Called for every request code, including the handled one, so other result handling still
    // runs.
    super.onActivityResult(requestCode, resultCode, resultData);
  }


  /**
   * Reads the "filename" extra and puts it first in "gpx.lastFiles", joined by " | ". For example,
   * "a.gpx" plus a new "b.gpx" gives "b.gpx | a.gpx". The check is a substring match, so a name
   * already contained anywhere in the list, such as "track.gpx" inside "/x/track.gpx", is not
   * added again. The list is saved even when it is unchanged.
   */
  protected void onLoadGpxFile(Intent intent) {
    Logger.info(CLASS_NAME, "onLoadGpxFile", "start");

    String filename= intent.getStringExtra("filename");

    // Passed as true to GpxFile for every file loaded through this path.
    boolean switchTo= true;

    String gpxfiles= Configuration.getInstance().getValue("gpx.lastFiles", "");
    if (gpxfiles.indexOf(filename)<0) {
      if (gpxfiles.length()>0) {
        gpxfiles= " | "+gpxfiles;
      }
      gpxfiles= filename+gpxfiles;
    }
    Configuration.getInstance().setValue("gpx.lastFiles", gpxfiles, true);
    Logger.debug(CLASS_NAME, "onLoadGpxFile", "gpxfiles: "+gpxfiles);
    //run asynchron
    new GpxFile(filename, switchTo);
  }
  /**
   * Show the status with some user information
   */
  private void showStatus() {
    if (statusView!=null) {
      boolean developerMode= Configuration.getInstance().getBooleanValue("developer", false);
      StringBuffer statusStr= new StringBuffer();
      statusStr.append("M");
      //available memory in MB
      statusStr.append((int) ((Runtime.getRuntime().freeMemory()
          +Runtime.getRuntime().maxMemory()
          -Runtime.getRuntime().totalMemory())
          /1024/1024));
      statusStr.append(" I");
      //internet fetcher
      statusStr.append(MapImageFetcher.getInstance().getFetchSize());
      statusStr.append("/");
      statusStr.append(MapImageFetcher.getInstance().getNrImagesFetched());
      //database service
      if (developerMode&&MapImageDatabaseServiceAndroid.getInstance()!=null) {
        statusStr.append(" D");
        // The search option defaults to synchronous, so by default its queue size is left out.
        if (!Configuration.getInstance().getBooleanValue("map.db.search.synchronous", true)) {
          statusStr.append(MapImageDatabaseServiceAndroid.getInstance().getFetchSize());
          statusStr.append("/");
        }
        // The save option defaults to asynchronous (false), so by default the store queue size is
        // included.
        if (!Configuration.getInstance().getBooleanValue("map.db.save.synchronous", false)) {
          statusStr.append(MapImageDatabaseServiceAndroid.getInstance().getStoreSize());
          statusStr.append("/");
        }
        statusStr.append(MapImageDatabaseServiceAndroid.getInstance().getStoreCounter());
        if (developerMode) {
          statusStr.append("/");
          statusStr.append(MapImageDatabaseServiceAndroid.getInstance().getSelectCounter());
        }
      }
      statusView.setText(statusStr);
      statusView.invalidate();
    }
  }


  /**
   * The intent's contents are not used; every broadcast triggers the same repainting update.
   */
  protected void onDataUpdated(Intent intent) {
    Logger.trace(CLASS_NAME, "onDataUpdated", "start");
    onDataUpdated();
  }



  /**
   * Throttled variant; broadcasts and most callers go through here.
   */
  public void onDataUpdated() {
    onDataUpdated(true);
  }

  /**
   * Things to do after data updated
   */
  public void onDataUpdated(boolean withRepaint) {
    Logger.trace(CLASS_NAME, "onDataUpdated", "start");
    try {

      if (!withRepaint||System.currentTimeMillis()-lastDataUpdateFinished>500) {

        if (actualModule!=null) {
          Logger.trace(CLASS_NAME, "onDataUpdated", "module found");
          actualModule.onDataUpdated();
        }

        // Taken after the module's work, so the 500 ms gap is measured from the end of the
        // previous update, not its start.
        lastDataUpdateFinished= System.currentTimeMillis();
      }

      //status
      showStatus();
    }
    catch (Throwable t) {
      Logger.warn(CLASS_NAME, "onDataUpdated", t);
    }
  }

  /**
   * setup the views
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Reassigned here because the constructor's value may have been cleared by an earlier
    // instance's onDestroy.
    instance= this;

    Log.w(CLASS_NAME+"::onCreate", "start");
    System.out.println(CLASS_NAME+"::onCreate start");

    // The data directory is set only when one already exists under the configured subdirectory;
    // otherwise the configuration keeps its current directory.
    String existingDirectory= Configuration.getExistingDataDirectory(Factory.getConfig().getSubdir(), this);
    if(existingDirectory != null) {
      Log.w(CLASS_NAME+"::onCreate", "dir: "+existingDirectory);
      Configuration.getInstance().setDataDir(existingDirectory);
    }

    if (pr == null) {
      pr= new PermissionRequester(this);
    }
    pr.requestStoragePermission();
    pr.requestGPSPermission();

    if(existingDirectory==null) {
      //show configuration dialog if not existing

      Logger.warn(CLASS_NAME, "onCreate", "no existingDir");
      startActivity(new Intent(this, SelectConfigDirectoryActivity.class));
    }

    RalroVikApp.startRalroVikStatic();

    // Runs before setContentView, so views are inflated with the configured scale; moduleView is
    // still null here, so no re-show is posted.
    setFontScale();

    //no title
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // The screen-on flag defaults to true; onResume applies the same setting again so changes made
    // while paused take effect.
    if (Configuration.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true)) {
      getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
 

    setScreenOrientation();

    Configuration.getInstance().setValue("ralrovik.started", true);

    //set gui components
    setContentView(R.layout.main_drawer);

    Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      Logger.warn(CLASS_NAME, "onCreate", "toolbar");
      toolbar.setTitle("This is toolbar.");
      setSupportActionBar(toolbar);
    } else {
      Logger.warn(CLASS_NAME, "onCreate", "no toolbar");
    }
    NavigationView navigationView= (NavigationView) findViewById(R.id.nav_view);

    // Assumes the layout contains nav_view; its menu is closed at startup.
    Menu nav_Menu= navigationView.getMenu();
    nav_Menu.close();

    //Other components
    actionMenuBar= (LinearLayout) findViewById(com.ralrovik.libator.R.id.actionMenuBar);
    actionMainMenuBar= (LinearLayout) findViewById(R.id.actionMainMenuBar);
    moduleView= (LinearLayout) findViewById(R.id.moduleView);
    statusView= (TextView) findViewById(R.id.status);

    // Empties the bar without requesting a layout pass; showModule later fills it with the
    // module's buttons.
    if (actionMenuBar!=null) {
      actionMenuBar.removeAllViewsInLayout();
    }
    // The main bar stays hidden until showModule decides its visibility for the selected module.
    if (actionMainMenuBar!=null) {
      actionMainMenuBar.setVisibility(View.GONE);
    }

    //select module
    selectModuleFromConfig();

    //set sound for media player
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    //NFC
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      try {
        nfcAdapter= NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter==null) {
          Logger.warn(CLASS_NAME, "onCreate", "no NFC");
        } else {
          nfcPendingIntent= PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

          // Matches NDEF messages of any MIME type.
          IntentFilter ndef= new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
          try {
            ndef.addDataType("*/*");
            nfcIntentFilters=
              new IntentFilter[] { ndef };
          }
          catch (Exception e) {
            Logger.warn(CLASS_NAME, "onCreate", e);
          }

          nfcTechLists=
            new String[][] { new String[] { NfcF.class.getName() } };

          // Captures the position as it is at creation time; setNfcSendEnabled(true) rebuilds it
          // with the current values.
          nfcNdefMessage= new NdefMessage(
            new NdefRecord[] {
              createNfcTextRecord("Latitude: "+GpsData.getInstance().getLatitude(), Locale.ENGLISH,
                true),
                createNfcTextRecord("Longitude: "+GpsData.getInstance().getLongitude(), Locale.ENGLISH,
                  true),
            });

        }
      }
      catch (Throwable e) {
        Logger.warn(CLASS_NAME, "onCreate", e);
        nfcAdapter= null;
      }
    }

    // On first start, the preferences dialog is shown and then the tooltip dialog, unless tooltips
    // are switched off.
    if (RalroVikApp.isShownFirstTime()) {
      //show preferences dialog first time
      new PreferencesDialog(instance).show();
      if (Configuration.getInstance().getBooleanValue("ralrovik.tooltip.show", true)) {
        new TooltipDialog().show();
      }
    }

    checkGPS();

    initSlidingMenu();

    findViewById(R.id.menuBotton);

    // Handles an ACTION_VIEW launch. Only "file" URIs are loaded; content, http and ftp URIs are
    // just logged, and other schemes are ignored.
    if ((getIntent() != null) && (getIntent().getAction() != null)) {
      final Intent intent = getIntent();
      if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
          String scheme= intent.getScheme();
          Uri uri= intent.getData();
          if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
              Logger.warn(CLASS_NAME, "onCreate", "content uri: " + uri);
          } else if (scheme.compareTo("file") == 0) {
              Logger.info(CLASS_NAME, "onCreate", "file uri: " + uri);
              // The file URI's path becomes the filename and goes through the same recent-list
              // update as onLoadGpxFile.
              String filename= uri.getPath();

              boolean switchTo= true;

              String gpxfiles= Configuration.getInstance().getValue("gpx.lastFiles", "");
              if (gpxfiles.indexOf(filename)<0) {
                if (gpxfiles.length()>0) {
                  gpxfiles= " | "+gpxfiles;
                }
                gpxfiles= filename+gpxfiles;
              }
              Configuration.getInstance().setValue("gpx.lastFiles", gpxfiles, true);
              Logger.debug(CLASS_NAME, "onCreate", "gpxfiles: "+gpxfiles);
              //run asynchron
              new GpxFile(filename, switchTo);
          } else if (scheme.compareTo("http") == 0) {
              Logger.warn(CLASS_NAME, "onCreate", "http uri: " + uri);
          } else if (scheme.compareTo("ftp") == 0) {
              Logger.warn(CLASS_NAME, "onCreate", "ftp uri: " + uri);
          }
      }
    }
    Logger.trace(CLASS_NAME, "onCreate", "finished");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
}

/**
 * Assumes both drawer_layout and nav_view exist in the layout; called on every module switch.
 */
private void hideSlidingMenu() {
  DrawerLayout drawer= (DrawerLayout) findViewById(R.id.drawer_layout);
  NavigationView navigationView= (NavigationView) findViewById(R.id.nav_view);
  drawer.closeDrawer(navigationView);
}

private void showSlidingMenu() {
  DrawerLayout drawer= (DrawerLayout) findViewById(R.id.drawer_layout);
  NavigationView navigationView= (NavigationView) findViewById(R.id.nav_view);
  drawer.openDrawer(navigationView);
}

private void initSlidingMenu() {
}

/**
 * Opens the navigation drawer when USE_DRAWER is set; otherwise the click is only logged.
 */
public void onShowSlidingMenu(View v) {

  Logger.debug(CLASS_NAME, "onShowSlidingMenu", "click");

  if (USE_DRAWER) {
    showSlidingMenu();
  }
}

/**
 * The empty body without a super call means the framework stores no view state for this activity
 * when it is recreated.
 */
@Override
protected void onSaveInstanceState (Bundle outState) {
}

/**
 * Always reports false; the drawer's actual state is never checked.
 */
public boolean isSlidingMenuLeftShown() {

  return false;
}
  //////////////////////////////////////////////////
  public static NdefRecord createNfcTextRecord(String text, Locale locale,
                                                  boolean encodeInUtf8) {
    byte[] langBytes= locale.getLanguage().getBytes(Charset.forName("US-ASCII"));

    Charset utfEncoding= encodeInUtf8 ? Charset.forName("UTF-8"): Charset.forName("UTF-16");

    byte[] textBytes= text.getBytes(utfEncoding);

    int utfBit= encodeInUtf8 ? 0: (1 << 7);
    char status= (char)(utfBit+langBytes.length);

    byte[] data= new byte[1+langBytes.length + textBytes.length];

    data[0]= (byte)status;
    System.arraycopy(langBytes, 0, data, 1, langBytes.length);
    System.arraycopy(textBytes, 0, data,1+ langBytes.length, textBytes.length);

    NdefRecord record= new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
                                      new byte[0], data);


    return record;
  }

  /**
   * Reads "ator.fontScale" (default 1), writes it into the shared resource configuration and
   * applies it with the current display metrics. When the module container exists, showModule is
   * posted to the container's queue, so module views are rebuilt with the new scale after the
   * current work finishes.
   */
  public void setFontScale() {
    //scale factor
    float fontScale= Configuration.getInstance().getFloatValue("ator.fontScale", 1);
    Logger.debug(CLASS_NAME, "setFontScale", "scale: "+fontScale);
    //update scale factor
    android.content.res.Configuration configuration= getResources().getConfiguration();
    configuration.fontScale= fontScale;

    DisplayMetrics metrics= new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    getResources().updateConfiguration(configuration, metrics);

    if (moduleView != null) {
      moduleView.post(new Runnable() {
        @Override
        public void run() {
          showModule();
        }
      });
    }

  }

  /**
   * Runs only on devices with GPS hardware. If the GPS provider is off, it asks whether to open
   * the location settings; Yes starts that settings screen and No leaves it off. Any failure
   * during the check is swallowed, so startup continues.
   */
  private void checkGPS() {
    // show alert if gps is not switched on
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {

      try {
        final LocationManager manager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          AlertDialog.Builder build= new AlertDialog.Builder(this);
          build.setTitle(getString(R.string.DISP_GPS_LOCATION_MANAGER));
          build.setMessage(getString(R.string.DISP_GPS_ENABLE));

          build.setPositiveButton(getString(R.string.DISP_YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent= new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              startActivity(intent);
            }
          });

          build.setNegativeButton(getString(R.string.DISP_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // dont switch on
            }
          });

          build.create().show();

        }
      }
      catch (Throwable t) {
        // ignore failures of the gps check
      }

    }

  }


  /**
   * Returns true only when an active network exists and reports itself connected; it is static, so
   * any Context can be passed.
   */
  static public boolean haveInternet(Context ctx) {
    NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
        return false;
    }
    return true;
}

  /**
   * check network connection mobile
   * 
   * @return true if mobile is on
   */
  public boolean isMobile() {
    try {
      ConnectivityManager connectivity= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) {
        return false;
      } else {
        NetworkInfo info= connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null) {
          NetworkInfo.State state= info.getState();
          if (state == NetworkInfo.State.CONNECTED
              ||state == NetworkInfo.State.CONNECTING) {
            return true;
          }
        }
      }

    }
    catch (Exception e) {
      Logger.warn(CLASS_NAME, "isMobile", e);
    }

    return false;
  }

  /**
   * get the configured module
   */
  private void selectModuleFromConfig() {

    String moduleName= Configuration.getInstance().getValue("ralrovik.module");
    Logger.info(CLASS_NAME, "selectModuleFromConfig", "selected module: "+moduleName);
    if (moduleName != null) {

      if (mainMenu.getModuleName().equals(moduleName)) {
        // main menu is the default module
      }
      if (speechModule.getModuleName().equals(moduleName)) {
        actualModule= speechModule;
      }
      if (gpxModule.getModuleName().equals(moduleName)) {
        actualModule= gpxModule;
      }
      if (mapModule.getModuleName().equals(moduleName)) {
        actualModule= mapModule;
      }
      if (configModule.getModuleName().equals(moduleName)) {
        actualModule= configModule;
      }
      if (speedoModule.getModuleName().equals(moduleName)) {
        actualModule= speedoModule;
      }
      if (barometerModule.getModuleName().equals(moduleName)) {
        actualModule= barometerModule;
      }
      if (posfinderModule.getModuleName().equals(moduleName)) {
        actualModule= posfinderModule;
      }
      if (satModule.getModuleName().equals(moduleName)) {
        actualModule= satModule;
      }
      if (compassModule.getModuleName().equals(moduleName)) {
        actualModule= compassModule;
      }
      if (helpModule.getModuleName().equals(moduleName)) {
        actualModule= helpModule;
      }
      if (searchModule.getModuleName().equals(moduleName)) {
        actualModule= searchModule;
      }
      if (heartrateModule.getModuleName().equals(moduleName)) {
        actualModule= heartrateModule;
      }
      if (temperatureModule.getModuleName().equals(moduleName)) {
        actualModule= temperatureModule;
      }
      if (nmeaModule.getModuleName().equals(moduleName)) {
        actualModule= nmeaModule;
      }
      if (positionsharingModule.getModuleName().equals(moduleName)) {
        actualModule= positionsharingModule;
      }
    }

    // Always called, even when nothing matched, so the current module is re-shown and its name
    // saved again.
    showModule(actualModule);
  }

  /**
   * show the configuration module at the given page
   * @param page
   */
  public void showConfigModule(int page) {
    if (configModule != null) {
      configModule.setPage(page);
      showModule(configModule);
    }
  }

  /**
   * show a module
   * 
   * @param ralroVikModule
   */
  private void showModule(final RalroVikModule ralroVikModule) {

    if (ralroVikModule == null) {
      GUI.makeToast("No module");
      return;
    }
    //close menu
    hideSlidingMenu();
    //new module
    this.actualModule= ralroVikModule;
    //set new module
    if (!ralroVikModule.getModuleName().equals(mainMenu.getModuleName())) {

      Configuration.getInstance().setValue("ralrovik.module", actualModule.getModuleName(), true);
    }

    //clear the map image cache when leaving the map
    if (!ralroVikModule.getModuleName().equals(mapModule.getModuleName())) {
      RalroVikFactory.getInstance().getMapImageCache().clear();
      System.gc();
    }

    //flush the configuration file
    Configuration.getInstance().saveConfigFile();

    showModule();
  }

  /**
   * Returns the fixed placeholder string when no module is current, for example after clear().
   */
  public String getActualModuleName() {
    if (actualModule == null) {
      return "UNONOWN";
    } else {
      return actualModule.getModuleName();
    }
  }

  /**
   * Rebuilds the bars and content for actualModule. The action bar gets exactly the module's
   * buttons, and the content area gets its view, or a toast when the view is null. With
   * "ralrovik.menubar.show" on, both bars are made visible first. Then the main bar is hidden for
   * the main menu module, and otherwise shown when it exists and the screen is landscape, or when
   * the option is on.
   */
  public void showModule() {

    //action bar
    if (actionMenuBar != null) {
      //remove all edit/actionbuttons
      actionMenuBar.removeAllViews();

      Vector<AtorImageButton> buttons= actualModule.getActionButtons(this);
      if (buttons != null) {
        for (int p= 0; p<buttons.size(); p++) {
          Logger.debug(CLASS_NAME, "showModule", "add actionButton: "+p);
          actionMenuBar.addView(buttons.elementAt(p));
        }
      }
    }

    //module view
    if (moduleView != null) {

      moduleView.removeAllViews();

      // new view!
      View v= actualModule.getView(this);
      if (v != null) {
        Logger.debug(CLASS_NAME, "showModule", "add view");
        moduleView.addView(v);
      } else {
        GUI.makeToast("No view from module");
      }
    }

    boolean showMenu= Configuration.getInstance().getBooleanValue("ralrovik.menubar.show", true);
    if (showMenu) {
      if (actionMainMenuBar != null) {
        actionMainMenuBar.setVisibility(View.VISIBLE);
      }
      if (actionMenuBar != null) {
        actionMenuBar.setVisibility(View.VISIBLE);
      }
    }
    if (actualModule == mainMenu) {
      if (actionMainMenuBar != null) {
        actionMainMenuBar.setVisibility(View.GONE);
      }
    } else if ((actionMainMenuBar != null)&&getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE||showMenu) {
      if (actionMainMenuBar != null) {
        actionMainMenuBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /////Android stuff////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onStart() */
  @Override
  public void onStart() {
    // Runs startUp and registers the GPX receiver for both the custom selection action and
    // ACTION_VIEW; onStop unregisters it, keeping the pair balanced.
    super.onStart();
    Logger.info(CLASS_NAME, "onStart", "start");
    startUp();
    //registered here, unregistered in onStop
    if (gpxFileBroadcastReceiver != null) {
      IntentFilter intentFilter= new IntentFilter("com.ralrovik.ralrovik.gpxFileSelected");
      registerReceiver(gpxFileBroadcastReceiver, intentFilter);
      IntentFilter viewIntentFilter= new IntentFilter(Intent.ACTION_VIEW);
      registerReceiver(gpxFileBroadcastReceiver, viewIntentFilter);
    }
  }

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onRestart() */
  @Override
  public void onRestart() {
    // On restart, Android follows this with onStart and onResume, which each call startUp again.
    super.onRestart();
    Logger.info(CLASS_NAME, "onRestart", "start");
    //start map here, this is called when the activity is opened again
    startUp();
  }

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onPause() */
  @Override
  public void onPause() {
    // Saves the configuration and unregisters the data receiver registered in onResume. It also
    // switches off both NFC modes and clears the map image cache to free memory while in the
    // background.
    super.onPause();
    Logger.info(CLASS_NAME, "onPause", "start");
    //configuration
    Configuration.getInstance().saveConfigFile();

    //unregister broadcast receiver
    if (gpsDataBroadcastReceiver != null) {
      unregisterReceiver(gpsDataBroadcastReceiver);
    }

    //NFC
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      try {
        if (nfcAdapter!=null) {
          nfcAdapter.disableForegroundDispatch(this);
          nfcAdapter.disableForegroundNdefPush(this);
        }
      }
      catch (Throwable e) {
        Logger.warn(CLASS_NAME, "onPause", e);
      }
    }

    //gc to reduce memory
    RalroVikFactory.getInstance().getMapImageCache().clear();
    System.gc();
  }

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onResume() */
  @Override
  public void onResume() {
    // Mirrors onPause. It re-selects the module, registers the data receiver, reapplies the
    // screen-on setting and enables the NFC mode chosen by nfcSendEnabled. Any Throwable is
    // logged, so a failure here does not stop the activity from resuming.
    super.onResume();
    Logger.info(CLASS_NAME, "onResume", "start");


    try {
      startUp();

      //data, registered here, unregistered in onPause
      if (gpsDataBroadcastReceiver != null) {
        IntentFilter intentFilter= new IntentFilter("com.ralrovik.data.change");
        registerReceiver(gpsDataBroadcastReceiver, intentFilter);
      }

      //screen always on
      if (Configuration.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true)) {
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
        if (nfcAdapter!=null) {

          // Only one NFC mode is active at a time: reading tags by dispatch, or pushing the
          // position message.
          if (!nfcSendEnabled) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
                                         nfcIntentFilters, nfcTechLists);
          } 
          else {
            nfcAdapter.enableForegroundNdefPush(this, nfcNdefMessage);
          }

        }
      }
    }
    catch (Throwable t) {
      Logger.warn(CLASS_NAME, "onResume", t);
    }
  }


  /**
   * For the fine-location request, a grant in the first result starts location updates if the GPS
   * service already exists; a denial is only logged. Every other request code is passed to
   * PermissionRequester, but only once pr has been created.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
          String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case PermissionRequester.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Logger.warn(CLASS_NAME, "onRequestPermissionsResult",
            "GPS allowed");
          if (GpsServiceAndroid.getInstance() != null) {
            GpsServiceAndroid.getInstance().startLocationUpdates();

          }
        } else {
          Logger.warn(CLASS_NAME, "onRequestPermissionsResult",
            "user did not allow GPS");
        }
        break;

      default:
        if (pr != null) {
          PermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
        break;
    }
  }

  /**
   * Shared by onStart, onRestart and onResume; it refreshes the static instance and re-shows the
   * configured module.
   */
  private void startUp() {

    Logger.info(CLASS_NAME, "startUp", "start");

    instance= this;

    selectModuleFromConfig();
  }

  /**
   * Initialized when the activity is constructed, so it already exists when onStart registers it;
   * it forwards every matching broadcast to onLoadGpxFile.
   */
  private final BroadcastReceiver gpxFileBroadcastReceiver= new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.trace(CLASS_NAME, "gpxFileBroadcastReceiver::onReceive", "start");
      onLoadGpxFile(intent);
    }
  };

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onStop() */
  @Override
  public void onStop() {
    // Saves the configuration and unregisters the GPX receiver registered in onStart.
    super.onStop();
    Logger.info(CLASS_NAME, "onStop", "start");
    //configuration
    Configuration.getInstance().saveConfigFile();
    if (gpxFileBroadcastReceiver != null) {
      unregisterReceiver(gpxFileBroadcastReceiver);
    }
  }

  /* (non-Javadoc)
   * 
   * @see android.app.Activity#onDestroy() */
  @Override
  public void onDestroy() {
    // Saves the configuration before dropping references; clear() runs before super.onDestroy, and
    // afterwards getRalroVik returns null.
    Logger.info(CLASS_NAME, "onDestroy", "start");

    //configuration
    Configuration.getInstance().saveConfigFile();

    instance= null;

    clear();



    super.onDestroy();
    Logger.info(CLASS_NAME, "onDestroy", "finished");
  }
  //////////////////////////////////////////////////
  public void setNfcSendEnabled(boolean nfcSendEnabled) {
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      try {
        this.nfcSendEnabled= nfcSendEnabled;
        if (nfcAdapter!=null) {
          if (nfcSendEnabled) {
            nfcAdapter.disableForegroundDispatch(this);

            nfcNdefMessage= new NdefMessage(
              new NdefRecord[] {
                createNfcTextRecord("Latitude: "+GpsData.getInstance().getLatitude(), Locale.ENGLISH,
                  true),
                  createNfcTextRecord("Longitude: "+GpsData.getInstance().getLongitude(), Locale.ENGLISH,
                    true),
              });
            nfcAdapter.enableForegroundNdefPush(this, nfcNdefMessage);
          }
          else  {
            nfcAdapter.disableForegroundNdefPush(this);
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
                nfcIntentFilters, nfcTechLists);
          }
        }
      }
      catch (Throwable e) {
        Logger.warn(CLASS_NAME, "setNfcSendEnabled", e);
      }
    }
  }


  /**
   * Collects the intent action, the tag and each well-known text record into one string and logs
   * it. The first payload byte is decoded as in createNfcTextRecord: 0200 (bit 7) selects UTF-16,
   * otherwise UTF-8, and 0077 masks the language length. For example, payload [2,'e','n','H','i']
   * gives UTF-8, length 2 and the text "Hi", read from offset 3. A decoding error stops the
   * remaining records and is logged.
   */
  @Override
  public void onNewIntent(Intent intent) {
    Logger.info(CLASS_NAME, "onNewIntent", "start: "+intent.getAction());
    StringBuilder sb= new StringBuilder();
    sb.append(intent.getAction());
    Tag tag= (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    if (tag != null) {
      sb.append("\n\n").append(tag.toString());
    }
    Parcelable[] messages=
      intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if ((messages != null)) {
      try {
        for (int i= 0; i<messages.length; i++) {
          NdefMessage message= (NdefMessage)messages[i];
          NdefRecord[] records= message.getRecords();
          for (int j= 0; j<records.length; j++) {
            if ((records[j].getTnf() == NdefRecord.TNF_WELL_KNOWN)
                &&Arrays.equals(records[j].getType(), NdefRecord.RTD_TEXT)) {
              byte[] payload= records[j].getPayload();
              String textEncoding;
              if ((payload[0]&0200) == 0) {
                textEncoding= "UTF-8";
              } else {
                textEncoding= "UTF-16";
              }
              int languageCodeLength= payload[0]&0077;
              sb.append("\n\n").append("NdefMessage[")
                .append(i).append("], NdefRecord[")
                .append(j).append("]:")
                .append("\n\"")
                .append(new String(payload,
                  languageCodeLength+1,
                  (payload.length-languageCodeLength-1),
                  textEncoding))
                  .append("\"");
              // Logs the accumulated text after each text record, so later log lines repeat the
              // earlier records.
              Logger.warn(CLASS_NAME, "onNewIntent", sb.toString());
            }
          }
        }
      }
      catch (Exception e) {
        Logger.warn(CLASS_NAME, "onNewIntent", e);
      }
    }
  }


  /////View events/////////////////////////////////////////////////////

  public void onMenuView(View view) {
    Logger.debug(CLASS_NAME, "onMenuView", "clicked");
    showModule(mainMenu);
  }

  public void onMapView(View view) {
    Logger.debug(CLASS_NAME, "onMapView", "clicked");
    showModule(mapModule);
  }

  public void onConfigView(View view) {
    Logger.debug(CLASS_NAME, "onConfigView", "clicked");
    showModule(configModule);
  }

  public void onGpxView(View view) {
    Logger.debug(CLASS_NAME, "onGpxView", "clicked");
    showModule(gpxModule);
  }

  public void onSpeedoView(View view) {
    Logger.debug(CLASS_NAME, "onSpeedoView", "clicked");
    showModule(speedoModule);
  }

  public void onBarometerView(View view) {
    Logger.debug(CLASS_NAME, "onBarometerView", "clicked");
    showModule(barometerModule);
  }

  public void onPosfinderView(View view) {
    Logger.debug(CLASS_NAME, "onPosfinderView", "clicked");
    showModule(posfinderModule);
  }
  public void onSatelliteView(View view) {
    Logger.debug(CLASS_NAME, "onSatelliteView", "clicked");
    showModule(satModule);
  }

  public void onCompassView(View view) {
    Logger.debug(CLASS_NAME, "onCompassView", "clicked");
    showModule(compassModule);
  }

  public void onHelp(View view) {
    Logger.debug(CLASS_NAME, "onHelp", "clicked");
    showModule(helpModule);
  }

  public void onSpeech(View view) {
    Logger.debug(CLASS_NAME, "onSpeech", "clicked");
    showModule(speechModule);
  }

  public void onSearch(View view) {
    Logger.debug(CLASS_NAME, "onSearch", "clicked");
    showModule(searchModule);
  }

  public void onNmea(View view) {
    Logger.debug(CLASS_NAME, "onNmea", "clicked");
    showModule(nmeaModule);
  }

  public void onHeartrate(View view) {
    Logger.debug(CLASS_NAME, "onHeartrate", "clicked");
    showModule(heartrateModule);
  }

  public void onTemperature(View view) {
    Logger.debug(CLASS_NAME, "onTemperature", "clicked");
    showModule(temperatureModule);
  }

  public void onPositionsharing(View view) {
    Logger.debug(CLASS_NAME, "onPositionsharing", "clicked");
    showModule(positionsharingModule);
  }

  /**
   * Asks for confirmation first; the activity stops only through the dialog's Yes button.
   */
  public void onExit(View view) {
    Logger.info(CLASS_NAME, "onExit", "clicked");
    doExit();
    Logger.info(CLASS_NAME, "onExit", "finished");
  }

  /////Other stuff/////////////////////////////////////////////////////

  public static AbstractRalroVikActivity getRalroVik() {
    return instance;
  }

  //////////////////////////////////////////////////
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Logger.debug(CLASS_NAME, "onKeyDown", "start");
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      Logger.debug(CLASS_NAME, "onKeyDown", "menu");
      if (Configuration.getInstance().getBooleanValue("ralrovik.menubar.show", true)) {
        if (actionMainMenuBar != null) {
          actionMainMenuBar.setVisibility(View.VISIBLE);
        }
        actionMenuBar.setVisibility(View.VISIBLE);
      } else if ((actionMenuBar == null)||(actionMainMenuBar == null)) {
      } else {
        int actionMenuBarVisible= actionMenuBar.getVisibility();
        int actionMainMenuBarVisible= actionMainMenuBar.getVisibility();
        if ((actionMenuBarVisible == View.GONE)||(actionMainMenuBarVisible == View.GONE)) {
          if (actionMenuBarVisible != View.GONE) {
            actionMainMenuBar.setVisibility(View.VISIBLE);
          } else {
            actionMenuBar.setVisibility(View.VISIBLE);
          }
        } else {
          //both are visible -> hide them
          actionMenuBar.setVisibility(View.GONE);
          actionMainMenuBar.setVisibility(View.GONE);
        }
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    boolean ret= super.onPrepareOptionsMenu(menu);
    return ret;
  }

  /**
   * From any module other than the main menu, Back returns to the main menu and shows the action
   * bar. On the main menu, or after clear(), it falls through to the default behaviour.
   */
  @Override
  public void onBackPressed() {
    if (mainMenu != null&&this.actualModule!=mainMenu) {
      showModule(mainMenu);
      if (actionMenuBar!=null) {
        actionMenuBar.setVisibility(View.VISIBLE);
      }
    }
    else {
      super.onBackPressed();
    }
  }

  /**
   * finish the ralrovik application
   */
  private void doExit() {

    YesNoDialog dlg= new YesNoDialog(this, getString(R.string.DISP_RALROVIK_REALLY_EXIT), null);
    //select yes/no
    dlg.setYesListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        stopRalroVik();
      }
    });
    //No
    dlg.showNegativeButton();
    dlg.show();
  }

  /**
   * Applies the orientation from the map data. It returns true only when landscape or portrait
   * actually changed the requested orientation. Auto, an unchanged value, an unknown value or an
   * exception all return false.
   */
  public boolean setScreenOrientation() {
    Logger.debug(CLASS_NAME, "setScreenOrientation", "orientation: "+RalroVikFactory.getInstance().getMapData().getScreenOrientation());
    try {
      switch (RalroVikFactory.getInstance().getMapData().getScreenOrientation()) {
        case ORIENTATION_LANDSCAPE: {
          if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return true;
          }
          break;
        }
        case ORIENTATION_PORTRAIT: {
          if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
          }
          break;
        }
        case ORIENTATION_AUTO: {
          // switching to auto is not reported as a change
          if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
          }
          break;
        }
        default: {
          break;
        }

      }
    }
    catch (Exception e) {
      Logger.warn(CLASS_NAME, "setScreenOrientation", e);
    }

    return false;
  }

  /**
   * Drops the modules, the data receiver and the views so this destroyed instance holds no
   * references to them. Afterwards, onPause and onResume skip the data receiver, and module
   * switches only show the "No module" toast.
   */
  private void clear() {
    // Clears the static field only if it still points here, so a newer instance already stored
    // there is kept.
    if (instance==this) {
      instance= null;
    }
    mainMenu= null;
    speechModule= null;
    gpxModule= null;
    mapModule= null;
    speedoModule= null;
    barometerModule= null;
    configModule= null;
    satModule= null;
    compassModule= null;
    helpModule= null;
    posfinderModule= null;
    searchModule= null;
    nmeaModule= null;
    heartrateModule= null;
    temperatureModule= null;
    positionsharingModule= null;
    actualModule= null;
    gpsDataBroadcastReceiver= null;

    //Other components
    actionMenuBar= null;
    moduleView= null;
    statusView= null;
  }

  /**
   * Called when the user confirms the exit dialog; subclasses decide how the app is shut down.
   */
  protected abstract void  stopRalroVik();
}
