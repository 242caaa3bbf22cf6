package com.ralrovik.ralrovik.data;

public class CompassFilter extends FloatFilter
{
    public CompassFilter(int size)
    {
        super(size);
        // Averages over whatever slots are filled, so headings are reported before the buffer has
        // cycled once.
        setMustBeFilled(false);
    }

    /**
     * correct the compass angle periods (0<->360)
     * @param val compass angle
     */
    @Override
    public void addValue(float val)
    {
        // Java's % keeps the sign, so a negative input stays negative here, for example -10 stays
        // -10.
        float valDeg = val % 360;

        // unwrapped filtered degree, may leave the range 0...360
        float f = super.getFilteredValue();

        // above 360 degree
        if(f >= 360)
        {
            // reduce  content by 360
            for(int i = 0; i < array.length; i++)
                if(!Float.isNaN(array[i]))
                    array[i] -= 360;

            // re-calculate filtered degree
            f = super.getFilteredValue();
        }

        // below 0 degree
        if(f < 0)
        {
            // increase content by 360
            for(int i = 0; i < array.length; i++)
                if(!Float.isNaN(array[i]))
                    array[i] += 360;

            // re-calculate filtered degree
            f = super.getFilteredValue();
        }

        // filtered value f bigger than raw input value
        if(valDeg < f)
        {
            // big difference between filtered value and input value
            if(f - valDeg > 180)
            // way to 365/361 is near way to input value (360->361/365->359)
                super.addValue(valDeg + 360);
            else
                super.addValue(valDeg);
        }
        // filtered value f not bigger than raw input value
        else
        {
            // big difference between filtered gradient and raw value
            if(valDeg - f > 180)
            // way to -5/-1 is near way to input value (0->-1/-5->359)
                super.addValue(valDeg - 360);
            else
                super.addValue(valDeg);
        }
    }

    /**
     *
     * @return filtered compass value in range 0 to 360
     */
    @Override
    public float getFilteredValue()
    {
        // Adding 360 maps an unwrapped mean such as -5 to 355; this assumes the mean never falls
        // below -360.
        float value = (360f + super.getFilteredValue()) % 360f;
        return value;
    }
}
