/*
 * Float counterpart of the trimmed-mean filter: a ring of slots fed by addValue, NaN for empty
 * ones, averaged by getFilteredValue after up to removeMinMax passes that each drop the largest
 * and smallest value once five or more remain.
 */
package com.ralrovik.libator.util;

import java.util.Vector;

public class FloatFilter {
/**
 * Slot count is fixed at construction; addValue overwrites the oldest slot once the ring wraps.
 */
protected float [] array = null;
private int removeMinMax = 1;
private float lastAddedValue = 0;
public static boolean debug = false;
private boolean mustBeFilled = true;
private int index = 0;

public FloatFilter(int size)
	{
	array = new float[size];
	
	for(int i=0;i<array.length;i++)
		array[i] = Float.NaN;
	}

public FloatFilter(int size, int removeMinMax)
	{
	array = new float[size];
	this.removeMinMax = removeMinMax;
	
	for(int i=0;i<array.length;i++)
		array[i] = Float.NaN;
	}

public void addValue(float value)
	{
	if(debug)
		System.out.println("addValue: " + value);
	
	lastAddedValue = value;

	array[index++] = value;

	if(index == array.length)
		index = 0;
	}

public void setMustBeFilled(boolean mustBeFilled)
	{
	this.mustBeFilled = mustBeFilled;	
	}

@Deprecated
public float getFilteredValue(float value)
	{
	addValue(value);
	
	return getFilteredValue();
	}

public float getFilteredValue()
	{
	Float smooth = 0f;
	Float max = Float.NaN;
	Float min = Float.NaN;
	int smoothCnt = 0;
	Vector<Float> vals = new Vector<Float>();
	
	// A one-slot filter is averaged like any other here: its single value, or NaN while unfilled
	// and mustBeFilled is set.
	for(int i=0;i<array.length;i++)
		vals.add(array[i]);
				

	for(int i=0;i<removeMinMax;i++)
		{
		min = max = Float.NaN;
		smooth = 0f; smoothCnt = 0;
		
		for(int j=0;j<vals.size();j++)
			{
			final Float val = vals.elementAt(j);
			
			if(!val.isNaN())
				{
				smooth += val;
				smoothCnt++;
							
				if(min.isNaN() || val < min)
					min = val;
				
				if(max.isNaN() || val > max)
					max = val;
				}
			else if(mustBeFilled)
				{
				return Float.NaN;
				}
			}
		
		if(smoothCnt >= 5)
			{
			if(!max.isNaN())
				{
				if(debug)
					System.out.println("remove max: " + max);
				// Vector.remove with a Float removes its first equal element, so duplicate
				// extremes are dropped one at a time.
				vals.remove(max);
				smooth -= max;
				smoothCnt--;
				}	
			
			if(!min.isNaN())
				{
				if(debug)
					System.out.println("remove min: " + min);
				vals.remove(min);
				smooth -= min;
				smoothCnt--;
				}
			}
		}
	
	if(debug)
		{
		System.out.println("smoothCnt: " + smoothCnt + " smooth: " + smooth + " size: " + vals.size());
		for(int j=0;j<vals.size();j++)
			System.out.println(vals.elementAt(j));
		}
	
	float ret = lastAddedValue;
	
	if(smoothCnt > 0)
		ret = smooth / smoothCnt;
	
	if(debug)
		System.out.println("filter: " + ret);
	
	return ret;
	}
}
