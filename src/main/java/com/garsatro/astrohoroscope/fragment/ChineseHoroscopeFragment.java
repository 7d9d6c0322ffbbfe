/*
 * Shows a grid of the twelve Chinese zodiac signs and loads a text profile for whichever sign the
 * user taps. The views are looked up through the host activity in onActivityCreated. A grid tap
 * stores the sign index and calls getData, which shows a progress dialog and starts an XMLParser
 * request. The parser reports back through onRequestComplete, which fills the profile views or
 * falls back to the grid. A separate date picker works out the sign for a birth date from getSign
 * and the new-year table in getChineseZodiacMap, then highlights that cell with an animation.
 */
package com.garsatro.astrohoroscope.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.other.ExpandableHeightGridView;
import com.garsatro.astrohoroscope.other.XMLParser;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ChineseHoroscopeFragment extends Fragment implements XMLParser.XMLParserCallbackInterface
{
	private static final String TAG = "horoscopeAPP";
	
	/**
	 * Exactly one of these is visible at a time: homeLayout holds the sign grid and profileLayout
	 * holds a loaded profile.
	 */
	private LinearLayout profileLayout, homeLayout;
	private Context activityContext = getActivity();
	protected MainActivity mainActivityInstance = MainActivity.getInstance();
	private MainActivity ma;
	private ScrollView sView;
	private TextView calculateSignTextView, chineseProfileTextView, chineseNameTextView, chineseForTimeTextView;
	private ImageView chineseIconImageView;
	private String lang;
	
	/**
	 * Created anew on each getData call, so it stays null until the first grid tap.
	 */
	private ProgressDialog pdialog;
	/**
	 * Backup closer for the progress dialog: getData posts message 0 here with a 5000 ms delay, so
	 * the dialog goes away even if no response arrives. The try catches the NullPointerException
	 * thrown when pdialog was never created.
	 */
	private Handler closeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (pdialog.isShowing())
				{
					pdialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error pdialog.dismiss() " + e);
			}
		}
	};
	
	public String[] zodiacName;
	/**
	 * Indexed in parallel with zodiacName, so position 0 is rat and position 11 is pig; grid
	 * positions, getSign results and zodiacSignID all index both arrays.
	 */
	public Integer[] imageID = {R.drawable.rat, R.drawable.ox, R.drawable.tiger, R.drawable.rabbit, R.drawable.dragon,
			R.drawable.snake, R.drawable.horse, R.drawable.sheep, R.drawable.monkey, R.drawable.rooster, R.drawable.dog, R.drawable.pig};
	private ExpandableHeightGridView gridViewSigns;
	private ImageAdapter imgAdapter;
	/**
	 * Grid cell whose long blink is cleared before the next birth-date result is highlighted.
	 */
	private int prevSignID = 0;		// Previous sign highlighted when calculating the sign using BirthDate
	public int mySign = -1;
	/**
	 * Static and filled lazily, so all instances of the fragment share one table once any of them
	 * has called getChineseZodiacMap.
	 */
	private static Map<Integer, String> chineseZodiacMap = new HashMap<Integer, String>();
	/**
	 * Index 0 to 11 of the sign tapped in the grid; it stays -1 until the first tap, and getData
	 * reads it.
	 */
	private int zodiacSignID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	   super.onCreate(savedInstanceState);
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_chinese_horoscope, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Falls back to the static MainActivity instance and then to activityContext if the
		// fragment is not attached; later code dereferences ma without a null check.
		ma = (MainActivity) getActivity();
		if (ma == null) ma = mainActivityInstance;
		if (ma == null) ma = (MainActivity) activityContext;

		// Sent as the lang query parameter and checked by the adapter to pick a smaller label size
		// for "de".
		lang = getResources().getString(R.string.app_language);
		
		// Labels in grid order, matching imageID entry for entry.
		zodiacName = new String[] {getResources().getString(R.string.rat), getResources().getString(R.string.ox), getResources().getString(R.string.tiger),
				getResources().getString(R.string.rabbit), getResources().getString(R.string.dragon), getResources().getString(R.string.snake),
				getResources().getString(R.string.horse), getResources().getString(R.string.sheep), getResources().getString(R.string.monkey), getResources().getString(R.string.rooster),
				getResources().getString(R.string.dog), getResources().getString(R.string.pig)};

		// The profile panel starts hidden and is shown only after a successful response in
		// onRequestComplete.
		profileLayout = (LinearLayout) ma.findViewById(R.id.ProfileLayout04);
		profileLayout.setVisibility(View.GONE);
		homeLayout = (LinearLayout) ma.findViewById(R.id.HomeLayout04);
		chineseIconImageView = (ImageView) ma.findViewById(R.id.ChineseIconImageView);
		chineseNameTextView = (TextView) ma.findViewById(R.id.ChineseNameTextView);
		chineseForTimeTextView = (TextView) ma.findViewById(R.id.ChineseForTimeTextView);
		chineseProfileTextView = (TextView) ma.findViewById(R.id.ChineseProfileTextView);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The font size preference is stored as a string and parsed here, so a non-numeric value
		// throws NumberFormatException during setup.
		int fontSize = Integer.valueOf(sharedPreferences.getString(getString(R.string.preferences_fontsize_key), getString(R.string.preferences_fontsize_default)));
		chineseNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		chineseForTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		chineseProfileTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		
		calculateSignTextView = (TextView) ma.findViewById(R.id.CalculateSign04);
		// Opens a date picker preset to today's date; the chosen date goes to mDateSetListener.
		calculateSignTextView.setOnClickListener(new View.OnClickListener()
		{   
			@Override
			public void onClick(View v)
			{
	            Calendar c = Calendar.getInstance();
	            int cyear = c.get(Calendar.YEAR);
	            int cmonth = c.get(Calendar.MONTH);
	            int cday = c.get(Calendar.DAY_OF_MONTH);
	            
	            DatePickerDialog datePickerDialog = new DatePickerDialog(ma, mDateSetListener, cyear, cmonth, cday);
	            datePickerDialog.show();
			}
		});
		
		// Provides the twelve sign cells for the grid.
		imgAdapter = new ImageAdapter(ma);
		
		gridViewSigns = (ExpandableHeightGridView) ma.findViewById(R.id.GridViewSigns04);
		// Expanded mode lets the grid take its full height inside the ScrollView instead of
		// scrolling on its own.
		gridViewSigns.setExpanded(true);

		gridViewSigns.setAdapter(imgAdapter);
		imgAdapter.notifyDataSetChanged();
		// Runs after the adapter is set and resizes the grid for the current screen.
		setWxH();
		
		sView = (ScrollView) ma.findViewById(R.id.ScrollViewMain04);
		sView.scrollTo(0, 0);
		sView.setVerticalScrollBarEnabled(false);
		sView.setHorizontalScrollBarEnabled(false);
		
		// Tapping the sign icon in the profile closes the profile and shows the grid again.
		chineseIconImageView.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	homeLayout.setVisibility(View.VISIBLE);
            	profileLayout.setVisibility(View.GONE);
            }
        });
		
		// A tap blinks the cell, records its position as the selected sign and starts the
		// download. It then scrolls back to the top so the result area is in view.
		gridViewSigns.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView parent, View v, int position, long id)
	        {
	        	Animation blink = AnimationUtils.loadAnimation(ma.getApplicationContext(), R.anim.blink);
	            v.startAnimation(blink);
	            
	            zodiacSignID = position;
	            getData();
	            sView.scrollTo(0, 0);
	        }
		});
	}
    /////////// DateSetListener ////////////////////////////////////
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
   	 	// The sign from getSign(year) is wrong for January and February dates that come before
   	 	// that year's new-year date, so those dates move back one sign, wrapping from 0 to 11. For
   	 	// example, 20 January 1990 gives getSign 6, the table entry "Jan 27" gives tmonth 1 and
   	 	// tday 27, and since 27 > 20 the sign becomes 5. Any exception is caught and printed, so
   	 	// no toast appears.
   	 	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    	{
    		try
    		{
				int signID = getSign(year);
				int tmonth;
	        	// DatePicker months start at 0, so this converts to 1 for January through 12 for
	        	// December.
	        	monthOfYear++;
	        	if (monthOfYear<3)		// For Jan and Feb need to check the correct date of New Year
	        	{
	        		String delimiter = " ";
	        		// Entries have the form "Mon D"; a year with no entry returns null, and the
	        		// split then throws into the catch below.
	        		String[] temp = getChineseZodiacMap().get(year).split(delimiter);
	        		int tday = Integer.parseInt(temp[1]);
	        		// Only "Jan" is tested, so any other prefix is treated as February.
	        		if (temp[0].equals("Jan")) tmonth = 1; else tmonth = 2;
	        		
	        		Log.d(TAG, monthOfYear + "-" + dayOfMonth + "    " + tmonth + "-" + tday);
	        		
	        		// Moves back one sign when the month is before the new-year month, or is the
	        		// same month but before its day.
	        		if (monthOfYear < tmonth)
	        		{
	        			if (signID == 0) signID = 11; else signID--;
	        		}
	        		else if ((monthOfYear == tmonth) && (tday > dayOfMonth))
	        		{
	        			if (signID == 0) signID = 11; else signID--;
	        		}
	        	}

				// Shows the result by name, then moves the long blink from the previous
				// highlighted cell to this one.
				Toast.makeText(ma, getResources().getString(R.string.your_sign) + ": " + zodiacName[signID], Toast.LENGTH_LONG).show();

	        	gridViewSigns.getChildAt(prevSignID).clearAnimation();
		        Animation blink = AnimationUtils.loadAnimation(ma.getApplicationContext(), R.anim.blink_long);
				gridViewSigns.getChildAt(signID).startAnimation(blink);
				prevSignID = signID;
    		}
    		catch (Exception e) {e.printStackTrace();}
    	}
    };
    
    /**
     * Maps a Gregorian year to a grid index with year % 12. For example, 2020 % 12 = 4 gives 0,
     * the first entry of zodiacName and imageID. The date correction in onDateSet is not applied
     * here.
     */
    public int getSign(int year)
    {
    	int signID;
    	
    	switch (year % 12)
    	{
    		case 0:
    			signID = 8;
    			break;
    		case 1:
    			signID = 9;
    			break;
    		case 2:
    			signID = 10;
    			break;
    		case 3:
    			signID = 11;
    			break;
    		case 4:
    			signID = 0;
    			break;
    		case 5:
    			signID = 1;
    			break;
    		case 6:
    			signID = 2;
    			break;
    		case 7:
    			signID = 3;
    			break;
    		case 8:
    			signID = 4;
    			break;
    		case 9:
    			signID = 5;
    			break;
    		case 10:
    			signID = 6;
    			break;
    		case 11:
    			signID = 7;
    			break;
    		// Reached only for negative years, where Java's % gives a negative remainder.
    		default:
    			signID = -1;
    			break;
    	}
    	
    	return signID;
    }
    
    /**
     * Returns the year-to-date table, filling it on the first call when it is empty. Keys cover
     * 1924 through 2043, and each value is a "Mon D" string that onDateSet splits on a space.
     */
    public static Map<Integer, String> getChineseZodiacMap()
    {
    	if (chineseZodiacMap.size() == 0)
    	{
	    	chineseZodiacMap.put(1924, "Feb 5");
	    	chineseZodiacMap.put(1984, "Feb 2");
	    	chineseZodiacMap.put(1985, "Feb 20");
	    	chineseZodiacMap.put(1926, "Feb 13");
	    	chineseZodiacMap.put(1986, "Feb 9");
	    	chineseZodiacMap.put(1927, "Feb 2");
	    	chineseZodiacMap.put(1988, "Feb 17");
	    	chineseZodiacMap.put(1929, "Feb 10");
	    	chineseZodiacMap.put(1989, "Feb 6");
	    	chineseZodiacMap.put(1931, "Feb 17");
	    	chineseZodiacMap.put(1991, "Feb 15");
	    	chineseZodiacMap.put(1932, "Feb 6");
	    	chineseZodiacMap.put(1992, "Feb 4");
	    	chineseZodiacMap.put(1934, "Feb 14");
	    	chineseZodiacMap.put(1994, "Feb 10");
	    	chineseZodiacMap.put(1935, "Feb 4");
	    	chineseZodiacMap.put(1996, "Feb 19");
	    	chineseZodiacMap.put(1937, "Feb 11");
	    	chineseZodiacMap.put(1997, "Feb 7");
	    	chineseZodiacMap.put(1939, "Feb 19");
	    	chineseZodiacMap.put(1999, "Feb 16");
	    	chineseZodiacMap.put(1940, "Feb 8");
	    	chineseZodiacMap.put(2000, "Feb 5");
	    	chineseZodiacMap.put(1942, "Feb 15");
	    	chineseZodiacMap.put(2002, "Feb 12");
	    	chineseZodiacMap.put(1943, "Feb 5");
	    	chineseZodiacMap.put(2003, "Feb 1");
	    	chineseZodiacMap.put(1945, "Feb 13");
	    	chineseZodiacMap.put(2005, "Feb 9");
	    	chineseZodiacMap.put(1946, "Feb 2");
	    	chineseZodiacMap.put(2007, "Feb 18");
	    	chineseZodiacMap.put(1948, "Feb 10");
	    	chineseZodiacMap.put(2008, "Feb 7");
	    	chineseZodiacMap.put(1950, "Feb 17");
	    	chineseZodiacMap.put(2010, "Feb 14");
	    	chineseZodiacMap.put(1951, "Feb 6");
	    	chineseZodiacMap.put(2011, "Feb 3");
	    	chineseZodiacMap.put(1953, "Feb 14");
	    	chineseZodiacMap.put(2013, "Feb 10");
	    	chineseZodiacMap.put(1954, "Feb 3");
	    	chineseZodiacMap.put(2015, "Feb 19");
	    	chineseZodiacMap.put(1956, "Feb 12");
	    	chineseZodiacMap.put(2016, "Feb 8");
	    	chineseZodiacMap.put(1958, "Feb 18");
	    	chineseZodiacMap.put(2018, "Feb 16");
	    	chineseZodiacMap.put(1959, "Feb 8");
	    	chineseZodiacMap.put(2019, "Feb 5");
	    	chineseZodiacMap.put(1961, "Feb 15");
	    	chineseZodiacMap.put(2021, "Feb 12");
	    	chineseZodiacMap.put(1962, "Feb 5");
	    	chineseZodiacMap.put(2022, "Feb 1");
	    	chineseZodiacMap.put(1964, "Feb 13");
	    	chineseZodiacMap.put(2024, "Feb 10");
	    	chineseZodiacMap.put(1965, "Feb 2");
	    	chineseZodiacMap.put(2026, "Feb 17");
	    	chineseZodiacMap.put(1967, "Feb 9");
	    	chineseZodiacMap.put(2027, "Feb 6");
	    	chineseZodiacMap.put(1969, "Feb 17");
	    	chineseZodiacMap.put(2029, "Feb 13");
	    	chineseZodiacMap.put(1970, "Feb 6");
	    	chineseZodiacMap.put(2030, "Feb 3");
	    	chineseZodiacMap.put(1972, "Feb 15");
	    	chineseZodiacMap.put(2032, "Feb 11");
	    	chineseZodiacMap.put(1973, "Feb 3");
	    	chineseZodiacMap.put(2034, "Feb 19");
	    	chineseZodiacMap.put(1975, "Feb 11");
	    	chineseZodiacMap.put(2035, "Feb 8");
	    	chineseZodiacMap.put(1977, "Feb 18");
	    	chineseZodiacMap.put(2037, "Feb 15");
	    	chineseZodiacMap.put(1978, "Feb 7");
	    	chineseZodiacMap.put(2038, "Feb 4");
	    	chineseZodiacMap.put(1980, "Feb 16");
	    	chineseZodiacMap.put(2040, "Feb 12");
	    	chineseZodiacMap.put(1981, "Feb 5");
	    	chineseZodiacMap.put(2041, "Feb 1");
	    	chineseZodiacMap.put(1983, "Feb 13");
	    	chineseZodiacMap.put(2043, "Feb 10");
	    	
	    	chineseZodiacMap.put(1925, "Jan 24");
	    	chineseZodiacMap.put(1987, "Jan 29");
	    	chineseZodiacMap.put(1928, "Jan 23");
	    	chineseZodiacMap.put(1930, "Jan 30");
	    	chineseZodiacMap.put(1990, "Jan 27");
	    	chineseZodiacMap.put(1933, "Jan 26");
	    	chineseZodiacMap.put(1993, "Jan 23");
	    	chineseZodiacMap.put(1995, "Jan 31");
	    	chineseZodiacMap.put(1936, "Jan 24");
	    	chineseZodiacMap.put(1938, "Jan 31");
	    	chineseZodiacMap.put(1998, "Jan 28");
	    	chineseZodiacMap.put(1941, "Jan 27");
	    	chineseZodiacMap.put(2001, "Jan 24");
	    	chineseZodiacMap.put(1944, "Jan 25");
	    	chineseZodiacMap.put(2004, "Jan 22");
	    	chineseZodiacMap.put(2006, "Jan 29");
	    	chineseZodiacMap.put(1947, "Jan 22");
	    	chineseZodiacMap.put(1949, "Jan 29");
	    	chineseZodiacMap.put(2009, "Jan 26");
	    	chineseZodiacMap.put(1952, "Jan 27");
	    	chineseZodiacMap.put(2012, "Jan 23");
	    	chineseZodiacMap.put(2014, "Jan 31");
	    	chineseZodiacMap.put(1955, "Jan 24");
	    	chineseZodiacMap.put(1957, "Jan 31");
	    	chineseZodiacMap.put(2017, "Jan 28");
	    	chineseZodiacMap.put(1960, "Jan 28");
	    	chineseZodiacMap.put(2020, "Jan 25");
	    	chineseZodiacMap.put(1963, "Jan 25");
	    	chineseZodiacMap.put(2023, "Jan 22");
	    	chineseZodiacMap.put(2025, "Jan 29");
	    	chineseZodiacMap.put(1966, "Jan 21");
	    	chineseZodiacMap.put(1968, "Jan 30");
	    	chineseZodiacMap.put(2028, "Jan 26");
	    	chineseZodiacMap.put(1971, "Jan 27");
	    	chineseZodiacMap.put(2031, "Jan 23");
	    	chineseZodiacMap.put(2033, "Jan 31");
	    	chineseZodiacMap.put(1974, "Jan 23");
	    	chineseZodiacMap.put(1976, "Jan 31");
	    	chineseZodiacMap.put(2036, "Jan 28");
	    	chineseZodiacMap.put(1979, "Jan 28");
	    	chineseZodiacMap.put(2039, "Jan 24");
	    	chineseZodiacMap.put(1982, "Jan 25");
	    	chineseZodiacMap.put(2042, "Jan 22");
    	}
    	return chineseZodiacMap;
    }
    
	/**
	 * Sets the grid's width and column width from the screen size in dp that MainActivity reports,
	 * converting dp to pixels with the density. There are three cases: both sides over 500 dp,
	 * width over 400 dp, or width exactly 320 dp; any other screen keeps the layout values.
	 */
	public void setWxH()
	{
		MainActivity ma = (MainActivity) getActivity();
		if (ma == null) ma = mainActivityInstance;
		if (ma == null) ma = (MainActivity) activityContext;

		float screenDensity = ma.getScreenDensity();
		float dpHeight = ma.getDPheight();
		float dpWidth = ma.getDPwidth();
		
		// Defaults in pixels for the large-screen case; the 320 dp case uses neither of them.
		int newWidth = (int) (500*screenDensity);
		int newColumnWidth = (int) (96*screenDensity);
		// Example: density 2, dpWidth 600 and dpHeight 640 go into this branch. Because the height
		// is under 700, the column width becomes 160 px and the grid width 840 px.
		if (dpWidth > 500 && dpHeight > 500)
		{
			if (dpHeight < 700)
			{
				newColumnWidth = (int) (80*screenDensity);
				newWidth = (int) (420*screenDensity);
			}
			
			gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			gridViewSigns.setColumnWidth(newColumnWidth);
		}
		else if (dpWidth > 400)
		{
			// Example: a 640 x 360 dp landscape screen at density 2 gives newSizeDP = (640 - 360)
			// / 1.3 = 215, a grid width of (640 - 215) * 2 = 850 px and columns of 158 px.
			if (dpWidth > dpHeight)		// LandScape
			{
				int newSizeDP = (int) ((dpWidth-dpHeight)/1.3);
				newWidth = (int) ((dpWidth-newSizeDP)*screenDensity);
				newColumnWidth = (int) (79*screenDensity);
			}
			else
			{
				// The 10 is subtracted after the pixel conversion, so it is 10 px rather than 10
				// dp.
				newWidth = (int) (dpWidth*screenDensity)-10;
				newColumnWidth = (int) (86*screenDensity);
			}
			
			gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			gridViewSigns.setColumnWidth(newColumnWidth);
		}
		else if (dpWidth == 320)
		{
			// Only the column width changes here; the grid keeps the width set in its layout.
			newColumnWidth = (int) (75*screenDensity);
			gridViewSigns.setColumnWidth(newColumnWidth);
		}
		
		// newWidth is converted back to dp for the log, so in the 320 dp case it shows the unused
		// 500 dp default.
		Log.d(TAG, "dpHeight:"+dpHeight+"  dpWidth:"+dpWidth+"  newWidth:"+newWidth/screenDensity);
	}
	//////////// GridViewAdapter ////////////////////////////////////////////
	protected class ImageAdapter extends BaseAdapter
	{
	    Context mContext;

	    public ImageAdapter(Context c)
	    {
	        mContext = c;
	    }

	    public Object getItem(int position)
	    {
	        return position;
	    }

	    public long getItemId(int position)
	    {
	        return position;
	    }

	    /**
	     * Always twelve cells, which matches the lengths of zodiacName and imageID.
	     */
	    public int getCount()
	    {
	        return 12;
	    }

	    /**
	     * Inflates a cell or reuses convertView, then sets its label and icon for the position.
	     * Size adjustments follow, and they must be reapplied on every call because a reused view
	     * keeps whatever values it last had.
	     */
	    public View getView(int position, View convertView, ViewGroup parent)//Create and populate the icon info
	    {
	        View v;
	        if(convertView==null)
	        {
	            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = li.inflate(R.layout.horoscope_gridview_item, parent, false);		// generate the icon layout
	        }
	        else
	        {
	            v = convertView;								// Recycle old icon layout
	        }
            TextView tv = (TextView)v.findViewById(R.id.icon_text);
            tv.setText(zodiacName[position]);
	        // A base label size chosen by language; the screen-size block below can override it.
	        if (lang.equals("de"))
	        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
	        else
	        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

            ImageView iv = (ImageView)v.findViewById(R.id.icon_image);
            iv.setImageResource(imageID[position]);
	        
	        // Uses the same dp size checks as setWxH, with thresholds of 400 dp instead of 500 dp,
	        // to tighten the cell padding and label margin. Exceptions here are printed, and the
	        // cell is still returned.
	        try
	        {
	        	float screenDensity = ma.getScreenDensity();
		        float dpHeight = ma.getDPheight();
		        float dpWidth = ma.getDPwidth();
		        if (dpWidth > 400 && dpHeight > 400)
		        {
		        	int newPaddingTop = (int) (15*screenDensity);
		        	int newMarginTop = (int) (5*screenDensity);
		        	int fontSize = 18;
		        	
		        	// Screens shorter than 700 dp get negative spacing; at density 2 the padding
		        	// and margin become -2 px each and the label size 15.
		        	if (dpHeight < 700)
		        	{
			        	newPaddingTop = (int) (-1*screenDensity);
			        	newMarginTop = (int) (-1*screenDensity);
			        	
			        	fontSize = 15;
		        	}
	
		        	LinearLayout linearlayout = (LinearLayout)v.findViewById(R.id.GridViewItem);
		    		linearlayout.setPadding(0, newPaddingTop, 0, 0);
		        	
		            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		            lp.setMargins(0, newMarginTop, 0, 0);
		            tv.setLayoutParams(lp);
		        }
		        else if (dpWidth == 320)
		        {
		        	// At density 2 this gives -10 px of padding and a -16 px margin.
		        	int newPaddingTop = (int) (-5*screenDensity);
		        	int newMarginTop = (int) (-8*screenDensity);
		        	
		        	LinearLayout linearlayout = (LinearLayout)v.findViewById(R.id.GridViewItem);
		    		linearlayout.setPadding(0, newPaddingTop, 0, 0);

		            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		            lp.setMargins(0, newMarginTop, 0, 0);
		            tv.setLayoutParams(lp);
		        }
	        }
	        catch (Exception e) {e.printStackTrace();}

	        return v;
	    }
	}
	
	/**
	 * Needs zodiacSignID set to 0 to 11 beforehand, because it indexes both arrays with it. It
	 * hides the grid, shows the progress dialog and starts the XML request, and the result arrives
	 * in onRequestComplete.
	 */
	private void getData()
	{
		homeLayout.setVisibility(View.GONE);
		try
		{
	        pdialog = new ProgressDialog(ma);
			pdialog.setMessage(getResources().getString(R.string.please_wait));
			pdialog.show();
		} catch (Exception e) {
			Log.e(TAG, "Error pdialog.show(); " + e);
		}
		// Removing pending messages first keeps only one timeout queued when taps come quickly,
		// and it restarts the 5 seconds.
		closeHandler.removeMessages(0);
		closeHandler.sendEmptyMessageDelayed(0, 5000);
		
		// The current time in milliseconds, sent as the time parameter so each request URL is
		// different.
		final String unixtime = ""+System.currentTimeMillis();
		try 
		{
			chineseIconImageView.setImageResource(imageID[zodiacSignID]);
			chineseNameTextView.setText(zodiacName[zodiacSignID]);
			// The request uses 1-based sign numbers, so rat at index 0 is sent as s=1.
			int s = zodiacSignID+1;
			int periodID = 6;				// Chinese Horoscope
			// The key is the MD5 of the period and sign concatenated as text, for example "61" for
			// the first sign.
			String key = MainActivity.md5(""+periodID+s);
			String url = "http://horoscope.example/chinese_horoscope_xml.php?p="+periodID+"&s="+s+"&lang="+lang+"&key="+key+"&time="+unixtime;
			Log.i(TAG, url);
			XMLParser parser = new XMLParser(this);
	    	parser.execute(new String[]{url});
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the progress dialog, then copies the text of the first "description" and "fortime"
	 * elements into the profile views and shows the profile. A null result, a missing element or
	 * an element without child nodes throws, and the catch then shows a connection error and
	 * brings back the grid.
	 */
	@Override
	public void onRequestComplete(Element result, boolean error)
	{
	    try
	    {
	    	if (pdialog.isShowing()) pdialog.dismiss();
	    } catch (Exception e) {
	    	Log.e(TAG, "Error pdialog.dismiss() " + e);
	    }
	    
	    try
	    {
	        Element firstElement = (Element) result.getElementsByTagName("description").item(0);
	        String chineseProfileText = firstElement.getChildNodes().item(0).getNodeValue();
	        chineseProfileTextView.setText(chineseProfileText);
	        
	        Element secondElement = (Element) result.getElementsByTagName("fortime").item(0);
	        String chineseForTimeText = secondElement.getChildNodes().item(0).getNodeValue();
	        chineseForTimeTextView.setText(chineseForTimeText);
	        
	        profileLayout.setVisibility(View.VISIBLE);
	    }
	    catch (Exception e)
	    {
	    	// Looks up the activity again before using it, because the fragment may have been
	    	// detached while the request was running.
	    	ma = (MainActivity) getActivity();
	    	if (ma == null) ma = mainActivityInstance;
	    	if (ma == null) ma = (MainActivity) activityContext;
	    	
			if (ma != null) Toast.makeText(ma, ma.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
	    	homeLayout.setVisibility(View.VISIBLE);
	    	e.printStackTrace();
	    }
	}
}
