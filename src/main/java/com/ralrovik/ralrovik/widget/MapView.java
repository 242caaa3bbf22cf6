/*
 * Draws a tiled map and its overlays and turns touch, pinch and mouse-wheel input into panning,
 * zooming, tap selection and a long-press menu. Each onDraw reads the center, zoom, scale factor
 * and rotation from the shared map data and lays tiles around the center, either directly or
 * through an offscreen bitmap that is then scaled and rotated. Tracks, POIs, shared friend
 * positions, the GPS marker and the position-finder line are then drawn on top, followed by
 * screen-fixed text. The POI and friend painters store each icon's screen rectangle, and a later
 * tap is hit-tested against those rectangles. Touch handling records press state in fields that
 * onDraw reads to animate the long-press timer and open the popup menu.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.dialog.PoiSelectDialog;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.geocaching.GeocachingComConfigDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeConfigDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.map.MapImage;
import com.ralrovik.ralrovik.map.MapImageDownloader;
import com.ralrovik.ralrovik.poi.Geonames;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

/**
 * display map data
 *
 * Features:
 * - track painting
 * - pois painting
 * - geocaching
 * - position sharing
 */
public class MapView extends View implements RalroVikConfigKeys, View.OnTouchListener
{
    private static final String CLASS_NAME = MapView.class.getName();
    /**
     * Shared paint for map tiles, set up once in init as opaque white with antialiasing; only its
     * paint flags matter when drawing bitmaps.
     */
    Paint paint = new Paint();
    /**
     * Wall-clock time at which the last onDraw finished, success or not; the developer text shows
     * the gap between then and the current paint.
     */
    long lastPaintTime = System.currentTimeMillis();
    /**
     * Offscreen buffer used only when the map is scaled or rotated. It is reused across frames
     * while its size still matches, released when both scale and rotation return to neutral, and
     * dropped on OutOfMemoryError and in clear().
     */
    Bitmap unscaledBitmap = null;

    /**
     * Press time of the current single-finger gesture, or 0 when no tap or long-press is pending.
     * Multi-touch, moving farther than tooMuchMove, lifting the finger and the popup firing all
     * reset it to 0.
     */
    long lastMouseDownTime = 0;
    /**
     * Press point in view coordinates. POI hit tests and the popup's coordinate conversion both
     * use it, and so does the long-press arc.
     */
    android.graphics.Point lastMouseDownPosition = null;
	/**
	 * Press point in screen coordinates (raw X/Y), passed to the popup menu as its anchor
	 * position.
	 */
	android.graphics.Point lastMouseDownRawPosition = null;
    /**
     * Previous point of the current drag, so each ACTION_MOVE pans by the delta since the last
     * event; null means no drag is active.
     */
    android.graphics.Point lastMouseMovePosition = null;

    /**
     * Pinch detector built in init; onTouch passes every touch event to it before any
     * single-finger handling.
     */
    ScaleGestureDetector scaleDetector = null;
    /**
     * Pixel distance from the press point beyond which a gesture counts as a drag and no longer as
     * a tap or long-press; init recomputes it from screen density.
     */
    int tooMuchMove = 10;
    /**
     * Stroke paint shared by all track drawing; paintTrack resets its colour and width for each
     * track.
     */
    Paint trackPaint = new Paint();

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	/**
	 * Opens the POI detail screen read-only; same as calling the two-argument overload with
	 * editable set to false.
	 */
	public static void showPoiDetails(final Poi poi)
	{
		showPoiDetails(poi, false);
	}

	/**
	 * Starts PoiDetailActivity from the current RalroVik activity, passing the POI and the
	 * editable flag as the extras "POI" and "EDITABLE". Any Throwable, including one raised while
	 * starting the activity, is logged and not rethrown.
	 */
	public static void showPoiDetails(final Poi poi, boolean editable)
	{
		try
		{
			final Intent intent = new Intent(AbstractRalroVikActivity.getRalroVik(), PoiDetailActivity.class);
			intent.putExtra("POI", poi);
			intent.putExtra("EDITABLE", editable);
			AbstractRalroVikActivity.getRalroVik().startActivity(intent);
		} catch (final Throwable t)
		{
			Logger.error(CLASS_NAME, "showPoiDetails", t);
		}
	}

