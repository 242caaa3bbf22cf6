package com.ralrovik.ralrovik.gpx;

import android.os.AsyncTask;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

public class GpxLoadTask extends AsyncTask<GpxFile, Integer, Boolean> {

    private static final String CLASS_NAME = GpxLoadTask.class.getName();

    /** The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute() */
    @Override
    protected Boolean doInBackground(GpxFile... gpxFiles) {
        try {
            for (GpxFile file: gpxFiles) {
                Logger.info(CLASS_NAME, "doInBackground", "file: " + file.getFilename());

                // parse() rethrows its errors, so one failing file stops the remaining files in
                // this call. The failing file is not saved as the last one.
                file.parse();

                //Save last loaded file
                Configuration.getInstance().setValue("gpx.lastFile", file.getFilename(),true);
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "doInBackground", e);
            RalroVikApp.makeToast("Error loading GPX-File");
        }
        // The result is always null, whether the load succeeds or fails.
        return null;
    }
}
