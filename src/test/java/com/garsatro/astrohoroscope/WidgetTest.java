/*
 * Tests the home-screen widget from MyAppWidgetProvider. Before each test, the local server
 * starts, sign 2 and colour theme 5 are stored, and one widget is added and awaited until its info
 * line shows Gemini. The server is stopped after each test. The tests cover the widget's text and
 * teal background, a manual update moving the info line to the next period, a click opening the
 * horoscope, several widgets each getting text, the configure screen storing a sign and returning
 * the widget, and a reply without the separator leaving the text as it was.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garsatro.astrohoroscope.activity.ChooseSignActivity;
import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.other.MyAppWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Periods in the order the widget steps through them; a period's index here is what period()
     * returns.
     */
    private static final List<String> PERIODS = Arrays.asList("Yesterday", "Daily", "Tomorrow", "Weekly", "Monthly", "Yearly");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private HttpServer server;
    private int widgetID;
    private View widget;

    @Before
    public void addWidget() throws Exception {
        server = AppTestSupport.startServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preferences_mysign_key), "2")
                .putInt(app.getString(R.string.preferences_colortheme_key), 5).commit();
        widgetID = shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.widget);
        widget = shadowOf(widgets).getViewFor(widgetID);
        // The widget is drawn only after its request comes back, so the setup waits for the Gemini
        // prefix before any test reads it.
        AppTestSupport.waitUntil(() -> text(R.id.signInfoWidget).startsWith("Gemini - "));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Calls the provider's update directly for this one widget, as the system would on its
     * schedule.
     */
    private void update() {
        new MyAppWidgetProvider().onUpdate(app, widgets, new int[]{widgetID});
    }

    /**
     * The info line is split on " - " or a comma. For example, "Gemini - Weekly,…" yields
     * "Gemini", "Weekly", …, and the result is 3; a word not in PERIODS gives -1.
     */
    private int period() {
        return PERIODS.indexOf(text(R.id.signInfoWidget).split(" - |,")[1]);
    }

    @Test
    public void showsTheStoredSignsTextMovesToTheNextPeriodAndOpensTheHoroscope() {
        assertTrue(text(R.id.signTextWidget).contains("Gemini"));
        assertEquals(R.drawable.widget_background_teal, shadowOf(widget.getBackground()).getCreatedFromResId());
        int period = period();
        update();
        // The modulo wraps the step from Yearly, 5, back to Yesterday, 0.
        AppTestSupport.waitUntil(() -> period() == (period + 1) % 6);

        // A click on the widget's root view starts the details screen for the stored sign, 2.
        widget.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HoroscopeDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("signID", -1));
    }

    @Test
    public void widgetsAddedTogetherEachShowTheText() {
        for (int id : shadowOf(widgets).createWidgets(MyAppWidgetProvider.class, R.layout.widget, 2)) {
            TextView info = (TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.signInfoWidget);
            AppTestSupport.waitUntil(() -> info.getText().toString().startsWith("Gemini - "));
        }
    }

    @Test
    public void configureScreenStoresThePickedSignAndReturnsTheWidget() {
        Intent configure = new Intent(app, ChooseSignActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        ChooseSignActivity activity = Robolectric.buildActivity(ChooseSignActivity.class, configure).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.GridViewSigns03);
        // Position and id 11 pick the twelfth sign, Pisces, which is stored as the string "11".
        grid.performItemClick(grid.getChildAt(11), 11, 11);
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.preferences_mysign_key), null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        // The configured widget then redraws with the newly stored sign.
        AppTestSupport.waitUntil(() -> text(R.id.signInfoWidget).startsWith("Pisces - "));

        // Without the app-widget id extra, the configure screen finishes at once.
        assertTrue(Robolectric.buildActivity(ChooseSignActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aReplyWithoutTheSeparatorKeepsTheShownText() throws Exception {
        String info = text(R.id.signInfoWidget);
        String horoscope = text(R.id.signTextWidget);
        // A delay of 0 stops the shared server at once, so the new one can take its place.
        server.stop(0);
        // Port 0 takes any free port. The handler answers every path with status 200 and the bare
        // body "maintenance".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "maintenance".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // http.proxyPort now names the new server's port, so requests that use that proxy setting
        // reach it.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        update();
        // The next period's update is what shows that the reply came back.
        final int[] updates = {0};
        // The counter makes the condition true only on its twenty-first check, so this waits a
        // fixed number of rounds. Kept text gives no change to wait for.
        AppTestSupport.waitUntil(() -> ++updates[0] > 20);
        assertEquals(info, text(R.id.signInfoWidget));
        assertEquals(horoscope, text(R.id.signTextWidget));
    }
}
