/*
 * Shows the twelve zodiac signs as a themed image grid and serves as the app's launcher screen.
 * Tapping a cell opens ShowHoroscope for that index. The "calculate sign" text opens a date
 * picker; getSign maps the chosen date to a sign index, which is announced in a toast and
 * highlighted in the grid. setValues reads font size, color theme and language from the default
 * shared preferences at start and again on every preference change, swapping the shared icon
 * arrays and colorID. The adapter, settings icon and options menu read those the next time they
 * are drawn. The options menu routes to other screens, the rate dialog, and share and feedback
 * intents.
 */
package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garsatro.astrohoroscope.activity.SettingsActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Main extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "HoroscopeAPP";
	private String appid = "astrohoroscope";
	/**
	 * Grid index of the cell highlighted by the date picker; it starts at 0, so the first pick
	 * clears cell 0's background before highlighting the new cell.
	 */
	private int prevSignID = 0;
	/**
	 * Theme color as six hex digits without the leading '#', which is prepended wherever it is
	 * parsed; setValues overwrites it from preferences.
	 */
	public String colorTheme = "57f4c6";
	public int fontSize = 16;
	public int mySign = -1;
	/**
	 * Index into settingsIconID: 0 green, 1 red, 2 blue, 3 yellow; setValues keeps it in step with
	 * menuIconID and imageID.
	 */
	public int colorID = 0;
	/**
	 * Each menu icon array is ordered to match positions 0 to 5 of the inflated main menu, which
	 * changeMenuTheme sets by index.
	 */
	public Integer[] menuIconIDgreen = { R.drawable.ic_menu_love_green,
			R.drawable.ic_menu_chinese_green, R.drawable.ic_menu_share_green,
			R.drawable.ic_menu_rate_green, R.drawable.ic_menu_moreapp_green,
			R.drawable.ic_menu_options_green };
	public Integer[] menuIconIDred = { R.drawable.ic_menu_love_red,
			R.drawable.ic_menu_chinese_red, R.drawable.ic_menu_share_red,
			R.drawable.ic_menu_rate_red, R.drawable.ic_menu_moreapp_red,
			R.drawable.ic_menu_options_red };
	public Integer[] menuIconIDblue = { R.drawable.ic_menu_love_blue,
			R.drawable.ic_menu_chinese_blue, R.drawable.ic_menu_share_blue,
			R.drawable.ic_menu_rate_blue, R.drawable.ic_menu_moreapp_blue,
			R.drawable.ic_menu_options_blue };
	public Integer[] menuIconIDyellow = { R.drawable.ic_menu_love_yellow,
			R.drawable.ic_menu_chinese_yellow, R.drawable.ic_menu_share_yellow,
			R.drawable.ic_menu_rate_yellow, R.drawable.ic_menu_moreapp_yellow,
			R.drawable.ic_menu_options_yellow };
	/**
	 * Points at one of the four menu icon arrays; when the theme changes it is reassigned, not
	 * copied.
	 */
	public Integer[] menuIconID = menuIconIDgreen;
	/**
	 * Sign images run in the same order as getSign labels, so a grid position, a getSign result
	 * and the signID passed to ShowHoroscope all use one index.
	 */
	public Integer[] imageIDgreen = { R.drawable.aries_green,
			R.drawable.taurus_green, R.drawable.gemini_green,
			R.drawable.cancer_green, R.drawable.leo_green,
			R.drawable.virgo_green, R.drawable.libra_green,
			R.drawable.scorpio_green, R.drawable.sagittarius_green,
			R.drawable.capricorn_green, R.drawable.aquarius_green,
			R.drawable.pisces_green };
	public Integer[] imageIDred = { R.drawable.aries_red, R.drawable.taurus_red,
			R.drawable.gemini_red, R.drawable.cancer_red, R.drawable.leo_red,
			R.drawable.virgo_red, R.drawable.libra_red, R.drawable.scorpio_red,
			R.drawable.sagittarius_red, R.drawable.capricorn_red,
			R.drawable.aquarius_red, R.drawable.pisces_red };
	public Integer[] imageIDblue = { R.drawable.aries_blue,
			R.drawable.taurus_blue, R.drawable.gemini_blue,
			R.drawable.cancer_blue, R.drawable.leo_blue,
			R.drawable.virgo_blue, R.drawable.libra_blue,
			R.drawable.scorpio_blue, R.drawable.sagittarius_blue,
			R.drawable.capricorn_blue, R.drawable.aquarius_blue,
			R.drawable.pisces_blue };
	public Integer[] imageIDyellow = { R.drawable.aries_yellow,
			R.drawable.taurus_yellow, R.drawable.gemini_yellow,
			R.drawable.cancer_yellow, R.drawable.leo_yellow,
			R.drawable.virgo_yellow, R.drawable.libra_yellow,
			R.drawable.scorpio_yellow, R.drawable.sagittarius_yellow,
			R.drawable.capricorn_yellow, R.drawable.aquarius_yellow,
			R.drawable.pisces_yellow };
	/**
	 * Localized sign names, loaded from the same resource array as the my-sign preference entries;
	 * they are reloaded after a language change so grid labels follow the new locale.
	 */
	public String[] zodiacName;
	public Integer[] imageID = imageIDgreen;
	public Integer[] settingsIconID = { R.drawable.icon_settings_green,
			R.drawable.icon_settings_red, R.drawable.icon_settings_blue,
			R.drawable.icon_settings_yellow };
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	private TextView tv1;
	private ImageAdapter imgAdapter;
	private ImageView settingsIcon;
	GridView grid_main;
	private int startAppCounter;
	/**
	 * Assigned in onCreate to the most recently created activity and returned by getInstance; null
	 * until the first onCreate.
	 */
	public static Main instance = null;
	/**
	 * Language code that the grid cells use for text sizing; it starts as the resource language
	 * and setValues replaces it.
	 */
	private String newLang;
	
	// open the menu with a large screen layout on bigger screens
	@Override
	public void openOptionsMenu() {
		try {
			Configuration config = getResources().getConfiguration();
			// Screen size classes are ordered small, normal, large, xlarge, so a masked value
			// above LARGE means xlarge. For those screens the shared configuration object is set
			// to plain LARGE while the menu opens, which also clears its other layout bits, and is
			// then restored.
			if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
				int originalScreenLayout = config.screenLayout;
				config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
				super.openOptionsMenu();
				config.screenLayout = originalScreenLayout;
			} else {
				super.openOptionsMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// request the legacy overflow menu button
	public void setOverflowMenuButton() {
		boolean hasMenu = false;

		if (!hasMenu) {
			try {
				// The flag is looked up by reflection so the code still runs where the platform
				// lacks the field: a missing field is silently ignored, and an access failure is
				// only logged.
				getWindow().addFlags(
						WindowManager.LayoutParams.class.getField(
								"FLAG_NEEDS_MENU_KEY").getInt(null));
			} catch (NoSuchFieldException e) {} catch (IllegalAccessException e) {
				Log.w("Optionmenus",
						"Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()",
						e);
			}
		}
	}

	public void showToastOnStart() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		startAppCounter = prefs.getInt("numStartsApp", 0);
		
		// hint: let the settings icon blink
		if (startAppCounter < 2) {
			Animation animation = new AlphaAnimation(1, 0);					
			animation.setDuration(500); 									
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			// With reverse mode and infinite repeats, the icon fades from opaque to transparent
			// over 500 ms and back again, with no end set here.
			animation.setRepeatMode(Animation.REVERSE);
			settingsIcon.startAnimation(animation);
		}
	}

	/**
	 * Type 2 adds a third "don't remind me" button; any other value shows only rate-now and
	 * not-now. Because the dialog is not cancelable, the user must press one of the buttons to
	 * close it.
	 */
	public void showRateDialog(final int type, final Context context) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage(getResources().getString(R.string.rate_msg));
		alt_bld.setCancelable(false);
		alt_bld.setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor editor = settings.edit();
						// Rating clears the showRateDialogOnStart flag just as the don't-remind
						// button does; commit writes it synchronously before the store page opens.
						editor.putBoolean("showRateDialogOnStart", false);
						
						editor.commit();
						// stop Dialog
						dialog.cancel();
						// open market:
						Intent i = new Intent("android.intent.action.VIEW");
						// Opens the store listing through a market URI built from the package
						// prefix plus appid.
						i.setData(Uri.parse("market://details?id=com.garsatro." + appid));
						startActivity(i);
					}
				});
		alt_bld.setNeutralButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// stop Dialog
						dialog.cancel();
					}
				});
		if (type == 2) {
			alt_bld.setNegativeButton(getResources().getString(R.string.dont_remind_me), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("showRateDialogOnStart", false);
							editor.commit();
							// stop Dialog
							dialog.cancel();
						}
					});
		}
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getResources().getString(R.string.support) + " " + getResources().getString(R.string.app_name));
		alert.show();
	}

	/* Action menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before each display, so the menu is cleared and reinflated and its icons follow
		// the current theme even after a preference change.
		menu.clear();
		getMenuInflater().inflate(R.layout.main_menu, menu);
		changeMenuTheme(menu);
		return true;
	}
	public void changeMenuTheme(Menu menu) {
		// Assumes the menu has at least six items, in the same order as the icon arrays; with
		// fewer items getItem throws.
		menu.getItem(0).setIcon(menuIconID[0]);
		menu.getItem(1).setIcon(menuIconID[1]);
		menu.getItem(2).setIcon(menuIconID[2]);
		menu.getItem(3).setIcon(menuIconID[3]);
		menu.getItem(4).setIcon(menuIconID[4]);
		menu.getItem(5).setIcon(menuIconID[5]);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_switch);
		instance = this;
		// Google Ad
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Set before the adapter is created because getView reads newLang; setValues below may
		// replace it with the stored language.
		newLang = Main.this.getResources().getString(R.string.app_language);
		zodiacName = this.getResources().getStringArray(R.array.preferences_mysign_entries);
		tv1 = (TextView) this.findViewById(R.id.calculatesign);
		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == tv1)
					showDialog(DATE_DIALOG_ID);
			}
		});
		// create zodical grid
		imgAdapter = new ImageAdapter(this);
		grid_main = (GridView) findViewById(R.id.GridView01);
		grid_main.setAdapter(imgAdapter);

		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The tapped position serves both as the signID extra and as the request code of the
			// started horoscope screen.
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Intent myIntent = new Intent(v.getContext(), ShowHoroscope.class);
				Bundle b = new Bundle();
				b.putInt("signID", position);
				b.putBoolean("isMainActive", true);
				myIntent.putExtras(b);
				Main.this.startActivityForResult(myIntent, position);
			}
		});
		settingsIcon = (ImageView) Main.this.findViewById(R.id.settingsIcon);
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent settingsActivity = new Intent(Main.this, SettingsActivity.class);
				Main.this.startActivity(settingsActivity);
			}
		});
		// colorID is still 0 here, so the green icon shows until setValues applies the stored
		// theme a few lines later.
		settingsIcon.setImageResource(settingsIconID[colorID]);
		// register settings-changer listener
		SharedPreferences startprefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Registered on the default preferences so that onSharedPreferenceChanged reapplies all
		// values; onDestroy unregisters it.
		startprefs.registerOnSharedPreferenceChangeListener(this);
		// values on application start up
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run after settingsIcon and grid_main are assigned, because its UI runnable uses
		// both and, on the UI thread, runs at once.
		setValues(sharedPreferences);

		showToastOnStart();		
		// get startAppCounter
		startAppCounter = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("numStartsApp", 0);
		setOverflowMenuButton();
		Log.d(TAG, "startAppCounter3: " + startAppCounter);
		
	}
	
	public static Main getInstance() {
		return instance;
	}
	
	// adapter for the zodiac grid
	public class ImageAdapter extends BaseAdapter {
		Context mContext;

		public static final int ACTIVITY_CREATE = 10;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Fixed at twelve, matching the length of every image array and the number of entries read
		 * from zodiacName.
		 */
		public int getCount() {
			return 12;
		}

		public Object getItem(int position) {
			// Items are just their positions; getView looks up the data by position in imageID and
			// zodiacName.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// builds one grid cell
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled cell is reused as is, and every field is rewritten below, so a theme or
			// language change appears once the grid is invalidated.
			if (convertView == null) {
				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.icon, null);
			} else
				// if not, reuse it
				v = convertView;
			TextView tv = (TextView) v.findViewById(R.id.icon_text);
			tv.setText(zodiacName[position]);
			tv.setTextColor(Color.parseColor("#" + colorTheme));
			// German labels get 13 dp instead of 15 dp, independent of the fontSize preference.
			if (newLang.equals("de")) tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			else tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
			iv.setImageResource(imageID[position]);
			return v;
		}
	}

	protected Dialog onCreateDialog(int id) {
		// The dialog opens on today's date. Calendar and DatePickerDialog both count months from
		// 0, so cmonth passes through unchanged. Managed dialogs are created once per id and then
		// reused by showDialog.
		final Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);
		switch (id) {
			case DATE_DIALOG_ID:
				return new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
		}
		// Any other id yields no dialog.
		return null;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				// The picker reports months from 0, so one is added to match getSign's months 1 to
				// 12. Example: 14 March arrives as monthOfYear 2, becomes month 3, and gets label
				// 11.
				final int signID = getSign((monthOfYear + 1), dayOfMonth);
				Toast.makeText(Main.this, getResources().getString(R.string.your_sign) + ": " + zodiacName[signID], Toast.LENGTH_LONG).show();
				// getChildAt counts from the first visible cell and only returns laid-out children.
				// A null cell throws, the exception is caught below, and the toast has already been
				// shown.
				grid_main.getChildAt(prevSignID - grid_main.getFirstVisiblePosition()).setBackgroundDrawable(null);
				// The new cell gets a dark gray background, and its index is stored so the next
				// pick can clear it.
				grid_main.getChildAt(signID - grid_main.getFirstVisiblePosition()).setBackgroundColor(Color.DKGRAY);

				prevSignID = signID;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Tests each sign's date range in turn: the days at the end of one month, or the days at the
	 * start of the next. Example: month 8, day 24 fails every earlier test and then matches month
	 * 8 with day over 23, giving 5. January days up to 20 match only the final branch, giving 9.
	 * Each day of months 1 to 12 falls into one branch; a month outside that range returns -1.
	 */
	public int getSign(int month, int day) {
		// label 0-11 (aries-pisces)
		int label = -1;
		if ((month == 1 && day > 20) || (month == 2 && day < 20))
			label = 10;
		else if ((month == 2 && day > 19) || (month == 3 && day < 21))
			label = 11;
		else if ((month == 3 && day > 20) || (month == 4 && day < 21))
			label = 0;
		else if ((month == 4 && day > 20) || (month == 5 && day < 22))
			label = 1;
		else if ((month == 5 && day > 21) || (month == 6 && day < 22))
			label = 2;
		else if ((month == 6 && day > 21) || (month == 7 && day < 23))
			label = 3;
		else if ((month == 7 && day > 22) || (month == 8 && day < 24))
			label = 4;
		else if ((month == 8 && day > 23) || (month == 9 && day < 24))
			label = 5;
		else if ((month == 9 && day > 23) || (month == 10 && day < 24))
			label = 6;
		else if ((month == 10 && day > 23) || (month == 11 && day < 23))
			label = 7;
		else if ((month == 11 && day > 22) || (month == 12 && day < 22))
			label = 8;
		else if ((month == 12 && day > 21) || (month == 1 && day < 21))
			label = 9;
		return label;
	}

	public void getMoreApp() {
		Intent im = new Intent("android.intent.action.VIEW");
		// Opens the more-apps web page, whose path is built from appid with an "s" appended.
		im.setData(Uri.parse("http://apps.example/moreapps-" + appid + "s"));
		startActivity(im);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change reapplies every preference value, not only the one that changed.
		setValues(sharedPreferences);
	}
	
	public void setValues(SharedPreferences sharedPreferences) {
		// get fontsize - default string to int
		Resources res = this.getResources();
		// The preference is stored as a string; Integer.valueOf throws NumberFormatException if it
		// is not numeric, and the same holds for mySign below.
		fontSize = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_fontsize_key), res.getString(R.string.preferences_fontsize_default)));
		colorTheme = sharedPreferences.getString(res.getString(R.string.preferences_colortheme_key), res.getString(R.string.preferences_colortheme_default));
		// get mysign - default string to int
		mySign = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_mysign_key), res.getString(R.string.preferences_mysign_default)));
		// set launguage
		newLang = sharedPreferences.getString(res.getString(R.string.preferences_language_key), res.getString(R.string.preferences_language_default));
		// "xx" keeps the app's own resource language. Any other code replaces the locale of this
		// activity's resource configuration, so later getString calls return that language.
		if (!newLang.equals("xx")) {
			Resources localRes = this.getResources();
			DisplayMetrics dm = localRes.getDisplayMetrics();
			Configuration conf = localRes.getConfiguration();
			conf.locale = new Locale(newLang.toLowerCase());
			localRes.updateConfiguration(conf, dm);
		} else {
			newLang = Main.this.getResources().getString(R.string.app_language);
		}
		Log.d(TAG, Locale.getDefault()+"---"+newLang);
		
		// Theme strings are compared exactly and case-sensitively, so yellow matches only
		// uppercase FFFF00. Any unmatched value falls back to green images and icons, while the
		// text color still comes from colorTheme itself. Example: 6699ff selects the blue arrays
		// and colorID 2, which gives the blue settings icon.
		if (colorTheme.equals("ff3c71")) { // red
			menuIconID = menuIconIDred;
			imageID = imageIDred;
			colorID = 1;
		} else if (colorTheme.equals("6699ff")) { // blue
			menuIconID = menuIconIDblue;
			imageID = imageIDblue;
			colorID = 2;
		} else if (colorTheme.equals("FFFF00")) { // yellow
			menuIconID = menuIconIDyellow;
			imageID = imageIDyellow;
			colorID = 3;
		} else { // green
			menuIconID = menuIconIDgreen;
			imageID = imageIDgreen;
			colorID = 0;
		}
		//for update UI
		runOnUiThread(new Runnable() {
			// The label text and sign names are reloaded because the locale may have changed
			// above; invalidateViews makes the grid rebuild visible cells through getView with the
			// new arrays and colors.
			public void run() {
				settingsIcon.setImageResource(settingsIconID[colorID]);
				TextView tv = (TextView) findViewById(R.id.calculatesign);
				tv.setTextColor(Color.parseColor("#" + colorTheme));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				tv.setText(getResources().getString(R.string.dont_know_sign));
				zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
				grid_main.invalidateViews();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including an unknown id, is reported as handled because the method always
		// returns true.
		switch (item.getItemId()) {
			case R.id.ic_menu_compatibility: {
				Intent myIntent = new Intent(this, SignCompatibility.class);
				Bundle b = new Bundle();
				// Both sign extras are -1 rather than a sign index from 0 to 11, and the request
				// code is 1.
				b.putInt("signID1", -1);
				b.putInt("signID2", -1);
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 1);
				} break;
			case R.id.ic_menu_chinese: {
				Intent chineseActivity = new Intent(this, ChineseSigns.class);
				startActivity(chineseActivity);
				} break;
			case R.id.ic_menu_share:
				shareApp(); 		break;
			case R.id.ic_menu_rate:
				// Type 1 shows the dialog without the don't-remind button.
				showRateDialog(1, this); 		break;
			case R.id.ic_menu_more: // more app
				getMoreApp(); 		break;
			case R.id.ic_menu_feedback:
				feedback(); 		break;
			case R.id.ic_menu_about: {
				MyDialog myDialog = new MyDialog(this, "about", "", "", "", "", 0);
				myDialog.show();
				} break;
			case R.id.ic_menu_settings: {
				Intent settingsActivity = new Intent(this, SettingsActivity.class);
				startActivity(settingsActivity);
				} break;
			case R.id.ic_menu_exit:
				Log.i(TAG, "terminated!!");
				finish();
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and routed through the overridden openOptionsMenu, so the
		// xlarge adjustment applies.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate so preference changes stop reaching this
		// activity.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject) + " " + getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + ": " + "http://apps.example/" + appid + "s");
		// A chooser is shown on every share, so no default target is remembered.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharing_action)));
	}
	public void feedback() {
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@apps.example"});
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback "+getResources().getString(R.string.app_name)+" v"+getString(R.string.app_version));
	    
	    PackageManager pm = getPackageManager();
	    // Among activities that accept this send intent, the loop keeps the last one whose package
	    // ends in .gm or whose class name contains the checked text, and targets it directly. With
	    // no match, the intent is sent without a target and the system resolves it.
	    List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
	    ResolveInfo best = null;
	    for (final ResolveInfo info : matches) {
	    	if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
				best = info;
			}
	    }
	    if (best != null) {
	    	intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
	    }
	    startActivity(intent);
	}

}
