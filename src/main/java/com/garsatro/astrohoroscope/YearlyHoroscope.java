/*
 * Subclass of Horoscope whose only own member, getPeriodID, returns the constant 4.
 */
package com.garsatro.astrohoroscope;

public class YearlyHoroscope extends Horoscope
{
    public int getPeriodID()
    {
        return 4;
    }

}
