/*
 * Smooths a stream of doubles: addValue writes into a fixed ring of slots, NaN marking slots never
 * filled, and getFilteredValue returns a trimmed mean of the slots, dropping the largest and
 * smallest value for up to removeMinMax passes.
 */
package com.ralrovik.libator.util;

import java.util.Vector;

public class DoubleFilter {
protected double [] array = null;
private int removeMinMax = 1;
private double lastAddedValue = 0;
public static boolean debug = false;
/**
 * When true, any unfilled slot makes getFilteredValue return NaN.
 */
private boolean mustBeFilled = true;
private int index = 0;

public DoubleFilter(int size)
	{
	array = new double[size];
	
	for(int i=0;i<array.length;i++)
		array[i] = Double.NaN;
	}

public DoubleFilter(int size, int removeMinMax)
	{
	array = new double[size];
	this.removeMinMax = removeMinMax;
	
	for(int i=0;i<array.length;i++)
		array[i] = Double.NaN;
	}

/**
 * Discards all stored samples; while mustBeFilled is set the filter yields NaN until every new
 * slot is written.
 */
public void setSize(int size)
	{
	array = new double[size];
	
	for(int i=0;i<array.length;i++)
		array[i] = Double.NaN;
	
	index = 0;
	}


public void addValue(double value)
	{
	if(debug)
		System.out.println("addValue: " + value);
	
	lastAddedValue = value;

	array[index++] = value;

	if(index == array.length)
		index = 0;
	}

public int getSize()
	{
	return array.length;
	}


public void setMustBeFilled(boolean mustBeFilled)
	{
	this.mustBeFilled = mustBeFilled;	
	}

@Deprecated
public double getFilteredValue(double value)
	{
	addValue(value);
	
	return getFilteredValue();
	}

public double getFilteredValue()
	{
	if(array.length == 1)
		return lastAddedValue;
	
	Double smooth = 0d;
	Double max = Double.NaN;
	Double min = Double.NaN;
	int smoothCnt = 0;
	Vector<Double> vals = new Vector<Double>();
	
	for(int i=0;i<array.length;i++)
		vals.add(array[i]);
				

	// Each pass re-sums the remaining values and trims one max and one min only if at least five
	// remain; e.g. slots 1,2,3,4,10 give sum 20, drop 10 and 1, and return 9/3 = 3, and a second
	// pass on three values trims nothing.
	for(int i=0;i<removeMinMax;i++)
		{
		min = max = Double.NaN;
		smooth = 0d; smoothCnt = 0;
		
		for(int j=0;j<vals.size();j++)
			{
			final Double val = vals.elementAt(j);
			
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
				return Double.NaN;
				}
			}
		
		if(smoothCnt >= 5)
			{
			if(!max.isNaN())
				{
				if(debug)
					System.out.println("remove max: " + max);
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
	
	double ret = lastAddedValue;
	
	// With removeMinMax of zero, or no filled slot, smoothCnt is zero and the last added value
	// comes back instead of an average.
	if(smoothCnt > 0)
		ret = smooth / smoothCnt;
	
	if(debug)
		System.out.println("filter: " + ret);
	
	return ret;
	}
}
