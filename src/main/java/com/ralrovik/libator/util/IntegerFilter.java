/*
 * Integer version of the trimmed-mean ring filter, with null marking unfilled slots and null
 * returned while mustBeFilled is set and any slot is still empty.
 */
package com.ralrovik.libator.util;

import java.util.Vector;

public class IntegerFilter {
protected Integer [] array = null;
private int removeMinMax = 1;
private int lastAddedValue = 0;
public static boolean debug = false;
private boolean mustBeFilled = true;
private int index = 0;

public IntegerFilter(int size)
	{
	array = new Integer[size];
	
	for(int i=0;i<array.length;i++)
		array[i] = null;
	}

public IntegerFilter(int size, int removeMinMax)
	{
	array = new Integer[size];
	this.removeMinMax = removeMinMax;
	
	for(int i=0;i<array.length;i++)
		array[i] = null;
	}

public void addValue(int value)
	{
	if(debug)
		System.out.println("addValue: " + value);
	
	lastAddedValue = value;

	// Slots hold boxed values so an unwritten slot can stay null.
	array[index++] = Integer.valueOf(value);

	if(index == array.length)
		index = 0;
	}

public void setMustBeFilled(boolean mustBeFilled)
	{
	this.mustBeFilled = mustBeFilled;	
	}

public Integer getFilteredValue()
	{
	// Summed as float, so the average keeps its fraction until the final cast.
	float smooth = 0;
	Integer max = null;
	Integer min = null;
	int smoothCnt = 0;
	Vector<Integer> vals = new Vector<Integer>();
	
	for(int i=0;i<array.length;i++)
		vals.add(array[i]);
				

	for(int i=0;i<removeMinMax;i++)
		{
		min = max = null;
		smooth = 0; smoothCnt = 0;
		
		for(int j=0;j<vals.size();j++)
			{
			final Integer val = vals.elementAt(j);
			
			if(val != null)
				{
				smooth += val;
				smoothCnt++;
							
				if(min == null || val < min)
					min = val;
				
				if(max == null || val > max)
					max = val;
				}
			else if(mustBeFilled)
				return null;
			}
		
		if(smoothCnt >= 5)
			{
			if(max != null)
				{
				if(debug)
					System.out.println("remove max: " + max);
				// max is an Integer, so this calls Vector.remove(Object) and removes the value,
				// not the element at that index.
				vals.remove(max);
				smooth -= max;
				smoothCnt--;
				}	
			
			if(min != null)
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
	
	int ret = lastAddedValue;
	
	// The cast truncates toward zero: slots 1,2,2 (fewer than five, so nothing trimmed) average
	// 5/3 and yield 1.
	if(smoothCnt > 0)
		ret = (int)(smooth / smoothCnt);
	
	if(debug)
		System.out.println("filter: " + ret);
	
	return Integer.valueOf(ret);
	}
}
