package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

/**
 * Add log dialog for opencaching.de.
 *
 */
public class OpencachingDeAddLogDialog extends Dialog implements RalroVikConfigKeys {
    /** class for logging */
    private static final String CLASS_NAME = OpencachingDeAddLogDialog.class.getName();
    /** the view */
    View view = null;
    /** the layout for the log entries */
    private LinearLayout logLayout = null;
    /** the layout for the action menue */
    LinearLayout actionMenuBar = null;
    /** spinner for options. */
    Spinner spinner = null;
    /** date picker. */
    DatePicker datePicker = null;
    /** comment */
    EditText comment = null;
    /** the calling activity */
    PoiDetailActivity activity = null;
    /** the geocache for the log. */
    PoiGeoCache geocache = null;

    /**
     * Constructor.
     * @param activity the calling Activity
     * @param pgc the geocache to log
     */
    public OpencachingDeAddLogDialog(PoiDetailActivity activity, PoiGeoCache pgc) {
        super(activity);
        this.activity = activity;
        geocache = pgc;
        setTitle(getContext().getText(R.string.DISP_GEOCACHING_COM_ADD_LOG));

        view = getLayoutInflater().inflate(R.layout.geocaching_add_log, null);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(view, layout);

        logLayout = (LinearLayout) view.findViewById(R.id.geocachingLayout);
        actionMenuBar = (LinearLayout) view.findViewById(R.id.actionMenuBar);

        // geocache name
        TextView tv1 = new TextView(activity);
        tv1.setText(pgc.getName());
        logLayout.addView(tv1);

        // log type
        spinner = new Spinner(activity);
        List<String> strings = new ArrayList<String>();
        strings.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_FOUND).toString());
        strings.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_NOT_FOUND).toString());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, strings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        logLayout.addView(spinner);

        // date picker
        datePicker = new DatePicker(activity);
        try {
            datePicker.setCalendarViewShown(false);
        } catch (Throwable th) {
            // ignore
        }
        logLayout.addView(datePicker);

        // comment entry, taken from config - if available
        comment = new EditText(activity);
        comment.setSingleLine(false);
        comment.setLines(5);
        comment.setText(ConfigurationAndroid.getInstance().getValue("geocaching.logComment", ""));
        comment.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        comment.setGravity(Gravity.TOP);
        logLayout.addView(comment);

        // add the menu
        if (actionMenuBar != null) {
            AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_yes96");

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String logComment = comment.getText().toString();
                    ConfigurationAndroid.getInstance().setValue("geocaching.logComment", logComment);

                    // OKAPI log types; the date in ISO 8601 without time (DatePicker months are 0-based)
                    String logType = spinner.getSelectedItemPosition() == 0 ? "Found it" : "Didn't find it";
                    String when = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                    Logger.debug(CLASS_NAME, "OpencachingDeAddLogDialog", "log: " + logType + " " + when);

                    sendLog(geocache.getIdentifier(), logType, when, logComment);
                    dismiss();
                    // sending runs in the background and gives no result back to this screen
                    if (activity != null) activity.finish();
                }
            });
            actionMenuBar.addView(button);

            button = ModuleHelper.getActionButton(getContext(), "b_no96");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            actionMenuBar.addView(button);
        }

        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Submits the log to OKAPI (services/logs/submit) in a background thread, as the GUI may not be blocked.
     * @param cacheCode cache code "OC..."
     * @param logType OKAPI log type
     * @param when date in ISO 8601
     * @param logComment comment
     */
    private static void sendLog(final String cacheCode, final String logType, final String when, final String logComment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    OAuthRequest request = new OAuthRequest(Verb.POST, ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL, CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL_DEFAULT_VALUE));
                    request.addBodyParameter("cache_code", cacheCode);
                    request.addBodyParameter("logtype", logType);
                    request.addBodyParameter("comment", logComment);
                    request.addBodyParameter("comment_format", "plaintext");
                    request.addBodyParameter("when", when);

                    Logger.info(CLASS_NAME, "sendLog", "try to send log for cache: " + cacheCode);
                    content = OpencachingDeLoader.sendRequest(request);
                    Logger.debug(CLASS_NAME, "sendLog", "answer: " + content);

                    // {"success": bool, "message": text for the user, ...}
                    JSONObject answer = new JSONObject(content);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                            answer.optBoolean("success", false) ? RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_LOG_SAVED) : answer.optString("message", content));
                } catch (Exception e) {
                    Logger.warn(CLASS_NAME, "sendLog", "content: " + content);
                    Logger.warn(CLASS_NAME, "sendLog", e);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
                }
            }
        }).start();
    }
}
