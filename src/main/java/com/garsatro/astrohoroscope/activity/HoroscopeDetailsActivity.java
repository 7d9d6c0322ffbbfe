/*
 * Shows one zodiac sign's horoscope for a chosen period, fetched as XML from a server, and lets
 * the user step between periods, copy, share or hear the text read aloud. Every fetch goes through
 * getDataDelay, which may count a start and show an interstitial ad, and then getData opens a
 * progress dialog and sends a keyed request URL to XMLParser. onRequestComplete parses the reply,
 * fills the views and builds the text to be spoken. readText and say drive speech; long texts are
 * split and resumed from onUtteranceCompleted, and a background thread waits on isReading to reset
 * the sound icon. A preference change either recreates the screen in a new language or restyles it
 * through setValues.
 */
package com.garsatro.astrohoroscope.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.other.BottomNavigationViewHelper;
import com.garsatro.astrohoroscope.other.XMLParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own callback for the XML request, the drawer menu, speech set-up and utterance
 * completion, the icon-reset thread and preference changes, so all of these share the fields
 * below.
 */
public class HoroscopeDetailsActivity extends AppCompatActivity implements XMLParser.XMLParserCallbackInterface, NavigationView.OnNavigationItemSelectedListener,
        TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener,Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "starsAPP";
    public MainActivity ma;
    private View headerView;
    private String[] zodiacName;
    private String[] forTimePeriod;
    private String appid = "astrohoroscope";
    private MenuItem soundMenuItem;
    /**
     * Static, so one progress dialog is shared by every instance of this screen; getData dismisses
     * the old one before it builds a new one.
     */
    private static ProgressDialog pdialog;
    /**
     * Row index into themeColorsArray, 0 to 9; setValues reads it from preferences with 1 as the
     * default.
     */
    private int colorThemeID = 1;
    /**
     * When setValues reads 1 here, the fixed gray colours and tiled background replace the chosen
     * theme.
     */
    private int oldThemeID = 0;
    /**
     * Text size in dp, read by setValues from a string preference.
     */
    private int fontSize = 16;
    /**
     * Read from the launching intent. When true, navigation switches the pager of the running
     * MainActivity; otherwise it starts a new MainActivity.
     */
    private Boolean isMainActivityActive = true;

    /**
     * Volatile because the thread started in say spins on it. Clearing it is what lets that thread
     * post the icon reset.
     */
    private volatile Boolean isReading = false;
    /**
     * True while the second part of a text longer than 4000 characters waits in longTTStext to be
     * spoken after the first part completes.
     */
    private Boolean isLongTTStext = false;
    /**
     * First set from the app_language resource in onCreate, then replaced by the language
     * preference in setValues; "xx" there means use the resource value.
     */
    private String lang = "en";
    /**
     * prevDay and nextDay move between 1, 2 and 3. getData hides both arrows above 3 and shows
     * both at 2, leaving them as prevDay or nextDay set them at 1 and 3.
     */
    private int periodID = 2; // 2-daily horoscope / 4-weekly horoscope / 5-monthly horoscope / 6-yearly horoscope
    /**
     * Shown, copied and shared until a reply replaces it. It is the bare horoscope text, while
     * horoscopeTextTTS adds a spoken heading.
     */
    private String horoscopeText = "No data. Please Try Again.";
    private String horoscopeTextTTS = "No data. Please Try Again.";
    /**
     * Each instance of this screen has its own engine. It is created only when null, shut down and
     * nulled before leaving through Back or the drawer, and shut down when the screen is destroyed.
     */
    private TextToSpeech tts;
    private ScrollView sView;
    private ImageView leftSmallImageView;
    private ImageView rightSmallImageView;
    private BottomNavigationView bottomNavigationView;
    private ImageView signIcon;
    private int startAppCounter;
    private String longTTStext;
    /**
     * Period label from the server's fortime element, used in the heading, the copied text and the
     * share subject.
     */
    private String fortime = "Date";
    /**
     * Created only in countStartsApp on every third counted start, so it stays null until then.
     * checkInterstitialAd tests showInterstitialAd before it touches this field.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Zero-based sign index into zodiacName and imageID; getData sends signID + 1 to the server.
     */
    private int signID;
    private Boolean showInterstitialAd = false;

    /**
     * Sign icons in zodiac order, indexed by signID from 0 to 11.
     */
    private Integer[] imageID = {
            R.drawable.aries,
            R.drawable.taurus,
            R.drawable.gemini,
            R.drawable.cancer,
            R.drawable.leo,
            R.drawable.virgo,
            R.drawable.libra,
            R.drawable.scorpio,
            R.drawable.sagittarius,
            R.drawable.capricorn,
            R.drawable.aquarius,
            R.drawable.pisces
    };

    /**
     * Ten themes, each holding three hex colours: [0] the status bar, [1] the action bar and [2]
     * the layout, drawer header and bottom bar backgrounds.
     */
    static String[][] themeColorsArray = {
            {"#C62828","#D32F2F","#F44336"},
            {"#AD1457","#C2185B","#E91E63"},
            {"#6A1B9A","#7B1FA2","#9C27B0"},
            {"#4527A0","#512DA8","#673AB7"},
            {"#283593","#303F9F","#3F51B5"},
            {"#00695C","#00796B","#009688"},
            {"#D84315","#E64A19","#FF5722"},
            {"#4E342E","#5D4037","#795548"},
            {"#424242","#616161","#757575"},
            {"#37474F","#455A64","#607D8B"}
    };

    /**
     * Fallback that closes the progress dialog if no reply has dismissed it. getData posts message
     * 0 to it with a 5000 ms delay.
     */
    private Handler closeHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The dialog may be null or attached to a finished window, so any failure here is
                // only logged.
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pdialog.dismiss() " + e);
            }
        }
    };

    /**
     * Built when the activity is created, so it runs on the main thread. The speech wait thread
     * uses it because a background thread may not change the menu icon.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // soundMenuItem is set in onCreateOptionsMenu, so this relies on the menu having been
            // inflated.
            soundMenuItem.setIcon(R.drawable.ic_menu_sound_off);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horoscope_details);

        // Load Ad
        AdView adView = (AdView) findViewById(R.id.adView);
        // The banner loads on its own; the interstitial is handled separately in countStartsApp.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        try {
            // Without extras, getExtras returns null and the next line throws, so signID becomes 1
            // and isMainActivityActive keeps its default of true.
            Bundle b = getIntent().getExtras();
            isMainActivityActive = b.getBoolean("isMainActivityActive");
            signID = b.getInt("signID");
            } catch (Exception e) {
                signID = 1;
            e.printStackTrace();
        }

        // set Language
        lang = getResources().getString(R.string.app_language);

        // Registers this activity so that language, font and theme changes made in settings reach
        // onSharedPreferenceChanged while the screen lives.
        SharedPreferences startprefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        startprefs.registerOnSharedPreferenceChangeListener(this);

        // get Resources
        zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
        forTimePeriod = getResources().getStringArray(R.array.fortimeperiod_array);

         // Engine set-up is asynchronous; onInit attaches the utterance listener once it reports
         // success.
         if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), this);
       }



        // Set actionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.horoscope));


        // Nav Drawer Menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The drawer header takes the app name in a custom font loaded from assets and later gets
        // its background colour from setValues.
        headerView = navigationView.getHeaderView(0);
        TextView tv = ((TextView) headerView.findViewById(R.id.textViewHeaderMenu));
        tv.setText(getResources().getString(R.string.app_name));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");
        tv.setTypeface(typeface);


        // previous / next arrows
        leftSmallImageView = (ImageView) findViewById(R.id.leftIconSmall);
        // Each arrow first offers a pending interstitial ad, then moves periodID by one and
        // fetches again through getDataDelay.
        leftSmallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInterstitialAd();
                prevDay();
            }
        });

        rightSmallImageView = (ImageView) findViewById(R.id.rightIconSmall);
        rightSmallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInterstitialAd();
                nextDay();
            }
        });

        signIcon = (ImageView) findViewById(R.id.signIconImageView);
        signIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no MainActivity is open, one is started with activePageID -1 before this
                // screen closes. When one is open, finishing alone returns to it.
                if(!isMainActivityActive) {
                    Intent myIntent = new Intent(HoroscopeDetailsActivity.this, MainActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("activePageID", -1);
                    myIntent.putExtras(b);
                    startActivity(myIntent);
                }
                    checkInterstitialAd();
                    finish();
                }
        });


        // BOTTOM NAVIGATION VIEW
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_bar);

        // BottomNavigationViewHelper.disableShiftMode is applied to the bottom bar before its
        // listener is attached.
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                    // Each tab sets the period code from the periodID field note and fetches with
                    // a 300 ms delay, so each tab change counts as a start in countStartsApp.
                    switch (item.getItemId()) {
                        case R.id.dailyItem:
                            periodID = 2;
                            getDataDelay(300);
                            break;
                        case R.id.weeklyItem:
                            periodID = 4;
                            getDataDelay(300);
                            break;
                        case R.id.monthlyItem:
                            periodID = 5;
                            getDataDelay(300);
                            break;
                        case R.id.yearlyItem:
                            periodID = 6;
                            getDataDelay(300);
                            break;
                    }
                return true;
            }
        });



        // setValues must run after sView, headerView and bottomNavigationView are found, because
        // its UI runnable colours them.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sView = (ScrollView) findViewById(R.id.ScrollViewDetails01);
        sView.setVerticalScrollBarEnabled(false);
        sView.setHorizontalScrollBarEnabled(false);

        setValues(sharedPreferences);
        // The delay of 50 is the one value that getDataDelay treats as the first load, so opening
        // the screen neither counts a start nor shows an ad.
        getDataDelay(50);


    }


    @Override
    public void onBackPressed() {
        // Closes an open drawer, yet the code goes on to release speech and leave the screen on
        // the same press.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        try {
            // isReading is cleared before stopping so the waiting thread ends. tts is nulled so
            // that onDestroy skips it.
            isReading = false;
            tts.stop();
            tts.shutdown();
            tts = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.horoscope_details, menu);
        // Kept so that readText, say and the main thread handler can switch the sound icon between
        // on and off.
        soundMenuItem = menu.findItem(R.id.soundItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.soundItem) {
            try {
                // The engine may have been released already. A new one is built here, but
                // initialisation is asynchronous.
                if (tts == null) {
                    tts = new TextToSpeech(getApplicationContext(), this);
                }
                    // The icon first mirrors whether speech is running; readText then toggles,
                    // stopping running speech or starting the horoscope text.
                    Log.d(TAG, tts.toString()+ "tts.isSpeaking()==" + tts.isSpeaking());
                    if (tts.isSpeaking()) {
                        item.setIcon(R.drawable.ic_menu_sound_on);
                    } else {
                        item.setIcon(R.drawable.ic_menu_sound_off);
                    }
            } catch (Exception e) {
                Log.e("TAG", "tts error " + e);

            }
            // Mode 0 reads the horoscope; mode 1 would read the welcome message.
            readText(0);

        } else if (id == R.id.action_copy) {
            copyText();
        } else if (id == R.id.action_share) {
            shareText();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Drawer entries 0 to 3 map to pages of MainActivity; feedback, settings and about open
        // over this screen, and the drawer is closed in every case.
        if (id == R.id.ic_menu_horoscope) {
            openMainActivity(0);
        } else if (id == R.id.ic_menu_sign_compatibility) {
            openMainActivity(1);
        } else if (id == R.id.ic_menu_zodiac_characteristics) {
            openMainActivity(2);
        } else if (id == R.id.ic_menu_chinese_horoscope) {
            openMainActivity(3);
        } else if (id == R.id.ic_menu_feedback) {
            feedback(this);
        } else if (id == R.id.ic_menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }  else if (id == R.id.ic_menu_about) {
            showAboutDialog(this);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void openMainActivity(int pageid) {
        // getInstance returns a static MainActivity whose pager is switched directly; any failure
        // there is only printed, and the screen still closes.
        if(isMainActivityActive) {
            try {
                ma = MainActivity.getInstance();
                ma.viewPager.setCurrentItem(pageid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A fresh MainActivity reads activePageID to open the requested page.
            Intent myIntent = new Intent(HoroscopeDetailsActivity.this, MainActivity.class);
            Bundle b = new Bundle();
            b.putInt("activePageID", pageid);
            myIntent.putExtras(b);
            startActivity(myIntent);
        }
        // Speech is stopped and released before finish so that no reading goes on after the screen
        // leaves.
        try {
            isReading = false;
            tts.stop();
            tts.shutdown();
            tts = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();

    }

    /**
     * Builds a plain-text send intent to the feedback address, with the app name and version in
     * the subject.
     */
    public static void feedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@stellarsoft.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + context.getResources().getString(R.string.app_name) + " v" + context.getString(R.string.app_version));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        ResolveInfo best = null;
        // Prefers a mail app whose package name ends in ".gm" or whose activity name contains
        // "gmail"; when several match, the last one in the list wins.
        for(ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        }

        // With no match the intent stays implicit, and the system picks a handler or shows its
        // chooser.
        if(best != null)
            intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        context.startActivity(intent);
    }


    public static void showAboutDialog(Context context) {
        int year = Calendar.getInstance().get(Calendar.YEAR);

        AlertDialog aboutDialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(context.getResources().getString(R.string.app_name))
                .setMessage("\n" + context.getResources().getString(R.string.version) + ": " + context.getResources().getString(R.string.app_version)
                        + "\n\n" + context.getResources().getString(R.string.copyright) + " " + year + " Stellar Soft\n")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.app_icon_128x128))
                .setNegativeButton(context.getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create();

        aboutDialog.show();

    }

    /**
     * Shows the ad only once it has finished loading, then clears the flag so that one load is
     * shown at most once. If it is not loaded yet, the flag stays set and a later call tries
     * again.
     */
    public void checkInterstitialAd() {
        if(showInterstitialAd){
            if (mInterstitialAd.isLoaded()) {
                showInterstitialAd = false;
                mInterstitialAd.show();
            }
        }
    }



    /**
     * Counts fetches other than the first load, not launches. The count persists across runs under
     * "numStartsApp".
     */
    public void countStartsApp() {

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            startAppCounter = settings.getInt("numStartsApp", 0);
            SharedPreferences.Editor editor = settings.edit();
            startAppCounter += 1;
            editor.putInt("numStartsApp", startAppCounter); // Store NumStartsApp
            // commit writes synchronously, so the new count is stored before the modulo check.
            editor.commit(); // Commit the edits!

            // Counts 3, 6, 9 and so on load a new interstitial and arm showInterstitialAd, so at
            // most one ad is shown in every three counted fetches.
            if (startAppCounter % 3 == 0) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                showInterstitialAd = true;
            }

            Log.d("TAG", "startAppCounter: " + startAppCounter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void copyText() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the sign name, period label and horoscope text on one line, without the spoken
        // heading.
        String copyText = zodiacName[signID] + " " + fortime + " " + horoscopeText;
        ClipData clip = ClipData.newPlainText(getResources().getString(R.string.horoscope), copyText);
        clipboard.setPrimaryClip(clip);

        Toast msg = Toast.makeText(this, getResources().getString(R.string.text_copied), Toast.LENGTH_LONG);
        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
        msg.show();
    }


    public void shareText() {

        // The shared body puts the heading and the text in separate paragraphs and ends with a
        // link whose last path part is appid followed by "s".
        String shareText = zodiacName[signID] + " " + fortime + "\n\n"
                + horoscopeText + "\n\n" + getResources().getString(R.string.get_horoscope) + "\nhttp://stellarsoft.example/"
                + appid + "s";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, zodiacName[signID] + " " + getResources().getString(R.string.horoscope) + " " + fortime);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Wrapping the intent in a chooser asks the user each time instead of using a default app.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharing_action)));
    }

    public void nextDay(){
        // Going from daily (2) to 3 hides the right arrow, so nextDay can't move past 3; the left
        // arrow is shown again.
        periodID++;

        ImageView rightImageView = (ImageView) findViewById(R.id.rightIconSmall);
        if(periodID == 3){
            rightImageView.setVisibility(View.INVISIBLE);
        } else {
            rightImageView.setVisibility(View.VISIBLE);
        }

        ImageView leftImageView = (ImageView) findViewById(R.id.leftIconSmall);
        leftImageView.setVisibility(View.VISIBLE);

        getDataDelay(300);
    }

    public void prevDay(){
        // Going from daily (2) to 1 hides the left arrow, so prevDay can't move below 1; the right
        // arrow is shown again.
        periodID--;

        ImageView leftImageView = (ImageView) findViewById(R.id.leftIconSmall);
        if(periodID == 1){
            leftImageView.setVisibility(View.INVISIBLE);
        } else {
            leftImageView.setVisibility(View.VISIBLE);
        }

        ImageView rightImageView = (ImageView) findViewById(R.id.rightIconSmall);
        rightImageView.setVisibility(View.VISIBLE);

        getDataDelay(300);
    }

    /**
     * Returns the full physical display size in pixels, system bars included.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // From API 17 getRealSize gives the full size directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // real screen size including system decorations
            display.getRealSize(size);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //reflection for this weird in-between time
            try {
                // On API 14 to 16 the size comes from the methods getRawWidth and getRawHeight,
                // looked up by reflection. Before API 14, or if the lookup fails, the point stays
                // at 0 by 0.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                size.x = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // size keeps whatever could be read
            }
        }
        return size;
    }


    public float getDPheight() {
        Point screenSize = getScreenSize(this);
        // Converts pixels to dp by dividing by density; for example, 1920 px at density 3.0 gives
        // 640 dp.
        float dpHeight = screenSize.y / getScreenDensity();
        return dpHeight;
    }

    public float getDPwidth() {
        Point screenSize = getScreenSize(this);
        float dpWidth = screenSize.x / getScreenDensity();
        return dpWidth;
    }

    /**
     * Returns the display's density scale factor, such as 2.0 or 3.0, by which pixels are divided
     * to get dp.
     */
    public float getScreenDensity() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dp = metrics.density;
        return dp;
    }

    /**
     * Returns the lowercase hexadecimal MD5 of the string's bytes in the platform default charset,
     * left-padded with zeros to 32 characters. A null input is returned as null.
     */
    public static String md5(String str) throws NoSuchAlgorithmException {
        if (str != null) {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes());
            // BigInteger drops leading zero digits, so a digest that begins with a zero byte would
            // give fewer than 32 characters without the padding loop.
            str = new BigInteger(1, m.digest()).toString(16);
            while (str.length() < 32) {
                str = "0" + str;
            }
        }

        return str;
    }

    private void getDataDelay(int milliseconds) {
        // 50 marks the initial load from onCreate; any other delay counts a start and may show the
        // interstitial before the fetch.
        if (milliseconds != 50) {

            // --- Count Started AND show Interstitial Ad
            countStartsApp();
            checkInterstitialAd();

        }

                    // The Handler is made on the main thread, so getData also runs there and can
                    // touch views and the dialog.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getData();
                        }
                    }, milliseconds);
    }

    private void getData() {

        // The arrows only step around the daily view, so they are hidden for weekly, monthly and
        // yearly.
        if (periodID > 3) { // weekly / monthly / yearly
            rightSmallImageView.setVisibility(View.INVISIBLE);
            leftSmallImageView.setVisibility(View.INVISIBLE);
        } else if (periodID == 2) { // daily
            rightSmallImageView.setVisibility(View.VISIBLE);
            leftSmallImageView.setVisibility(View.VISIBLE);
        }


        try {
            if (pdialog != null) pdialog.dismiss();
            pdialog = new ProgressDialog(this);
            pdialog.setMessage(getResources().getString(R.string.please_wait));
            pdialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Error pdialog.show(); " + e);

        }

        // Removes any pending close message so that only the newest request's 5-second timer
        // stays.
        closeHandler.removeMessages(0);
        closeHandler.sendEmptyMessageDelayed(0, 5000);

        // The current time in milliseconds goes into the time parameter, so each request URL
        // differs.
        String unixtime = "" + System.currentTimeMillis();


        try {
            sView.setVisibility(View.INVISIBLE);
            sView.scrollTo(0, 0);
            // The server numbers signs from 1. The key hashes the concatenated digits, for example
            // periodID 2 and sign 1 give md5("21").
            Integer s = signID + 1;
            String key = md5("" + periodID + s);
            String appversion = getResources().getString(R.string.app_version);

            // The query carries the period, sign, language, key, time and app version.
            String url = "http://stellarsoft.example/horoscope_xml.php?p=" + periodID + "&s=" + s + "&lang=" + lang + "&key=" + key + "&time=" + unixtime + "&av=" + appversion;
            Log.d(TAG, url);

            // The parser gets this activity as its callback, and its reply arrives in
            // onRequestComplete. The scroll view stays hidden until that reply has been read.
            XMLParser parser = new XMLParser(this);
            parser.execute(url);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestComplete(final Element result, boolean error) {

        // Closing the dialog here covers the normal path; closeHandler only covers a reply that
        // never comes.
        try {
            if (pdialog.isShowing()) {
                pdialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pdialog.dismiss() " + e);

        }

        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // read info from the backoffice response

                    NodeList fortimeList = result.getElementsByTagName("fortime");
                    Element fortimeElement = (Element) fortimeList.item(0);
                    fortimeList = fortimeElement.getChildNodes();
                    fortime = fortimeList.item(0).getNodeValue();

                    NodeList descriptionList = result.getElementsByTagName("description");
                    Element descriptionElement = (Element) descriptionList.item(0);
                    descriptionList = descriptionElement.getChildNodes();
                    horoscopeText = descriptionList.item(0).getNodeValue();

                    NodeList characteristicsList = result.getElementsByTagName("characteristics");
                    Element characteristicsElement = (Element) characteristicsList.item(0);

                    NodeList profileList = result.getElementsByTagName("profile");
                    Element profileElement = (Element) profileList.item(0);

                    TextView forTimePeriodTV = (TextView) findViewById(R.id.period);
                    forTimePeriodTV.setText(forTimePeriod[signID]);

                    TextView signName = (TextView) findViewById(R.id.signName);
                    signName.setText(zodiacName[signID]);

                    ImageView signIcon = (ImageView) findViewById(R.id.signIconImageView);
                    signIcon.setImageResource(imageID[signID]);

                    // TEXT TO SPEECH
                    String mtime;
                    // Only 4, 5 and 6 get their own period word; 1, 2 and 3 are all read as daily.
                    if(periodID==4) {
                        mtime = getResources().getString(R.string.weekly);
                    } else if(periodID==5) {
                        mtime = getResources().getString(R.string.monthly);
                    } else if(periodID==6) {
                        mtime = getResources().getString(R.string.yearly);
                    } else {
                        mtime = getResources().getString(R.string.daily);
                    }

                    // The spoken text starts with a heading of the period word, "horoscope", the
                    // period label and the sign name, followed by the horoscope itself after blank
                    // lines.
                    horoscopeTextTTS = mtime +" "+ getResources().getString(R.string.horoscope)
                            + " , "+ fortime + ", " + getResources().getString(R.string.for_sign) + " "
                            + zodiacName[signID] + " \n\n\n " + horoscopeText;

                    TextView fortimeTV = (TextView) findViewById(R.id.fortime);
                    fortimeTV.setText(fortime);


                    TextView signText = (TextView) findViewById(R.id.signText);
                    signText.setText(horoscopeText);


                    // Shown again only after every view has been filled; a failed parse leaves the
                    // text hidden behind the error toast.
                    sView.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Toast.makeText(HoroscopeDetailsActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace(); // If anything fails
                }


            }
        });
    }

    @SuppressWarnings("deprecation")
    public void readText(int mode) {
        try {
            // Works as a toggle: while speech is running or isReading is still set, a call only
            // stops it and resets the icon and both flags.
            if (tts.isSpeaking() || isReading) {
                try {
                    soundMenuItem.setIcon(R.drawable.ic_menu_sound_off);
                    isReading = false;
                    isLongTTStext = false;
                    tts.stop();
                } catch (Exception e) {
                    Log.e("TAG", "tts error " + e);
                }

            } else {

                // set Language for TTS
                String app_lang = getResources().getString(R.string.app_language);

                // Sets the process-wide default Locale from the app_language resource, with US
                // English for any other value, then asks the engine for that locale.
                if(app_lang.equals("de")){
                    Locale.setDefault(Locale.GERMANY);
                } else if(app_lang.equals("fr")) {
                    Locale.setDefault(Locale.FRANCE);
                } else if(app_lang.equals("it")) {
                    Locale.setDefault(Locale.ITALY);
                } else if(app_lang.equals("es")) {
                    Locale.setDefault(new Locale("es"));
                } else {
                    Locale.setDefault(Locale.US);
                }

                Locale readlang = Locale.getDefault();
                tts.setLanguage(readlang);
                soundMenuItem.setIcon(R.drawable.ic_menu_sound_on);

                    // A negative result from isLanguageAvailable means the language or its data is
                    // missing, so nothing is spoken and the icon goes back to off.
                    if (tts.isLanguageAvailable(readlang) < 0) {
                    Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG).show();
                    Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG).show();
                    soundMenuItem.setIcon(R.drawable.ic_menu_sound_off);
                } else {
                        if (mode == 1) { //tts-welcome
                            say(getResources().getString(R.string.tts_welcome_msg));
                        } else {
                            say(horoscopeTextTTS);
                        }

                    }


            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG).show();
            Log.e("TAG", "tts error " + e);
        }

    }

    @SuppressWarnings("deprecation")
    public void say(String text2say) {
        try {
            // The engine limits input length, so a longer text is split at the last period within
            // its first 3999 characters. For a 5000-character text whose last early period sits at
            // 3900, characters 0 to 3899 are spoken now and the remaining 1100, starting at that
            // period, wait in longTTStext.
            if (text2say.length() > 4000) {
                // With no period in that range, lastIndexOf gives -1 and substring throws, which
                // the catch turns into the error toast.
                int i = text2say.substring(0, 3999).lastIndexOf(".");
                isLongTTStext = true;
                longTTStext = text2say.substring(i);
                text2say = text2say.substring(0, i);
            } else {
                isLongTTStext = false;
            }


            Log.d(TAG, "text2say: " + text2say.length());

            tts.setSpeechRate(0.8f);

            HashMap<String, String> myHashAlarm = new HashMap<>();
            // An utterance ID is needed for onUtteranceCompleted to be called for this text.
            // QUEUE_FLUSH drops anything still queued.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "finish");
            tts.speak(text2say, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

            // for read delay
            isReading = true;
            Thread thread = new Thread(this);
            thread.start();

        } catch (Exception e) {
            Log.e("TAG", "tts error " + e);
            Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG).show();
            Toast.makeText(this, getResources().getString(R.string.tts_error), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void run() {
        // wait until reading has finished
        while (isReading) {
        }
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The completion listener can only be attached once the engine has started.
            tts.setOnUtteranceCompletedListener(this);
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.i(TAG, utteranceId);
        // When a second part is pending, isReading stays true and say speaks it. say recalculates
        // isLongTTStext, so a remainder over 4000 characters is split again.
        if (isLongTTStext) {
            isReading = true;
            say(longTTStext);
        } else {
            isReading = false;
            isLongTTStext = false;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets any waiting thread finish before the engine is shut down.
        isReading = false;
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }



    // Change Language
    public void changeLang(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // Reads the language preference, where "xx" means the language built into the resources.
        String lang = String.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_language_key), res.getString(R.string.preferences_language_default)));

        if (lang.equals("xx")){
            lang = context.getString(R.string.app_language);
        }

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Changes the locale of this context's resources and then recreates the activity, so every
        // string is loaded again in the new language.
        conf.locale = new Locale(lang.toLowerCase());
        res.updateConfiguration(conf, dm);
        Log.d(TAG, Locale.getDefault()+ " language2 " + lang);

        this.recreate();
    }



    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        try {
            // A language change recreates the screen; any other key restyles it in place through
            // setValues.
            if (key.equals(getString(R.string.preferences_language_key))) {
                changeLang(this);
            } else {
                setValues(sharedPreferences);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void setValues(SharedPreferences sharedPreferences) {
        // The font size is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        fontSize = Integer.valueOf(sharedPreferences.getString(getString(R.string.preferences_fontsize_key), getString(R.string.preferences_fontsize_default)));
        colorThemeID = sharedPreferences.getInt(getString(R.string.preferences_colortheme_key), 1);
        oldThemeID = sharedPreferences.getInt(getString(R.string.preferences_oldcolortheme_key), 0);

        // set Language
        lang = sharedPreferences.getString(getString(R.string.preferences_language_key), getString(R.string.preferences_language_default));

        if(lang.equals("xx")) {
            lang = getString(R.string.app_language);
        }

            // Posts the styling to the main thread, because this method is also called from the
            // preference listener.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Android Lollipop
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(Color.parseColor(themeColorsArray[colorThemeID][0]));
                    }

                    // Change ActionBar Color
                    int toolbar_color = Color.parseColor(themeColorsArray[colorThemeID][1]);
                    ActionBar xactionBar = getSupportActionBar();
                    xactionBar.setBackgroundDrawable(new ColorDrawable(toolbar_color));

                    // Change Layout Color
                    sView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][2]));
                    headerView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][2]));
                    bottomNavigationView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][2]));

                    RelativeLayout rlView = (RelativeLayout) findViewById(R.id.RelativeLayoutDetails01);
                    rlView.setBackgroundColor(Color.parseColor(themeColorsArray[colorThemeID][2]));

                    // Set Font SIze
                    TextView signName = (TextView) findViewById(R.id.signName);
                    signName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                    TextView forTimePeriodTV = (TextView) findViewById(R.id.period);
                    forTimePeriodTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

                    TextView fortimeTV = (TextView) findViewById(R.id.fortime);
                    // The period label is capped at 20 dp; a font size of 24 gives 24 dp for the
                    // sign and text but 20 dp for the label.
                    if (fontSize > 20) {
                        fortimeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else {
                        fortimeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                    }
                    TextView signText = (TextView) findViewById(R.id.signText);
                    signText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

                    // Runs after the theme colours, so the gray colours and the tiled bgrepeat
                    // background replace them.
                    if (oldThemeID == 1) {
                        // Android Lollipop
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(Color.parseColor("#212121"));
                        }
                        int old_color = Color.parseColor("#424242");
                        ActionBar xactionBar1 = getSupportActionBar();
                        xactionBar1.setBackgroundDrawable(new ColorDrawable(old_color));
                        headerView.setBackgroundColor(old_color);
                        sView.setBackgroundResource(R.drawable.bgrepeat);
                        bottomNavigationView.setBackgroundColor(old_color);

                        rlView.setBackgroundResource(R.drawable.bgrepeat);
                    }

                    Log.d(TAG, themeColorsArray[colorThemeID][2] + "  colorThemeID: " + colorThemeID);
                    Log.d(TAG, "fontSize: " + fontSize);

                }
            });


    }

}
