/*
 * A Horoscope whose getPeriodID override returns 1.
 */
package com.garsatro.astrohoroscope;

public class DailyHoroscope extends Horoscope {
	@Override
	public int getPeriodID(){
		return 1;
	}
}
