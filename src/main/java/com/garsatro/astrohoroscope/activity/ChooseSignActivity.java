/*
 * Lets the user pick the zodiac sign for a home-screen widget and returns the result to the widget
 * host. onCreate reads the widget id from the launching intent and fills a grid with 12 sign cells
 * through ImageAdapter. A tap on a cell saves its position as the "mysign" preference, asks
 * MyAppWidgetProvider to redraw that widget, returns RESULT_OK with the id and finishes. setValues
 * paints the status bar, toolbar and background from the saved colour theme. setWxH and
 * ImageAdapter.getView scale the grid and its cells from the screen size in dp.
 */
package com.garsatro.astrohoroscope.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.other.ExpandableHeightGridView;
import com.garsatro.astrohoroscope.other.MyAppWidgetProvider;

import java.lang.reflect.InvocationTargetException;

public class ChooseSignActivity extends AppCompatActivity {
	/**
	 * Row index into themeColorsArray; 1 is also the fallback setValues uses when no theme is
	 * saved.
	 */
	private int colorThemeID = 1;
	/**
	 * When set to 1, setValues replaces the theme colours with fixed greys and a tiled background.
	 */
	private int oldThemeID = 0;
	/**
	 * Stays invalid when the launching intent has no extras, which ends the screen below.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Read from a string resource; ImageAdapter uses it to give "de" a smaller label size.
	 */
	private String lang;
	private ExpandableHeightGridView grid_main;
	/**
	 * Indexed by grid position, so it needs at least 12 entries, matching ImageAdapter.getCount.
	 */
	public String[] zodiacName;
	
	/**
	 * One icon per position 0..11, in the same order as zodiacName; that position is also the
	 * value saved as the sign.
	 */
	private Integer[] imageID = {
    	R.drawable.aries, R.drawable.taurus, R.drawable.gemini, R.drawable.cancer,
		R.drawable.leo, R.drawable.virgo, R.drawable.libra, R.drawable.scorpio,
		R.drawable.sagittarius, R.drawable.capricorn, R.drawable.aquarius, R.drawable.pisces };
		
