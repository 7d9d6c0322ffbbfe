/*
 * On first start, where the stored start counter is 0, sets a larger font-size preference on large
 * or extra-large screens. On every configuration change it reapplies the language chosen in
 * preferences to the resources.
 */
package com.garsatro.astrohoroscope.other;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garsatro.astrohoroscope.R;

import java.util.Locale;

public class MyApplication extends Application {

    private int startAppCounter;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Forces the AsyncTask class to load at startup; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            startAppCounter = settings.getInt("numStartsApp", 0);

            SharedPreferences.Editor editor = settings.edit();

            // The counter comes from "numStartsApp" with a default of 0, so the font size is set
            // only while that value is 0.
            if (startAppCounter == 0) {
                if (isTablet()) {
                    editor.putString(getString(R.string.preferences_fontsize_key), "18");
                }
            }
            // commit writes synchronously, even when nothing was put.
            editor.commit();

            Log.d("TAG", "startAppCounter: " + startAppCounter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLang(this);
    }

    public void changeLang(Context context) {
        SharedPreferences chooseLangSP = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();

        String lang = String.valueOf(chooseLangSP.getString(res.getString(R.string.preferences_language_key), res.getString(R.string.preferences_language_default)));

        // "xx" means follow the app_language resource instead of a chosen language.
        if (lang.equals("xx"))
            lang = context.getString(R.string.app_language);

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Replaces the locale on the shared Configuration object and pushes it to the resources.
        conf.locale = new Locale(lang.toLowerCase());
        res.updateConfiguration(conf, dm);

        Log.d("tag", Locale.getDefault() + " language0 " + lang);
    }

    public boolean isTablet(){

        int screenLayout = getResources().getConfiguration().screenLayout;
        // The mask isolates the screen-size bits; only the large and extra-large sizes count as a
        // tablet.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
