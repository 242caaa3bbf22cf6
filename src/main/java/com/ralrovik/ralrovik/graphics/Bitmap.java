/*
 * Abstract image that reports whether it is valid and its pixel size.
 */
package com.ralrovik.ralrovik.graphics;

public abstract class Bitmap
{
    public  abstract boolean isValid();
    public  abstract int     getHeight();
    public  abstract int     getWidth();
}
