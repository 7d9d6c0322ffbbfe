/*
 * Robolectric tests of the horoscope screen against the local HoroscopeServer that AppTestSupport
 * starts and routes to through the proxy settings. Each test opens the screen for one sign index
 * with isMainActivityActive false, then drives the main looper until the loaded text shows. It
 * then checks the bottom bar periods, the day arrows, the copy, share and sound menu actions, the
 * return to the main screen, or the connection error. The screen's TextToSpeech engine is observed
 * through Robolectric's shadow, and teardown leaves the screen before the server stops.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeDetailsActivityTest {

    /**
     * Matches the date the daily view shows: English short month, unpadded day, four-digit year.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
    private HttpServer server;
    /**
     * Kept so a test can drive the opened screen's lifecycle through to destroy.
     */
    private ActivityController<HoroscopeDetailsActivity> screen;
    private HoroscopeDetailsActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void leave() {
        // Back releases the screen's TextToSpeech engine, as a user leaving would.
        if (activity != null) {
            activity.onBackPressed();
        }
        server.stop(0);
    }

    /**
     * setup runs create, start and resume and makes the screen visible, so the request for the
     * horoscope starts here.
     */
    private HoroscopeDetailsActivity open(int signID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HoroscopeDetailsActivity.class)
                .putExtra("signID", signID).putExtra("isMainActivityActive", false);
        screen = Robolectric.buildActivity(HoroscopeDetailsActivity.class, intent).setup();
        activity = screen.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int soundIcon() {
        MenuItem sound = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.soundItem);
        // Tells the on and off icons apart by the drawable resource each was created from.
        return shadowOf(sound.getIcon()).getCreatedFromResId();
    }

    /**
     * Waits for both the period text and the visible scroll view, so later assertions see a
     * finished load and not the previous period's text.
     */
    private void waitForFortime(final String fortime) {
        AppTestSupport.waitUntil(() -> text(R.id.fortime).equals(fortime)
                && activity.findViewById(R.id.ScrollViewDetails01).getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsTodaysHoroscopeAndThePeriodsOfTheBottomBar() {
        // Index 4 is Leo.
        open(4);
        waitForFortime(LocalDate.now().format(DAY));
        assertEquals("Leo", text(R.id.signName));
        assertEquals("Jul 23 - Aug 23", text(R.id.period));
        assertTrue(text(R.id.signText).contains("Leo"));

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.monthlyItem);
        waitForFortime(LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)));
        // The monthly view hides both day arrows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.leftIconSmall).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rightIconSmall).getVisibility());
    }

    @Test
    public void dayArrowsGoToYesterdayAndTomorrowAndHideAtTheirEnd() {
        open(0);
        waitForFortime(LocalDate.now().format(DAY));
        View left = activity.findViewById(R.id.leftIconSmall);
        View right = activity.findViewById(R.id.rightIconSmall);

        left.performClick();
        waitForFortime(LocalDate.now().minusDays(1).format(DAY));
        // Yesterday is the earliest day offered, so the left arrow hides there.
        assertEquals(View.INVISIBLE, left.getVisibility());

        // Two steps forward: yesterday to today, then today to tomorrow, the last day offered.
        right.performClick();
        right.performClick();
        waitForFortime(LocalDate.now().plusDays(1).format(DAY));
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void copySharesAndReadsTheHoroscopeAloud() {
        open(1);
        String today = LocalDate.now().format(DAY);
        waitForFortime(today);
        String horoscope = text(R.id.signText);

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy joins name, date and text with spaces; share below separates the text with a blank
        // line and may append more after it.
        assertEquals("Taurus " + today + " " + horoscope, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the real share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Taurus " + today + "\n\n" + horoscope));

        // Marks US English as available to the shadow engine before the sound item is tapped.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(activity).clickMenuItem(R.id.soundItem);
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken.contains("Taurus") && spoken.endsWith(horoscope));
        assertEquals(R.drawable.ic_menu_sound_on, soundIcon());
        // The engine reports the end of the reading, and the icon turns back.
        activity.onUtteranceCompleted("finish");
        AppTestSupport.waitUntil(() -> soundIcon() == R.drawable.ic_menu_sound_off);
    }

    @Test
    public void signIconGoesBackToTheMainScreenAndReleasesTheReadingEngine() {
        open(2);
        // The engine was created while the screen was set up.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        activity.findViewById(R.id.signIconImageView).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Finishing only marks the activity; the controller has to carry it through destroy before
        // the engine's shutdown can be checked.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(engine).isShutdown());

        // The next horoscope screen reads with an engine of its own.
        open(2);
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void serverDownShowsTheConnectionError() {
        // Stopped before the screen opens, so its first request already fails.
        server.stop(0);
        open(3);
        AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
