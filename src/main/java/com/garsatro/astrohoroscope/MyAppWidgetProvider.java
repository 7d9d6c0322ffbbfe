/*
 * Keeps a home-screen widget showing a horoscope snippet for the sign chosen in preferences,
 * fetched over HTTP and drawn through RemoteViews. The host calls onUpdate, which passes each
 * widget id to updateAppWidget. That method loads the theme, sign, language and screen width into
 * static fields and starts one getDataAsyncTask. The task downloads and splits the text off the
 * main thread, then in onPostExecute advances periodID, picks the icon set and pushes the views to
 * the stored AppWidgetManager. All state is static, so every widget of this provider shares sign,
 * theme, texts and the period counter.
 */
package com.garsatro.astrohoroscope;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.util.ByteArrayBuffer;

public class MyAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "horoscopeAPP";
    /**
     * Context, manager and id saved by the latest updateAppWidget call and read later by the task;
     * each call overwrites them.
     */
    private static Context mcontext;
    private static AppWidgetManager mappWidgetManager;
    private static int mappWidgetId;
    /**
     * Header and body of the last successful download, the parts before and after "::"; a failed
     * download leaves the previous values in place.
     */
    private static String signInfo;
    private static String signText;
    /**
     * Six-digit hex colour without the leading '#'. onPostExecute adds the '#' for
     * Color.parseColor and compares this value against three fixed strings to choose an icon set.
     */
    public static String colorTheme = "57f4c6";
    /**
     * Zero-based sign index into the icon arrays; the server receives it plus one, and -1 is
     * treated as 0.
     */
    public static int mySign = 1;
    /**
     * Cycles through 1 to 6; each finished task advances it, so the next request asks for the next
     * period.
     */
    private static int periodID = 1;
    private static String lang;
    /**
     * Screen width in dp, sent as sw; onEnabled and each update compute it.
     */
    private static int screeenWidth = -1;

    /**
     * Each array holds twelve icons in the same sign order, so one index picks the same sign in
     * any colour.
     */
    public static Integer[] imageIDgreen = {R.drawable.aries_green, R.drawable.taurus_green, R.drawable.gemini_green, R.drawable.cancer_green, R.drawable.leo_green, R.drawable.virgo_green, R.drawable.libra_green, R.drawable.scorpio_green, R.drawable.sagittarius_green, R.drawable.capricorn_green, R.drawable.aquarius_green, R.drawable.pisces_green};
    public static Integer[] imageIDred = {R.drawable.aries_red, R.drawable.taurus_red, R.drawable.gemini_red, R.drawable.cancer_red, R.drawable.leo_red, R.drawable.virgo_red, R.drawable.libra_red, R.drawable.scorpio_red, R.drawable.sagittarius_red, R.drawable.capricorn_red, R.drawable.aquarius_red, R.drawable.pisces_red};
    public static Integer[] imageIDblue = {R.drawable.aries_blue, R.drawable.taurus_blue, R.drawable.gemini_blue, R.drawable.cancer_blue, R.drawable.leo_blue, R.drawable.virgo_blue, R.drawable.libra_blue, R.drawable.scorpio_blue, R.drawable.sagittarius_blue, R.drawable.capricorn_blue, R.drawable.aquarius_blue, R.drawable.pisces_blue};
    public static Integer[] imageIDyellow = {R.drawable.aries_yellow, R.drawable.taurus_yellow, R.drawable.gemini_yellow, R.drawable.cancer_yellow, R.drawable.leo_yellow, R.drawable.virgo_yellow, R.drawable.libra_yellow, R.drawable.scorpio_yellow, R.drawable.sagittarius_yellow, R.drawable.capricorn_yellow, R.drawable.aquarius_yellow, R.drawable.pisces_yellow};
    /**
     * Icon set in use, reassigned from colorTheme in every onPostExecute.
     */
    public static Integer[] imageID = imageIDgreen;

    /**
     * Called by the widget host; every id gets its own updateAppWidget call and its own background
     * task.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mcontext = context;
        // update each of the widgets
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; ++i) {
            final int appWidgetId = appWidgetIds[i];
            // Update the widget
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Runs when the first instance is placed and loads theme and sign early; Integer.valueOf
     * throws NumberFormatException if the stored sign is not numeric.
     */
    @Override
    public void onEnabled(Context context) {
        final SharedPreferences startprefs = PreferenceManager.getDefaultSharedPreferences(context);
        mcontext = context;
        Resources res = mcontext.getResources();
        colorTheme = startprefs.getString(res.getString(R.string.preferences_colortheme_key), res.getString(R.string.preferences_colortheme_default));
        mySign = Integer.valueOf(startprefs.getString(res.getString(R.string.preferences_mysign_key), res.getString(R.string.preferences_mysign_default)));
        try {
            DisplayMetrics displayMetrics = mcontext.getResources().getDisplayMetrics();
            // Pixels divided by density gives dp, truncated by the cast; for example 1080 px at
            // density 2.625 gives 411.
            screeenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onEnabled");
    }


    /**
     * Rereads preferences on every call, so a changed theme or sign shows on the next update. It
     * stores this widget's manager and id before creating the task, because the task copies the id
     * when it is constructed.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        mcontext = context;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
        mappWidgetManager = appWidgetManager;
        mappWidgetId = appWidgetId;
        Resources res = mcontext.getResources();
        colorTheme = prefs.getString(res.getString(R.string.preferences_colortheme_key), res.getString(R.string.preferences_colortheme_default));
        mySign = Integer.valueOf(prefs.getString(res.getString(R.string.preferences_mysign_key), res.getString(R.string.preferences_mysign_default)));
        lang = mcontext.getResources().getString(R.string.app_language);
        // Recomputed here because onEnabled runs only once, so sw follows the current display
        // metrics.
        screeenWidth = (int) (res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density);
        Log.d(TAG, "updateAppWidget periodID=" + periodID);
        new getDataAsyncTask().execute();
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * for null input. BigInteger drops leading zeros, so the loop pads back to 32 characters; a
     * digest starting with byte 0x0a would otherwise give 31.
     */
    public static String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest digest;
        if (s != null) { // Вроде как вернет null hash если передать null строку
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            s = new BigInteger(1, digest.digest()).toString(16);
            while (s.length() < 32) s = "0" + s;
        }
        return s;
    }

    /**
     * One fetch-and-draw pass for one widget id: network work in doInBackground, view updates in
     * onPostExecute on the main thread.
     */
    private class getDataAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Copied when the task is created, so later updateAppWidget calls that overwrite
         * mappWidgetId do not redirect this task's result.
         */
        private final int appWidgetId = mappWidgetId;

        protected void onPreExecute() {
        }

        protected String doInBackground(final String... aurl) {
            try {
                if (mySign == -1) mySign = 0;
                // Server sign numbers start at 1: index 0 is sent as s=1.
                int s = mySign + 1;
                // Key is the MD5 of period and sign written back to back; for example periodID 2
                // and s 5 hash the string "25".
                String key = md5("" + periodID + s);
                // Current time in milliseconds, so the URL changes on every request.
                String unixtime = System.currentTimeMillis() + "";
                String geturl = "http://horoscope.example/horoscope_widget.php?p=" + periodID + "&s=" + s + "&lang=" + lang + "&key=" + key + "&sw=" + screeenWidth + "&time=" + unixtime + "&w=2";
                Log.d(TAG, "" + geturl);
                URL updateURL = new URL(geturl);
                URLConnection conn = updateURL.openConnection();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                // Copies the stream one byte at a time into the growable buffer until read returns
                // -1 at end of stream.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                bis.close();
                String data = new String(baf.toByteArray());
                final String delimiter = "::";
                // The reply needs at least one "::". With none, temp[1] throws
                // ArrayIndexOutOfBoundsException before either field is assigned, so both keep
                // their old values.
                String[] temp = data.split(delimiter);
                signText = temp[1];
                signInfo = temp[0];
            } catch (Exception e) {
                Log.e(TAG, "Error run updateGUI 2 " + e.toString());
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, whether or not the fetch succeeded.
         */
        protected void onPostExecute(String unused) {
            if (mySign == -1) mySign = 0;
            // 6 wraps back to 1, so periods are requested as 1, 2, …, 6, 1.
            if(periodID==6) periodID=1;
            else periodID++;
            // The matches are case-sensitive; any other value, including the same colour in
            // different case, falls back to green.
            if (colorTheme.equals("ff3c71")) imageID = imageIDred;
            else if (colorTheme.equals("6699ff")) imageID = imageIDblue;
            else if (colorTheme.equals("FFFF00")) imageID = imageIDyellow;
            else imageID = imageIDgreen;

            Intent myIntent = new Intent(mcontext, ShowHoroscope.class );
            Bundle b = new Bundle();
            // The sign goes to ShowHoroscope zero-based, unlike the one-based value sent to the
            // server.
            b.putInt("signID", mySign);
            b.putBoolean("isMainActive", false);
            myIntent.putExtras(b);

            // Using the widget id as request code keeps one PendingIntent per widget, and
            // FLAG_UPDATE_CURRENT replaces its extras with the current sign.
            PendingIntent pendingIntent = PendingIntent.getActivity(mcontext,appWidgetId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(mcontext.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widgetLayout,pendingIntent);
            views.setTextViewText(R.id.signInfoWidget, signInfo);
            views.setTextViewText(R.id.signTextWidget, signText);
            // Color.parseColor throws IllegalArgumentException if colorTheme is not a valid hex
            // colour.
            views.setTextColor(R.id.signTextWidget, Color.parseColor("#" + colorTheme));
            // mySign must be 0 to 11 here; -1 was already mapped to 0.
            views.setImageViewResource(R.id.signIconWidget, imageID[mySign]);

            // Instruct the widget manager to update the widget
            mappWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
