/*
 * Drives SettingsActivity's preference screen through Robolectric and checks what each setting
 * does elsewhere. Language and font size change the resources and the texts of other screens. The
 * colour theme picker stores its choice and recolours the status bar. The daily notification
 * schedules an alarm whose broadcast starts AlarmService, and the share, rate, more-apps and
 * feedback entries start their intents. Each test starts with sign 3 stored and the settings
 * screen open. Clicks go through the fragment's Preference objects and are followed by idling the
 * main looper, so posted work and shown dialogs are in place before the checks.
 */
package com.garsatro.astrohoroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.activity.SettingsActivity;
import com.garsatro.astrohoroscope.other.AlarmReceiver;
import com.garsatro.astrohoroscope.other.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> controller;

    @Before
    public void openSettings() {
        prefs.edit().putString(app.getString(R.string.preferences_mysign_key), "3").commit();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling runs what the screen posted while starting, so the preference fragment is
        // attached before preference() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity settings() {
        return controller.get();
    }

    /**
     * The fragment is found by the container it fills, android.R.id.content, and the preference by
     * the string its key resource holds.
     */
    private Preference preference(int keyID) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings().getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(app.getString(keyID));
    }

    /**
     * Preference clicks may post their dialogs or intents, so the looper is idled before any check
     * reads them.
     */
    private void click(int keyID) {
        preference(keyID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog must be an android.app.AlertDialog, or the cast fails; the idle lets the button's
     * handler finish.
     */
    private void clickButton(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageSwitchesTheAppsLocaleAndTheLangItSends() {
        // Before any choice, the language resource reads English.
        assertEquals("en", app.getString(R.string.app_language));
        prefs.edit().putString(app.getString(R.string.preferences_language_key), "de").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", app.getString(R.string.app_language));
        // Besides the string, the configuration's locale itself switches, so every resource lookup
        // from then on uses German.
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void fontSizeSizesTheTextsOfEveryScreen() {
        prefs.edit().putString(app.getString(R.string.preferences_fontsize_key), "22").commit();
        // The stored 22 is applied in sp. At the default font scale one sp is density pixels, so
        // getTextSize must return 22 times density, for example 44 at density 2.
        float density = app.getResources().getDisplayMetrics().density;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] pageTexts = {R.id.CompatibilityTextView, R.id.zodiacProfileTextView, R.id.ChineseProfileTextView};
        // Pages 1 to 3 are opened one at a time and idled before the lookup. Page n's text view id
        // is pageTexts[n - 1], and page 0 is not checked here.
        for (int page = 1; page < 4; page++) {
            main.viewPager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(22 * density, ((TextView) main.findViewById(pageTexts[page - 1])).getTextSize(), 0.01);
        }

        Intent intent = new Intent(app, HoroscopeDetailsActivity.class).putExtra("signID", 0);
        HoroscopeDetailsActivity details = Robolectric.buildActivity(HoroscopeDetailsActivity.class, intent).setup().get();
        TextView horoscope = (TextView) details.findViewById(R.id.signText);
        assertEquals(22 * density, horoscope.getTextSize(), 0.01);
        // A change made while the screen is open applies at once.
        prefs.edit().putString(app.getString(R.string.preferences_fontsize_key), "14").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14 * density, horoscope.getTextSize(), 0.01);
        details.onBackPressed();
    }

    @Test
    public void colourThemePickerStoresTheColourAndOldTheme() {
        // Theme 1 is stored before the picker opens, so the later checks can tell it from the 5
        // picked next.
        prefs.edit().putInt(app.getString(R.string.preferences_colortheme_key), 1).commit();
        click(R.string.preferences_colortheme_key);
        // android.R.id.custom is the AlertDialog frame around the view given to setView. Its child
        // 0 is the picker's vertical content: one row per five colours, then the row of listener
        // buttons.
        Dialog picker = ShadowDialog.getLatestDialog();
        // Swatches stand five to a row: the sixth is Teal.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) swatches.getChildAt(1)).getChildAt(0).performClick();
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        // The theme is stored as 5, the zero-based position of the sixth swatch.
        assertEquals(5, prefs.getInt(app.getString(R.string.preferences_colortheme_key), 1));
        // The open screen's status bar takes the new theme's colour without being rebuilt.
        assertEquals(Color.parseColor("#00695C"), settings().getWindow().getStatusBarColor());

        click(R.string.preferences_colortheme_key);
        picker = ShadowDialog.getLatestDialog();
        swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) swatches.getChildAt(swatches.getChildCount() - 1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The old theme holds 1, the value stored before the first pick, not the 5 chosen since.
        assertEquals(1, prefs.getInt(app.getString(R.string.preferences_oldcolortheme_key), 0));
        assertEquals(Color.parseColor("#212121"), settings().getWindow().getStatusBarColor());
        // That button's handler closes the picker itself.
        assertTrue(!picker.isShowing());
    }

    @Test
    public void dailyNotificationIsScheduledPostedAndCancelled() {
        click(R.string.preferences_notifications_key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Midnight has always passed today, so it also exercises the next-day case checked below.
        picker.updateTime(0, 0);
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        // The time is stored zero-padded as hours and minutes.
        assertEquals("00:00", prefs.getString("notificationTime", null));
        assertEquals(app.getString(R.string.active) + " 00:00", preference(R.string.preferences_notifications_key).getSummary());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        // A time already past today comes first tomorrow.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // The alarm's broadcast reaches the receiver, which starts the service.
        alarms.fireAlarm(alarm);
        // The fired broadcast is delivered on the main looper, and the service start it leads to
        // is recorded rather than run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // Because Robolectric only records the start, the service is built and given one start
        // command by hand.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Sign 3 from setup is Cancer, and the title begins with the sign's name and a comma.
        assertTrue(shadowOf(notification).getContentTitle().toString().startsWith("Cancer, "));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HoroscopeDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("signID", -1));
        // The lookup defaults to true, so the extra must be present and false.
        assertTrue(!open.getBooleanExtra("isMainActivityActive", true));

        // A second click switches the reminder off. The alarm is gone, posted notifications are
        // removed and the summary reads inactive.
        click(R.string.preferences_notifications_key);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.inactive), preference(R.string.preferences_notifications_key).getSummary());
    }

    @Test
    public void notificationWithoutASignOpensTheMainScreenAndComesOnceADay() {
        // With -1 stored as the sign, the notification is titled Horoscope and opens MainActivity
        // instead of a sign's details.
        prefs.edit().putString(app.getString(R.string.preferences_mysign_key), "-1").commit();
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentTitle().toString().startsWith("Horoscope, "));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.cancelAll();
        Calendar c = Calendar.getInstance();
        // Today's date is stored as the day, Calendar's zero-based month and the year joined by
        // dots. With it, a second start command posts nothing.
        prefs.edit().putString("lastReadingHoroscope",
                c.get(Calendar.DAY_OF_MONTH) + "." + c.get(Calendar.MONTH) + "." + c.get(Calendar.YEAR)).commit();
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void recommendRateMoreAppsAndFeedbackSendTheirIntents() {
        click(R.string.preferences_recommendapp_key);
        // Each click starts one activity, and getNextStartedActivity takes them in order, so every
        // check reads the intent of the click just before it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Recommend starts a chooser whose wrapped intent is a send.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(R.string.preferences_rateapp_key);
        assertEquals("market://details?id=com.garsatro.astrohoroscope", shadowOf(app).getNextStartedActivity().getDataString());

        click(R.string.preferences_moreapps_key);
        assertEquals("http://vendor.example/moreapps-astrohoroscopes", shadowOf(app).getNextStartedActivity().getDataString());

        click(R.string.preferences_feedback_key);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Feedback is also a send intent, with the app name and version in its subject.
        assertEquals("Feedback Astro Horoscope v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
