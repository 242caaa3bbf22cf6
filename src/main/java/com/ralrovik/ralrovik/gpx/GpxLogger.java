/*
 * Writes GPS positions as a GPX 1.0 track into a file named after the local start time, inside a
 * gpxlogs folder under the configured data directory. The single shared instance opens its file
 * the first time writeLocation is called, and only while gpx.allowed is true; opening the file
 * buffers the header. Each point is appended to one shared StringBuilder. That buffer is written
 * to the file once it grows past 64 KiB, when gpx.syncWrites is true, or when splitTrack or
 * writeFooter force it. writeFooter closes the XML, adds a speedometer summary, and clears the
 * file state, so the next writeLocation starts a new file. Changes to the writer and the buffer
 * happen inside synchronized methods of the one instance.
 */
package com.ralrovik.ralrovik.gpx;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPX Logger class with all methods for logging position data into a xml file<br>
 * <br>
 *
 * Thread safe singleton class for logging position data into a xml file as it is collected<br>
 * The data is stored like a GPS track<br>
 * <br>
 * Consider the following configuarion parameters:<br>
 * <br>
 * gpx.allowed: should a gpx file be written<br>
 * gpx.syncWrites: should each position be written to the file immediately<br>
 * <br>
 * It uses the Text and Logger helper class.<br>
 *
 */
public class GpxLogger implements RalroVikConfigKeys
{
    private static final String CLASS_NAME = GpxLogger.class.getName();

