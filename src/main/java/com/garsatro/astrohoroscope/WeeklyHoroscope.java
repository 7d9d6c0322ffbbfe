/*
 * Subclass of Horoscope whose only own member, getPeriodID, returns the constant 2.
 */
package com.garsatro.astrohoroscope;

public class WeeklyHoroscope extends Horoscope
{

    public int getPeriodID()
    {
        return 2;
    }
}
