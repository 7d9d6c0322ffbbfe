/*
 * Robolectric tests that drive the drawer through NavigationView's menu actions. On the main
 * screen they check page switches and the activity, intent or dialog that every other item
 * produces. On the horoscope screen they check that a page item starts MainActivity with
 * activePageID, and that MainActivity then opens on that page.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The navigation drawer of the main and the horoscope screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Its shadow records the activities that were started, which the assertions read one by one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * performIdentifierAction routes the item through the view's selection listener as a tap
     * would; idling the main looper runs whatever the selection posted before the asserts.
     */
    private void choose(android.app.Activity activity, int itemID) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemID, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenDrawerSwitchesPagesAndOpensSettingsFeedbackAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, R.id.ic_menu_chinese_horoscope);
        assertEquals(3, main.viewPager.getCurrentItem());
        choose(main, R.id.ic_menu_sign_compatibility);
        assertEquals(1, main.viewPager.getCurrentItem());

        choose(main, R.id.ic_menu_settings);
        // getNextStartedActivity removes the intent it returns from the queue, so each check reads
        // the intent started by the item chosen just above it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        choose(main, R.id.ic_menu_feedback);
        assertEquals("Feedback Astro Horoscope v1.0", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        choose(main, R.id.ic_menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("Version: 1.0"));
        // The about text includes the current year, so the check is built from the clock and not
        // from a fixed year.
        assertTrue(message.contains("" + Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Test
    public void horoscopeScreenDrawerOpensTheMainScreensPage() {
        Intent intent = new Intent(app, HoroscopeDetailsActivity.class).putExtra("signID", 0).putExtra("isMainActivityActive", false);
        HoroscopeDetailsActivity details = Robolectric.buildActivity(HoroscopeDetailsActivity.class, intent).setup().get();
        choose(details, R.id.ic_menu_zodiac_characteristics);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("activePageID", -1));
        // The horoscope screen finishes itself after starting the main screen.
        assertTrue(details.isFinishing());

        // Feeding the same intent into a new MainActivity checks the receiving side of
        // activePageID.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(2, main.viewPager.getCurrentItem());
    }
}
