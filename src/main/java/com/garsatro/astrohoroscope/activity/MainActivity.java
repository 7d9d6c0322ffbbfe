/*
 * Hosts the app's four main pages in a ViewPager whose adapter builds a fresh fragment per
 * position, and keeps the toolbar title in step with the selected page through pageTitleID. Drawer
 * items either move the pager or open settings, feedback and the about dialog, and the last two
 * are handled by static helpers on HoroscopeDetailsActivity. Colours come from the default shared
 * preferences: onCreate registers this activity as a listener and applies them through setValues.
 * A later change either recreates the activity or reapplies the colours, and onDestroy
 * unregisters. An intent extra activePageID can choose the starting page.
 */
package com.garsatro.astrohoroscope.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.fragment.ChineseHoroscopeFragment;
import com.garsatro.astrohoroscope.fragment.HoroscopeFragment;
import com.garsatro.astrohoroscope.fragment.SignCompatibilityFragment;
import com.garsatro.astrohoroscope.fragment.ZodiacCharacteristicsFragment;
import com.garsatro.astrohoroscope.other.MyApplication;

import java.security.NoSuchAlgorithmException;

/**
 * The main screen: a pager with the horoscope grid (0), sign compatibility (1), zodiac
 * characteristics (2) and the Chinese horoscope (3), under a toolbar with the navigation drawer.
 * The fragments find their views through this activity.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reassigned on every onCreate, so after a recreate it refers to the new activity, not the
     * destroyed one.
     */
    private static MainActivity instance;
    /**
     * Public so code outside the activity, such as the tests, can read and move the current page.
     */
    public ViewPager viewPager;
    /**
     * The drawer's header view, kept so setValues can recolour it together with the pager.
     */
    private View headerView;
    /**
     * Both theme fields are overwritten by setValues; these initial values match the getInt
     * defaults used there.
     */
    private int colorThemeID = 1;
    private int oldThemeID = 0;
    /**
     * Titles in pager order; the length also serves as the adapter's page count, so a new page
     * needs a title here and a case in getItem.
     */
    private int[] pageTitleID = {
            R.string.horoscope,
            R.string.sign_compatibility,
            R.string.zodiac_characteristics,
            R.string.chinese_horoscope
    };

    /**
     * Returns whichever MainActivity last ran onCreate, or null if none has yet.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before setContentView, so a caller reaching getInstance during this onCreate
        // gets the activity before its views and pager exist.
        instance = this;
        setContentView(R.layout.activity_main);

        // Set actionBar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Nav Drawer Menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        headerView = navigationView.getHeaderView(0);
        TextView tv = ((TextView) headerView.findViewById(R.id.textViewHeaderMenu));
        tv.setText(getResources().getString(R.string.app_name));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");
        tv.setTypeface(typeface);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter asks getItem only when the fragment manager has no fragment for a
        // position yet, so getItem must build a new instance each time.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new SignCompatibilityFragment();
                    case 2:
                        return new ZodiacCharacteristicsFragment();
                    case 3:
                        return new ChineseHoroscopeFragment();
                    // Position 0, and any index other than 1 to 3, gets the horoscope grid.
                    default:
                        return new HoroscopeFragment();
                }
            }

            @Override
            public int getCount() {
                return pageTitleID.length;
            }
        });
        // Fires for swipes and for setCurrentItem calls alike, including those made from the
        // drawer.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle(getResources().getString(pageTitleID[position]));
            }
        });

        // -1, or no extra, keeps the first page.
        int activePageID = getIntent().getIntExtra("activePageID", -1);
        // For example, an extra of 2 opens the zodiac characteristics page, while 7, -1 or a
        // missing extra leaves page 0.
        if (activePageID >= 0 && activePageID < pageTitleID.length) {
            viewPager.setCurrentItem(activePageID);
        }
        // Sets the title from whatever page is current, whether or not a page change event was
        // raised for it.
        getSupportActionBar().setTitle(getResources().getString(pageTitleID[viewPager.getCurrentItem()]));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered so that changes made on the settings screen reach this activity while it
        // lives; onDestroy removes the registration.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Must run after viewPager and headerView are assigned above, because setValues colours
        // both.
        setValues(sharedPreferences);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it and the activity stays.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // An id matching no branch does nothing, but the drawer below is still closed.
        int id = item.getItemId();
        if (id == R.id.ic_menu_horoscope) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.ic_menu_sign_compatibility) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.ic_menu_zodiac_characteristics) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.ic_menu_chinese_horoscope) {
            viewPager.setCurrentItem(3);
        } else if (id == R.id.ic_menu_feedback) {
            HoroscopeDetailsActivity.feedback(this);
        } else if (id == R.id.ic_menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.ic_menu_about) {
            HoroscopeDetailsActivity.showAboutDialog(this);
        }

        // Runs for every item, including those that start another activity or show a dialog.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Scale factor from dp to pixels; 2.0 means two pixels per dp.
     */
    public float getScreenDensity() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Pixels divided by density, e.g. a height of 1920 px at density 3.0 gives 640 dp.
     */
    public float getDPheight() {
        Point screenSize = HoroscopeDetailsActivity.getScreenSize(this);
        return screenSize.y / getScreenDensity();
    }

    /**
     * Same conversion on the width, e.g. 1080 px at density 3.0 gives 360 dp.
     */
    public float getDPwidth() {
        Point screenSize = HoroscopeDetailsActivity.getScreenSize(this);
        return screenSize.x / getScreenDensity();
    }

    public static String md5(String str) throws NoSuchAlgorithmException {
        // Delegates unchanged, so it throws NoSuchAlgorithmException under the same conditions as
        // the helper.
        return HoroscopeDetailsActivity.md5(str);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any exception raised while handling a change, for example by setValues, is printed and
        // swallowed, so the change does not crash the activity.
        try {
            // The pages read the language and the font size when their views are built, so both
            // rebuild the activity.
            if (key.equals(getString(R.string.preferences_language_key))) {
                ((MyApplication) getApplication()).changeLang(this);
                recreate();
            } else if (key.equals(getString(R.string.preferences_fontsize_key))) {
                recreate();
            } else {
                // Every other key, including the two theme keys, only recolours the views without
                // rebuilding the activity.
                setValues(sharedPreferences);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no change is delivered to a destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * colorThemeID indexes the horoscope screen's themeColorsArray, so it must be 0..9; old theme 1
     * overrides it with greys and the tiled background.
     */
    public void setValues(SharedPreferences sharedPreferences) {
        // An unset colour theme reads as 1, and an unset old theme as 0, which leaves the old
        // theme off.
        colorThemeID = sharedPreferences.getInt(getString(R.string.preferences_colortheme_key), 1);
        oldThemeID = sharedPreferences.getInt(getString(R.string.preferences_oldcolortheme_key), 0);
        // Entry 0 colours the status bar, 1 the action bar, and 2 both the pager and the drawer
        // header.
        String[] themeColors = HoroscopeDetailsActivity.themeColorsArray[colorThemeID];

        // Window.setStatusBarColor exists only from API 21 (LOLLIPOP), so older devices keep their
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(themeColors[0]));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(themeColors[1])));
        viewPager.setBackgroundColor(Color.parseColor(themeColors[2]));
        headerView.setBackgroundColor(Color.parseColor(themeColors[2]));

        // Runs after the theme colours so that it overrides them; the tiled drawable replaces the
        // pager's plain colour.
        if (oldThemeID == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor("#212121"));
            }
            int old_color = Color.parseColor("#424242");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(old_color));
            headerView.setBackgroundColor(old_color);
            viewPager.setBackgroundResource(R.drawable.bgrepeat);
        }
    }
}
