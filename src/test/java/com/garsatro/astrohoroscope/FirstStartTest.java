/*
 * Checks MyApplication's effects through Robolectric's application object: the font size stored on
 * a first start, which depends on the screen-size qualifier, and a stored language that survives a
 * configuration change.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MyApplication: the first start's font size, and the chosen language kept on a configuration change. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String fontSize() {
        // Reads the stored font size, falling back to the resource default when nothing was
        // stored.
        return prefs.getString(app.getString(R.string.preferences_fontsize_key), app.getString(R.string.preferences_fontsize_default));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletStartsWithFontSize18() {
        assertEquals("18", fontSize());
    }

    @Test
    public void phoneKeepsTheDefaultFontSizeAndAConfigurationChangeKeepsTheLanguage() {
        assertEquals("16", fontSize());

        prefs.edit().putString(app.getString(R.string.preferences_language_key), "fr").commit();
        // Passes a copy of the current configuration, as the system reports a change; the
        // app_language resource then shows which language is in effect.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("fr", app.getString(R.string.app_language));
    }
}
