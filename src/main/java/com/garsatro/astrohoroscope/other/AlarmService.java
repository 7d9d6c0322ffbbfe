/*
 * Posts a reminder notification only when the stored "lastReadingHoroscope" value differs from a
 * day string built from today's calendar fields, then stops the service. The title combines either
 * the chosen sign's name or a generic heading with a date written in the app language. A tap opens
 * the details screen for the chosen sign, or the main screen when no sign is set. The chosen sign
 * is kept in the static mySign field.
 */
package com.garsatro.astrohoroscope.other;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmService extends Service {

    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 12593246;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    /**
     * Zero-based index into zodiacName; -1 means no sign has been chosen.
     */
    public static int mySign = -1;
    public String[] zodiacName;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start requests.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Context context = getApplicationContext();

        zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the first month appears as 0 in this day string.
        String NowDateOfReading = c.get(Calendar.DAY_OF_MONTH)
                + "." + c.get(Calendar.MONTH)
                + "." + c.get(Calendar.YEAR);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The default "x" never matches a day string, so a missing value always leads to a
        // notification.
        String dateOfReading = settings.getString("lastReadingHoroscope", "x");

        String lang = context.getResources().getString(R.string.app_language);

        if (!NowDateOfReading.equals(dateOfReading)) {
            // Integer.valueOf throws NumberFormatException if the stored value is not numeric.
            mySign = Integer.valueOf(settings.getString(getString(R.string.preferences_mysign_key), getString(R.string.preferences_mysign_default)));


            Date date = new Date();
            String day = (String) DateFormat.format("dd", date); // 20
            String year = (String) DateFormat.format("yyyy", date); // 2013
            // Short month name in the app's language; dots are removed and the first letter is
            // capitalised, so the name must not be empty.
            String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, new Locale(lang));
            month = month.replace(".", "");
            month = Character.toUpperCase(month.charAt(0)) + month.substring(1);

            String fortime;
            // English puts the month first ("Mar 05, " plus year); other languages put the day
            // first ("05 Mar, " plus year).
            if (lang.equals("en"))
                fortime = month + " " + day + ", " + year;
            else
                fortime = day + " " + month + ", " + year;


            Intent myIntent;
            String title;
            if (mySign != -1) {
                myIntent = new Intent(context, HoroscopeDetailsActivity.class);
                Bundle b = new Bundle();
                b.putInt("signID", mySign);
                b.putBoolean("isMainActivityActive", false);
                myIntent.putExtras(b);
                // mySign must be a valid index into the sign names array.
                title = zodiacName[mySign] + ", " + fortime;
            } else {
                myIntent = new Intent(context, MainActivity.class);
                Bundle b = new Bundle();
                b.putInt("activePageID", -1);
                myIntent.putExtras(b);
                title = getResources().getString(R.string.horoscope) + ", " + fortime;
            }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // NEW_TASK is needed to start an activity from a service context. FLAG_UPDATE_CURRENT
            // with request code 0 replaces the extras of an existing intent, so a tap uses the
            // latest sign.
            pendingIntent = PendingIntent.getActivity(context, 0, myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(title);
            builder.setContentText(context.getResources().getString(R.string.notification_msg));
            builder.setSmallIcon(getNotificationIcon());
            builder.setContentIntent(pendingIntent);
            // The notification is dismissed when tapped.
            builder.setAutoCancel(true);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        // Stops the service only if no newer start request has arrived.
        stopSelf(startId);
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white icon; older versions get the full-colour app icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification_white : R.drawable.app_icon_128x128;
    }

}
