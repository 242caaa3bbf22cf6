package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.libator.Logger;

/**
 * displays the Satellite counters
 * part of the SatelliteActivity
 *
 */
public class SatelliteCountView extends TextView {
    /** class name for logging    */
    private static final String CLASS_NAME = SatelliteCountView.class.getName();

    /** reference to the paint */
    private final Paint paint = new Paint();

    /** handler for satellite change events */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread; invalidate only schedules onDraw, which reads the counts again
        // from GpsData.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // just redraw the full content too complex to calculate what was
            // changed
            invalidate();
        }
    };

    /**
     * inflate xml constructor
     * 
     * @param context
     *        the parent activity
     */
    public SatelliteCountView(final Context context) {
        super(context);
        init(context);
    }

    /**
     * inflate xml constructor
     * 
     * @param context
     *            the parent activity
     * @param attrs
     *            stuff needed, but actually ignored
     */
    public SatelliteCountView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        // listen for SatChange events
        getContext().registerReceiver(broadcastReceiver,
                                      new IntentFilter("com.ralrovik.data.nmea.sat.change"));

        // The receiver is registered before the superclass call, so a change broadcast during
        // attach already triggers a redraw.
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException; it
        // is swallowed here so detach always reaches the superclass call.
        try {
            getContext().unregisterReceiver(broadcastReceiver);
        } catch (Throwable e) {
            // just in case not yet registered
        }

        super.onDetachedFromWindow();
    }

    /**
     * inits stuff
     * 
     * @param context
     *            the parent activity
     */
    private void init(final Context context) {
    }

    /**
     * draws the satellite count
     * 
     * @param canvas
     *            the placeholder for rendering
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Logger.trace(CLASS_NAME, "onDraw", "start");

        try {
            // number of usage sats
            final int nrSatsUsed = GpsData.getInstance().getNrSatsUsed();
            // The two counts are read in separate calls and may come from different updates; the
            // loops at 197 and 206 bound by each count on its own.
            final int nrSats = GpsData.getInstance().getNrSats();

            // bg
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color.RED,
                    Shader.TileMode.MIRROR));
            // The gradient runs over half the height and mirrors, so it goes black to red and back
            // to black over the full height.
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            // paint the used sats in green
            final float satWidth;
            // With zero satellites only the background and text are drawn, which also keeps the
            // division below away from zero.
            if (nrSats > 0) {
                // Each satellite gets an equal slice of the width, e.g. width 300 with 12
                // satellites gives slices of 25 pixels.
                satWidth = (float) getWidth() / nrSats;

                paint.setAntiAlias(false);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color.GREEN,
                        Shader.TileMode.MIRROR));
                paint.setStrokeWidth(0);

                // Used satellites take the leftmost slices, 0 to nrSatsUsed-1.
                for (int i = 0; i < nrSatsUsed; i++) {
                    canvas.drawRect(i * satWidth, 0, (i + 1) * satWidth,
                            getHeight(), paint);
                }

                // paint the unused sats in yellow
                paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color.YELLOW,
                        Shader.TileMode.MIRROR));

                // Unused satellites fill the slices that follow; when nrSatsUsed is more than
                // nrSats this loop draws nothing.
                for (int i = nrSatsUsed; i < nrSats; i++) {
                    canvas.drawRect(i * satWidth, 0, (i + 1) * satWidth,
                            getHeight(), paint);
                }

                // and paint the retangles in grey
                paint.setShader(null);
                // The shader is cleared first because a shader overrides the paint color.
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);

                for (int i = 0; i < nrSats; i++) {
                    canvas.drawRect(i * satWidth, 0, (i + 1) * satWidth,
                            getHeight(), paint);
                }
            }

            // Calling setText inside onDraw asks for a new layout and redraw each time the text
            // changes.
            setText(nrSatsUsed + "/" + nrSats);

            // The superclass draws the text last, so it sits on top of the bars.
            super.onDraw(canvas);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is caught so a failed frame is skipped and logged rather than
            // crashing the view.
            System.gc();
            Logger.warn(CLASS_NAME, "onDraw", e);
        } catch (Throwable throwable) {
            Logger.warn(CLASS_NAME, "onDraw", throwable);
        }
	Logger.trace(CLASS_NAME, "onDraw", "finished");
    }

    /**
     * The widest expected text is set before measuring so the view is sized for it; onDraw then
     * replaces it with the real counts.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // init size for text
        setText("00/000");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
