/*
 * Hosts a four-tab screen with the daily, weekly, monthly and yearly horoscope for one sign, where
 * each tab is a child activity given the signID from the launching intent. setValues reads the
 * font size, colour theme and language preferences and maps the theme to colorID, which is the row
 * index into every icon table and selects the sign image array. The sound icon toggles
 * text-to-speech. say sets isReading and starts a thread that waits until onUtteranceCompleted
 * clears it, then messages handler to restore the icon. A background thread, checkRate, records
 * the reading date, counts starts and posts the rate dialog to the main thread.
 */
package com.garsatro.astrohoroscope;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garsatro.astrohoroscope.activity.SettingsActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class ShowHoroscope extends TabActivity implements TabHost.OnTabChangeListener, TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, Runnable {

	/**
	 * Appended to a fixed package prefix in showRateDialog to build the store details URI that the
	 * rate button opens.
	 */
	private String appid = "astrohoroscope";

	private TextToSpeech tts;
	/**
	 * Volatile because say and onUtteranceCompleted write it while the thread started in say reads
	 * it in run. Without volatile, that thread might never see the value become false.
	 */
	private volatile Boolean isReading = false;
	/**
	 * A hex colour string without the leading '#', which is prepended before each Color.parseColor
	 * call. setValues compares it with fixed strings to choose colorID.
	 */
	public String colorTheme = "57f4c6";
	public int fontSize = 16;
	/**
	 * Row index from 0 to 3 into soundIconID, tabIconID and settingsIconID. setValues must assign
	 * it before any of those tables is read.
	 */
	public int colorID = 0;
	public Boolean isMainActive = true;
	private Random random = new Random();
	private int randSignID;
	public Boolean goToMainActive = false;

    /**
     * Column 0 is the idle icon and column 1 is the icon shown while speaking. Each row matches
     * the theme rows of tabIconID.
     */
    public Integer[][] soundIconID = { 
			{R.drawable.icon_sound_off_green, R.drawable.icon_sound_on_green },
			{R.drawable.icon_sound_off_red, R.drawable.icon_sound_on_red },
			{R.drawable.icon_sound_off_blue, R.drawable.icon_sound_on_blue },
			{R.drawable.icon_sound_off_yellow, R.drawable.icon_sound_on_yellow} };

	/**
	 * Columns follow the tab order (daily, weekly, monthly, yearly), so the tab loop in setValues
	 * can use its counter i directly as the column.
	 */
	public Integer[][] tabIconID = { 
			{
			R.drawable.ic_tab_daily_green,
			R.drawable.ic_tab_weekly_green,
			R.drawable.ic_tab_monthly_green,
			R.drawable.ic_tab_yearly_green },
			{
					R.drawable.ic_tab_daily_red,
					R.drawable.ic_tab_weekly_red,
					R.drawable.ic_tab_monthly_red,
					R.drawable.ic_tab_yearly_red },
			{
					R.drawable.ic_tab_daily_blue,
					R.drawable.ic_tab_weekly_blue,
					R.drawable.ic_tab_monthly_blue,
					R.drawable.ic_tab_yearly_blue },
			{
					R.drawable.ic_tab_daily_yellow,
					R.drawable.ic_tab_weekly_yellow,
					R.drawable.ic_tab_monthly_yellow,
					R.drawable.ic_tab_yearly_yellow } };

    /**
     * Twelve images in a fixed sign order. signID and randSignID index into these arrays, so both
     * must stay between 0 and 11.
     */
    public Integer[] imageIDgreen = {
            R.drawable.aries_green, R.drawable.taurus_green, R.drawable.gemini_green, R.drawable.cancer_green,
            R.drawable.leo_green, R.drawable.virgo_green, R.drawable.libra_green, R.drawable.scorpio_green,
            R.drawable.sagittarius_green, R.drawable.capricorn_green, R.drawable.aquarius_green, R.drawable.pisces_green };

    public Integer[] imageIDred = {
            R.drawable.aries_red, R.drawable.taurus_red, R.drawable.gemini_red, R.drawable.cancer_red,
            R.drawable.leo_red, R.drawable.virgo_red, R.drawable.libra_red, R.drawable.scorpio_red,
            R.drawable.sagittarius_red, R.drawable.capricorn_red, R.drawable.aquarius_red, R.drawable.pisces_red };

    public Integer[] imageIDblue = {
            R.drawable.aries_blue, R.drawable.taurus_blue, R.drawable.gemini_blue, R.drawable.cancer_blue,
            R.drawable.leo_blue, R.drawable.virgo_blue, R.drawable.libra_blue, R.drawable.scorpio_blue,
            R.drawable.sagittarius_blue, R.drawable.capricorn_blue, R.drawable.aquarius_blue, R.drawable.pisces_blue };

    public Integer[] imageIDyellow = {
            R.drawable.aries_yellow, R.drawable.taurus_yellow, R.drawable.gemini_yellow, R.drawable.cancer_yellow,
            R.drawable.leo_yellow, R.drawable.virgo_yellow, R.drawable.libra_yellow, R.drawable.scorpio_yellow,
            R.drawable.sagittarius_yellow, R.drawable.capricorn_yellow, R.drawable.aquarius_yellow, R.drawable.pisces_yellow };

    /**
     * Points at one of the four themed arrays. setValues swaps it, and later icon updates read
     * whichever array it points at.
     */
    public Integer[] imageID = imageIDgreen;
	/**
	 * Refilled in setValues after the locale change, so the tab titles follow the newly chosen
	 * language.
	 */
	public String[] tabText = new String[4];

    private int startAppCounter;

    public String newLang;

	private static final String TAG = "garsatroAPP";
    /**
     * Created on the main thread in onCreate before checkRate starts. That thread posts through
     * it, so the rate dialog is built on the main thread.
     */
    private Handler mHandler; 
   
	/**
	 * Read from the intent and used as an index into imageID, so it must lie between 0 and 11.
	 */
	private Integer signID;
	private TabHost tabHost;
	private String horoscopeText;
	private TabHost.TabSpec dailyTabSpec;
	private TabHost.TabSpec weeklyTabSpec;
	private TabHost.TabSpec monthlyTabSpec;
	private TabHost.TabSpec yearlyTabSpec;
	private ImageView settingsIcon;
	private ImageView soundIcon;
	private ImageView compatibilityIcon1;
    private ImageView compatibilityIcon2;

    public Integer[] settingsIconID = { 
			R.drawable.icon_settings_green, R.drawable.icon_settings_red,
			R.drawable.icon_settings_blue, R.drawable.icon_settings_yellow };
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        setContentView(R.layout.tab);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Yields 0 to 11; the value is used as an index into the sign image arrays.
        randSignID = random.nextInt(12);

    	// The launching intent must carry extras, because getExtras returns null without them. A
    	// missing "signID" key reads as 0.
    	Bundle b = getIntent().getExtras();
    	signID = b.getInt("signID");
    	isMainActive = b.getBoolean("isMainActive");

    	// The views and randSignID must be assigned before setValues runs, because its UI block
    	// sets images on all three icons using both signID and randSignID.
    	settingsIcon = (ImageView) findViewById(R.id.settingsIcon);
    	
    	soundIcon = (ImageView) findViewById(R.id.soundIcon);

        compatibilityIcon1 = (ImageView) findViewById(R.id.CompatibilityIcon1);

        compatibilityIcon2 = (ImageView) findViewById(R.id.CompatibilityIcon2);

    	// The tab specs are created but not yet added. Tabs are added to the host further down in
    	// this method.
    	tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
    	dailyTabSpec = tabHost.newTabSpec("tid1");
    	weeklyTabSpec = tabHost.newTabSpec("tid2");
    	monthlyTabSpec = tabHost.newTabSpec("tid3");
    	yearlyTabSpec = tabHost.newTabSpec("tid4");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // onCreate runs on the UI thread, so runOnUiThread inside setValues executes its block at
        // once. That block fixes colorID and imageID before the indicators below read them. Its
        // tab loop finds no tabs yet, which is why the titles are coloured again after addTab.
        setValues(sharedPreferences);

		// Engine setup is asynchronous. onInit reports the result later and, on success, may speak
		// the welcome message.
		tts = new TextToSpeech(this, this);

    	soundIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                v.setBackgroundResource(R.layout.image_bg);
				// Mode 0 speaks the current horoscopeText, or stops speech if reading is already
				// in progress.
				readText(0);
			}
		});		
		 
		soundIcon.setImageResource(soundIconID[colorID][0]);

		settingsIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent settingsActivity = new Intent(ShowHoroscope.this,
						 SettingsActivity.class);
		    	startActivity(settingsActivity);
			}
		});
		
		settingsIcon.setImageResource(settingsIconID[colorID]);

		dailyTabSpec.setIndicator(
				getString(R.string.daily), 
				getResources().getDrawable(tabIconID[colorID][0]));
		weeklyTabSpec.setIndicator(
				getString(R.string.weekly),  
				getResources().getDrawable(tabIconID[colorID][1]));
		monthlyTabSpec.setIndicator(
				getString(R.string.monthly),  
				getResources().getDrawable(tabIconID[colorID][2]));
		yearlyTabSpec.setIndicator(
				getString(R.string.yearly),  
				getResources().getDrawable(tabIconID[colorID][3]));

	    Intent dailyIntent = new Intent(this, DailyHoroscope.class);
	    Intent weeklyIntent = new Intent(this, WeeklyHoroscope.class);
	    Intent monthlyIntent = new Intent(this, MonthlyHoroscope.class);
	    Intent yearlyIntent = new Intent(this, YearlyHoroscope.class);

    	// All four child activities get the same signID, so every tab shows the same sign.
    	Bundle b2 = new Bundle();  
    	b2.putInt("signID", signID);
        
        dailyIntent.putExtras(b2);
        weeklyIntent.putExtras(b2);
        monthlyIntent.putExtras(b2);
        yearlyIntent.putExtras(b2);

		dailyTabSpec.setContent(dailyIntent);
		weeklyTabSpec.setContent(weeklyIntent);
		monthlyTabSpec.setContent(monthlyIntent);
		yearlyTabSpec.setContent(yearlyIntent);
                         		
		// Adding all TabSpec to TabHost
		tabHost.addTab(dailyTabSpec);
		tabHost.addTab(weeklyTabSpec);
		tabHost.addTab(monthlyTabSpec);
		tabHost.addTab(yearlyTabSpec);

        //Change the textcolor from the tabHost
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
		{
		   TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		   tv.setTextColor(Color.parseColor("#" + colorTheme));
		   tv.setHighlightColor(Color.parseColor("#656565"));
		}

		tabHost.getTabWidget().setCurrentTab(0);	

        //Open SignCompatibility
        compatibilityIcon1.setImageResource(imageID[signID]);
        compatibilityIcon1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), SignCompatibility.class);
                Bundle b = new Bundle();
                b.putInt("signID1", signID);
                b.putInt("signID2", randSignID);
                myIntent.putExtras(b);
                // Both icons send the same pair of signs. Only the request code differs: 1 for the
                // user's sign and 2 for the random one.
                startActivityForResult(myIntent, 1);
            }
        });

        compatibilityIcon2.setImageResource(imageID[randSignID]);
        compatibilityIcon2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), SignCompatibility.class);
                Bundle b = new Bundle();
                b.putInt("signID1", signID);
                b.putInt("signID2", randSignID);
                myIntent.putExtras(b);
                startActivityForResult(myIntent, 2);
            }
        });

        // This value is replaced by checkRate once that thread reads and increments the stored
        // counter.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        startAppCounter = settings.getInt("numStartsApp", 0);

        setOverflowMenuButton();

        // The handler must be assigned before checkRate starts, because the thread may call
        // mHandler.post right away.
        mHandler = new Handler();
        checkRate.start();

    }

    /**
     * Uses whichever themed array imageID currently points at. signid must lie between 0 and 11.
     */
    public void setCompatibilityIcon1(int signid){
       this.compatibilityIcon1.setImageResource(imageID[signid]);
    }

    public void setOverflowMenuButton(){

        boolean hasMenu = false;

        if (!hasMenu) {
            try {
                // The flag is read by reflection. On a platform without the field,
                // NoSuchFieldException is swallowed and no flag is added.
                getWindow().addFlags(WindowManager.LayoutParams.class.getField(
                        "FLAG_NEEDS_MENU_KEY").getInt(null));
            } catch (NoSuchFieldException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                Log.w("Optionmenus",
                        "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
            }
        }
    }

    /**
     * Called from onInit only after the engine starts successfully. It re-reads the stored start
     * count, and a count of 0 or 1 triggers the welcome.
     */
    public void showToastOnStart() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        startAppCounter = settings.getInt("numStartsApp", 0);

        if (startAppCounter < 2) {
            //activate blinking light on the soundicon
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);

            soundIcon.startAnimation(animation);

            // Mode 1 speaks the welcome string instead of the horoscope text.
            readText(1);
        }
    }

    /**
     * Type 2 adds a third button that turns off start-time prompting. Any other type offers only
     * "rate now" and "not now". The dialog is not cancelable, so only a button closes it.
     */
    public void showRateDialog(final int type, final Context c) {

        final Context context = c;

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);

        alt_bld.setMessage(getResources().getString(R.string.rate_msg));

        alt_bld.setCancelable(false);

        alt_bld.setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = settings.edit();

                // Clearing this flag stops checkRate from incrementing the start counter and from
                // posting the dialog again.
                editor.putBoolean("showRateDialogOnStart", false);
                editor.commit();

                dialog.cancel();

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page through ACTION_VIEW after the flag is saved.
                i.setData(Uri.parse("market://details?id=com.garsatro." + appid));
                startActivity(i);

            }
        });

        alt_bld.setNeutralButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        if (type == 2) {
            alt_bld.setNegativeButton(getResources().getString(R.string.dont_remind_me), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("showRateDialogOnStart", false);
                    editor.commit();

                    dialog.cancel();

                }
            });
        }

        final AlertDialog alert = alt_bld.create();
        alert.setTitle(getResources().getString(R.string.support) + " " + getResources().getString(R.string.app_name));

        alert.show();

    }
	
	public void setHoroscopeText(String horoscopeText){
		this.horoscopeText = horoscopeText;
	}
	
	/**
	 * A toggle. When neither the engine nor isReading reports speech, it sets the default locale
	 * from the app_language resource, with US for any other code, and speaks. Otherwise it stops
	 * speech and shows the idle icon.
	 */
	public void readText(int mode) {
		try {			
			if(!tts.isSpeaking() && isReading==false){
				String app_lang = getResources().getString(R.string.app_language);
					
				if(app_lang.equals("de"))
					Locale.setDefault(Locale.GERMANY); 
				else if(app_lang.equals("fr"))
					Locale.setDefault(Locale.FRANCE);
                else if(app_lang.equals("it"))
                    Locale.setDefault(Locale.ITALY);
                else if(app_lang.equals("es"))
                    Locale.setDefault(new Locale("es"));
				else
					Locale.setDefault(Locale.US); 
	
		        Locale readlang = Locale.getDefault();		        
				tts.setLanguage(readlang);
				
				// This local variable shadows the field and looks up the same view by id.
				ImageView soundIcon = (ImageView) findViewById(R.id.soundIcon);
				
				soundIcon.setImageResource(soundIconID[colorID][1]);
								
				// isLanguageAvailable returns a negative code when language data is missing or the
				// language is unsupported. In that case the idle icon is restored and nothing is
				// spoken.
				if (tts.isLanguageAvailable(readlang) < 0) {
					Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG)
								.show();					
					Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG)
								.show();					
					soundIcon.setImageResource(soundIconID[colorID][0]);
					soundIcon.invalidate();													
				}else{
                    if(mode == 1){
                        //Read Welcome message
                        say(getResources().getString(R.string.tts_welcome_msg));
                    }else{
                        say(horoscopeText);
                    }
				}
			}else{
				try {
					ImageView soundIcon = (ImageView) findViewById(R.id.soundIcon);
					soundIcon.setImageResource(soundIconID[colorID][0]);
					tts.stop();
				} catch (Exception e) {
					Log.e("TAG", "tts error " + e);		
				}
			} 
		} catch (Resources.NotFoundException e) {
			Log.e("TAG", "tts error " + e);
		}
	}
	
	/**
	 * The utterance id in the params makes the engine call onUtteranceCompleted when this text
	 * finishes. QUEUE_FLUSH drops any text still queued.
	 */
	public void say(String text2say) {
		try {
			HashMap<String, String> myHashAlarm = new HashMap<>();
	    	myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "finish");
			
			// Set before speak, so that a completion coming at once clears it and run() on the new
			// thread waits only for this utterance to finish.
			isReading = true;
			tts.speak(text2say, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
			// The new thread runs this activity's run method, which waits for the completion
			// callback.
			Thread thread = new Thread(this);
			thread.start();	
		} catch (Exception e) {
			Log.e("TAG", "tts error " + e);
			Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG)
						.show();					
			Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG)
						.show();
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * change views. Any message resets the sound icon to idle.
	 */
	private Handler handler = new Handler() {  
        public void handleMessage(Message msg) { 
			soundIcon.setImageResource(soundIconID[colorID][0]);
			soundIcon.invalidate();
        }  
    }; 

	/**
	 * Spins without sleeping until isReading turns false. It then sends a message so the icon is
	 * restored on the main thread and not from this thread.
	 */
	@Override
	public void run() {
		while(isReading){}

		handler.sendEmptyMessage(0);
	}

	@Override
	public void onInit(int status) {	
		// Only a successful start registers the completion listener. Without it, isReading would
		// never be cleared.
		if (status == TextToSpeech.SUCCESS) {
		    tts.setOnUtteranceCompletedListener(this);
            showToastOnStart();
		} 				
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		Log.i(TAG,utteranceId);
		isReading = false;
	}

	public Integer getSignID() {
		return signID;
	}

	public void setSignID(Integer signID) {
		this.signID = signID;
	}

    /**
     * Runs once from onCreate. Exceptions are caught inside the thread, so a preferences failure
     * does not crash the app.
     */
    private Thread checkRate = new Thread() {
        public void run() {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                Calendar c = Calendar.getInstance();
                // The date is saved only when HOUR_OF_DAY is above 6, that is from 07:00 on; at
                // 06:59 the hour is 6 and nothing is saved. Calendar.MONTH is zero-based, so
                // January is written as 0.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                String dateOfReading = c.get(Calendar.DAY_OF_MONTH) + "." + c.get(Calendar.MONTH) + "." + c.get(Calendar.YEAR);
                // save the reading date only after 6 o'clock
                if (hour > 6){
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("lastReadingHoroscope", dateOfReading);
                    editor.commit();
                }

                // The counter grows only while prompting is enabled. After the user rates or opts
                // out, it stays frozen.
                startAppCounter = settings.getInt("numStartsApp", 0);
                Boolean showRateDialogOnStart = settings.getBoolean("showRateDialogOnStart", true);

                if(showRateDialogOnStart) {
                    SharedPreferences.Editor editor = settings.edit();
                    startAppCounter++;
                    editor.putInt("numStartsApp", startAppCounter);
                    editor.commit();
                }

                // Fires on every fourth counted start. For example, the stored value going from 3
                // to 4 gives 4 % 4 == 0 and shows the dialog; the same happens at 8 and 12.
                if (showRateDialogOnStart && startAppCounter % 4 == 0) {
                    // Posted to the main thread because the dialog must not be built on this
                    // background thread.
                    mHandler.post(showRateOnStart);
                }
                Log.i(TAG,"showRateDialogOnStart: " + showRateDialogOnStart + ", startAppCounter: " + startAppCounter);
            }
            catch (Exception e) {
            }
        }
    };

    private Runnable showRateOnStart = new Runnable() {
        public void run() {
            showRateDialog(2, ShowHoroscope.this);
        }
    };
    
    public void onTabChanged(String tabId) {
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
		{
		}
    } 
	
	public void onDestroy() {	
		super.onDestroy();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        startAppCounter = settings.getInt("numStartsApp", 0);
        startAppCounter--;

        // Releases the speech engine that was created in onCreate.
        tts.shutdown();
	}
	
	/**
	 * Opens Main only when the launching intent's isMainActive extra was false.
	 */
	public void allSignsOpen(){
		if(!isMainActive){
			Intent myIntent = new Intent(this, Main.class);
			startActivity(myIntent);
		}
	}

    /**
     * The font-size preference is stored as a string and parsed with Integer.valueOf, so a
     * non-numeric value throws NumberFormatException.
     */
    public void setValues(SharedPreferences sharedPreferences){
        final Resources res = getResources();
        fontSize = Integer.valueOf((sharedPreferences.getString(res.getString(R.string.preferences_fontsize_key), res.getString(R.string.preferences_fontsize_default))));
        colorTheme = sharedPreferences.getString(res.getString(R.string.preferences_colortheme_key), res.getString(R.string.preferences_colortheme_default));
        newLang = sharedPreferences.getString(res.getString(R.string.preferences_language_key), res.getString(R.string.preferences_language_default));

        this.runOnUiThread(new Runnable() {
            public void run() {
                // The value "xx" leaves the resource configuration untouched. Any other code
                // replaces the locale and reloads resources, so the strings read later in this
                // block use the new language.
                if (!newLang.equals("xx")) {
                    Resources res = getResources();
                    // Change locale settings in the app.
                    DisplayMetrics dm = res.getDisplayMetrics();
                    Configuration conf = res.getConfiguration();
                    conf.locale = new Locale(newLang.toLowerCase());
                    res.updateConfiguration(conf, dm);
                }
                Log.d(TAG, Locale.getDefault() + "---" + newLang);

                // The comparison is case-sensitive. Any value not listed, including an unexpected
                // case, falls back to row 0 and the green images.
                if (colorTheme.equals("ff3c71")) {
                    colorID = 1;
                    imageID = imageIDred;
                } else if (colorTheme.equals("6699ff")) {
                    colorID = 2;
                    imageID = imageIDblue;
                } else if (colorTheme.equals("FFFF00")) {
                    colorID = 3;
                    imageID = imageIDyellow;
                } else {
                    colorID = 0;
                    imageID = imageIDgreen;
                }

                settingsIcon.setImageResource(settingsIconID[colorID]);

                soundIcon.setImageResource(soundIconID[colorID][0]);

                compatibilityIcon1.setImageResource(imageID[signID]);
                compatibilityIcon2.setImageResource(imageID[randSignID]);

                tabText[0] = getResources().getString(R.string.daily);
                tabText[1] = getResources().getString(R.string.weekly);
                tabText[2] = getResources().getString(R.string.monthly);
                tabText[3] = getResources().getString(R.string.yearly);

                //Change the textcolor from the tabHost and the icons
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
                    iv.setImageDrawable(getResources().getDrawable(tabIconID[colorID][i]));

                    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(Color.parseColor("#" + colorTheme));
                    tv.setHighlightColor(Color.parseColor("#656565"));
                    tv.setText(tabText[i]);
                }
            }
        });
    }
}
