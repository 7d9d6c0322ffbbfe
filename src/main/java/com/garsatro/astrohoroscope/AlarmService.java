/*
 * Posts a reminder notification when the date saved under "lastReadingHoroscope" differs from
 * today's date, then stops the service. It reads the chosen sign index from default shared
 * preferences and builds a title from a localized date. Tapping the notification opens
 * ShowHoroscope for that sign, or Main when the index is -1. The index is also kept in the static
 * mySign.
 */
package com.garsatro.astrohoroscope;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmService extends Service {
	private static final int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	public static int mySign=-1;

	public String[] zodiacName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		Context context = getApplicationContext();
		Intent myIntent;

		zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based (January is 0), so this string only matches a stored value
		// built the same way.
		String NowDateOfReading = calendar.get(Calendar.DAY_OF_MONTH)+"."+calendar.get(Calendar.MONTH)+"."+calendar.get(Calendar.YEAR);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The default "x" can never equal a date string, so when nothing is stored yet the
		// notification is posted.
		String dateOfReading=settings.getString("lastReadingHoroscope", "x");

		String lang = context.getResources().getString(R.string.app_language);
		// Notify only if the horoscope has not been read today
		if(!NowDateOfReading.equals(dateOfReading)){

			// The sign is kept as a string preference and parsed here, and a non-numeric value
			// makes Integer.valueOf throw NumberFormatException.
			mySign = Integer.valueOf(settings.getString(getString(R.string.preferences_mysign_key), getString(R.string.preferences_mysign_default)));
			Date date = new Date();

			String day = (String) DateFormat.format("dd", date);
			String year = (String) DateFormat.format("yyyy", date);

			String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, new Locale(lang));
			// Some locales abbreviate months with a trailing period, so the period is removed and
			// the first letter is upper-cased.
			month = month.replace(".","");
			month = Character.toUpperCase(month.charAt(0))+month.substring(1);

			String fortime;

			// English puts the month first, and other languages put the day first.
			if(lang.equals("en"))
				fortime = month+" "+day+", "+year;
			else
				fortime = day+" "+month+", "+year;

			String title;
			if(mySign!=-1){
				myIntent = new Intent(context, ShowHoroscope.class);
				Bundle bundle=new Bundle();
				bundle.putInt("signID", mySign);
				bundle.putBoolean("isMainActive", false);
				myIntent.putExtras(bundle); 

				// mySign indexes the sign-name array, so it must lie within its entries.
				title = zodiacName[mySign]+", "+fortime;
			}
			else{
				myIntent = new Intent(this, Main.class);
				title = getResources().getString(R.string.horoscope)+", "+fortime;
			}
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
			// code 0, so a tap opens the current sign.
			pendingIntent = PendingIntent.getActivity(context, 0, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(title);
			builder.setContentText(getResources().getString(R.string.notification_msg));
			builder.setSmallIcon(R.drawable.icon);
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(true);

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);			
			// The fixed id makes each new notification replace the previous one rather than stack.
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		// stopSelf(startId) stops the service only if no newer start request has arrived since.
		stopSelf(startId);
	}
}
