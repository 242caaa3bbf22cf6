/*
 * Contract through which decoded pressure, temperature and heart-rate readings reach consumers.
 */
package com.ralrovik.ble;

public interface BleSensorListener {
    
    void setPressureMbar(float mbar);
    
    void setTemperatureCelcius(float celcius);
    
    void setHeartrateHz(int hz);
    
}