	/**
     * init after construction
     */
    public void init()
    {
        // make view focusable
        setFocusable(true);
        // Focusable in touch mode so the view can take focus from touch input as well as from
        // keys.
        setFocusableInTouchMode(true);

        // The view is its own touch listener, so every touch goes to onTouch below.
        this.setOnTouchListener(this);

        //noinspection AnonymousInnerClassMayBeStatic
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(final ScaleGestureDetector detector)
            {
				// Pinch zoom keeps the visual scale within a band and moves to another tile zoom
				// level when the scale leaves it. Example: raw scale 1.5 and a detector factor of
				// 1.1 give 1.5 × (2×1.1−1) = 1.8, which lies in [1, 2] and is stored as it is.
				float scale = MapDataAndroid.getInstance().getScaleFactorRaw();
				// Doubling the detector's step minus one makes the pinch react about twice as
				// strongly: a 5% pinch changes the scale by 10%.
				scale *= (2*detector.getScaleFactor()-1.0f);

				final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
                // Above 2 with a finer zoom level available: subtract one and zoom in, so 2.2
                // becomes 1.2 at the next level and tiles and overlays stay continuous.
                if ((scale > 2) && (zoomLevel < MapDataAndroid.getInstance().getMaxZoomLevel()))
                {
                    MapDataAndroid.getInstance().setScaleFactor(scale - 1.0f);
                    MapDataAndroid.getInstance().zoomIn();
                }
				else if (scale > 3)
				{
					// Already at the maximum zoom level: stop the scale at 3 so the tiles cannot
					// be magnified without limit.
					MapDataAndroid.getInstance().setScaleFactor(3.f);
				}
                else if ((scale < 1) && (zoomLevel > MapDataAndroid.getInstance().getMinZoomLevel()))
                {
                    // Below 1 with a coarser level available: add one and zoom out, so 0.8 becomes
                    // 1.8 one level down.
                    MapDataAndroid.getInstance().setScaleFactor(scale + 1.0f);
                    MapDataAndroid.getInstance().zoomOut();
                } else if (scale < 1)
                {
                    // At the minimum zoom level the scale cannot drop below 1, so the map never
                    // shrinks below tile size.
                    MapDataAndroid.getInstance().setScaleFactor(1.f);
                } else
                {
                    // Within the band (1 to 2, or up to 3 at max zoom) the new scale is stored
                    // unchanged.
                    MapDataAndroid.getInstance().setScaleFactor(scale);
                }
                return true;
            }
        });

        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.LEFT);

        trackPaint.setAntiAlias(false);
        trackPaint.setStyle(Paint.Style.STROKE);
        // Drag threshold scales with horizontal dpi and is clamped to 10–20 px. Example: 420 dpi
        // gives 420/30 = 14 px; 200 dpi gives 6, which is raised to 10.
        tooMuchMove = (int) (getResources().getDisplayMetrics().xdpi / 30.0f);
        tooMuchMove = Math.max(10, tooMuchMove);
        tooMuchMove = Math.min(20, tooMuchMove);
    }

    /** paint the view */
    @Override
    public void onDraw(final Canvas pCanvas)
    {
		Canvas canvas = pCanvas;
        final long time = System.currentTimeMillis();
        Logger.trace(CLASS_NAME, "onDraw", "start");
        try
        {
            // Reads all map state once at the start, so the tile layer uses one consistent
            // snapshot even if the state changes during the frame. The overlay painters read the
            // state again themselves.
            final MapData data = RalroVikFactory.getInstance().getMapData();
            final MapServer server = data.getMapServer();
            final int zoomLevel = data.getZoomLevel();
            final Position centerPosition = data.getCenterPosition();
            final float scaleFactor = data.getScaleFactor();
			final int rotation = data.getRotation();

            // Tile layer size in map pixels. With scaling it shrinks so that after stretching it
            // fills the view. Example: a 1080×1920 view at scale 1.5 gives 720×1280.
            int w = getWidth();
            int h = getHeight();
            if (scaleFactor != 1.0) {
                w = (int) (w / scaleFactor);
                h = (int) (h / scaleFactor);
            }
			// With rotation the layer becomes a square 1.5 times its longer side, so the view
			// stays covered after turning. The 720×1280 example becomes 1920×1920.
			if (rotation != 0) {
				w = (int)(Math.max(w, h)*1.5);
				h = w;
			}

			final double centerLon = centerPosition.getLongitude();
			final double centerLat = centerPosition.getLatitude();
			// Tile indices that contain the center at the current zoom; the tiles to draw are
			// counted outward from these.
			final int centerTileX = MapCalculator.calcTileX(centerLon, zoomLevel);
			final int centerTileY = MapCalculator.calcTileY(centerLat, zoomLevel);
			final int centerPixelX = MapCalculator.calcPixelX(server, centerLon, zoomLevel);
			final int centerPixelY = MapCalculator.calcPixelY(server, centerLat, zoomLevel);
			// Pixel coordinates of the center tile's reference corner, taken from the tile's
			// longitude and latitude. The difference to the center's own pixel, computed next, is
			// the center's position inside its tile.
			final int drawCenterPixelX = MapCalculator.calcPixelX(server,
					MapCalculator.tileLon(centerTileX, zoomLevel), zoomLevel);
			final int drawCenterPixelY = MapCalculator.calcPixelY(server,
					MapCalculator.tileLat(centerTileY, zoomLevel), zoomLevel);
            // The tile holding the center is drawn at (centerX − offsetX, centerY − offsetY),
            // which puts the exact center position on the middle of the layer.
            final int offsetX = centerPixelX - drawCenterPixelX;
            final int offsetY = centerPixelY - drawCenterPixelY;
            final int centerX = w / 2;
            final int centerY = h / 2;
            // Tile range, with tooRight and tooBottom exclusive, covers half the layer in each
            // direction plus one spare tile before and two after to allow for the offset. Example:
            // tile size 256 and w = 720 give 720/2/256 = 1, so x runs from centerTileX−2 to
            // centerTileX+2.
            final int tooLeft = centerTileX - w / 2 / server.getTileSizeX() - 1;
            final int tooRight = centerTileX + w / 2 / server.getTileSizeX() + 2;
            final int tooTop = centerTileY - h / 2 / server.getTileSizeY() - 1;
            final int tooBottom = centerTileY + h / 2 / server.getTileSizeY() + 2;
            // Clears to black, so the background shows where tiles are missing or still loading.
            canvas.drawColor(0xFF000000);

			// Unscaled and unrotated: tiles go straight onto the view canvas and any previous
			// offscreen buffer is recycled.
			if (scaleFactor == 1.0 && rotation == 0){
				// no scaling -> release bitmap
				if (unscaledBitmap!=null) unscaledBitmap.recycle();
				unscaledBitmap = null;
			} else {
				// The buffer is recreated only when its size changes, for example after a scale or
				// rotation change or a layout change. RGB_565 keeps it at two bytes per pixel.
				if ((unscaledBitmap == null)||(unscaledBitmap.getWidth()!=w)||(unscaledBitmap.getHeight()!=h)) {
					Logger.info(CLASS_NAME, "onDraw", "create new unscaled bitmap: "+w+"/"+h);
					if (unscaledBitmap!=null) unscaledBitmap.recycle();
					System.gc();
					unscaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				}
				// From here on tiles are drawn into the offscreen buffer instead of the view;
				// pCanvas still points to the real view canvas.
				canvas = new Canvas();
				canvas.setBitmap(unscaledBitmap);
				canvas.drawColor(0xFF000000);
				canvas.save();
				// Rotates the buffer canvas about its middle by the negative rotation. The save
				// just before lets the restore after the tile loop undo this.
				if (rotation != 0) {
					canvas.rotate(-rotation, canvas.getWidth()/2, canvas.getHeight()/2);
				}
			}
			// Number of tiles per axis at this zoom, 2^zoom, used below to wrap horizontally and
			// to reject vertical indices outside the map.
			final int zoomImages = (int) Math.pow(2, zoomLevel);
            int numberOfImages = 0;
            // Tiles are drawn column by column. A one-second budget, checked before each column
            // and each tile, ends the loop early so a slow cache cannot stall a frame; tiles left
            // out this time are tried again on the next paint.
            outer: for (int x = tooLeft; x < tooRight; x++)
            {
				if (System.currentTimeMillis() - 1000 > time)
					break outer;
                for (int y = tooTop; y < tooBottom; y++)
                {
                    // timeout check
					if (System.currentTimeMillis() - 1000 > time)
                        break outer;

                    // Screen offset of tile (x, y) from the center tile, in tile sizes, shifted by
                    // the center's position inside its tile.
                    final int left = centerX - server.getTileSizeX() * (centerTileX - x) - offsetX;
                    final int top = centerY - server.getTileSizeY() * (centerTileY - y) - offsetY;

                    // skip images not in range
                    if ((left <= -server.getTileSizeX()) || (left >= w))
                        continue;
                    // Tiles lying entirely outside the layer are skipped before the cache is asked
                    // for them.
                    if ((top <= -server.getTileSizeY()) || (top >= h))
                        continue;

                    /* truncate x */
                    int calcImageX = x % zoomImages;
                    // Java's % keeps the sign of the dividend, so negative indices are shifted up.
                    // Example: zoom 2 gives 4 tiles; x = −1 becomes −1 % 4 = −1, then 3, so the
                    // map repeats east–west.
                    if (calcImageX < 0) calcImageX += zoomImages;

                    // Longitude wraps but latitude does not: rows above 0 or at/after 2^zoom are
                    // left black.
                    if ((calcImageX < 0) || (y < 0) || (calcImageX >= zoomImages) || (y >= zoomImages))
                    {
                        continue;
                    }
                    // Counts tiles that were requested, including ones whose bitmap has not loaded
                    // yet; the count is used after the loop to size the image cache.
                    numberOfImages++;
                    // The cache returns the tile if it has it and may start loading it otherwise.
                    // A null image or null bitmap means nothing is drawn this time; the tile is
                    // requested again on a later paint.
                    final MapImage mapImage = RalroVikFactory.getInstance() //
                            .getMapImageCache().getOrLoadImage(server, calcImageX, y, zoomLevel);
                    if (mapImage != null)
                    {
                        try
                        {
                            final com.ralrovik.ralrovik.graphics.Bitmap bmp = mapImage.getBitmap();
                            if (bmp != null)
                            {
                                if (bmp instanceof BitmapAndroid)
                                {
                                    //noinspection ConstantConditions
                                    canvas.drawBitmap(((BitmapAndroid) bmp).getAndroidBitmap(), left, top, paint);
                                } else {
                                    Logger.warn(CLASS_NAME, "onDraw", "no BitmapAndroid");
                                }
                            } else
                            {
                                Logger.debug(CLASS_NAME, "onDraw", "image not loaded: " + mapImage);
                            }
                        } catch (final Throwable t)
                        {
                            Logger.warn(CLASS_NAME, "onDraw", t);
                        }
                    }
                }
            }

            // Raises the configured cache limit when one frame needed more tiles than it allows,
            // rounding to a multiple of ten.
            if (ConfigurationAndroid.getInstance().getIntValue("map.image.cache.maxSize", 50) < numberOfImages)
            {
                // Example: 57 tiles give 57 + 10 = 67, which integer division rounds down to 60,
                // so the new limit is always at least the count just used.
                numberOfImages += 10;
                numberOfImages = (numberOfImages / 10 * 10);
                ConfigurationAndroid.getInstance().setValue("map.image.cache.maxSize", numberOfImages);
                Logger.info(CLASS_NAME, "onDraw", "new cachesize: " + numberOfImages);
            }

            // Copies the offscreen layer onto the view. By default the whole buffer is stretched
            // to the view size, which undoes the earlier division by the scale factor.
            if ((unscaledBitmap != null) && ((scaleFactor != 1.0) || (rotation != 0)))
            {
				canvas.restore();
				// Source rectangle is the whole offscreen buffer.
				final Rect src = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				final Rect dst = new Rect(0, 0, getWidth(), getHeight());

				// With rotation only the middle part the size of the unrotated layer is taken.
				// Example: 1080×1920 view, scale 1.5, 1920-pixel buffer gives a 720×1280 cut at
				// (600, 320), which is stretched back to 1080×1920.
				if (rotation != 0) {
					// cut the center of rotated bitmap
					int cutX = (int)(getWidth()/scaleFactor);
					int cutY = (int)(getHeight()/scaleFactor);
					int cutLeft = (canvas.getWidth()-cutX)/2;
					int cutTop = (canvas.getHeight()-cutY)/2;
					src.set(cutLeft, cutTop, cutLeft+cutX, cutTop+cutY);
				}

                if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "onDraw", "src: "+ src + " dst: "+dst + " rotation: "+rotation);
                if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "onDraw", "start scale");
                // Passing null as the paint draws the buffer with default settings.
                pCanvas.drawBitmap(unscaledBitmap, src, dst, null);
            }
			// Overlays are drawn on the view canvas with the same rotation about the view center,
			// so tracks and POIs turn with the map. The text drawn after the restore stays
			// upright.
			if (rotation != 0) {
				pCanvas.save();
				pCanvas.rotate(-rotation, getWidth()/2, getHeight()/2);
			}

			// Drawing order sets stacking, last on top: saved tracks, live track, POIs, shared
			// positions, center cross, GPS marker, position finder.
			this.paintTracks(pCanvas);
            this.paintTrack(pCanvas);
            this.paintPois(pCanvas);
            this.paintPositionsharing(pCanvas);
            this.paintCenter(pCanvas);
			this.paintPosition(pCanvas);
            this.paintPosfinder(pCanvas);
			// Ends the rotation before the screen-fixed text is drawn.
			if (rotation != 0) {
				pCanvas.restore();
			}
            // The OSD line's baseline (0 if there is none) tells the optional coordinate text
            // where to start so the two do not overlap.
            int posy = this.paintOsd(pCanvas);
            final boolean showCoordinate = ConfigurationAndroid.getInstance().getBooleanValue("map.coordinate.show", false);
            if (showCoordinate)
                this.paintCenterText(pCanvas, centerPosition, posy);

            // Unit setting: 0 selects metric values for distance, altitude and speed; any other
            // value selects miles, feet and mph.
            final int unitConfig = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);
            this.paintDistance(pCanvas, unitConfig);
            this.paintAltitude(pCanvas, unitConfig);
            this.paintSpeed(pCanvas, unitConfig);
            this.paintPopupTime(pCanvas);

        } catch (final OutOfMemoryError t)
        {
            // Out of memory: the offscreen buffer and every cached tile are dropped to free
            // memory, and the frame is abandoned. Drawing starts over on the next invalidate.
            Logger.warn(CLASS_NAME, "onDraw", t.toString());
            // Only the reference is cleared, without recycle(), so a new buffer is created on the
            // next scaled or rotated frame.
            unscaledBitmap = null;
            System.gc();
            RalroVikFactory.getInstance().getMapImageCache().clear();
            System.gc();
            Logger.warn(CLASS_NAME, "onDraw", t);
        } catch (final Throwable t)
        {
            Logger.warn(CLASS_NAME, "onDraw", t);
        }

        // Set after the try block, so failed frames also update the time shown in the developer
        // text.
        lastPaintTime = System.currentTimeMillis();
        Logger.trace(CLASS_NAME, "onDraw", "finished");
    }

    /**
     * Draws a cross at the view center, which marks the map's center position: a blue horizontal
     * bar and a red vertical bar. Each arm is 1/32 of the shorter side. Example: 1080 px gives 33
     * px arms and a 10 px pen.
     */
    private void paintCenter(Canvas canvas)
    {
        final int minPixel = Math.min(getWidth(), getHeight()) / 32;
        final int penSize = Math.min(getWidth(), getHeight()) / 100;

        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;

        final Paint paint = new Paint();
        paint.setColor(0xFF0000FF);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(penSize);

        // paint cross
        canvas.drawLine(centerX - minPixel, centerY, centerX + minPixel, centerY, paint);
        // The second bar reuses the same paint with only the colour changed, so the stroke width
        // stays the same.
        paint.setColor(0xFFFF0000);
        canvas.drawLine(centerX, centerY - minPixel, centerX, centerY + minPixel, paint);
    }

    /**
     * paint a timer circle while the mouse is pressed, show the popup when the time is done
     *
     * @param canvas
     */
    private void paintPopupTime(final Canvas canvas)
    {
        // Only runs while a press is pending: onTouch clears lastMouseDownTime on release, on
        // multi-touch and on a drag.
        if ((lastMouseDownTime > 0) && (lastMouseDownPosition != null))
        {
            final long diff = System.currentTimeMillis() - lastMouseDownTime;

            // No timer and no popup while the left sliding menu is open; the press stays pending
            // until it is released or cancelled.
            if ((AbstractRalroVikActivity.getRalroVik() != null) && !AbstractRalroVikActivity.getRalroVik().isSlidingMenuLeftShown())
            {
                // Within the 1.5 s hold time a red arc grows around the finger. Two strokes of
                // different width and colour give it an outline.
                if (diff <= 1500)
                {
                    // Sweep angle grows linearly with hold time. Example: 750 ms gives 360 × 750 /
                    // 1500 = 180 degrees.
                    final long duration = 360L * (diff) / 1500;
                    // Arc radius is a fifth of the smaller view side; the arc is drawn in the
                    // bounding square around the press point.
                    int size = Math.min(getWidth() / 5, getHeight() / 5);

                    final Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(7);
                    paint.setColor(Color.rgb(255, 50, 100));
                    canvas.drawArc(new RectF(lastMouseDownPosition.x - size, lastMouseDownPosition.y - size,
                            lastMouseDownPosition.x + size, lastMouseDownPosition.y + size), 0, duration, false, paint);
                    paint.setStrokeWidth(5);
                    paint.setColor(Color.rgb(200, 30, 50));
                    canvas.drawArc(new RectF(lastMouseDownPosition.x - size, lastMouseDownPosition.y - size,
                            lastMouseDownPosition.x + size, lastMouseDownPosition.y + size), 0, duration, false, paint);
                    // Asks for another frame so the arc keeps growing while the finger stays
                    // still; touch events alone would not cause a repaint.
                    invalidate();
                } else
                {
                    // Hold time is over: clearing the time stops the popup from opening again on
                    // the next frame, and ACTION_UP will no longer be treated as a tap.
                    lastMouseDownTime = 0;
					// The popup is anchored at the screen coordinates of the press.
					if (lastMouseDownRawPosition != null) {
						Logger.debug(CLASS_NAME, "paintPopupTime", "show Popup: "+lastMouseDownRawPosition);
						showPopup(this, lastMouseDownRawPosition);
					}
				}
            }
        }
    }

    /**
     * Draws the OSD text, if any, in the top-left corner in red and returns its baseline y, or 0
     * when there is no text. Font height is a twentieth of the smaller side times map.font.scale.
     */
    private int paintOsd(Canvas canvas)
    {
        int posy = 0;
        final String text = MapDataAndroid.getInstance().getOsdText();
        if (text != null)
        {
            final int smallfontVal = (int) (Math.min(getWidth(), getHeight())
                    / 20 * ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.f));
            final Paint paint = new Paint();
            paint.setTextSize(smallfontVal);
            paint.setColor(0xFFFF0000);
            paint.setAntiAlias(false);

            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // ascent is negative and descent positive, so their sum is minus the text height.
            // Subtracting it from 5 gives the line height plus 5 px. Example: ascent −40 and
            // descent 10 give 5 − (−30) = 35.
            int lineSpaceY = (int) (fontMetrics.ascent + fontMetrics.descent);
            lineSpaceY = 5 - lineSpaceY;
            int line = 1;
            posy += line * lineSpaceY;
            canvas.drawText(text, 5, posy, paint);
        }
        // Callers use this to place further text lines below the OSD line.
        return posy;
    }

    /**
     * Draws the center coordinates as text lines below posy, in magenta, with a font a
     * twenty-fifth of the smaller side. Each drawText call moves down one line with line++.
     */
    private void paintCenterText(final Canvas canvas, final Position centerPosition, final int posy)
    {
        final int smallfontVal = (int) (Math.min(getWidth(), getHeight()) / 25
                * ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.f));
        Paint paint = new Paint();
        paint.setTextSize(smallfontVal);
        paint.setColor(0xFFFF00FF);
        paint.setAntiAlias(false);

        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Same line-height method as paintOsd: text height plus 5 px.
        int lineSpaceY = (int) (fontMetrics.ascent + fontMetrics.descent);
        lineSpaceY = 5 - lineSpaceY;
        int line = 1;

        final DecimalFormat dicFormat = new DecimalFormat("0.0");
        // Coordinates are formatted by the shared CoordinateFormatter, so these lines follow the
        // app's coordinate format.
        canvas.drawText("lat: " + CoordinateFormatter.getInstance().formatCoordinate(
                centerPosition.getLatitude()), 5, posy + line++ * lineSpaceY, paint);
        canvas.drawText("lon: " + CoordinateFormatter.getInstance().formatCoordinate(
                centerPosition.getLongitude()), 5, posy + line++ * lineSpaceY, paint);

        // Developer mode adds GPS accuracy, three direction readings and, if known, the pressure.
        // It also shows how long the previous paint took to finish, each with one decimal.
        if (ConfigurationAndroid.getInstance().getBooleanValue("developer", false))
        {
            canvas.drawText("acc: " + dicFormat.format(GpsData.getInstance().getHorizontalAccuracy())
                    + " dir: " + dicFormat.format(GpsData.getInstance().getGPSDirection()) + "/"
                    + dicFormat.format(GpsData.getInstance().getCompassDirection()) + "/"
                    + dicFormat.format(GpsData.getInstance().getCompassFilterDirection()),
                    5, posy + line++ * lineSpaceY, paint);

            if (!Float.isNaN(MapDataAndroid.getInstance().getPressure()))
            {
                canvas.drawText("pressure: " + dicFormat.format(MapDataAndroid.getInstance().getPressure()),
                        5, posy + line++ * lineSpaceY, paint);
            }

            // Milliseconds since the end of the previous onDraw; this paint has not finished yet,
            // so it counts the time between frames.
            canvas.drawText("time: " + (System.currentTimeMillis() - lastPaintTime), 5, posy + line++ * lineSpaceY, paint);
        }
    }

    /**
     * Draws the last known GPS position: a translucent yellow accuracy circle, then either a
     * heading arc with a needle when moving or a plain ring when slow or without speed.
     */
    private void paintPosition(final Canvas canvas)
    {
        final int minPixel = Math.min(getWidth(), getHeight()) / 20;
        final int penSize = Math.min(getWidth(), getHeight()) / 100;
        final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        final float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
        final Position lastKnownPosition = MapDataAndroid.getInstance().getLastKnownPosition();
        // No fix yet: a NaN latitude means nothing is drawn.
        if (Double.isNaN(lastKnownPosition.getLatitude()))
            return;
        final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();
        final int cx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                centerPosition.getLongitude(), zoomLevel);
        final int cy = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                centerPosition.getLatitude(), zoomLevel);
        final int mx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                lastKnownPosition.getLongitude(), zoomLevel);
        final int my = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                lastKnownPosition.getLatitude(), zoomLevel);

        // Screen position is the view center plus the map-pixel offset from the center position,
        // times the scale factor. Example: 40 map px east of center at scale 1.5 gives 60 px right
        // of the middle.
        final int centerX = (int) (getWidth() / 2 - (cx - mx) * scaleFactor);
        final int centerY = (int) (getHeight() / 2 - (cy - my) * scaleFactor);

        final Paint paint = new Paint();

        // The accuracy radius grows as minPixel per 10 units of accuracy. Example: a 1080 px
        // shorter side gives minPixel 54, and an accuracy of 20 gives a 108 px radius.
        float accuracy = GpsData.getInstance().getHorizontalAccuracy();
        if (!Float.isNaN(accuracy))
        {
            paint.setColor(Color.argb(50, 255, 255, 0));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(2);
            // The radius does not follow the zoom level; it only depends on the reported accuracy
            // and the view size.
            accuracy = accuracy / 10 * minPixel;
            canvas.drawArc(new RectF(centerX - accuracy, centerY - accuracy, centerX + accuracy,
                    centerY + accuracy), 0, 360, false, paint);
            paint.setColor(Color.rgb(255, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(new RectF(centerX - accuracy, centerY - accuracy, centerX + accuracy,
                    centerY + accuracy), 0, 360, false, paint);
        }

        paint.setColor(Color.argb(200, 255, 50, 50));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(penSize);

        // The heading marker needs a known speed of at least 5 km/h. NaN or slower speeds fall to
        // the plain ring in the else branch.
        if (!Double.isNaN(GpsData.getInstance().getSpeedKmh())
                && !(GpsData.getInstance().getSpeedKmh() < 5.0))
        {
            // Direction in degrees clockwise from up, as the needle's sin/cos maths below shows: 0
            // points up and 90 points right.
            final float angle = GpsData.getInstance().getDirection();
            if (Logger.isTraceEnabled(CLASS_NAME))
            {
                Logger.trace(CLASS_NAME, "paintPosition", "angle: " + angle);
            }
            // Canvas arcs start at 3 o'clock and run clockwise, so a 320 degree arc starting at
            // angle−70 leaves a 40 degree gap centred on angle−90, which is exactly where the
            // needle points.
            canvas.drawArc(new RectF(centerX - minPixel, centerY - minPixel, centerX + minPixel, centerY + minPixel), angle
                    - 70, 320, false, paint);


            paint.setColor(Color.argb(200, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(penSize + 2);
            // Needle of 1.5 × minPixel: x grows with sin and y shrinks with cos, because screen y
            // runs downward. A wider white stroke is drawn first and the red one over it, giving
            // the needle an outline.
            canvas.drawLine(centerX, centerY, (float) (centerX + minPixel * 1.5 *
                    Math.sin(Math.toRadians(angle))),
                    (float) (centerY - minPixel * 1.5 *
                            Math.cos(Math.toRadians(angle))), paint);

            paint.setColor(Color.argb(200, 255, 50, 50));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(penSize);
            canvas.drawLine(centerX, centerY, (float) (centerX + minPixel * 1.5 *
                    Math.sin(Math.toRadians(angle))),
                    (float) (centerY - minPixel * 1.5 *
                            Math.cos(Math.toRadians(angle))), paint);

        } else
        {
            // Not moving: a full ring plus a tiny 2 px circle marks the fix without suggesting a
            // direction.
            canvas.drawArc(new RectF(centerX - minPixel, centerY - minPixel, centerX + minPixel, centerY + minPixel), 0,
                    360, false, paint);
            paint.setColor(Color.argb(200, 255, 50, 50));
            canvas.drawArc(new RectF(centerX - 1, centerY - 1, centerX + 1, centerY + 1), 0,
                    360, false, paint);
        }
    }

    /**
     * Draws the user's own shared position as a green dot, then every visible friend as a coloured
     * box with icon and name. Each friend's screen rectangle is stored for tap hit tests.
     */
    private void paintPositionsharing(final Canvas canvas)
    {
        // Dot radius is a fiftieth of the smaller side, at least 3 px.
        int imageSize = Math.min(getWidth(), getHeight()) / 50;
        if (imageSize < 3) imageSize = 3;

        final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        final float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
        final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();
        final int cx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                centerPosition.getLongitude(), zoomLevel);
        final int cy = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                centerPosition.getLatitude(), zoomLevel);
		// own shared position
        if (!Double.isNaN(PositionSharer.getInstance().getSharedLatitude()))
        {
            // The own shared coordinates are drawn only when the shared latitude is a number, and
            // mapped to the screen like the GPS marker.
            final int mx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                    PositionSharer.getInstance().getSharedLongitude(), zoomLevel);
            final int my = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                    PositionSharer.getInstance().getSharedLatitude(), zoomLevel);

            final int centerX = (int) (getWidth() / 2 - (cx - mx) * scaleFactor);
            final int centerY = (int) (getHeight() / 2 - (cy - my) * scaleFactor);

            final Paint paint = new Paint();
            paint.setColor(Color.argb(100, 0, 255, 0));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(2);
            Logger.trace(CLASS_NAME, "paintPositionsharing", "pos:" + centerX + "/" + centerY + " " + imageSize);
            canvas.drawCircle(centerX, centerY, imageSize, paint);
            paint.setColor(Color.rgb(0, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, imageSize, paint);
        }

        // Friends are drawn unless positionSharing.showFriends is set to false;
        // checkForPoiSelected uses the same setting.
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends", true))
        {
            final int w = getWidth(), h = getHeight();
            // Friend positions are stored as zoom-20 pixels. Dividing by 2^(20−zoom) gives pixels
            // at the current zoom. Example: zoom 15 divides by 32.
            final int xyfacotr = (int) Math.pow(2, 20 - zoomLevel);
            final int penSize = Math.min(getWidth(), getHeight()) / 200;
            final Paint paint = new Paint();
            paint.setStrokeWidth(penSize);
            paint.setAntiAlias(false);
            final int smallfontVal = (int) (Math.min(getWidth(), getHeight())
                    / 20 * ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.f));

            for (final PositionsharingFriend psf : PositionsharingFriend.getFriends())
            {
                final PoiFriend poi = psf.getPosition();
				// Each friend's display position is reset before any check, so friends that are
				// hidden, off screen or have no icon keep (−1, −1) and cannot be hit by a tap.
				poi.setDisplayPosition(-1, -1);
                if (psf.isVisible() && !Double.isNaN(poi.getLatitude()) && !Double.isNaN(poi.getLongitude()))
                {
                    final int xdiff = poi.getZoom20X() / xyfacotr;
                    final int ydiff = poi.getZoom20Y() / xyfacotr;

                    // Friend screen position, computed like the GPS marker from the center's pixel
                    // and the scale factor.
                    final int poix = (int) (getWidth() / 2 - (cx - xdiff) * scaleFactor);
                    final int poiy = (int) (getHeight() / 2 - (cy - ydiff) * scaleFactor);

                    // Cull box: the icon's bottom-left anchor may be up to 50 px left of the view
                    // and up to 50 px below it and still be drawn.
                    if ((poix < -50) || (poix > w) || (poiy < 0) || (poiy > h + 50))
                    {
                        // not visible
                        continue;
                    }

                    final com.ralrovik.ralrovik.graphics.Bitmap image = (poi.getIcon());
                    if (image instanceof BitmapAndroid)
                    {
                        final int frcolor = psf.getColor();

                        // Box fades with the age of the last position: 10 alpha per full hour, at
                        // most 128. Example: 3 hours give alpha 255 − 30 = 225; 13 hours or more
                        // give 127. A time of 0 counts as fresh.
                        int hours = 0;
                        if (poi.getTime() != 0)
                            hours = (int) ((System.currentTimeMillis() - poi.getTime()) / (1000 * 60 * 60));
                        hours *= 10;
                        if (hours > 128)
                            hours = 128;
                        Logger.debug(CLASS_NAME, "paintPositionsharing", "hours: " + hours);
                        // Fill uses the friend's colour at the faded alpha; the outline after it
                        // uses the friend's colour unchanged.
                        paint.setColor(Color.argb(255 - hours, Color.red(frcolor), Color.green(frcolor), Color.blue(frcolor)));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(poix, poiy - image.getHeight(), poix + image.getWidth(), poiy, paint);

                        paint.setColor(frcolor);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(poix, poiy - image.getHeight(), poix + image.getWidth(), poiy, paint);

                        paint.setColor(0xFFFFFF00);
                        canvas.drawBitmap(((BitmapAndroid) image).getAndroidBitmap(), poix, poiy
                                - image.getHeight(), paint);

                        // The label uses the friend's name when it is non-empty and the id
                        // otherwise.
                        String name = psf.getId();
                        if ((psf.getName() != null) && (psf.getName().length() > 0))
                            name = psf.getName();

                        // Name is drawn twice, as a 5 px white stroke and then black fill, so it
                        // can be read on any map colour.
                        paint.setTextSize(smallfontVal);
                        paint.setStrokeWidth(5);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFFFFFFFF);
                        canvas.drawText(name, poix + image.getWidth(), poiy, paint);
                        paint.setStrokeWidth(0);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xFF000000);
                        canvas.drawText(name, poix + image.getWidth(), poiy, paint);

						// Stores the icon's top-left corner. checkForPoiSelected tests taps
						// against this point plus the POI's display size.
						poi.setDisplayPosition(poix, poiy - image.getHeight());
                    } else
                    {
                        Logger.fatal(CLASS_NAME, "paintPositionsharing", "Bitmap is no BitmapAndroid");
                    }
                }
            }
        }
    }

    /**
     * Draws the live GPS track unless map.track.show is false. The track's colour is set from
     * map.track.color (blue by default) before it is drawn.
     */
    private void paintTrack(final Canvas pCanvas)
    {
        if (!ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true))
            return;
        Track track = GpsData.getInstance().getTrack();
        //noinspection ConstantConditions
        track.setColor(ConfigurationAndroid.getInstance().getIntValue("map.track.color", Color.BLUE));
        track.setPaintToActualPosition();

        if (Logger.isTraceEnabled(CLASS_NAME))
            Logger.trace(CLASS_NAME, "paintTrack", "tracksize: " + track.getTrackSize());
        paintTrack(pCanvas, track);
    }

    /**
     * Draws the tracks held in the map data, skipping those marked invisible. A null list draws
     * nothing; map.track.show=false hides these as well as the live track.
     */
    private void paintTracks(final Canvas pCanvas)
    {
        if (!ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true))
            return;
        final List<Track> tracks = RalroVikFactory.getInstance().getMapData().getTracks();
        if (tracks != null)
        {
            for (final Track track : tracks)
            {
                if (!track.isVisible())
                    continue;
                paintTrack(pCanvas, track);
            }
        }
    }

    /**
     * Draws one track as connected line segments in map-pixel space shifted to the view center.
     */
    private void paintTrack(final Canvas pCanvas, final Track pTrack)
    {
        // Default line width follows the shorter side: above 480 px gives 3, above 240 px gives 2,
        // otherwise 1. A positive map.track.lineSize overrides it.
        int minSize = Math.min(getWidth(), getHeight());
        int trackSize = 1;
        if (minSize > 480)
            trackSize = 3;
        else if (minSize > 240)
            trackSize = 2;
        final int configTrackSize = ConfigurationAndroid.getInstance().getIntValue("map.track.lineSize", 0);
        if (configTrackSize > 0)
            trackSize = configTrackSize;

        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        trackPaint.setColor(pTrack.getColor());
        trackPaint.setStrokeWidth(trackSize);

        // MIN_VALUE marks "no previous point", so the first point only starts the polyline.
        int lastMx = Integer.MIN_VALUE;
        int lastMy = Integer.MIN_VALUE;

        int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        final float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();

        // Track points and the center are compared at zoom 20 and the difference is divided by
        // 2^(20−zoom). Example: at zoom 16, a 160 px zoom-20 difference becomes 10 px.
        int xyfacotr = (int) Math.pow(2, 20 - zoomLevel);
        final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();

        // The center's zoom-20 pixel, so subtracting it from each point gives its offset from the
        // center at full precision.
        int cx20 = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), centerPosition.getLongitude(),
                20);
        int cy20 = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), centerPosition.getLatitude(),
                20);

        // Holds the track's monitor while iterating, so code that synchronizes on the same track
        // object cannot change it in the middle of the loop.
        synchronized (pTrack)
        {
            final int w = getWidth(), h = getHeight();
            for (TrackPosition pos : pTrack)
            {
                // Offset from the center in current-zoom pixels before scaling; integer division
                // truncates toward zero.
                int xdiff = (pos.getZoom20X() - cx20) / xyfacotr;
                int ydiff = (pos.getZoom20Y() - cy20) / xyfacotr;

                if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "paintTrack", "offset: " + xdiff + "/" + ydiff);

                // Shifted to the view center and multiplied by the scale factor; from here xdiff
                // and ydiff are screen coordinates.
                xdiff = (int) (centerX + xdiff * scaleFactor);
                ydiff = (int) (centerY + ydiff * scaleFactor);

                /* nicht im Display */
                if (lastMx != Integer.MIN_VALUE)
                {
                    // A segment is left out only when both endpoints lie outside the view; if
                    // either end is on screen, the segment is drawn.
                    boolean skip = ((xdiff < 0) || (xdiff > w) || (ydiff < 0) || (ydiff > h));
                    skip = skip && ((lastMx < 0) || (lastMx > w) || (lastMy < 0) || (lastMy > h));
                    if (!skip)
                    {
                        pCanvas.drawLine(lastMx, lastMy, xdiff, ydiff, trackPaint);
                    } else {
						if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "paintTrack",
								"out of range: " + xdiff + "/" + ydiff);
					}
				}

                // The current point becomes the start of the next segment, including points whose
                // segment was skipped.
                lastMx = xdiff;
                lastMy = ydiff;
            }
        }
		if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "paintTrack",
				"painted positions: " + pTrack.getTrackSize());
    }

    /**
     * When posfinder.active is on, draws an X at the destination, a dashed line toward it and the
     * distance in metres.
     */
    private void paintPosfinder(Canvas pCanvas)
    {
        if (!ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false))
        {
            Logger.debug(CLASS_NAME, "paintPosfinder", "not active");
            return;
        }
        final Position center = MapDataAndroid.getInstance().getCenterPosition();
        // NaN center coordinates mean there is no position to measure from, so nothing is drawn.
        if (Double.isNaN(center.getLatitude()) || Double.isNaN(center.getLongitude()))
        {
            Logger.debug(CLASS_NAME, "paintPosfinder", "no position");
            return;
        }

        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;
        int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        final float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
        final Position mPos = MapDataAndroid.getInstance().getCenterPosition();
        final int cx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), mPos.getLongitude(),
                zoomLevel);
        final int cy = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), mPos.getLatitude(), zoomLevel);
        final MapServer mapServer = MapDataAndroid.getInstance().getMapServer();
        // hx/hy and cx/cy both come from the center position, so x1 and y1 are zero and the line
        // and label start at the view center.
        final int hx = MapCalculator.calcPixelX(mapServer, center.getLongitude(), zoomLevel);
        final int hy = MapCalculator.calcPixelY(mapServer, center.getLatitude(), zoomLevel);
        final int x1 = hx - cx;
        final int y1 = hy - cy;
        if (Logger.isTraceEnabled(CLASS_NAME))
            Logger.trace(CLASS_NAME, "paintPosfinder", "offsetHere: " + x1 + "/" + y1);

        // Screen coordinates: offset from the center times the scale factor, plus half the view.
        final int cux = (int) (x1 * scaleFactor + centerX);
        final int cuy = (int) (y1 * scaleFactor + centerY);


        final Position dPos = MapDataAndroid.getInstance().getDestinationPosition();
        final int tx = MapCalculator.calcPixelX(mapServer, dPos.getLongitude(), zoomLevel);
        final int ty = MapCalculator.calcPixelY(mapServer, dPos.getLatitude(), zoomLevel);
        final int x2 = tx - cx;
        final int y2 = ty - cy;
        if (Logger.isTraceEnabled(CLASS_NAME))
            Logger.trace(CLASS_NAME, "paintPosfinder", "offsetDestination: " + x2 + "/" + y2);

        final int cdx = (int) (x2 * scaleFactor + centerX);
        final int cdy = (int) (y2 * scaleFactor + centerY);

        // The destination X is two 30 px diagonals through the destination's screen point, drawn
        // before the dash effect is added to the paint.
        final Paint p = new Paint();
        p.setColor(0xFFFF0000);
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        pCanvas.drawLine(cdx - 15, cdy - 15, cdx + 15, cdy + 15, p);
        pCanvas.drawLine(cdx - 15, cdy + 15, cdx + 15, cdy - 15, p);

        // From here the same paint draws dashed: dashes of 5 and 12 px, gaps of 10 and 14 px, with
        // a 3 px stroke.
        p.setPathEffect(new DashPathEffect(new float[]{5, 10, 12, 14}, 0));
        p.setStrokeWidth(3);
        // Limit of 1.5 × the longer view side. Within it in both axes the line ends at the
        // destination; beyond it only the direction is drawn, so far-off points never produce huge
        // coordinates.
        final int checkwidth = (int) (Math.max(getWidth(), getHeight()) * 1.5);
        if ((Math.abs(cux - cdx) < checkwidth) && (Math.abs(cuy - cdy) < checkwidth))
        {
            pCanvas.drawLine(cux, cuy, cdx, cdy, p);
        } else
        {
            // Screen y points down, so the y values are negated before asking for the bearing. The
            // result is then used in radians with the same sin/cos convention as the GPS needle.
            double radian = Position.bearingTo(cux, -cuy, cdx, -cdy);
            pCanvas.drawLine(cux, cuy, (float) (cux + checkwidth * Math.sin(radian)), (float) (cuy - checkwidth
                    * Math.cos(radian)), p);
        }

        final int smallfontVal = (int) (Math.min(getWidth(), getHeight()) / 20
                * ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.f));
        final int offset = smallfontVal / 20;

        // Distance from the center to the destination, cut to whole metres. Example: 1234.9 m
        // shows as "1234m".
        final String dist = (int) center.distanceTo(dPos) + "m";

        // Black stroked text and then white fill on top give the distance label an outline.
        final Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(smallfontVal);
        paint.setStrokeWidth(5);
        pCanvas.drawText(dist, cux + 15, cuy, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        pCanvas.drawText(dist, cux + 15, cuy, paint);
    }

    /**
     * Draws POIs only above poi.minZoom (default 11) and when poi.allowed is true. Otherwise only
     * the reason is logged.
     */
    private void paintPois(final Canvas pCanvas)
    {
        final Paint p = new Paint();
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        final float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
        final MapServer mapServer = MapDataAndroid.getInstance().getMapServer();
        // zoomLevel ≤ poi.minZoom hides all POIs. Example: with the default 11, zoom 11 hides them
        // and zoom 12 shows them.
        if (zoomLevel <= ConfigurationAndroid.getInstance().getIntValue("poi.minZoom", 11))
        {
            Logger.info(CLASS_NAME, "paintPois", "zoom to far");
        } else if (!ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true))
        {
            Logger.info(CLASS_NAME, "paintPois", "not allowed");
        } else
        {
			final boolean trace = Logger.isTraceEnabled(CLASS_NAME);
			final List<Poi> pois = MapDataAndroid.getInstance().getPois();
			// The map's POI list is locked for all three painting passes below, including the
			// tracks' and live track's lists, which are not locked themselves.
			synchronized (pois)
            {
                Logger.debug(CLASS_NAME, "paintPois", "number of pois: " + pois.size());

                // Factor 2^(20−zoom) that turns zoom-20 POI coordinates into current-zoom pixels.
                int xyfacotr = (int) Math.pow(2, 20 - zoomLevel);
                final int w = getWidth(), h = getHeight();

                final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();
                final int cx = MapCalculator.calcPixelX(mapServer, centerPosition.getLongitude(), zoomLevel);
                final int cy = MapCalculator.calcPixelY(mapServer, centerPosition.getLatitude(), zoomLevel);

                Logger.debug(CLASS_NAME, "paintPois", "center: " + centerPosition.getLongitude() + "/"
                        + centerPosition.getLatitude() + ":" + cx + "/" + cy);
				// First the map's own POIs, then those of each visible track, then those of the
				// live GPS track; later ones are drawn on top.
				paintPois(pCanvas, p, scaleFactor, trace, pois, xyfacotr, w, h, cx, cy);

				for (final Track track : MapDataAndroid.getInstance().getTracks())
				{
					if (!track.isVisible()) continue;
					paintPois(pCanvas, p, scaleFactor, trace, track.getPois(), xyfacotr, w, h, cx, cy);
				}

				paintPois(pCanvas, p, scaleFactor, trace, GpsData.getInstance().getTrack().getPois(), xyfacotr, w, h, cx, cy);
			}
        }
        Logger.trace(CLASS_NAME, "paintPois", "finished");

    }

	/**
	 * Draws one POI list and records each drawn icon's top-left as its display position for tap
	 * hit tests.
	 */
	private void paintPois(Canvas pCanvas, Paint p, float scaleFactor, boolean trace, List<Poi> pois, int xyfacotr,
			int w, int h, int cx, int cy) {
		for (int i = 0; i < pois.size(); i++)
		{
			Poi poi = pois.get(i);
			// Reset first, so POIs that are invisible, culled or have no icon cannot be hit by a
			// tap.
			poi.setDisplayPosition(-1, -1);

			if (!poi.isVisible())
				continue;

			// Zoom-20 coordinates are divided down to the current zoom before being compared to
			// the center pixel.
			int xdiff = poi.getZoom20X() / xyfacotr;
			int ydiff = poi.getZoom20Y() / xyfacotr;
			// Screen anchor: view center minus the scaled offset from the center pixel.
			int poix = (int) (getWidth() / 2 - (cx - xdiff) * scaleFactor);
			int poiy = (int) (getHeight() / 2 - (cy - ydiff) * scaleFactor);

			// Same cull box as for friends: anchor x from −50 to w, anchor y from 0 to h+50.
			if ((poix < -50) || (poix > w) || (poiy < 0) || (poiy > h + 50))
				continue;

			if (trace)
				Logger.trace(CLASS_NAME, "paintPois", i + " paint poi: " + poi.getName() + " old position: "
						+ poi.getDisplayPosition());
			com.ralrovik.ralrovik.graphics.Bitmap image = poi.getIcon();
			if (image instanceof BitmapAndroid)
			{
				// The icon is drawn above its anchor, with its bottom-left on the POI's point.
				pCanvas.drawBitmap(((BitmapAndroid) image).getAndroidBitmap(), poix, poiy - image.getHeight(), p);
				// Top-left of the drawn icon; checkForPoiSelected pairs it with getDisplaySize to
				// form the hit rectangle.
				poi.setDisplayPosition(poix, poiy - image.getHeight());
			}
			else
			{
				Logger.fatal(CLASS_NAME, "paintPois", "Bitmap is no BitmapAndroid");
			}
		}
	}

	/**
	 * Draws the distance travelled with one decimal, in kilometres when unitConfig is 0, otherwise
	 * in miles. Example: 12345 m shows as "12.3".
	 */
	private void paintDistance(Canvas pCanvas, final int unitConfig)
    {
        String text = "";
        if (unitConfig == 0)
        {
            double dist = SpeedoData.getInstance().getDistanceMeter();
            dist /= 1000;
            DecimalFormat df = new DecimalFormat("0.0");
            text = df.format(dist);
        } else
        {
            double dist = SpeedoData.getInstance().getDistanceMiles();
            DecimalFormat df = new DecimalFormat("0.0");
            text = df.format(dist);
        }

        // The text is handed to PaintHelper.paintLargeValue, which places and draws it.
        PaintHelper.paintLargeValue(pCanvas, text, 10);
    }

    /**
     * Draws the altitude with one decimal, in metres when unitConfig is 0, otherwise in feet.
     */
    private void paintAltitude(Canvas pCanvas, final int unitConfig)
    {
        String text = "";
        DecimalFormat df = new DecimalFormat("0.0");
        if (unitConfig == 0)
        {
            double dist = GpsData.getInstance().getAltitudeMeter();
            text = df.format(dist);
        } else
        {
            double dist = GpsData.getInstance().getAltitudeFeet();
            text = df.format(dist);
        }

        PaintHelper.paintLargeValue(pCanvas, text, 17);
    }

    /**
     * Draws the GPS speed with one decimal, in km/h when unitConfig is 0, otherwise in mph, and
     * returns what PaintHelper.paintLargeValue returns.
     */
    private int paintSpeed(Canvas pCanvas, final int unitConfig)
    {
        String text = "";
        DecimalFormat df = new DecimalFormat("0.0");
        if (unitConfig == 0)
        {
            double dist = GpsData.getInstance().getSpeedKmh();
            text = df.format(dist);
        } else
        {
            double dist = GpsData.getInstance().getSpeedMph();
            text = df.format(dist);
        }

        return PaintHelper.paintLargeValue(pCanvas, text, 18);
    }

    /**
     * Repaint request; it only invalidates, so the next onDraw runs on the UI thread.
     */
    public void repaint()
    {
        Logger.trace(CLASS_NAME, "repaint", "start");
        invalidate();
    }

    /**
     * A mouse or other pointer wheel zooms one level per scroll event; the event is then consumed.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        try
        {

            // Only pointer-class sources with ACTION_SCROLL are handled; other generic motion
            // events go to the superclass.
            if (((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
                    && (event.getAction() == MotionEvent.ACTION_SCROLL))
            {
                // vertical scroll value
                float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // negative value zooms out, otherwise zoom in
                if (y < 0)
                {
                    // A negative vertical scroll zooms out. Zero or positive zooms in.
                    MapDataAndroid.getInstance().zoomOut();
                } else
                {
                    MapDataAndroid.getInstance().zoomIn();
                }
                return true;
            }
        } catch (final Throwable t)
        {
            Logger.warn(CLASS_NAME, "onGenericMotionEvent", t.toString());
        }

        // Reached for events that were not handled and after an exception, which is logged.
        return super.onGenericMotionEvent(event);
    }

    /**
     * Single-finger gestures: press starts the tap/long-press timer, move pans, release without
     * moving counts as a tap. Multi-touch is left to the pinch detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean dbg = Logger.isDebugEnabled(CLASS_NAME);
        boolean trc = Logger.isTraceEnabled(CLASS_NAME);

        // The pinch detector sees every event, including single-finger ones, before this method
        // filters them.
        if (scaleDetector != null)
            scaleDetector.onTouchEvent(event);
        // A second finger ends panning and the pending tap/long-press. Returning false does not
        // consume the event, but the detector has already seen it.
        if (event.getPointerCount() > 1)
        {
            lastMouseMovePosition = null;
            lastMouseDownTime = 0;
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            // Press: stores local and raw points and starts the timer. The drag origin starts at
            // the press point, so the first move pans only by its own delta.
            case MotionEvent.ACTION_DOWN:
                lastMouseDownPosition = new android.graphics.Point((int) event.getX(), (int) event.getY());
				// Raw coordinates are relative to the screen, not the view; the popup menu is
				// placed with these.
				lastMouseDownRawPosition = new android.graphics.Point((int) event.getRawX(), (int) event.getRawY());
				lastMouseMovePosition = new android.graphics.Point((int) event.getX(), (int) event.getY());
                lastMouseDownTime = System.currentTimeMillis();
                if (dbg) Logger.debug(CLASS_NAME, "onTouch", "pressed at: " + lastMouseMovePosition);
                break;

            case MotionEvent.ACTION_UP:
                if (trc) Logger.trace(CLASS_NAME, "onTouch", "mouse up");
                // A release with a nonzero time is a tap: the finger neither moved past
                // tooMuchMove nor held long enough for the popup, and no second finger came down.
                if (lastMouseDownTime != 0)
                {
                    checkForPoiSelected();
                }

                lastMouseMovePosition = null;
                lastMouseDownTime = 0;
                break;

            // Drag: the center moves by the finger's delta since the previous event. Example: the
            // finger goes from x=100 to x=130, so mx = −30 and the center moves by +30.
            case MotionEvent.ACTION_MOVE:
                if (trc) Logger.trace(CLASS_NAME, "onTouch", "mouse move");
                if (lastMouseMovePosition != null)
                {
                    // not the first event
                    int mx = lastMouseMovePosition.x - (int) event.getX();
                    int my = lastMouseMovePosition.y - (int) event.getY();

                    // The map follows the finger because the delta is passed with its sign
                    // reversed.
                    MapDataAndroid.getInstance().moveCenterPosition(-mx, -my);
                    lastMouseMovePosition = new android.graphics.Point((int) event.getX(), (int) event.getY());
                    if (Logger.isDebugEnabled(CLASS_NAME))
                        Logger.debug(CLASS_NAME, "onTouch", "moved to: " + lastMouseMovePosition + " -> " + mx + "/" + my);
                        
                    // Measured from the original press, not from the last move: once the total
                    // travel passes tooMuchMove, the tap and long-press are cancelled for the rest
                    // of the gesture.
                    if ((Math.abs(lastMouseDownPosition.x-event.getX()) > tooMuchMove) 
                       ||(Math.abs(lastMouseDownPosition.y-event.getY()) > tooMuchMove))
                    {
                    	if (Logger.isDebugEnabled(CLASS_NAME)) Logger.debug(CLASS_NAME, "onTouch", "no popup");
                        lastMouseDownTime = 0;
                    }
                    // Repaints after each pan step so the map tracks the finger.
                    this.invalidate();
                }

                break;
        }

        // Single-finger events are always consumed.
        return true;
    }

    /**
     * Finds all POIs and friends whose last drawn rectangle contains the press point. One hit
     * opens its details; several open a selection dialog.
     */
    private void checkForPoiSelected()
    {
        boolean trc = Logger.isTraceEnabled(CLASS_NAME);

        Vector<Poi> selectedPois = new Vector<>();

        // Same gates as paintPois, so POIs that are not drawn are not tested. Their display
        // positions would also still be (−1, −1) from the reset.
        if ((MapDataAndroid.getInstance().getZoomLevel() > ConfigurationAndroid.getInstance().getIntValue("poi.minZoom",
                11)) && (ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true)))
        {
            // Tested in this order: visible tracks, the map's POIs, then the live track's POIs.
            // All matches are collected, not only the first.
            for (final Track track : MapDataAndroid.getInstance().getTracks())
            {
                if (!track.isVisible()) continue;
                final List<Poi> pois = track.getPois();
				Logger.trace(CLASS_NAME, "checkForPoiSelected", "number of pois: " + pois.size());
				checkForPoiSelected(pois, selectedPois, trc);
            }
			checkForPoiSelected(MapDataAndroid.getInstance().getPois(), selectedPois, trc);
			checkForPoiSelected(GpsData.getInstance().getTrack().getPois(), selectedPois, trc);
        }
		
		// Friends are tested under the same showFriends setting that controls whether they are
		// drawn.
		if (RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends",
									true))
		{
			for (final PositionsharingFriend psf : PositionsharingFriend.getFriends())
			{
				if (psf.isVisible())
				{
					final Poi poi = psf.getPosition();
					com.ralrovik.ralrovik.data.Point pos = poi.getDisplayPosition();
					com.ralrovik.ralrovik.data.Point size = poi.getDisplaySize();
			   		if (trc) Logger.trace(CLASS_NAME, "checkForPoiSelected", lastMouseDownPosition.x +
			   				"/"+lastMouseDownPosition.y +" in "+pos.x+"/"+pos.y+" "+size.x+"/"+size.y);
					// Hit test, edges included: a non-negative position (not the −1 reset) and the
					// press point inside [pos, pos+size] on both axes.
					if ((pos.x >= 0) && (pos.y >= 0) 
						&& (pos.x <= lastMouseDownPosition.x) && ((pos.x+size.x) >= lastMouseDownPosition.x) 
						&& (pos.y <= lastMouseDownPosition.y) && ((pos.y+size.y) >= lastMouseDownPosition.y))
					{
						Logger.debug(CLASS_NAME, "checkForPoiSelected", "poi selected: "+poi.getName());
						selectedPois.add(poi);
					}
				}
			}
		}
        
        // An empty result does nothing, so a tap on empty map has no effect.
        if (!selectedPois.isEmpty())
        {
            Logger.debug(CLASS_NAME, "checkForPoiSelected", "found pois: "+selectedPois.size());
            // Several overlapping hits let the user choose in PoiSelectDialog; a single hit goes
            // straight to the detail screen.
            if (selectedPois.size() > 1) {
                new PoiSelectDialog(getContext(), selectedPois).show();
            } else {
                showPoiDetails(selectedPois.firstElement());
            }
        }
    }

	/**
	 * Adds every POI in one list whose stored rectangle contains the press point, holding the
	 * list's monitor while reading it.
	 */
	private void checkForPoiSelected(final List<Poi> pois, Vector<Poi> selectedPois, boolean trc)
	{
		synchronized (pois)
		{
			if (trc)
				Logger.trace(CLASS_NAME, "checkForPoiSelected", "number of pois: " + pois.size());

			// Walks from the end of the list, the order that paintPois draws on top first, so the
			// topmost icon is added first.
			for (int i = pois.size() - 1; i >= 0; i--)
			{
				final Poi poi = pois.get(i);
				com.ralrovik.ralrovik.data.Point pos = poi.getDisplayPosition();
				com.ralrovik.ralrovik.data.Point size = poi.getDisplaySize();
				if (trc)
					Logger.trace(CLASS_NAME, "checkForPoiSelected", lastMouseDownPosition.x + "/"
							+ lastMouseDownPosition.y + " in " + pos.x + "/" + pos.y + " " + size.x + "/" + size.y);
				// Same inclusive hit rule as for friends; the (−1, −1) reset fails the
				// non-negative check.
				if ((pos.x >= 0) && (pos.y >= 0) && (pos.x <= lastMouseDownPosition.x)
						&& ((pos.x + size.x) >= lastMouseDownPosition.x) && (pos.y <= lastMouseDownPosition.y)
						&& ((pos.y + size.y) >= lastMouseDownPosition.y))
				{
					Logger.debug(CLASS_NAME, "checkForPoiSelected", "poi selected: " + poi.getName());
					selectedPois.add(poi);
				}
			}
		}
	}

	/**
	 * clear map cache
	 */
	public void clear() 
	{
		// Drops the offscreen buffer and empties the tile cache. Both are rebuilt as needed on the
		// next paints.
		unscaledBitmap = null;
        System.gc();
        RalroVikFactory.getInstance().getMapImageCache().clear();
        System.gc();
	}    
    
	/**
	 * Builds the long-press menu: set destination, then POI, map and download submenus. It is
	 * shown at the given screen position.
	 */
	private void showPopup(View anchor, android.graphics.Point globalPosition)
    {
        // Each block below adds one top-level entry; the entries whose text ends in " >" open a
        // child menu.
        AtorPopupMenu menu = new AtorPopupMenu(this);

        {
            final AtorPopupMenuButton button = new AtorPopupMenuButton(anchor.getContext());
            button.setText(getContext().getString(R.string.DISP_MAP_MENU_AS_DESTINATION));
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Converts the press point back to latitude and longitude and makes it the
                    // navigation destination. Without a press point nothing happens.
                    if (lastMouseDownPosition == null) return;

                    final float scalefactor = MapDataAndroid.getInstance().getScaleFactor();

                    // touchX holds the press's vertical coordinate and touchY its horizontal one;
                    // below they are paired with the view height/latitude and width/longitude.
                    int touchX = lastMouseDownPosition.y;
                    int touchY = lastMouseDownPosition.x;

                    final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
                    final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();
                    final int cx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                            centerPosition.getLongitude(), zoomLevel);
                    final int cy = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                            centerPosition.getLatitude(), zoomLevel);

					// Map pixel = center pixel + screen offset from the view middle ÷ scale
					// factor. Example: scale 2 and 100 px below the middle give cy + 50.
					double lat = MapCalculator.pixel2lat(MapDataAndroid.getInstance().getMapServer(),
                            cy + (int) (((touchX - getHeight() / 2) / scalefactor)), zoomLevel);
					double lon = MapCalculator.pixel2lon(MapDataAndroid.getInstance().getMapServer(),
                            cx + (int) (((touchY - getWidth() / 2) / scalefactor)), zoomLevel);
                    MapDataAndroid.getInstance().setDestinationPosition(lat, lon);
                }
            });

            menu.addButton(button);
        }

        {
            // POI submenu: add a POI here, load from the local database, and, where allowed, load
            // from Geonames, geocaching.com and opencaching.de.
            final AtorPopupMenu poimenu = new AtorPopupMenu(this);

            final AtorPopupMenuButton button = new AtorPopupMenuButton(anchor.getContext());
            button.setText(getContext().getString(R.string.DISP_MAP_MENU_POI) + " >");
            button.setChildPopupMenu(poimenu);
            menu.addButton(button);

            // Adds a POI at the pressed point, using the same pixel-to-coordinate conversion as
            // the destination entry.
            final AtorPopupMenuButton buttonpoiadd = new AtorPopupMenuButton(anchor.getContext());
            buttonpoiadd.setText(getContext().getString(R.string.DISP_MAP_MENU_POI_ADD));
            buttonpoiadd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	if (lastMouseDownPosition == null) return;

                    final float scalefactor = MapDataAndroid.getInstance().getScaleFactor();

                    int touchX = lastMouseDownPosition.y;
                    int touchY = lastMouseDownPosition.x;

                    final int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
                    final Position centerPosition = MapDataAndroid.getInstance().getCenterPosition();
                    final int cx = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                            centerPosition.getLongitude(), zoomLevel);
                    final int cy = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                            centerPosition.getLatitude(), zoomLevel);

					double lat = MapCalculator.pixel2lat(MapDataAndroid.getInstance().getMapServer(),
                            cy + (int) (((touchX - getHeight() / 2) / scalefactor)), zoomLevel);
					double lon = MapCalculator.pixel2lon(MapDataAndroid.getInstance().getMapServer(),
                            cx + (int) (((touchY - getWidth() / 2) / scalefactor)), zoomLevel);

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The new POI gets category "OWN" and a name made of a fixed prefix plus a
                    // yyyyMMddHHmmss timestamp; the same timestamp is its description.
                    PoiGeonames poi = new PoiGeonames(lat, lon, "OWN", "RALROVIK_" + df.format(System.currentTimeMillis()));
                    poi.setDescription(df.format(System.currentTimeMillis()));
                    PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
                    // After saving, the map's POI list is cleared and the detail screen is opened
                    // in edit mode.
                    RalroVikFactory.getInstance().getMapData().clearPois();
                    showPoiDetails(poi, true);
                }
            });

            poimenu.addButton(buttonpoiadd);

            final AtorPopupMenuButton buttondb = new AtorPopupMenuButton(anchor.getContext());
            buttondb.setText(getContext().getString(R.string.DISP_MAP_MENU_POI_LOAD_DB));
            buttondb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadPoiFromDatabase();
                }
            });
            poimenu.addButton(buttondb);

            // The Geonames download entry is only offered when geonames.allowed is not false.
            if (ConfigurationAndroid.getInstance().getBooleanValue("geonames.allowed", true))
            {
                final AtorPopupMenuButton geonames = new AtorPopupMenuButton(anchor.getContext());
                geonames.setText(getContext().getString(R.string.DISP_MAP_MENU_GEONAMES_LOAD_INET));
				geonames.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        loadGeonamesFromInet();
                    }
                });
				poimenu.addButton(geonames);
			}
            boolean geocaching_allowed = ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed",
                    true);
            boolean opencaching_allowed = ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed",
                    true);
			// The geocaching.com entry also needs the app to report that feature; the
			// opencaching.de entry only needs its setting.
			if (geocaching_allowed && RalroVikApp.hasFeatureGeocachingCom())
            {
				final AtorPopupMenuButton geocaching = new AtorPopupMenuButton(anchor.getContext());
                geocaching.setText(getContext().getString(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET));
				geocaching.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        loadGeocachingComFromInet();
                    }
                });
				poimenu.addButton(geocaching);
			}
            if (opencaching_allowed)
            {
				final AtorPopupMenuButton opencaching = new AtorPopupMenuButton(anchor.getContext());
                opencaching.setText(getContext().getString(R.string.DISP_MAP_MENU_OPENCACHING_DE_LOAD_INET));
				opencaching.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        loadOpencachingDeFromInet();
                    }
                });
				poimenu.addButton(opencaching);
            }
        }

        {
            final AtorPopupMenu maputton = new AtorPopupMenu(this);

            final AtorPopupMenuButton button = new AtorPopupMenuButton(anchor.getContext());
            button.setText(getContext().getString(R.string.DISP_MAP_MENU_MAP) + " >");
            button.setChildPopupMenu(maputton);
            menu.addButton(button);

            final AtorPopupMenuButton butcopynright = new AtorPopupMenuButton(anchor.getContext());
            butcopynright.setText(getContext().getString(R.string.DISP_MAP_COPYRIGHT));
			butcopynright.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MapDataAndroid.getInstance().showMapCopyright();
                }
            });
			maputton.addButton(butcopynright);

			// Each server entry finds its server again by the button's text, so the entry text has
			// to stay exactly the server name.
			for (final MapServer server : MapServer.getKnownServer()) {
                final AtorPopupMenuButton mapbutton = new AtorPopupMenuButton(anchor.getContext());
                mapbutton.setText(server.getServerName());
                if (MapDataAndroid.getInstance().getMapServer().getServerName().equals(server.getServerName())) {
                    Logger.debug(CLASS_NAME, "showPopup", "select: "+server.getServerName());
                	mapbutton.setTextColor(Color.GREEN);
                }
				mapbutton.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(final View v)
		            {
		                // Unknown names or non-Button views only log a warning and leave the
		                // current server as it is.
		                if (v instanceof Button)
		                {
		                    final String name = ((Button)v).getText().toString();
		                    final MapServer server = MapServer.getServerByName(name);
		                    if (server!=null) {
		                        Logger.info(CLASS_NAME, "selectServer.onClick",
		                                "mapserver: " + server);
		                        MapDataAndroid.getInstance().setMapServer(server);
		                        MapDataAndroid.getInstance().showOsdText(name);
		                    } else {
		                        Logger.warn(CLASS_NAME, "selectServer.onClick",
		                                "Unknown server: " + name);
		                    }
		                } else {
		                    Logger.warn(CLASS_NAME, "selectServer.onClick",
		                            "Unknown class: " + v.getClass().getName());
		                }
		            }

		        });
				maputton.addButton(mapbutton);
			}
        }

        {
            // Download submenu: force reload of cached tiles, plus either cancel while a download
            // is running or +1 to +4 zoom levels otherwise.
            final AtorPopupMenu downloadbutton = new AtorPopupMenu(this);

            final AtorPopupMenuButton button = new AtorPopupMenuButton(anchor.getContext());
            button.setText(getContext().getString(R.string.DISP_MAP_MENU_DOWNLOAD) + " >");
            button.setChildPopupMenu(downloadbutton);
            menu.addButton(button);

            final AtorPopupMenuButton buttonreload = new AtorPopupMenuButton(anchor.getContext());
            buttonreload.setText(getContext().getString(R.string.DISP_MAP_MENU_FORCE_RELOAD_IMAGES));
			buttonreload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RalroVikFactory.getInstance().getMapImageCache().forceReload();
                }
            });
			downloadbutton.addButton(buttonreload);

            // The choice between cancel and the +N entries is made when the menu is built, not
            // when a button is clicked.
            if (MapImageDownloader.isRunning())
            {
				final AtorPopupMenuButton butcancel = new AtorPopupMenuButton(anchor.getContext());
                butcancel.setText(getContext().getString(R.string.DISP_MAP_MENU_DOWNLOAD_CANCEL));
				butcancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MapImageDownloader.stop();
                    }
                });
				downloadbutton.addButton(butcancel);
			} else
            {
                // +N downloads tiles from the current zoom level up to N levels deeper, after the
                // mobile-data check in startDownloadCheck.
                final AtorPopupMenuButton butplus1 = new AtorPopupMenuButton(anchor.getContext());
                butplus1.setText(" +1 ");
				butplus1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startDownloadCheck(1);
                    }
                });
				downloadbutton.addButton(butplus1);

                final AtorPopupMenuButton butplus2 = new AtorPopupMenuButton(anchor.getContext());
                butplus2.setText(" +2 ");
				butplus2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startDownloadCheck(2);
                    }
                });
				downloadbutton.addButton(butplus2);

                final AtorPopupMenuButton butplus3 = new AtorPopupMenuButton(anchor.getContext());
                butplus3.setText(" +3 ");
				butplus3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startDownloadCheck(3);
                    }
                });
				downloadbutton.addButton(butplus3);

                final AtorPopupMenuButton butplus4 = new AtorPopupMenuButton(anchor.getContext());
                butplus4.setText(" +4 ");
				butplus4.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startDownloadCheck(4);
                    }
                });
				downloadbutton.addButton(butplus4);
            }
        }
        // The whole menu is placed at the raw screen position of the press.
        menu.show(globalPosition);
    }
    
	/**
	 * load geocaching pois from database
	 */
	protected void no_loadGeocachingFromDatabase() {
		// Starts loading geocaching POIs around the current map center in the background.
		Position center = MapDataAndroid.getInstance().getCenterPosition();
		GcDatabaseAndroid.getInstance().loadPoisAsync(center.getLatitude(), center.getLongitude());
	}


	/**
	 * load pois from database
	 */
	protected void loadPoiFromDatabase() {
		// Loads POIs around the current map center from the local stores. Geonames data comes from
		// the POI database, and cache data from the geocaching database when either cache source
		// is allowed.
		Position center = MapDataAndroid.getInstance().getCenterPosition();

		// Each store loads asynchronously; this method returns at once and the results arrive
		// later.
		if (ConfigurationAndroid.getInstance().getBooleanValue("geonames.allowed",true)) 
		{
			PoiDatabaseAndroid.getInstance().loadPoisAsync(center.getLatitude(), center.getLongitude());
		}

		boolean geocaching_allowed = ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed",true);
		boolean opencaching_allowed = ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed",true);
		// The geocaching database serves geocaching.com and opencaching.de data, so either setting
		// enables it.
		if (geocaching_allowed || opencaching_allowed) 
		{
			GcDatabaseAndroid.getInstance().loadPoisAsync(center.getLatitude(), center.getLongitude());
		}
	}

	/**
	 * Starts a background Geonames download. A failure while starting it is logged and shown to
	 * the user in an information dialog.
	 */
	protected void loadGeonamesFromInet() {
		try
        {
			Geonames.getInstance().downloadAsync();
		} catch (Exception e)
        {
			Logger.warn(CLASS_NAME, "loadGeonamesFromInet", e);
			InformationDialog.information(e.toString());
		}
        // poi.allowed is set to true whether or not the start succeeded, which opens the paintPois
        // and checkForPoiSelected gates for the loaded data.
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
	}

	/**
	 * Opens the opencaching.de configuration dialog; a failure is logged and shown, and
	 * poi.allowed is turned on either way.
	 */
	protected void loadOpencachingDeFromInet() {
        try
        {
			new OpencachingDeConfigDialog(getContext()).show(); 
		} catch (Exception e)
        {
			Logger.warn(CLASS_NAME, "loadOpencachingDeFromInet", e);
			InformationDialog.information(e.toString());
		}
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
    }

	/**
	 * Opens the geocaching.com configuration dialog; a failure is logged and shown, and
	 * poi.allowed is turned on either way.
	 */
	protected void loadGeocachingComFromInet() {

        try
        {
			new GeocachingComConfigDialog(getContext()).show(); 
		} catch (Exception e)
        {
			Logger.warn(CLASS_NAME, "loadGeocachingComFromInet", e);
			InformationDialog.information(e.toString());
		}
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
    }

    /**
     * Starts a tile download pZoomAdd levels deep. On a mobile connection the user must confirm
     * first.
     */
    public void startDownloadCheck(final int pZoomAdd)
    {
        // Without a current activity, or when it does not report mobile, the download starts at
        // once with pMobile false.
        if ((AbstractRalroVikActivity.getRalroVik() != null) && AbstractRalroVikActivity.getRalroVik().isMobile())
        {
            YesNoDialog dialog = new YesNoDialog(
                    AbstractRalroVikActivity.getRalroVik().getString(R.string.DISP_MAP_MENU_DOWNLOAD),
                    AbstractRalroVikActivity.getRalroVik().getString(R.string.DISP_MAP_DOWNLOAD_MOBILE));
            dialog.setYesListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View pView)
                {
                    startDownload(pZoomAdd, true);
                }
            });
            // Declining closes the dialog and starts nothing.
            dialog.setNoListener(new OnClickListener()
            {
                @Override
                public void onClick(View pView)
                {
                }
            });
            dialog.show();
		} else
        {
			startDownload(pZoomAdd, false);
		}
	}

	/**
	 * Downloads tiles for an area one view width and one view height each side of the center, at
	 * the current zoom level and pZoomAdd more. This runs on a new thread.
	 */
	public void startDownload(final int pZoomAdd, final boolean pMobile) {
		int ltZoomLevel = MapDataAndroid.getInstance().getZoomLevel();
		MapServer ltMapServer = MapDataAndroid.getInstance().getMapServer();
		final Position center = MapDataAndroid.getInstance().getCenterPosition();
		final double lon = center.getLongitude();
		final double lat = center.getLatitude();
		// Center pixel at the current zoom; the area edges are found by stepping whole view sizes
		// from it, without the scale factor.
		final int x = MapCalculator.calcPixelX(ltMapServer, lon, ltZoomLevel);
		final int y = MapCalculator.calcPixelY(ltMapServer, lat, ltZoomLevel);
		// Example: a 1080×1920 view covers x−1080 to x+1080 and y−1920 to y+1920, about three view
		// widths by three view heights.
		double lofMapImgLon1 = MapCalculator.pixel2lon(ltMapServer, (x - getWidth()), ltZoomLevel);
		double lofMapImgLat1 = MapCalculator.pixel2lat(ltMapServer, (y - getHeight()), ltZoomLevel);
		double lofMapImgLon2 = MapCalculator.pixel2lon(ltMapServer, (x + getWidth()), ltZoomLevel);
		double lofMapImgLat2 = MapCalculator.pixel2lat(ltMapServer, (y + getHeight()), ltZoomLevel);

		// Zoom range runs from the current level to current + pZoomAdd; pMobile is passed on to
		// the downloader.
		MapImageDownloader imageDownloader = new MapImageDownloader(ltMapServer, ltZoomLevel, ltZoomLevel+pZoomAdd, lofMapImgLat1, lofMapImgLat2,
				lofMapImgLon1, lofMapImgLon2, pMobile);
		// The download runs on a plain background thread and this method returns at once;
		// MapImageDownloader.isRunning and stop are used by the menu to track and cancel it.
		final Thread ltDownloadThread = new Thread(imageDownloader);
		ltDownloadThread.start();
	}

}
