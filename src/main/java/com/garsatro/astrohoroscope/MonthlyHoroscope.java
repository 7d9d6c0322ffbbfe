/*
 * Horoscope variant whose getPeriodID returns period ID 3.
 */
package com.garsatro.astrohoroscope;

public class MonthlyHoroscope extends Horoscope {
	@Override
	public int getPeriodID() {
		return 3;
	}
}
