/*
 * Checks where the splash screen leads. With nothing stored, it starts MainActivity, whose pager
 * has four pages, opens on the first and shows a twelve-sign grid. With sign 4 stored, it starts
 * the horoscope details for that sign. After back is pressed on the splash, no start is recorded.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainScreenWithItsFourPages() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The recorded intent is reused to build MainActivity, so any extras the splash adds reach
        // it.
        Intent next = AppTestSupport.nextStartedActivity(6000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(4, main.viewPager.getAdapter().getCount());
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(12, ((GridView) main.findViewById(R.id.GridViewSigns01)).getCount());
    }

    @Test
    public void splashOpensTheStoredSignsHoroscope() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_mysign_key), "4").commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppTestSupport.nextStartedActivity(6000);
        assertEquals(HoroscopeDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The details screen gets the stored sign as an int, though the preference holds the
        // string "4".
        assertEquals(4, next.getIntExtra("signID", -1));
        // The lookup defaults to true, so the extra must be present and false.
        assertFalse(next.getBooleanExtra("isMainActivityActive", true));
    }

    @Test
    public void backOnTheSplashOpensNoScreen() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup().get().onBackPressed();
        // A wait of 4500, with 6000 allowed for the normal start, checks that no start follows the
        // back press in that time.
        assertNull(AppTestSupport.nextStartedActivity(4500));
    }
}
