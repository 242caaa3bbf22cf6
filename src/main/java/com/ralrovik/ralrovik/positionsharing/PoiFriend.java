/*
 * A Poi whose icon is looked up under the key "friend" and which carries a position time that
 * stays 0 until setTime is called.
 */
package com.ralrovik.ralrovik.positionsharing;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.poi.Poi;

/**
 * POI for showing friends on maps.
 * 
 */
public class PoiFriend extends Poi
{
	private static final long	serialVersionUID	= 1L;
	private long				time				= 0;

	@Override
	public Bitmap getIcon()
	{
		// The icon is fetched through the factory on every call rather than stored, so this class
		// keeps no icon field of its own.
		return RalroVikFactory.getInstance().getPoiIcon().getIcon("friend");
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

}
