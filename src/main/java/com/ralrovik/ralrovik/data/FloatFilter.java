/*
 * Keeps the last cnt values in a ring buffer whose empty slots hold NaN. getFilteredValue returns
 * their average after removing extremes. Each add overwrites the oldest slot and wraps the index.
 * The mean is trimmed by dropping the largest and smallest values, for a set number of rounds.
 */
package com.ralrovik.ralrovik.data;

import java.util.Vector;

public class FloatFilter
{
	static public boolean debug = false;
	protected float[] array = null;
	private float lastAddedValue = 0;
	/**
	 * Sets the number of trimming rounds; each round can drop one maximum and one minimum.
	 */
	private int removeMinMax = 1;
	/**
	 * When true, any empty (NaN) slot makes the filtered value NaN; when false, empty slots are
	 * skipped.
	 */
	private boolean mustBeFilled = true;

	/**
	 * Replaces the buffer, discarding all stored values and restarting at slot 0.
	 */
	public void setSize(int cnt)
	{
		array = new float[cnt];
		for(int i = 0; i < array.length; i++)
			array[i] = Float.NaN;
		index = 0;
	}

	public FloatFilter(int cnt)
	{
		array = new float[cnt];
		for(int i = 0; i< array.length; i++)
			array[i] = Float.NaN;
	}

	public FloatFilter(int cnt, int removeMinMax)
	{
		array = new float[cnt];
		this.removeMinMax = removeMinMax;
		for(int i = 0; i< array.length; i++)
			array[i] = Float.NaN;
	}

	private int index = 0;
	public void addValue(float v)
	{
		if(debug) System.out.println("addValue: " + v);
		lastAddedValue = v;
		array[index] = v;
		index++;
		if(index == array.length)
			index = 0;
	}

	public void setMustBeFilled(boolean how)
	{
		mustBeFilled = how;
	}

	@Deprecated
	public float getFilteredValue(float value)
	{
		addValue(value);
		return getFilteredValue();
	}

	public float getFilteredValue()
	{
		// With a single slot there is nothing to average, so the last added value is returned as
		// is.
		if(array.length == 1)
			return lastAddedValue;
		float smooth = 0;
		Float min = Float.valueOf(0), max = Float.valueOf(Float.NaN), v = Float.valueOf(Float.NaN);   // do NOT change to float! (vec.remove needs the objects)

		// filter min & max
		int smoothCnt = 0;

		Vector<Float> vec = new Vector<Float>();
		for(int i = 0; i < array.length; i++) vec.add(array[i]);
		for(int j = 0; j < removeMinMax; j++)
		{
			min = Float.NaN;
			max = Float.NaN;
			smooth = 0;
			smoothCnt = 0;
			for(int i = 0; i < vec.size(); i++)
			{
				v = vec.elementAt(i);
				if(Float.isNaN(v)) // if one or more value(s) are NaN, return NaN
					if(mustBeFilled)
						return Float.NaN;
					else
						continue;

				smooth += v.floatValue();
				smoothCnt++;
				if(min.isNaN() || v < min) min = v;
				if(max.isNaN() || v > max) max = v;
			}

			// Trimming happens only with at least five counted values. For example, 1, 2, 3, 4 and
			// 10 sum to 20; removing 10 and 1 leaves 9 over 3, which is 3.
			if(smoothCnt >= 5 )
			{
				if(!max.isNaN())
				{
					if (debug) System.out.println("remove max: " + max);
					vec.remove(max);
					smooth -= max;
					smoothCnt--;
				}
				if (!min.isNaN())
				{
					if (debug) System.out.println("remove min: " + min);
					vec.remove(min);
					smooth -= min;
					smoothCnt--;
				}
			}
		}

		if(debug) System.out.println("smoothCnt: " + smoothCnt + " smooth: " + smooth+ " size: " + vec.size());
		for(int i = 0; debug && i < vec.size(); i++) System.out.println(vec.elementAt(i));

		// If no value was counted, the fallback is the last added value, which is 0 before any
		// add.
		float ret = lastAddedValue;
		if(smoothCnt > 0)
			ret =  (smooth / smoothCnt);

		if(debug) System.out.println("filter: " + ret);

		return ret;
	}
}
