/*
 * Robolectric tests of MainActivity's four pages against the local horoscope server. Each test
 * starts the server, routes to it through the proxy settings and builds a resumed MainActivity. It
 * then uses pager moves, grid item clicks, date picker dialogs and view clicks as a user would.
 * Results are read from started intents, toasts, view text and visibility, and
 * AppTestSupport.waitUntil drives the main looper until server replies have been shown. The
 * getSign test calls the fragment without a screen. The last two tests check that failed requests
 * still report the connection error, including after the activity is destroyed.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.fragment.HoroscopeFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

/** The four pages of the main screen, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

    private HttpServer server;
    private MainActivity main;

    @Before
    public void openMainScreen() throws Exception {
        server = AppTestSupport.startServer();
        // Built after the proxy properties are set, so every request from the pages goes to the
        // local server.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void showPage(int page) {
        // Idling lets the pager create the page's fragment and attach its views before
        // findViewById looks for them.
        main.viewPager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapSign(int gridID, int position) {
        GridView grid = (GridView) main.findViewById(gridID);
        // getChildAt counts visible children, so it matches the adapter position only while the
        // grid shows from its first item; the position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks a date in the date picker that the given link opens; month 1 to 12. */
    private void pickDate(int linkID, int year, int month, int day) {
        // Cleared so that a date giving no toast reads as null, which the 2050 case relies on.
        ShadowToast.reset();
        main.findViewById(linkID).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, so month 8 (August) is passed as 7.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingASignOpensItsHoroscope() {
        tapSign(R.id.GridViewSigns01, 3);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HoroscopeDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The grid position is passed on unchanged as signID.
        assertEquals(3, next.getIntExtra("signID", -1));
        assertTrue(next.getBooleanExtra("isMainActivityActive", false));
    }

    @Test
    public void birthDateTellsTheSign() {
        // Aug 24 is the first day in the table of the test below for index 5, which the toast
        // names Virgo.
        pickDate(R.id.CalculateSign01, 1990, 8, 24);
        assertEquals("Your sign: Virgo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOfADateChangesAtEachSignsFirstDay() {
        HoroscopeFragment fragment = new HoroscopeFragment();
        // First days in sign order from index 0, which the compatibility test names Aries; e.g.
        // {8, 24} at index 5: Aug 24 must give 5 and Aug 23 must give 4.
        int[][] firstDays = {{3, 21}, {4, 21}, {5, 22}, {6, 22}, {7, 23}, {8, 24}, {9, 24}, {10, 24},
                {11, 23}, {12, 22}, {1, 21}, {2, 20}};
        for (int sign = 0; sign < 12; sign++) {
            int month = firstDays[sign][0];
            int day = firstDays[sign][1];
            assertEquals(sign, fragment.getSign(month, day));
            // (sign + 11) % 12 is the previous index, wrapping 0 to 11, so Mar 20 must give 11.
            assertEquals((sign + 11) % 12, fragment.getSign(month, day - 1));
        }
        // Index 9 starts on Dec 22, so both sides of the year end must still map to it.
        assertEquals(9, fragment.getSign(12, 31));
        assertEquals(9, fragment.getSign(1, 1));
    }

    @Test
    public void signCompatibilityShowsThePairsTextAndASideIsPickedAgain() {
        showPage(1);
        // The first tap sets the left sign and the second the right; positions 0 and 3 give Aries
        // and Cancer, and the grid then hides.
        tapSign(R.id.GridViewSigns02, 0);
        tapSign(R.id.GridViewSigns02, 3);
        AppTestSupport.waitUntil(() -> text(R.id.CompatibilityTextView).length() > 0);
        assertTrue(text(R.id.CompatibilityTextView).startsWith("Aries (Fire) and Cancer (Water)"));
        assertEquals(View.GONE, main.findViewById(R.id.GridViewSigns02).getVisibility());

        // Only the right side is picked again, so position 6 pairs Libra with the Aries kept on
        // the left.
        main.findViewById(R.id.signIconRight).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.GridViewSigns02).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.CompatibilityTextView).getVisibility());
        tapSign(R.id.GridViewSigns02, 6);
        AppTestSupport.waitUntil(() -> text(R.id.CompatibilityTextView).startsWith("Aries (Fire) and Libra (Air)"));
    }

    @Test
    public void zodiacCharacteristicsShowTheSignsProfileAndTheIconGoesBack() {
        showPage(2);
        // Position 7 is Scorpio.
        tapSign(R.id.GridViewSigns03, 7);
        View profile = main.findViewById(R.id.HomeLayout03);
        AppTestSupport.waitUntil(() -> profile.getVisibility() == View.VISIBLE);
        assertEquals("Scorpio", text(R.id.zodiacNameTextView));
        assertTrue(text(R.id.zodiacProfileTextView).contains("Scorpio"));

        main.findViewById(R.id.zodiacIconImageView).performClick();
        assertEquals(View.GONE, profile.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.GridViewSigns03).getVisibility());
    }

    @Test
    public void chineseHoroscopeShowsTheSignsTextAndYear() {
        showPage(3);
        // Position 4 is Dragon, and the year shown is the current one.
        tapSign(R.id.GridViewSigns04, 4);
        View profile = main.findViewById(R.id.ProfileLayout04);
        AppTestSupport.waitUntil(() -> profile.getVisibility() == View.VISIBLE);
        assertEquals("Dragon", text(R.id.ChineseNameTextView));
        assertEquals("" + LocalDate.now().getYear(), text(R.id.ChineseForTimeTextView));
        assertTrue(text(R.id.ChineseProfileTextView).contains("Dragon"));

        main.findViewById(R.id.ChineseIconImageView).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.HomeLayout04).getVisibility());
    }

    @Test
    public void chineseSignOfABirthDateFollowsTheNewYear() {
        showPage(3);
        // 2020's new year is on Jan 25: the days before belong to 2019's Pig.
        pickDate(R.id.CalculateSign04, 2020, 1, 24);
        assertEquals("Your sign: Pig", ShadowToast.getTextOfLatestToast());
        pickDate(R.id.CalculateSign04, 2020, 1, 25);
        assertEquals("Your sign: Rat", ShadowToast.getTextOfLatestToast());
        // 1985's is on Feb 20.
        pickDate(R.id.CalculateSign04, 1985, 2, 19);
        assertEquals("Your sign: Rat", ShadowToast.getTextOfLatestToast());
        pickDate(R.id.CalculateSign04, 1985, 3, 1);
        assertEquals("Your sign: Ox", ShadowToast.getTextOfLatestToast());
        // A year the table lacks gives no sign for January and February.
        pickDate(R.id.CalculateSign04, 2050, 2, 1);
        // A null text means no toast has been shown since the reset in pickDate.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsTheConnectionErrorAndTheSignGridsAgain() {
        server.stop(0);
        showPage(2);
        tapSign(R.id.GridViewSigns03, 7);
        // Counting toasts ties each wait to its own failure: 1 after the first tap, 2 after the
        // second.
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // After a failure the page goes back to its sign grid, so the user can pick again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.GridViewSigns03).getVisibility());

        showPage(3);
        tapSign(R.id.GridViewSigns04, 4);
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.HomeLayout04).getVisibility());
    }

    @Test
    public void aFailedReplyAfterTheUserLeftStillShowsTheConnectionError() throws Exception {
        // Built through a controller so this test can destroy it; main is repointed at this
        // screen.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        CountDownLatch left = new CountDownLatch(1);
        server.stop(0);
        // The replacement server holds every request until the latch opens, then answers 500; the
        // proxy port is moved to it below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // Starts two requests, one for compatibility and one for the Chinese page, both held by
        // the server.
        showPage(1);
        tapSign(R.id.GridViewSigns02, 0);
        tapSign(R.id.GridViewSigns02, 3);
        showPage(3);
        tapSign(R.id.GridViewSigns04, 4);

        // The activity is destroyed while both requests wait; releasing the latch afterwards makes
        // both fail.
        screen.pause().stop().destroy();
        left.countDown();
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
