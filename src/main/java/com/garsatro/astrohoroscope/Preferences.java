/*
 * Shows the settings screen loaded from XML and attaches a click handler to its entries that opens
 * other screens, sends share, rate and feedback intents, or manages a daily notification alarm.
 * The notifications entry reads its stored flag; when set, a time picker writes into the shared
 * hour and minute fields, and on dismiss the time is saved as "HH:MM", the sign list is opened if
 * no sign is set, and setAlarm schedules a repeating broadcast. When the flag is clear, stopAlarm
 * cancels that same broadcast. The activity listens for shared preference changes from onCreate
 * until onDestroy and restarts through SettingsActivity when the language changes.
 */
package com.garsatro.astrohoroscope;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.TimePicker;
import com.garsatro.astrohoroscope.activity.SettingsActivity;
import com.garsatro.astrohoroscope.other.AlarmReceiver;

import java.util.Calendar;
import java.util.List;

public class Preferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	private String appid = "astrohoroscope";
	/**
	 * Holds the adapter position of the mysign entry, found by the loop in onCreate; if that entry
	 * is not in the root adapter the loop leaves it equal to the item count.
	 */
	private int itemNumber = 0; // notifications automatically sets my sign if
								// it is not set and saves its number here

	int minute;
	/**
	 * Shared between the time picker callbacks and setAlarm; before the picker opens, both are
	 * overwritten with the current time, so the defaults of 10 and 0 are only starting values.
	 */
	int hour = 10;

	/**
	 * Set by setAlarm each time it runs; stopAlarm builds its own local objects and does not use
	 * these fields.
	 */
	public AlarmManager alarmManager;
	Intent alarmIntent;
	PendingIntent pendingIntent;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		final ListPreference languageList = (ListPreference) (getPreferenceScreen()
				.findPreference(getString(R.string.preferences_language_key)));
		// A stored value of "xx" is replaced with the app_language resource, so the list shows a
		// real selection instead of that value.
		if (languageList.getValue().equals("xx")) {
			languageList.setValue(getResources().getString(
					R.string.app_language)); // set interface language of this
												// app
		}

		// find out about notifications checkbox
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Read only once here, to choose the first summary text; the click handler reads the flag
		// again.
		Boolean notificationsCheckBox = prefs.getBoolean(
				getString(R.string.preferences_notifications_key), false);

		// find the root list and the "mysign" item
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.preferences_key));
		ListAdapter listAdapter = preferenceScreen.getRootAdapter();
		final ListPreference mySiginList = (ListPreference) (getPreferenceScreen()
				.findPreference(getString(R.string.preferences_mysign_key)));
		// The loop below stops at the first adapter item equal to the mysign preference, so
		// itemNumber is that item's index.
		int itemsCount = listAdapter.getCount();

		// set "mysign" item number
		for (itemNumber = 0; itemNumber < itemsCount; itemNumber++) {
			if (listAdapter.getItem(itemNumber).equals(mySiginList)) {
				break;
			}
		}

		Preference allsigns = findPreference(getString(R.string.preferences_allsigns_key));
		allsigns.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(getApplicationContext(),
						Main.class);
				// CLEAR_TOP reuses a Main instance already in the task and removes the activities
				// above it; this screen then finishes itself.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				finish();
				return true;
			}
		});

		// register this as a listener so we can check if its preferences were
		// changed
		SharedPreferences startprefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Paired with the unregister call in onDestroy, so changes are reported only while this
		// activity exists.
		startprefs.registerOnSharedPreferenceChangeListener(this);

		Preference compatibility = findPreference(getString(R.string.preferences_compatibility_key));
		compatibility
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent myIntent = new Intent(Preferences.this,
								SignCompatibility.class);
						Bundle b = new Bundle();
						b.putInt("signID1", -1);
						b.putInt("signID2", -1);
						myIntent.putExtras(b);
						startActivityForResult(myIntent, 1);
						finish();
						return true;
					}
				});

		Preference chinese = findPreference(getString(R.string.preferences_chinese_key));
		chinese.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent chineseActivity = new Intent(Preferences.this,
						ChineseSigns.class);
				startActivity(chineseActivity);
				finish();
				return true;
			}
		});

		Preference shareapp = findPreference(getString(R.string.preferences_recommendapp_key));
		shareapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.share_subject) + " "
								+ getResources().getString(R.string.app_name));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_text)
								+ ": " + "http://apps.example/" + appid + "s");
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharing_action)));
				finish();
				return true;
			}
		});

		Preference rateapp = findPreference(getString(R.string.preferences_rateapp_key));
		rateapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Type 1 shows only the rate-now and not-now buttons; the don't-remind button is
				// added only for type 2.
				showRateDialog(1, Preferences.this);
				return true;
			}
		});

		Preference moreapps = findPreference(getString(R.string.preferences_moreapps_key));
		moreapps.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent im = new Intent("android.intent.action.VIEW");
				im.setData(Uri.parse("http://apps.example/moreapps-" + appid + "s"));
				startActivity(im);
				finish();
				return true;
			}
		});

		Preference feedback = findPreference(getString(R.string.preferences_feedback_key));
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				feedback();
				finish();
				return true;
			}
		});

		Preference about = findPreference(getString(R.string.preferences_about_key));
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Unlike most other entries, the about dialog leaves this activity open.
				MyDialog myDialog = new MyDialog(Preferences.this, "about", "",
						"", "", "", 0);
				myDialog.show();
				return true;
			}
		});

		final Preference notifications = findPreference(getString(R.string.preferences_notifications_key));
		// The summary shows the saved time, or "00:00" if no time has been stored yet.
		if (notificationsCheckBox) {
			notifications.setSummary(getResources()
					.getString(R.string.active)
					+ " "
					+ prefs.getString("notificationTime", "00:00"));
		} else {
			notifications.setSummary(getResources()
					.getString(R.string.inactive));
		}
		notifications
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// find out about notification checkbox
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						// Read again at click time, because the stored flag may have changed since
						// onCreate.
						Boolean notificationsCheckBox = prefs
								.getBoolean(
										getString(R.string.preferences_notifications_key),
										false);

						// show a time picker for the notification time if
						// notifications are enabled
						if (notificationsCheckBox) {
							Calendar c = Calendar.getInstance();

							// The picker starts at the current time; if it is dismissed without a
							// time being set, these current values are what get saved and
							// scheduled.
							minute = c.get(Calendar.MINUTE);
							hour = c.get(Calendar.HOUR_OF_DAY);

							// The final false argument selects 12-hour display; onTimeSet still
							// receives the hour as 0 to 23.
							TimePickerDialog tpd = new TimePickerDialog(
									Preferences.this,
									new TimePickerDialog.OnTimeSetListener() {
										// called when a time is set
										@Override
										public void onTimeSet(TimePicker view,
												int selectedHour,
												int selectedMinute) {
											minute = selectedMinute;
											hour = selectedHour;
										}
									}, hour, minute, false);
							// The dismiss listener runs however the dialog closes, so cancelling
							// the picker also saves a time and sets the alarm.
							tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {

									// Pads each part to two digits: hour 9 and minute 5 become
									// "09:05".
									String str_minute = "" + minute;
									if (minute < 10) {
										str_minute = "0" + minute;
									}

									String str_hour = "" + hour;
									if (hour < 10) {
										str_hour = "0" + hour;
									}
									notifications.setSummary(getResources().getString(R.string.active) + " "
											+ str_hour + ":" + str_minute);

									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("notificationTime",
											str_hour + ":" + str_minute);
									editor.commit();

									// A sign value of "-1" makes this open the mysign list at its
									// stored position, so the user is asked to pick a sign.
									if (mySiginList.getValue().equals("-1")) {
										preferenceScreen.onItemClick(null, null,
												itemNumber, 0);
									}

									setAlarm();
								}
							});
							tpd.show();
						} else {
							notifications.setSummary(getResources().getString(
									R.string.inactive));
							stopAlarm();
						}
						return true;
					}
				});
	}

	public void setAlarm() {
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmIntent = new Intent(this, AlarmReceiver.class);
		// Request code 0 and an intent for the same receiver let stopAlarm build a matching
		// PendingIntent later and cancel this one.
		pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

		Calendar alarmStartTime = Calendar.getInstance();

		// Keeps the current second. If the chosen time has passed, the alarm starts
		// at that time tomorrow, then every day after.
		int second = alarmStartTime.get(Calendar.SECOND);
		alarmStartTime.set(Calendar.HOUR_OF_DAY, hour);
		alarmStartTime.set(Calendar.MINUTE, minute);
		alarmStartTime.set(Calendar.SECOND, second);
		// Example: at 15:30:20 with 10:00 chosen, the start becomes 10:00:20 today, which has
		// passed, so it moves to 10:00:20 tomorrow.
		if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DATE, 1);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				alarmStartTime.getTimeInMillis(), getInterval(),
				pendingIntent);
	}

	private int getInterval() { // returns one day
		// 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int.
		int repeatMS = (24 * 3600 * 1000); // 24 hours or 1 day
		return repeatMS;
	}

	public void stopAlarm() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The PendingIntent matches the one from setAlarm, same receiver and request code 0, so
		// this cancels the repeating alarm.
		alarmManager.cancel(sender);
	}

	public void showRateDialog(int type, Context context) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage(getResources().getString(R.string.rate_msg));
		// Back and outside taps cannot close the dialog, so it closes only through one of its
		// buttons.
		alt_bld.setCancelable(false);

		alt_bld.setPositiveButton(getResources().getString(R.string.rate_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor editor = settings.edit();
						// Rating now stores false under showRateDialogOnStart, the same key the
						// don't-remind button writes.
						editor.putBoolean("showRateDialogOnStart", false);
						editor.commit();

						dialog.cancel();

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=com.garsatro."
								+ appid));
						startActivity(i);
					}
				});

		alt_bld.setNeutralButton(
				getResources().getString(R.string.not_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		if (type == 2) {
			alt_bld.setNegativeButton(
					getResources().getString(R.string.dont_remind_me),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("showRateDialogOnStart", false);
							editor.commit();
							dialog.cancel();
						}
					});
		}
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getResources().getString(R.string.support) + " "
				+ getResources().getString(R.string.app_name));
		alert.show();
	}

	public void feedback() {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@apps.example" });
		intent.putExtra(
				Intent.EXTRA_SUBJECT,
				"Feedback " + getResources().getString(R.string.app_name)
						+ " v" + getString(R.string.app_version));

		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> matches = pm
				.queryIntentActivities(intent, 0);
		ResolveInfo best = null;
		// Of all activities that can handle the send intent, the last one whose package ends in
		// ".gm" or whose class name contains "gmail" is kept.
		for (final ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm")
					|| info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		// A match makes the intent explicit; with no match it stays implicit, so the system picks
		// a handler or shows a chooser.
		if (best != null)
			intent.setClassName(best.activityInfo.packageName,
					best.activityInfo.name);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener registered in onCreate, so no language restart is triggered after
		// this activity is gone.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only a language change matters here; the activity finishes and opens SettingsActivity so
		// the screen is rebuilt in the new language.
		if (key.equals(getString(R.string.preferences_language_key))) { // if
																		// interface
																		// language
																		// has
																		// changed
			Intent settingsActivity = new Intent(Preferences.this,
					SettingsActivity.class);
			finish();
			startActivity(settingsActivity);
		}
	}
}