	/**
	 * Each row holds three colours: [0] status bar, [1] toolbar, [2] content background, all
	 * parsed with Color.parseColor.
	 */
	private String[][] themeColorsArray = { 
		{"#C62828","#D32F2F","#F44336"}, //Red
		{"#AD1457","#C2185B","#E91E63"}, //Pink
		{"#6A1B9A","#7B1FA2","#9C27B0"}, //Purple
		{"#4527A0","#512DA8","#673AB7"}, //Deep Purple
		{"#283593","#303F9F","#3F51B5"}, //Indigo
		{"#00695C","#00796B","#009688"}, //Teal
		{"#D84315","#E64A19","#FF5722"}, //Deep Orange
		{"#4E342E","#5D4037","#795548"}, //Brown
		{"#424242","#616161","#757575"}, //Grey 800, 700, 600
		{"#37474F","#455A64","#607D8B"}  //Blue Grey	
	};
	protected static final String TAG = "garsatroAPP";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_sign);
		lang = getResources().getString(R.string.app_language);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_choosesign);
		// The toolbar must be the support action bar before setValues runs, because setValues
		// styles it through getSupportActionBar.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		
		zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras(); 
		if (extras != null) { 			
			// If the extras lack this key, the id stays INVALID_APPWIDGET_ID.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 						
		} 
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { //Jeli nieprawidowe ID widgetu koczymy to activity...
			finish();
		}
		
		grid_main = (ExpandableHeightGridView) findViewById(R.id.GridViewSigns03);
		grid_main.setExpanded(true);
        grid_main.setAdapter(new ImageAdapter(this));
		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() { //Listener przycisku z listy...   
			@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) { //POZYCJA: Barany = 0, Byk = 1, ..., Ryby = 11...
			// Zapisz znak do Preferences 
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = settings.edit();
			// The position is stored as a decimal string; tapping Leo, position 4, stores "4".
			editor.putString("mysign", ""+position);
			// commit writes synchronously, so the value is on disk before the widget update below
			// runs.
			editor.commit();	
			// Update Widget
			Context context = ChooseSignActivity.this;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			MyAppWidgetProvider myAppWidgetProvider = new MyAppWidgetProvider();
			// A fresh provider instance redraws only the widget with this id.
			myAppWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			
			 // Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			// The host expects the same widget id back with RESULT_OK.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();	
			}	
		
        });
        
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setValues(sharedPreferences);
		
		// setWxH must run after grid_main has been assigned above.
		setWxH();
	}
	
	/**
	 * Applies the theme colours first, then lets the old-theme flag override all three of them.
	 */
	public void setValues(SharedPreferences sharedPreferences){
		colorThemeID = sharedPreferences.getInt(getString(R.string.preferences_colortheme_key), 1);  
		oldThemeID = sharedPreferences.getInt(getString(R.string.preferences_oldcolortheme_key), 0); 
		Log.d("TAG", "colorThemeID"+colorThemeID);
			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// setStatusBarColor exists only from Lollipop, hence the version check.
			getWindow().setStatusBarColor(Color.parseColor(themeColorsArray[colorThemeID][0])); //StatusBar
		} 
		int toolbar_color = Color.parseColor(themeColorsArray[colorThemeID][1]);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));  //Toolbar
		RelativeLayout rlView = (RelativeLayout) findViewById(R.id.ContentLayoutChooseSign01);
		rlView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][2])); //Background
		
		if(oldThemeID == 1){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				getWindow().setStatusBarColor(Color.parseColor("#212121")); //StatusBar
			toolbar_color = Color.parseColor("#424242");
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbar_color));  //Toolbar
			rlView.setBackgroundResource(R.drawable.bgrepeat);
		}
	}
	
	/**
	 * On 4.2 and later getRealSize returns the full pixel size including system bars. On 4.0 and
	 * 4.1 the raw size comes from getRawWidth and getRawHeight through reflection. If reflection
	 * fails, or the version is older, the point stays 0x0.
	 */
	public static Point getScreenSize(Context context) { //zwraca pixele-> wyliczyc dp
	    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    Point outSize = new Point();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        display.getRealSize(outSize);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        try {
	            outSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
	            outSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
	        } catch (IllegalAccessException e) {} 
	        catch (InvocationTargetException e) {} 
	        catch (NoSuchMethodException e) {}
	    }
	    return outSize;
	}
	
	/**
	 * Pixels divided by density; 1920 px at density 3.0 gives 640 dp.
	 */
	public float getDPheight()
	{
		Point screensize = getScreenSize(this);
		float dpHeight = screensize.y / getScreenDensity();		
		return dpHeight;
	}
	public float getDPwidth()
	{
		Point screensize = getScreenSize(this);
		float dpWidth = screensize.x / getScreenDensity();		
		return dpWidth;
	}
	/**
	 * The scale from dp to pixels, for example 2.0 on an xhdpi screen.
	 */
	public float getScreenDensity()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	float density = metrics.density;
    	return density;
	}
	
	/**
	 * Chooses grid width and column width from the screen size in dp. Screens larger than 500 dp
	 * both ways get a 500 dp grid with 96 dp columns. Otherwise a screen wider than 400 dp is
	 * handled by orientation, and a screen exactly 320 dp wide gets only 75 dp columns. Any other
	 * screen keeps the layout from XML.
	 */
	public void setWxH(){
		
		float density = getScreenDensity();
		float dpHeight = getDPheight();
		float dpWidth = getDPwidth();
		int newWidth =(int)(500 * density);
		int newColumnWidth =(int)(96 * density);
		
		if((dpWidth>500)&&(dpHeight>500)){
			grid_main.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			grid_main.setColumnWidth(newColumnWidth);	
		}
		else if(dpWidth>400){
			if(dpWidth>dpHeight){
				// Landscape example, 640x360 dp: (640-360)/1.3 = 215, so the grid is 640-215 = 425
				// dp wide, with 79 dp columns.
				int newSizeDP = (int)((dpWidth-dpHeight)/1.3);
				newWidth =(int)((dpWidth-newSizeDP)* density);	
				newColumnWidth =(int)(79* density);			
			}
			else{
				// Portrait wider than 400 dp: the grid spans the full width minus 10 pixels, with
				// 86 dp columns.
				newWidth =(int)(dpWidth* density)-10;	
				newColumnWidth =(int)(86* density);				
			}
			
			grid_main.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			grid_main.setColumnWidth(newColumnWidth);
		}
		else if(dpWidth==320)
		{
			newColumnWidth =(int)(75* density);	
			grid_main.setColumnWidth(newColumnWidth);	
		}
		// newWidth is divided by density, so the log shows the width in dp.
		Log.d(TAG, "dpHeight:"+dpHeight+ "  dpWidth:"+dpWidth+  "  newWidth:"+newWidth/density);
	}

	
	/**
	 * Always 12 cells; getItem and getItemId both return the position itself.
	 */
	protected class ImageAdapter extends BaseAdapter {
       Context mContext;

       public ImageAdapter(Context c) {
           mContext = c;
       }

         public int getCount() { return 12; } //ilosc elementow

         public Object getItem(int position) { return position;  } //co ma zwrocio wybraniu pozycji

         public long getItemId(int position) { return position; } //zwraca ID wybranej pozycji

         /**
          * Reuses convertView when one is given and inflates a new cell only when it is null. It
          * then sets the label and icon for the position and adjusts spacing for the screen size.
          * Any exception from the casts below is printed, and the cell is still returned.
          */
         public View getView(int position, View convertView, ViewGroup parent) {
         	View v = convertView;
         	if (v == null) {
         		//jeli View wychodzi poza obszar, wczemy go, jesli nie, traktuj go jako nowy (robione dla wydajnoci)
	           LayoutInflater li = (LayoutInflater) ChooseSignActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           v = li.inflate(R.layout.horoscope_gridview_item, parent, false);
        	}
        	
	        TextView tv = (TextView) v.findViewById(R.id.icon_text);
	        tv.setText(zodiacName[position]);
			// 15 dp for every language except "de", which gets 13 dp; large screens override this
			// with 18 dp below.
			if(lang.equals("de")!=true)tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15.0);
			else tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 13.0);
	        
	        ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
	        iv.setImageResource(imageID[position]);
	        
	         
	        
	        try{
			float density = getScreenDensity();
			float dpHeight = getDPheight();
			float dpWidth = getDPwidth();
	        	
	        	// Screens larger than 400 dp both ways get 15 dp top padding, an 18 dp label and a
	        	// 5 dp margin above the label.
	        	if((dpWidth>400)&&(dpHeight>400)){
			        int newPaddingTop =(int)(15 * density);	
			        int newMarginTop =(int)(5 * density);	
			    	((LinearLayout)v.findViewById(R.id.GridViewItem)).setPadding(0, newPaddingTop, 0, 0);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 18.0);
					
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
					lp.setMargins(0, newMarginTop, 0, 0);
			        tv.setLayoutParams(lp);
	        	}
	        	else if(dpWidth==320)
		        {
		        	
			        // At exactly 320 dp wide, a negative padding of -5 dp and a margin of -8 dp
			        // pull the icon and label upward.
			        int newPaddingTop =(int)(-5 * density);	
			        int newMarginTop =(int)(-8 * density);	
			    	((LinearLayout)v.findViewById(R.id.GridViewItem)).setPadding(0, newPaddingTop, 0, 0);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
					lp.setMargins(0, newMarginTop, 0, 0);
			        tv.setLayoutParams(lp);
		        } 
			    

	        	
	        }
	        catch(Exception e)
	        {
	        e.printStackTrace();
	        }  	
		
			return v;
       }
	}
}
