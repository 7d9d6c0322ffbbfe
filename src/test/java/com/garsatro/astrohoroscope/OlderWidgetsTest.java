/*
 * Checks that the older widget providers draw every widget handed to them in one update. For each
 * provider, two widgets are created together, and both must come to show Gemini's info line. A
 * stored sign and the local server from AppTestSupport are set up before each test, and the server
 * is stopped after it.
 */
package com.garsatro.astrohoroscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OlderWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private HttpServer server;

    @Before
    public void storeSign() throws Exception {
        server = AppTestSupport.startServer();
        // Sign index 2 is stored as a string, and the expected "Gemini - " prefix follows from it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preferences_mysign_key), "2").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String info(int widgetID) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetID).findViewById(R.id.signInfoWidget)).getText().toString();
    }

    private void addTwoWidgets(Class<? extends AppWidgetProvider> provider, int layout) {
        int[] ids = shadowOf(widgets).createWidgets(provider, layout, 2);
        // createWidgets passes both ids in one update. The wait needs both info lines to start
        // with the Gemini prefix, so a provider that drew only the first id would never meet it.
        AppTestSupport.waitUntil(() -> info(ids[0]).startsWith("Gemini - ") && info(ids[1]).startsWith("Gemini - "));
    }

    @Test
    public void oneUpdateOfTwoWidgetsDrawsBoth() {
        addTwoWidgets(MyAppWidgetProvider.class, R.layout.widget);
        addTwoWidgets(MyAppWidgetProvider2.class, R.layout.widget2);
    }
}
