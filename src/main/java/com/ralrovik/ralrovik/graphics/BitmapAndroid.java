/*
 * Wraps an Android bitmap and treats a null bitmap as invalid, with zero width and height.
 * getAndroidBitmap returns the wrapped object unchanged.
 */
package com.ralrovik.ralrovik.graphics;

public class BitmapAndroid extends Bitmap
{
  android.graphics.Bitmap bitmap;

  public BitmapAndroid(android.graphics.Bitmap bitmap){
    this.bitmap = bitmap;
  }

  public int getHeight(){
    if (bitmap != null){
      return bitmap.getHeight();
    }
    return 0;
  }

  public int getWidth(){
    if (bitmap != null){
      return bitmap.getWidth();
    }
    return 0;
  }

  public boolean isValid(){
    return bitmap != null;
  }

  public android.graphics.Bitmap getAndroidBitmap()
  {
    return bitmap;
  }

}
