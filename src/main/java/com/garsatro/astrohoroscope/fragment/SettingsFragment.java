/*
 * Builds the settings screen from the preferences XML and wires each entry to its action. A
 * colour-theme picker recolours the status bar and action bar. The share, rate, more-apps and
 * feedback entries start another activity and close this one. A notifications entry asks for a
 * time and schedules or cancels a daily broadcast to AlarmReceiver. The theme index, the
 * grey-theme flag, the language and the notification time all live in the default
 * SharedPreferences. The hour and minute fields carry the picked time from the picker's callbacks
 * into setAlarm.
 */
package com.garsatro.astrohoroscope.fragment;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.other.AlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Also listens for preference changes from onCreatePreferences until onDestroy, so it can react
 * when the stored language changes.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public AlarmManager alarmManager;
    /**
     * stopAlarm cancels any shown notification with this id.
     */
    private static final int NOTIFICATION_ID = 12593246;
    /**
     * Used to build the share link, the store details id and the more-apps link.
     */
    private String appid = "astrohoroscope";
    SharedPreferences sharedPreferences;
    Intent alarmIntent;
    PendingIntent pendingIntent;
    /**
     * Shared between the time-picker callbacks and setAlarm. The hour starts at 10 and the minute
     * at 0, and both are overwritten before any alarm is set.
     */
    int hour = 10, minute;
    /**
     * Swatches offered by the ColorPicker, in the same order as the rows of themeColorsArray. Each
     * entry equals the third column of its row, so a picker position is also a row index.
     */
    private ArrayList<String> themeColorsArrayList = new ArrayList<>(Arrays.asList("#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#009688", "#FF5722", "#795548", "#757575", "#607D8B"));
    /**
     * One row per theme. Column 0 colours the status bar and column 1 colours the action bar.
     * Example: theme 2 gives a status bar of "#6A1B9A" and a toolbar of "#7B1FA2".
     */
    private String[][] themeColorsArray = new String[][]{
            {"#C62828", "#D32F2F", "#F44336"},
            {"#AD1457", "#C2185B", "#E91E63"},
            {"#6A1B9A", "#7B1FA2", "#9C27B0"},
            {"#4527A0", "#512DA8", "#673AB7"},
            {"#283593", "#303F9F", "#3F51B5"},
            {"#00695C", "#00796B", "#009688"},
            {"#D84315", "#E64A19", "#FF5722"},
            {"#4E342E", "#5D4037", "#795548"},
            {"#424242", "#616161", "#757575"},
            {"#37474F", "#455A64", "#607D8B"},
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The listener is registered before the language write below, so that write reaches
        // onSharedPreferenceChanged when it changes the stored value.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This is the stored flag at creation time and only drives the initial summary. The click
        // handler reads it again later.
        Boolean notificationsCheckBox = prefs.getBoolean(getActivity().getString(R.string.preferences_notifications_key), false);
        final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getActivity().getString(R.string.preferences_key));
        final ListPreference mySiginList = (ListPreference) getPreferenceScreen().findPreference(getActivity().getString(R.string.preferences_mysign_key));

        // Stores the app_language string under the language key on every creation. After a
        // recreate the value is already stored, so the change listener does not fire again.
        String lang = getActivity().getString(R.string.app_language);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getResources().getString(R.string.preferences_language_key), lang);
        editor.commit();

        //change theme
        int colorThemeID = prefs.getInt(getActivity().getString(R.string.preferences_colortheme_key), 1);
        // A value of 1 means the fixed grey theme was chosen. It overrides the indexed colours
        // applied just above.
        int oldThemeID = prefs.getInt(getActivity().getString(R.string.preferences_oldcolortheme_key), 0);
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar and only the action bar is recoloured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(Color.parseColor(themeColorsArray[colorThemeID][0]));
        }
        // A stored index outside 0–9 would make this array lookup throw.
        int toolbar_color = Color.parseColor(themeColorsArray[colorThemeID][1]);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));
        // The indexed colours are applied first and then replaced, so the grey theme wins while
        // the flag is 1.
        if (oldThemeID == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.setStatusBarColor(Color.parseColor("#212121"));
            }
            toolbar_color = Color.parseColor("#424242");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));
        }

        Preference colorTheme = findPreference(getActivity().getString(R.string.preferences_colortheme_key));
        colorTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final ColorPicker colorPicker = new ColorPicker(getActivity());
                colorPicker.setColors(themeColorsArrayList);
                colorPicker.setTitle(getResources().getString(R.string.preferences_colortheme_title));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int preferences_colortheme = prefs.getInt(getResources().getString(R.string.preferences_colortheme_key), 1);
                // Preselects the swatch for the stored theme. With no stored theme the default is
                // 1, which gives "#E91E63".
                int colorInt = Color.parseColor(themeColorsArrayList.get(preferences_colortheme));
                colorPicker.setDefaultColorButton(colorInt);
                colorPicker.show();
                colorPicker.getPositiveButton().setText(getResources().getString(R.string.set));
                colorPicker.getNegativeButton().setText(getResources().getString(R.string.cancel));

                // Picking a swatch stores its position as the theme index and clears the grey
                // flag. It then recolours the bars at once, without recreating the activity.
                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                    @Override
                    public void onChooseColor(int position, int color) {
                        SharedPreferences settings;
                        try {
                            settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        }
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(getResources().getString(R.string.preferences_colortheme_key), position);
                        // The grey flag is cleared here, otherwise the next onCreatePreferences
                        // would cover the new colour with grey again.
                        editor.putInt(getResources().getString(R.string.preferences_oldcolortheme_key), 0);
                        editor.commit();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getActivity().getWindow();
                            window.setStatusBarColor(Color.parseColor(themeColorsArray[position][0]));
                        }
                        int toolbar_color = Color.parseColor(themeColorsArray[position][1]);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                // This extra picker button sets only the grey flag and keeps the stored theme
                // index. Choosing any swatch later returns to that index's colours.
                colorPicker.addListenerButton(getResources().getString(R.string.old_theme),new ColorPicker.OnButtonListener() {
                    @Override
                    public void onClick(View v, int position, int color) {
                        SharedPreferences settings;
                        try {
                            settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        }
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(getResources().getString(R.string.preferences_oldcolortheme_key), 1);
                        editor.commit();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getActivity().getWindow();
                            window.setStatusBarColor(Color.parseColor("#212121"));
                        }
                        int toolbar_color = Color.parseColor("#424242");
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));
                        // The picker must be closed by hand here, because this custom button does
                        // not close it.
                        colorPicker.dismissDialog();
                    }
                });

                return true;
            }
        });

        Preference shareapp = findPreference(getActivity().getString(R.string.preferences_recommendapp_key));
        shareapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A plain-text share goes through a chooser, and then the settings activity is
                // finished.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject) + " " + getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + ": http://vendor.example/" + appid + "s");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharing_action)));
                getActivity().finish();
                return true;
            }
        });

        Preference rateapp = findPreference(getActivity().getString(R.string.preferences_rateapp_key));
        rateapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the store details page for the package built from appid.
                i.setData(Uri.parse("market://details?id=com.garsatro." + appid));
                startActivity(i);
                getActivity().finish();
                return true;
            }
        });

        Preference moreapps = findPreference(getActivity().getString(R.string.preferences_moreapps_key));
        moreapps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent im = new Intent(Intent.ACTION_VIEW);
                im.setData(Uri.parse("http://vendor.example/moreapps-" + appid + "s"));
                startActivity(im);
                getActivity().finish();
                return true;
            }
        });

        Preference feedback = findPreference(getActivity().getString(R.string.preferences_feedback_key));
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // feedback() starts the mail intent before finish() closes this activity.
                feedback();
                getActivity().finish();
                return true;
            }
        });

        final Preference notifications = findPreference(getActivity().getString(R.string.preferences_notifications_key));
        // The summary shows the saved "HH:mm" string, or "00:00" if no time has been saved yet.
        if (notificationsCheckBox) {
            notifications.setSummary(getResources().getString(R.string.active) + " " + prefs.getString("notificationTime", "00:00"));
        } else {
            notifications.setSummary(getResources().getString(R.string.inactive));
        }
        notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Reads the flag again when clicked, so the branch follows the value stored at
                // that moment.
                Boolean notificationsCheckBox = prefs.getBoolean(getActivity().getString(R.string.preferences_notifications_key), false);
                if (notificationsCheckBox) {
                    // The picker opens at the current time. hour and minute are overwritten here,
                    // and cancelling leaves them at that value.
                    Calendar c = Calendar.getInstance();
                    minute = c.get(Calendar.MINUTE);
                    hour = c.get(Calendar.HOUR_OF_DAY);

                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                            minute = minuteOfHour;
                            hour = hourOfDay;
                        }
                    }, hour, minute, false); // true = 24 hour time
                    // The dismiss listener runs both after a time is set and after a cancel.
                    // Either way it saves the time, updates the summary and schedules the alarm.
                    tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Zero-pads each part to two digits. For example, hour 9 and minute 5
                            // become "09:05".
                            String str_minute = "" + minute;
                            if (minute < 10) {
                                str_minute = "0" + minute;
                            }
                            String str_hour = "" + hour;
                            if (hour < 10) {
                                str_hour = "0" + hour;
                            }
                            notifications.setSummary(getResources().getString(R.string.active) + " " + str_hour + ":" + str_minute);
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = settings.edit();
                            // The same key is read for the summary when the screen is next built.
                            editor.putString("notificationTime", str_hour + ":" + str_minute);
                            editor.commit();
                            // If the sign list still holds the value "-1", the preference screen
                            // found by preferences_key is clicked before the alarm is set.
                            if (mySiginList.getValue().equals("-1")) {
                                preferenceScreen.performClick();
                            }
                            setAlarm();
                        }
                    });
                    tpd.show();
                } else {
                    // When the flag is off, the summary changes to inactive and both the pending
                    // alarm and the notification are removed.
                    notifications.setSummary(getResources().getString(R.string.inactive));
                    stopAlarm();
                }
                return true;
            }
        });
    }

    /**
     * Schedules a repeating RTC broadcast to AlarmReceiver at the stored hour and minute. RTC
     * alarms go off by wall-clock time but do not wake a sleeping device. The call must come after
     * hour and minute are set.
     */
    public void setAlarm() {
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
        // Request code 0 and this exact intent are what stopAlarm rebuilds. A matching
        // PendingIntent lets the cancel find this alarm.
        pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, 0);

        // Set the alarm to start at given time
        Calendar alarmStartTime = Calendar.getInstance();
        // Only hour and minute come from the picker; the date is today, or tomorrow once that
        // time has passed, and the second is kept from the current time.
        int second = alarmStartTime.get(Calendar.SECOND);
        alarmStartTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmStartTime.set(Calendar.MINUTE, minute);
        alarmStartTime.set(Calendar.SECOND, second);
        // If the time has already passed today, the first alarm moves to tomorrow. For example,
        // picking 08:00 at 09:30 first fires at 08:00 the next day.
        if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DATE, 1);

        // set alarm
        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), getInterval(), pendingIntent);
    }

    /**
     * Returns one day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which still fits in an
     * int.
     */
    private int getInterval() {
        int s = 1000;
        int min = s * 60;
        int h = min * 60;
        int d = h * 24;
        int repeatMS = d;
        return repeatMS;
    }

    /**
     * Rebuilds the same broadcast PendingIntent as setAlarm, so AlarmManager.cancel matches the
     * scheduled alarm.
     */
    public void stopAlarm() {
        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Builds a mail intent with the app name and version in the subject and starts it in this
     * fragment.
     */
    public void feedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getResources().getString(R.string.app_name) + " v" + getString(R.string.app_version));

        // Looks through the activities that can handle the intent. It picks one whose package name
        // ends in ".gm" or whose activity name contains the matched text. If more than one
        // matches, the last match is used. With no match, the intent is left for the system to
        // resolve.
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        ResolveInfo best = null;
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        if (best != null) intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onCreatePreferences, so changes made after the
        // fragment is gone do not reach it.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        try {
            // Only the language key triggers anything. Any exception, for example from a missing
            // activity, is caught and printed.
            if (key.equals(getActivity().getString(R.string.preferences_language_key))) {
                changeLang(getActivity());
                // The activity is recreated so its views reload with the locale set by changeLang.
                getActivity().recreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * change lang
     */
    public void changeLang(Context context) {
        // This uses the framework PreferenceManager instead of the support one. Both return the
        // default shared preferences.
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        String lang = String.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_language_key), res.getString(R.string.preferences_language_default)));
        // The value "xx" is replaced by the app_language string.
        if (lang.equals("xx")) {
            lang = context.getString(R.string.app_language);
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The language code is lower-cased into a Locale, and the resources' configuration is
        // updated in place. Only later resource lookups see the new language.
        conf.locale = new Locale(lang.toLowerCase());
        res.updateConfiguration(conf, dm);
        Log.d("tag", Locale.getDefault() + " language3 " + lang);
    }
}
