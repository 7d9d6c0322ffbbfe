/*
 * Shows a full-screen splash and then forwards to the app's first real screen. onCreate hides the
 * system bars, applies the saved language to the resources and colours the background from the
 * saved theme. It then sizes the logo and title by the screen size in dp and fades both in. A
 * background thread waits about 3 seconds and reads the saved sign. It opens MainActivity when no
 * sign is saved, or HoroscopeDetailsActivity for that sign, and then finishes the splash.
 */
package com.garsatro.astrohoroscope.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsatro.astrohoroscope.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class SplashScreenActivity extends Activity {
	/**
	 * -1 means no sign chosen; the timer thread sets it from preferences.
	 */
	private int mySign = -1;
	
	/**
	 * Only column [1] of each row is used on this screen.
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
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		hideSystemUI();
		// Runs before the title is read, so getString below returns text in the chosen language.
		changeLang(this);
		Resources res2 = getResources();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int colorThemeID = sharedPreferences.getInt(res2.getString(R.string.preferences_colortheme_key), 1);  
		int oldThemeID = sharedPreferences.getInt(getString(R.string.preferences_oldcolortheme_key), 0); 			
		LinearLayout lrView = (LinearLayout) findViewById(R.id.LinearLayout01);
		lrView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][1])); //Background
		// The old-theme flag replaces the colour just set with a tiled background.
		if(oldThemeID == 1)lrView.setBackgroundResource(R.drawable.bgrepeat);
		
		TextView tv = (TextView)findViewById(R.id.textViewSplashScreen);	
		tv.setText(this.getResources().getString(R.string.app_name));
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");
		tv.setTypeface(typeface);

		
		ImageView iv = (ImageView)findViewById(R.id.splashImage);
		float density = getScreenDensity();
		float dpHeight = getDPheight();
		float dpWidth = getDPwidth();
		// Example: an 800x1280 dp tablet gets a 350 dp image and 40 dp text. The top margin of 80
		// is given in pixels.
		if((dpWidth>700)&&(dpHeight>700)){
			int newSize =(int)(350 * density);
			iv.setLayoutParams(new LinearLayout.LayoutParams(newSize, newSize));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 40.0); 
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
			lp.setMargins(0, 80, 0, 0);
	        tv.setLayoutParams(lp);
		}
		else if((dpWidth>400)&&(dpHeight>400)){
			int newSize =(int)(300 * density);
			iv.setLayoutParams(new LinearLayout.LayoutParams(newSize, newSize));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 36.0); 
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
			lp.setMargins(0, 60, 0, 0);
	        tv.setLayoutParams(lp);
		}
					
		Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		iv.startAnimation(fade_in);
		tv.startAnimation(fade_in);
		  
    // Sleeps 30 times for 100 ms, about 3000 ms in all. An interruption ends the wait early, but
    // the finally block still forwards to the next screen.
    Thread timerThread = new Thread(){
    	int wait=0;
    	public void run(){
     		try{
					super.run();
     			while(wait < 3000){
     				sleep(100);
     				wait = wait + 100;
     			}
     		}
     		catch(Exception e){
     			System.out.println("EXc="+e);
     		}
     		finally{
     			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);
				Resources res = getResources();
				// The stored string is parsed as an int, with the default resource string used
				// when nothing is saved; a non-numeric value makes Integer.valueOf throw.
				mySign = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_mysign_key),
						res.getString(R.string.preferences_mysign_default)));
				Intent myIntent;     		
     			// With no sign, MainActivity opens with activePageID -1; otherwise
     			// HoroscopeDetailsActivity gets signID and isMainActivityActive false.
     			if(mySign==-1)myIntent = new Intent(SplashScreenActivity.this, MainActivity.class); 
     			else myIntent = new Intent(SplashScreenActivity.this, HoroscopeDetailsActivity.class); 
				Bundle b = new Bundle(); 
				if(mySign==-1)b.putInt("activePageID", -1);
				else b.putInt("signID", mySign);
				if(mySign==-1)myIntent.putExtras(b);
				else{
					b.putBoolean("isMainActivityActive", false);
					myIntent.putExtras(b);
				}
				
	 				// Called from the timer thread, not the UI thread; not once the user has left
	 				// the splash screen with back.
	 				if(!isFinishing()) startActivity(myIntent);		
     			// Runs whether or not the next screen started, so the splash never stays on the
     			// back stack.
     			finish();
     		}
 	}
    };
   	timerThread.start();
	}

  	
	public void hideSystemUI() {
		View mDecorView=getWindow().getDecorView();
		// Hides the status and navigation bars and lays the content out behind them; IMMERSIVE
		// keeps them hidden until the user swipes from an edge.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
				
		mDecorView.setSystemUiVisibility(uiOptions); 
	}
	

	
	/**
	 * Returns the physical size in pixels, by the same version rules as the screen-size helper in
	 * ChooseSignActivity; on failure or an older version it stays 0x0.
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

	public float getScreenDensity()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	float density = metrics.density;
    	return density;
	}
	
	/**
	 * Divides pixels by density; 1280 px at density 2.0 gives 640 dp.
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
	 * Reads the saved language code and uses the app_language resource when the code is "xx". It
	 * then sets that locale on the resources, so later text lookups through them use it.
	 */
	public void changeLang(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
	    String lang = String.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_language_key),
				res.getString(R.string.preferences_language_default)));		   	    
		
		if(lang.equals("xx")){   //lang:xx, auto detekcja
			lang = context.getString(R.string.app_language); 
		}
		
		DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    // The code is lower-cased before it becomes a Locale.
	    conf.locale = new Locale(lang.toLowerCase());
	    res.updateConfiguration(conf, dm);
	    Log.d("tag", Locale.getDefault()+" language3 "+lang);
	}

}
