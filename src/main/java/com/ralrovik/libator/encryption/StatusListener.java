/*
 * Callback that receives a status as a string through setStatus.
 */
package com.ralrovik.libator.encryption;

public interface StatusListener
{
   public void setStatus(String pStatus);
}
