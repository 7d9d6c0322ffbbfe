/*
 * Runs the same widget-configuration flow as ChooseSign, but hands the widget update to
 * MyAppWidgetProvider2. It shows twelve sign cells coloured by the stored theme and saves the
 * tapped index as "mysign". It then updates the widget and returns its id with RESULT_OK. The
 * cells are built after onCreate returns, so they use the image array and text colour chosen in
 * setValues.
 */
package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class ChooseSign2 extends Activity {
	/**
	 * Hex colour without the "#" prefix, which is added at every parse.
	 */
	public String colorTheme="57f4c6";

	private String lang;
	/**
	 * Remains invalid unless the launching intent supplies EXTRA_APPWIDGET_ID.
	 */
	private int mAppWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
	public String[] zodiacName;
	private GridView grid_main;

	/**
	 * Each theme array lists the signs in the same order as the name entries, so a grid position
	 * picks the matching icon and label.
	 */
	public Integer[] imageIDgreen = {R.drawable.aries_green, R.drawable.taurus_green, R.drawable.gemini_green,
			R.drawable.cancer_green, R.drawable.leo_green, R.drawable.virgo_green,
			R.drawable.libra_green, R.drawable.scorpio_green, R.drawable.sagittarius_green,
			R.drawable.capricorn_green, R.drawable.aquarius_green, R.drawable.pisces_green};
	public Integer[] imageIDred = {R.drawable.aries_red, R.drawable.taurus_red, R.drawable.gemini_red,
			R.drawable.cancer_red, R.drawable.leo_red, R.drawable.virgo_red,
			R.drawable.libra_red, R.drawable.scorpio_red, R.drawable.sagittarius_red,
			R.drawable.capricorn_red, R.drawable.aquarius_red, R.drawable.pisces_red};
	public Integer[] imageIDblue = {R.drawable.aries_blue, R.drawable.taurus_blue, R.drawable.gemini_blue,
			R.drawable.cancer_blue, R.drawable.leo_blue, R.drawable.virgo_blue,
			R.drawable.libra_blue, R.drawable.scorpio_blue, R.drawable.sagittarius_blue,
			R.drawable.capricorn_blue, R.drawable.aquarius_blue, R.drawable.pisces_blue};
	public Integer[] imageIDyellow = {R.drawable.aries_yellow, R.drawable.taurus_yellow, R.drawable.gemini_yellow,
			R.drawable.cancer_yellow, R.drawable.leo_yellow, R.drawable.virgo_yellow,
			R.drawable.libra_yellow, R.drawable.scorpio_yellow, R.drawable.sagittarius_yellow,
			R.drawable.capricorn_yellow, R.drawable.aquarius_yellow, R.drawable.pisces_yellow};

	/**
	 * Starts as the green set, and setValues swaps it according to the saved theme.
	 */
	public Integer[] imageID = imageIDgreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_sign);

		lang = getResources().getString(R.string.app_language);
		zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null){
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// finish() does not return from onCreate, so the grid is still set up; the host sees
		// RESULT_CANCELED because no result was set.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		grid_main = (GridView) findViewById(R.id.GridView02);
		grid_main.setAdapter(new ImageAdapter(this));

		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = settings.edit();        	 	 
				// Saves the position as text, so the first cell (aries) becomes "0".
				editor.putString("mysign", position+"");
				// The synchronous commit makes the new sign persist before MyAppWidgetProvider2
				// refreshes the widget.
				editor.commit();

				// It is the responsibility of the configuration activity to update the app widget
				Context context = ChooseSign2.this;
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				MyAppWidgetProvider2 myAppWidget = new MyAppWidgetProvider2();
				// The widget is refreshed here because the host does not send an update for a
				// widget still being configured.
				myAppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The widget host expects the same id back in the result extras, and without it
				// the widget is removed.
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setValues(prefs);
	}

	public void setValues(SharedPreferences prefs){
		Resources res = getResources();
		colorTheme = prefs.getString(res.getString(R.string.preferences_colortheme_key), res.getString(R.string.preferences_colortheme_default));

		// Matching is case-sensitive and exact, so an unlisted or differently cased value uses the
		// green set.
		if(colorTheme.equals("ff3c71")){
			imageID = imageIDred;
		}
		else if(colorTheme.equals("6699ff")){
			imageID = imageIDblue;
		}
		else if(colorTheme.equals("FFFF00")){
			imageID = imageIDyellow;
		}
		else{
			imageID = imageIDgreen;
		}

		TextView tv = (TextView) findViewById(R.id.ChooseYourSign);			
		// For example, "ff3c71" becomes "#ff3c71", an opaque pinkish red.
		tv.setTextColor(Color.parseColor("#"+colorTheme));

	}


	public class ImageAdapter extends BaseAdapter {
		public static final int ACTIVITY_CREATE=10;	
		Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// Twelve positions must agree with every image array and the name array, since each is
			// indexed by position.
			return 12;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// sets the position's sign name and image on a new or recycled icon view
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = getLayoutInflater();        
				// When no recycled view is passed in, a new cell is inflated without a parent for
				// the grid to attach.
				v = li.inflate(R.layout.icon, null);
			}
			TextView tv = (TextView) v.findViewById(R.id.icon_text);        
			tv.setText(zodiacName[position]);
			tv.setTextColor(Color.parseColor("#"+colorTheme));

			// Text is 13dip for German and 15dip for all other languages.
			if(lang.equals("de"))
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			else
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);


			ImageView iv = (ImageView) v.findViewById(R.id.icon_image);                	               
			// Uses the array selected by setValues for the active theme.
			iv.setImageResource(imageID[position]);

			return v;
		}
	}

}
