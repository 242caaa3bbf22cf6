package com.ralrovik.ralrovik.geocaching;

import android.view.View;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.util.Locale;

import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

/**
 * Add log dialog for opencaching.de: the geocaching.com dialog's form, whose OK button posts the
 * log to OKAPI instead.
 *
 */
public class OpencachingDeAddLogDialog extends GeocachingComAddLogDialog {
    /** class for logging */
    private static final String CLASS_NAME = OpencachingDeAddLogDialog.class.getName();

    /**
     * Constructor.
     * @param activity the calling Activity
     * @param pgc the geocache to log
     */
    public OpencachingDeAddLogDialog(PoiDetailActivity activity, PoiGeoCache pgc) {
        // The superclass builds the form and its fields; only the OK listener is replaced below.
        super(activity, pgc);

        // the first action button is OK
        if (actionMenuBar != null) {
            // This replaces the listener the superclass set on the first button, so OK submits to
            // OKAPI.
            actionMenuBar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String logComment = comment.getText().toString();
                    // The comment is stored before sending, so it is kept even when the submit
                    // fails.
                    ConfigurationAndroid.getInstance().setValue("geocaching.logComment", logComment);

                    // OKAPI log types; the date in ISO 8601 without time (DatePicker months are 0-based)
                    String logType = spinner.getSelectedItemPosition() == 0 ? "Found it" : "Didn't find it";
                    // Spinner position 0 is "Found it" and every other position "Didn't find it".
                    // Locale.US keeps ASCII digits; month 0 is written "01".
                    String when = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                    Logger.debug(CLASS_NAME, "OpencachingDeAddLogDialog", "log: " + logType + " " + when);

                    sendLog(geocache.getIdentifier(), logType, when, logComment);
                    // The dialog closes and the screen finishes at once; the outcome appears later
                    // as an InformationDialog from the sending thread.
                    dismiss();
                    // sending runs in the background and gives no result back to this screen
                    if (activity != null) activity.finish();
                }
            });
        }
    }

    /**
     * Submits the log to OKAPI (services/logs/submit) in a background thread, as the GUI may not be blocked.
     * @param cacheCode cache code "OC..."
     * @param logType OKAPI log type
     * @param when date in ISO 8601
     * @param logComment comment
     */
    private static void sendLog(final String cacheCode, final String logType, final String when, final String logComment) {
        // This thread is tied to neither the dialog nor the activity and outlives both.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    OAuthRequest request = new OAuthRequest(Verb.POST, ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL, CONFIG_OPENCACHING_DE_WAYPOINTLOGTYPESURL_DEFAULT_VALUE));
                    request.addBodyParameter("cache_code", cacheCode);
                    request.addBodyParameter("logtype", logType);
                    request.addBodyParameter("comment", logComment);
                    // Asks OKAPI to treat the comment as plain text.
                    request.addBodyParameter("comment_format", "plaintext");
                    request.addBodyParameter("when", when);

                    Logger.info(CLASS_NAME, "sendLog", "try to send log for cache: " + cacheCode);
                    content = OpencachingDeLoader.sendRequest(request);
                    Logger.debug(CLASS_NAME, "sendLog", "answer: " + content);

                    // {"success": bool, "message": text for the user, ...}
                    JSONObject answer = new JSONObject(content);
                    // A missing "success" counts as failure; the server's message is shown, or the
                    // raw body if it has none.
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                            answer.optBoolean("success", false) ? RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_LOG_SAVED) : answer.optString("message", content));
                } catch (Exception e) {
                    // content is still null when the request itself failed.
                    Logger.warn(CLASS_NAME, "sendLog", "content: " + content);
                    Logger.warn(CLASS_NAME, "sendLog", e);
                    InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
                }
            }
        }).start();
    }
}