    /**
     * The logger is created when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static final GpxLogger instance = new GpxLogger();

    public static synchronized GpxLogger getInstance()
    {
        return instance;
    }
    /**
     * Allows at most ten fraction digits and drops trailing zeros. US symbols make the decimal
     * separator '.' on every device locale, which GPX coordinates need. For example,
     * 48.1234567891234 becomes "48.1234567891".
     */
    public static final DecimalFormat DECIMAL_FORMAT  = new DecimalFormat ("#.##########", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Always prints two decimals with '.', so 3.5 becomes "3.50".
     */
    private static final DecimalFormat DECIMAL_FORMAT2 = new DecimalFormat ("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Counts the trkpt elements written to the current file and supplies each point's name.
     * writeHeader and writeFooter reset it to zero.
     */
    private int                     writtenPositions;
    /**
     * The threshold is measured in characters of the buffer, not bytes. Text is written once the
     * length exceeds 65536.
     */
    private final int BUFFER_SIZE = 64*1024;  // write each 64kb
    /**
     * Together with filewriter, a null here makes openFile create a new file.
     */
    private String 					filename    	   		= null;
    private FileWriter   			filewriter 		   		= null;

    /**
     * Holds XML text that has not yet been written. The buffer is emptied after every write
     * attempt.
     */
    final private StringBuilder     		buffer	  				= new StringBuilder(BUFFER_SIZE);

    private GpxLogger()
    {
    }

    /**
     * Returns true only when logging is allowed and a file is open. Once a file exists, later
     * calls reuse it. If the data directory is missing, each call warns, shows a toast and returns
     * false.
     */
    private synchronized boolean openFile()
    {
        final boolean logFile = RalroVikFactory.getInstance().getConfig().getBooleanValue("gpx.allowed",false);
        if (logFile == false)
        {
            return false;
        }
        if ((filename == null) || (filewriter == null))
        {
            String datadir;
            datadir = RalroVikFactory.getInstance().getConfig().getValue("ator.dataDir");
            // The marker "NONE_VALUE" is treated the same as an absent setting.
            if ((datadir == null) || datadir.equals("NONE_VALUE"))
            {
                Logger.warn(CLASS_NAME, "openFile", "could not get datadir: " + datadir);
                GUI.makeToast(Text.getText(Text.NO_DATA_DIR));
            }
            else
            {
                datadir += File.separatorChar + "gpxlogs";
                File dir;
                dir = new File(datadir);
                if (!dir.isDirectory())
                {
                    // If the directory cannot be created, the FileWriter below throws and the
                    // catch handles it.
                    dir.mkdirs();
                }
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                final Date nowDate = new Date();
                filename =   datadir + File.separatorChar + sdf.format(nowDate)+ ".gpx";
                Logger.info(CLASS_NAME, "openFile", "filename: " + filename);
                try
                {
                    filewriter = new FileWriter(filename);
                    // The header is buffered right after opening, so it comes before any trkpt.
                    writeHeader();
                    GUI.makeToast(Text.getText(Text.GPX_START_WRITING) + ": \n" + filename );
                }
                catch (final IOException e)
                {
                    Logger.warn(CLASS_NAME, "openFile", "could not open filename: " + filename);
                    // The failed constructor left filewriter null, so the return below is false
                    // and the next call tries again.
                    filename = null;
                }
            }
        }
        return (filename != null) && (filewriter != null);
    }

    /**
     * Starts the document with the XML declaration, the gpx root in the GPX 1.0 namespace, a trk
     * with a timestamped desc, and the first trkseg. These elements stay open until writeFooter
     * closes them.
     */
    private synchronized void writeHeader()
    {
        if (filewriter != null)
        {
            writtenPositions = 0;
            buffer.append("<?xml version=\"1.0\"?>\n");
            buffer.append("<gpx version=\"1.0\"\n");
            buffer.append(" creator=\"RalroVik-Android - https://www.trackapp.example\"\n");
            buffer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            buffer.append(" xmlns=\"http://www.topografix.com/GPX/1/0\"\n");
            buffer.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
            buffer.append("<trk>\n");
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            final Date nowDate = new Date();
            buffer.append("<desc>Track written by RalroVik-Android at " + sdf.format(nowDate) + "</desc>"+"\n");
            buffer.append("<trkseg>\n");
            // This write is not forced, so the header stays buffered unless gpx.syncWrites is set.
            writeBuffer();
        }
    }

    private void writeBuffer()
    {
        writeBuffer(false);
    }

    /**
     * Writes and flushes only when force is true, the buffer is longer than BUFFER_SIZE, or
     * gpx.syncWrites is true. The config value is read again on every call. After an IOException
     * is logged, the buffer is still emptied.
     */
    private synchronized void writeBuffer(final boolean force)
    {
        if (force || ( buffer.length() > BUFFER_SIZE) || RalroVikFactory.getInstance().getConfig().getBooleanValue("gpx.syncWrites",false))
        {
            try
            {
                filewriter.write(buffer.toString());
                filewriter.flush();
            }
            catch (final IOException e)
            {
                Logger.warn(CLASS_NAME, "writeBuffer", "error: " + e.toString());
            }
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Ends the current segment and opens a new one, so track viewers do not join the points across
     * the break. Does nothing when no file is open.
     */
    public synchronized void splitTrack()
    {
        if (filewriter != null)
        {
            buffer.append("</trkseg>\n");
            buffer.append("<trkseg>\n");
            writeBuffer(true);
        }
    }


    /**
     * Closes trkseg, trk and gpx, appends the summary, then forces a write and closes the file.
     * The name, writer and count are cleared even if no file was open or closing failed.
     */
    public synchronized void writeFooter()
    {
        if (filewriter != null)
        {
            buffer.append("</trkseg>\n");
            buffer.append("</trk>\n");
            buffer.append("</gpx>\n");

            // The summary is placed after the closing gpx tag, as an XML comment.
            writeSpeedometerValues();

            try
            {
                writeBuffer(true);
                filewriter.close();
            }
            catch (final IOException e)
            {
                Logger.warn(CLASS_NAME, "writeFooter", "error: " + e.toString());
            }
        }
        filewriter = null;
        filename = null;

        writtenPositions = 0;
    }

    /**
     * Emits the summary only after the speedometer has started. Values use Java's default
     * number-to-text conversion, not the decimal formats above.
     */
    private synchronized void writeSpeedometerValues()
    {
        final SpeedoData speedo = SpeedoData.getInstance();

        if (speedo.isStarted())
        {
            buffer.append("<!--\n");
            buffer.append("distance: " + speedo.getDistanceMeter() + "\n");
            buffer.append("time: " + speedo.getElapsedTime() + "\n");
            buffer.append("average speed km/h: " + speedo.getAverageSpeedKmH() + "\n");
            buffer.append("average speed s/km: " + speedo.getAverageSpeedSecKm() + "\n");
            buffer.append("altitude diff (GPS) m: " + speedo.getAltitudeMeterDiff() + "\n");
            buffer.append("altitude diff up (GPS) m: " + speedo.getAltitudeMeterDiffUp() + "\n");
            buffer.append("altitude diff down (GPS) m: " + speedo.getAltitudeMeterDiffDown() + "\n");
            buffer.append("altitude diff (Barometer) m: " + speedo.getAltitudeMeterDiffPressure() + "\n");
            buffer.append("altitude diff up (Barometer) m: " + speedo.getAltitudeMeterDiffPressureUp() + "\n");
            buffer.append("altitude diff down (Barometer) m: " + speedo.getAltitudeMeterDiffPressureDown() + "\n");
            buffer.append("-->\n");
        }
    }


    /**
     * Appends one trkpt built from the location plus shared GPS, map and speedometer data, then
     * writes it under the usual buffer rules.
     */
    public synchronized void writeLocation(final Location loc)
    {

        if (!openFile())
        {
            return;
        }

        // A point with a NaN latitude or longitude is dropped and not counted.
        if ((filewriter == null) || Double.isNaN(loc.getLatitude()) || Double.isNaN(loc.getLongitude()))
        {
            return;
        }

        buffer.append("<trkpt lat=\"" + DECIMAL_FORMAT.format(loc.getLatitude()) + "\" lon=\"" + DECIMAL_FORMAT.format(loc.getLongitude()) + "\">");

        buffer.append("<name>" + writtenPositions + "</name>");

        // Speed is written exactly as the location reports it, with no conversion.
        if (loc.hasSpeed() && !Float.isNaN(loc.getSpeed()) )
        {
            buffer.append("<speed>" + loc.getSpeed() + "</speed>");
        }

        final double elevation = loc.getAltitude();
        // Elevation is written only when it lies strictly between -1000 and 10000. A value of
        // exactly 10000 is left out.
        if (loc.hasAltitude() && (elevation != Double.NaN) && (-1000 < elevation) && (elevation < 10000))
        {
            buffer.append("<ele>" + elevation + "</ele>");
            // The same altitude value is repeated as geoidheight.
            buffer.append("<geoidheight>" + elevation + "</geoidheight>");
        }

        if (loc.hasAccuracy())
        {
            // The location's accuracy value is written as hdop.
            buffer.append("<hdop>" + loc.getAccuracy() + "</hdop>");
        }

        // The satellite count comes from the shared GpsData at write time, not from the location.
        buffer.append("<sat>" + GpsData.getInstance().getNrSatsUsed() + "</sat>");

        long time = loc.getTime();

        // A location without a timestamp gets the current wall-clock time instead.
        if (time == 0)
        {
            time = System.currentTimeMillis();
        }

        // Formats the time as ISO-8601 with milliseconds. The time zone set below makes the fields
        // UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // the 'Z' suffix marks the time as UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        buffer.append("<time>" + sdf.format(new Date(time)) + "</time>");

        buffer.append("<extensions>");

// save pressure (from barometer sensor) and altitude differences into extensions

        float pressure = RalroVikFactory.getInstance().getMapData().getPressure();
        // Barometric pressure comes from the map data and is written only when it is a number.
        if (!Float.isNaN(pressure))
        {
            buffer.append("<pressure>" + DECIMAL_FORMAT2.format(pressure) + "</pressure>");
        }

        // Each altitude difference from the speedometer is formatted with two decimals and left
        // out when it is NaN.
        float altMeterDiff = SpeedoData.getInstance().getAltitudeMeterDiff();
        if (!Float.isNaN(altMeterDiff))
        {
            buffer.append("<altDiff>" + DECIMAL_FORMAT2.format(altMeterDiff) + "</altDiff>");
        }

        float altMeterDiffUp = SpeedoData.getInstance().getAltitudeMeterDiffUp();
        if (!Float.isNaN(altMeterDiffUp))
        {
            buffer.append("<altDiffUp>" + DECIMAL_FORMAT2.format(altMeterDiffUp) + "</altDiffUp>");
        }

        float altMeterDiffDown = SpeedoData.getInstance().getAltitudeMeterDiffDown();
        if (!Float.isNaN(altMeterDiffDown))
        {
            buffer.append("<altDiffDown>" + DECIMAL_FORMAT2.format(altMeterDiffDown) + "</altDiffDown>");
        }

        float altPressureMeterDiff = SpeedoData.getInstance().getAltitudeMeterDiffPressure();
        if (!Float.isNaN(altPressureMeterDiff))
        {
            buffer.append("<altDiffPressure>" + DECIMAL_FORMAT2.format(altPressureMeterDiff) + "</altDiffPressure>");
        }

        float altPressureMeterDiffUp = SpeedoData.getInstance().getAltitudeMeterDiffPressureUp();
        if (!Float.isNaN(altPressureMeterDiffUp))
        {
            buffer.append("<altDiffPressureUp>" + DECIMAL_FORMAT2.format(altPressureMeterDiffUp) + "</altDiffPressureUp>");
        }

        float altPressureMeterDiffDown = SpeedoData.getInstance().getAltitudeMeterDiffPressureDown();
        if (!Float.isNaN(altPressureMeterDiffDown))
        {
            buffer.append("<altDiffPressureDown>" + DECIMAL_FORMAT2.format(altPressureMeterDiffDown) + "</altDiffPressureDown>");
        }

        buffer.append("</extensions>");

        buffer.append("</trkpt>\n");
        // This write is not forced, so points collect in the buffer until a flush condition holds.
        writeBuffer();

        // The count is raised after the point is buffered, so the first point in a file is named
        // 0.
        writtenPositions++;
        Logger.debug(CLASS_NAME, "writeLocation", "position written: " + writtenPositions);
    }

    /**
     * Returns an empty string instead of null while no file is open.
     */
    public String getFilename()
    {
        if (filename == null)
        {
            return "";
        }
        return filename;
    }

    public int getNrOfEntries()
    {
        return writtenPositions;
    }

    /**
     * Same as writeFooter: finishes the current file so the next point starts a new one.
     */
    public void reset()
    {
        writeFooter();
    }

    /**
     * Number of characters still waiting to be written.
     */
    public int getBufferSize()
    {
        return buffer.length();
    }

    /**
     * Capacity can exceed BUFFER_SIZE, because the buffer must pass that length before it is
     * written.
     */
    public int getBufferCapacity()
    {
        return buffer.capacity();
    }
}
