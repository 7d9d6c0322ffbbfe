/*
 * Home-screen widget that shows a horoscope snippet fetched over HTTP. For each widget id,
 * onUpdate calls updateAppWidget, which reloads preferences into static fields (context, manager,
 * widget id, sign, language, screen width) and starts a getDataAsyncTask. That task downloads an
 * "info::text" response in the background. On the main thread it then builds RemoteViews with a
 * tap action, background and icon, and advances periodID. Because most fields are static, tasks
 * for several widgets share the sign, texts and manager; only the widget id is captured per task.
 */
package com.garsatro.astrohoroscope.other;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "zodiacAPP";
    /**
     * Zero-based index into imageID; -1 is mapped to 0 before use.
     */
    public static int mySign = 1; // 0, 1, 2 etc...
    private static String lang;
    /**
     * Sent as "p" and included in the key; it cycles 1 through 6 after each update, so successive
     * updates request successive periods.
     */
    private static int periodID = 1;
    /**
     * onEnabled and each update measure the screen. It is sent as the "sw" query parameter.
     */
    private static int screeenWidth = -1;
    /**
     * Id of the widget most recently passed to updateAppWidget; each task copies it when
     * constructed.
     */
    private static int mappWidgetId;
    /**
     * Index into themeWidgetArray, so it must be in 0..9; the default is 1.
     */
    private int colorThemeID = 1;
    /**
     * A value of 1 replaces the theme background with the old-theme drawable.
     */
    private int oldThemeID = 0;
    private static AppWidgetManager mappWidgetManager;
    private static Context mcontext;
    private static String signInfo;
    private static String signText;
    // Integer to hold all the images
    private Integer[] imageID = {
            R.drawable.aries,
            R.drawable.taurus,
            R.drawable.gemini,
            R.drawable.cancer,
            R.drawable.leo,
            R.drawable.virgo,
            R.drawable.libra,
            R.drawable.scorpio,
            R.drawable.sagittarius,
            R.drawable.capricorn,
            R.drawable.aquarius,
            R.drawable.pisces
    };

    private Integer[] themeWidgetArray = {
            R.drawable.widget_background_red,
            R.drawable.widget_background_pink,
            R.drawable.widget_background_purple,
            R.drawable.widget_background_deep_purple,
            R.drawable.widget_background_indigo,
            R.drawable.widget_background_teal,
            R.drawable.widget_background_deep_orange,
            R.drawable.widget_background_brown,
            R.drawable.widget_background_grey,
            R.drawable.widget_background_blue_grey
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        mcontext = context;

        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Starts one download task per widget id.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

        SharedPreferences startprefs = PreferenceManager.getDefaultSharedPreferences(context);
        mcontext = context;
        Resources res = mcontext.getResources();
        // updateAppWidget reloads these preferences anyway, so these values matter only until the
        // first update.
        colorThemeID = startprefs.getInt(res.getString(R.string.preferences_colortheme_key), 1);
        mySign = Integer.valueOf(startprefs.getString(res.getString(R.string.preferences_mysign_key), res.getString(R.string.preferences_mysign_default)));

        try {
            DisplayMetrics displayMetrics = mcontext.getResources().getDisplayMetrics();
            // Width in density-independent pixels, e.g. 1080 px at density 3.0 gives 360.
            screeenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onEnabled");
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        mcontext = context;
        SharedPreferences startprefs = PreferenceManager.getDefaultSharedPreferences(mcontext);

        mappWidgetManager = appWidgetManager;
        mappWidgetId = appWidgetId;

        Resources res = mcontext.getResources();
        colorThemeID = startprefs.getInt(res.getString(R.string.preferences_colortheme_key), 1);
        oldThemeID = startprefs.getInt(res.getString(R.string.preferences_oldcolortheme_key), 0);

        mySign = Integer.valueOf(startprefs.getString(res.getString(R.string.preferences_mysign_key), res.getString(R.string.preferences_mysign_default)));

        lang = mcontext.getResources().getString(R.string.app_language);
        screeenWidth = (int) (res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density);

        Log.d("zodiacAPP", "updateAppWidget periodID=" + periodID);
        // The download runs off the main thread; the views are built later in onPostExecute.
        new getDataAsyncTask().execute();
    }

    private class getDataAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Captured at construction, so a later updateAppWidget call that changes mappWidgetId does
         * not redirect this task's result.
         */
        private final int appWidgetId = mappWidgetId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... aurl) {

            try {
                if (mySign == -1) {
                    mySign = 0;
                }
                // The server numbers signs from 1, so index 0 is sent as 1.
                int s = mySign + 1;

                // Hash of periodID and s concatenated as decimal text, e.g. period 1 and sign 3
                // give md5("13").
                String key = md5("" + periodID + s);
                // Milliseconds since the epoch, so each request URL is different.
                String unixtime = "" + System.currentTimeMillis();

                String geturl = "http://horoscope-api.example/horoscope_widget.php?p=" + periodID + "&s=" + s + "&lang=" + lang + "&key=" + key + "&sw=" + screeenWidth + "&time=" + unixtime + "&w=2";
                Log.d("zodiacAPP", "" + geturl);

                URL url = new URL(geturl);
                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int current = 0;
                byte[] data = new byte[50];

                // Copies the response in chunks of up to 50 bytes until read returns -1 at end of
                // stream.
                while ((current = bis.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, current);
                }
                bis.close();

                // Decoded with the platform default charset.
                String temData = new String(buffer.toByteArray());

                String delimiter = "::";

                String[] temp;
                temp = temData.split(delimiter);

                // The response is split on "::". A body without the separator throws at temp[1];
                // the catch below only logs, leaving signInfo and signText unchanged (null before
                // the first success), and onPostExecute still runs.
                signText = temp[1];
                signInfo = temp[0];

            } catch (Exception e) {
                Log.e(TAG, "Error run updateGUI 2 " + e.toString());
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            if (mySign == -1) {
                mySign = 0;
            }

            // Cycles 1, 2, ..., 6, then back to 1.
            if (periodID == 6) {
                periodID = 1;
            } else {
                periodID++;
            }

            Intent myIntent = new Intent(mcontext, HoroscopeDetailsActivity.class);

            Bundle b = new Bundle();
            b.putInt("signID", mySign); // 0,1,2,3...
            b.putBoolean("isMainActivityActive", false);
            myIntent.putExtras(b);

            // Using the widget id as request code gives each widget its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mcontext, appWidgetId,
                    myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the layout for the App Widget and attach an on-click listener
            RemoteViews views = new RemoteViews(mcontext.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);

            views.setTextViewText(R.id.signInfoWidget, signInfo);
            views.setTextViewText(R.id.signTextWidget, signText);

            // Throws if colorThemeID is outside 0..9.
            views.setInt(R.id.widgetLayout, "setBackgroundResource", themeWidgetArray[colorThemeID]);

            // mySign must be in 0..11 to index imageID.
            views.setImageViewResource(R.id.signIconWidget, imageID[mySign]);

            // Applied after the theme, so the old-theme background wins.
            if (oldThemeID == 1)
                views.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_background_old_theme);

            // Tell the AppWidgetManager to perform an update on the current app widget
            mappWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    // Request key sent with the widget query
    public static String md5(final String s) throws NoSuchAlgorithmException {
        final String MD5 = "MD5";
        String tem = null;

        // A null input returns null instead of a hash.
        if (s != null) {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            // Bytes come from the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            tem = new BigInteger(1, messageDigest).toString(16);

            // BigInteger.toString drops leading zeros, so the string is padded to the full 32 hex
            // digits of an MD5 digest.
            while (tem.length() < 32) { //zero pad it
                tem = "0" + tem;
            }
        }

        return tem;
    }
}
