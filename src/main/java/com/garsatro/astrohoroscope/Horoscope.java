/*
 * Shows one zodiac sign's horoscope for one period inside a tabbed parent ShowHoroscope, which
 * supplies the colour, font size, icons and current sign and receives the sign changes and
 * finished text. onCreate registers for preference changes, builds the view in initialize() and
 * starts a DownloadFileAsync, which fetches and parses an XML document off the UI thread and then
 * fills the text views. Sign arrows, day arrows, a language change and failed downloads each start
 * a new download. The results are kept in fields shared by the task, the copy and share actions
 * and the sign profile dialog. Subclasses set the period through getPeriodID().
 */
package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.garsatro.astrohoroscope.activity.SettingsActivity;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class Horoscope extends Activity implements
		OnSharedPreferenceChangeListener {
	private static final String TAG = "HoroscopeApp";
	/**
	 * The fetched texts below keep their defaults until a download parses them; each later load
	 * overwrites them.
	 */
	private String fortime = "Date";
	private String horoscopeText = "No data. Please Try Again.";
	private String signCharacteristics;
	private String signProfile;

	private String appid = "astrohoroscope";
	private String appname = "Astro Horoscope";
	/**
	 * Count of back-to-back failed downloads, raised in onPostExecute and read by grabData to
	 * decide between a retry and the error toast.
	 */
	private int ecount = 0;

	/**
	 * Set to 1 by nextSign/prevSign so the next successful load also refreshes the sign name,
	 * period label and icon; reset to 0 once that is done.
	 */
	private int changeSign = 0;

	public String[] zodiacName;
	String[] forTimePeriod;

	static final int TTS_CHECK_CODE = 0;

	/**
	 * The parent activity, cast in onCreate; most methods read theme values and sign data from it,
	 * so this activity must run inside a ShowHoroscope.
	 */
	public ShowHoroscope sh;

	private int signID;
	private int periodID;

	private ScrollView sView;

	/**
	 * Day offset used only when getPeriodID() is 1; it stays in 1..3 because the day arrows are
	 * hidden at each end, and the start value 2 shows both arrows.
	 */
	private int timeDay = 2;

	public Integer[] menuIconIDgreen = { R.drawable.ic_menu_signs_green,
			R.drawable.ic_menu_love_green, R.drawable.ic_menu_chinese_green,
			R.drawable.ic_menu_share_green, R.drawable.ic_menu_copy_green,
			R.drawable.ic_menu_options_green };

	public Integer[] menuIconIDred = { R.drawable.ic_menu_signs_red,
			R.drawable.ic_menu_love_red, R.drawable.ic_menu_chinese_red,
			R.drawable.ic_menu_share_red, R.drawable.ic_menu_copy_red,
			R.drawable.ic_menu_options_red };

	public Integer[] menuIconIDblue = { R.drawable.ic_menu_signs_blue,
			R.drawable.ic_menu_love_blue, R.drawable.ic_menu_chinese_blue,
			R.drawable.ic_menu_share_blue, R.drawable.ic_menu_copy_blue,
			R.drawable.ic_menu_options_blue };

	public Integer[] menuIconIDyellow = { R.drawable.ic_menu_signs_yellow,
			R.drawable.ic_menu_love_yellow, R.drawable.ic_menu_chinese_yellow,
			R.drawable.ic_menu_share_yellow, R.drawable.ic_menu_copy_yellow,
			R.drawable.ic_menu_options_yellow };
	/**
	 * The six icons for the options menu in item order, chosen in initialize() from sh.colorID.
	 */
	public Integer[] menuIconID = menuIconIDgreen;

	/**
	 * One row per colour, in the colorID order 0 green, 1 red, 2 blue, 3 yellow; the columns are
	 * the large left and right arrows, then the small ones. It is indexed directly by sh.colorID,
	 * so that value must be 0..3.
	 */
	public Integer[][] arrowIconID = {
			{ R.drawable.icon_left_green, R.drawable.icon_right_green,
					R.drawable.icon_left_small_green,
					R.drawable.icon_right_small_green },
			{ R.drawable.icon_left_red, R.drawable.icon_right_red,
					R.drawable.icon_left_small_red,
					R.drawable.icon_right_small_red },
			{ R.drawable.icon_left_blue, R.drawable.icon_right_blue,
					R.drawable.icon_left_small_blue,
					R.drawable.icon_right_small_blue },
			{ R.drawable.icon_left_yellow, R.drawable.icon_right_yellow,
					R.drawable.icon_left_small_yellow,
					R.drawable.icon_right_small_yellow } };

	private String lang;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabs);

		zodiacName = getResources().getStringArray(
				R.array.preferences_mysign_entries);

		forTimePeriod = getResources().getStringArray(
				R.array.fortimeperiod_array);

		// getParent() must be a ShowHoroscope, or this cast throws.
		sh = (ShowHoroscope) getParent();

		SharedPreferences startprefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Paired with the unregister call in onDestroy; it keeps this activity receiving changes
		// while it lives.
		startprefs.registerOnSharedPreferenceChangeListener(this);

		initialize();

		new DownloadFileAsync().execute(); // 1. download the data

	}

	public abstract int getPeriodID();

	/**
	 * Reapplies the theme, listeners and labels. It runs once at creation and again after every
	 * preference change, so it must stay repeatable.
	 */
	public void initialize() { // create content of the view
		// Any colorID other than 1, 2 or 3 falls back to the green menu icons.
		if (sh.colorID == 1)
			menuIconID = menuIconIDred;
		else if (sh.colorID == 2)
			menuIconID = menuIconIDblue;
		else if (sh.colorID == 3)
			menuIconID = menuIconIDyellow;
		else
			menuIconID = menuIconIDgreen;

		ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
		leftIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				prevSign();
				v.setBackgroundResource(R.layout.image_bg);
			}
		});
		leftIcon.setImageResource(arrowIconID[sh.colorID][0]);

		ImageView rightIcon = (ImageView) findViewById(R.id.rightIcon);
		rightIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextSign();
				v.setBackgroundResource(R.layout.image_bg);
			}
		});
		rightIcon.setImageResource(arrowIconID[sh.colorID][1]);

		ImageView signIcon = (ImageView) findViewById(R.id.signIcon);
		signIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setBackgroundResource(R.layout.image_bg);
				MyDialog myDialog = new MyDialog(Horoscope.this, "signprofile",
						zodiacName[signID], signCharacteristics, signProfile,
						sh.colorTheme, sh.fontSize);
				myDialog.show();
			}
		});

		// Only period 1 has day navigation; for other periods the small arrows stay in the layout
		// but are hidden.
		if (getPeriodID() == 1) {
			ImageView leftIconSmall = (ImageView) findViewById(R.id.leftIconSmall);
			leftIconSmall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					prevDay();
					v.setBackgroundResource(R.layout.image_bg);
				}
			});
			leftIconSmall.setImageResource(arrowIconID[sh.colorID][2]);

			ImageView rightIconSmall = (ImageView) findViewById(R.id.rightIconSmall);
			rightIconSmall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					nextDay();
					v.setBackgroundResource(R.layout.image_bg);
				}
			});
			rightIconSmall.setImageResource(arrowIconID[sh.colorID][3]);
		} else {
			ImageView leftImageView = (ImageView) findViewById(R.id.leftIconSmall);
			leftImageView.setVisibility(android.view.View.INVISIBLE);
			ImageView rightImageView = (ImageView) findViewById(R.id.rightIconSmall);
			rightImageView.setVisibility(android.view.View.INVISIBLE);
		}

		sView = (ScrollView) findViewById(R.id.ScrollView01);
		sView.setVerticalScrollBarEnabled(false);
		sView.setHorizontalScrollBarEnabled(false);

		// Takes the current sign from the parent, so a sign changed in another tab is picked up
		// the next time this runs.
		signID = sh.getSignID();

		// Styles every label with the parent's colour and font size. It then reloads both string
		// arrays from resources and sets the two labels again, so they follow a language change.
		runOnUiThread(new Runnable() {
			public void run() {
				// sign name - sign icon
				TextView forTimePeriodTV = (TextView) findViewById(R.id.period);
				// The period label array is indexed by the sign index, the same as in
				// onPostExecute.
				forTimePeriodTV.setText(forTimePeriod[signID]);
				forTimePeriodTV
						.setTextColor(Color.parseColor("#" + sh.colorTheme));
				forTimePeriodTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						sh.fontSize);

				TextView signName = (TextView) findViewById(R.id.signName);
				signName.setText(zodiacName[signID]);
				signName.setTextColor(Color.parseColor("#" + sh.colorTheme));
				signName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sh.fontSize);

				TextView fortimeTV = (TextView) findViewById(R.id.fortime);
				fortimeTV.setTextColor(Color.parseColor("#" + sh.colorTheme));
				fortimeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sh.fontSize);

				TextView signText = (TextView) findViewById(R.id.signText);
				signText.setTextColor(Color.parseColor("#" + sh.colorTheme));
				signText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sh.fontSize);

				ImageView signIcon = (ImageView) findViewById(R.id.signIcon);

				signIcon.setImageResource(sh.imageID[signID]);

				// reload the texts in case the language changed
				zodiacName = getResources().getStringArray(
						R.array.preferences_mysign_entries);

				forTimePeriod = getResources().getStringArray(
						R.array.fortimeperiod_array);

				TextView forTimePeriodTV_update = (TextView) findViewById(R.id.period);
				forTimePeriodTV_update.setText(forTimePeriod[signID]);

				TextView signName_update = (TextView) findViewById(R.id.signName);
				signName_update.setText(zodiacName[signID]);
			}
		});

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Load the Preferences from the XML file
		sh.setValues(sharedPreferences); // ok

		// set the changed values
		initialize(); // ok
		// Every key refreshes theme and labels, but only a "language" change downloads the text
		// again.
		if (key.equals("language")) {
			new DownloadFileAsync().execute(); // 1. download the data
		}

	}

	public void openOptionsMenu() {
		try {
			Configuration config = getResources().getConfiguration();

			// Screen layouts above large have the size field temporarily replaced by the large
			// value while the base menu opens, and the original value is restored afterwards. The
			// whole screenLayout field is overwritten for the duration of the call, not just its
			// size bits.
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

	/**
	 * Steps through the twelve signs 0..11 and wraps from 11 to 0. It tells the parent about the
	 * new sign, downloads its text and scrolls back to the top.
	 */
	public void nextSign() {
		if (signID == 11)
			signID = 0;
		else
			signID++;
		changeSign = 1;

		ShowHoroscope showhoroscope = (ShowHoroscope) getParent();
		showhoroscope.setSignID(signID);
		// send sign id first compatibility sign.
		showhoroscope.setCompatibilityIcon1(signID);

		new DownloadFileAsync().execute(); // 1. download the data

		sView.scrollTo(0, 0); // scroll to top
	}

	/**
	 * Mirror of nextSign, wrapping from 0 to 11.
	 */
	public void prevSign() {
		if (signID == 0)
			signID = 11;
		else
			signID--;
		changeSign = 1;
		ShowHoroscope showhoroscope = (ShowHoroscope) getParent();
		showhoroscope.setSignID(signID);
		// send sign id first compatibility sign.
		showhoroscope.setCompatibilityIcon1(signID);
		new DownloadFileAsync().execute(); // 1. download the data
		sView.scrollTo(0, 0); // scroll to top
	}

	/**
	 * Moves the day forward; reaching 3 hides the forward arrow, and the back arrow is shown
	 * again. Each step downloads the text for the new day.
	 */
	public void nextDay() {
		timeDay++;
		ImageView rightImageView = (ImageView) findViewById(R.id.rightIconSmall);
		if (timeDay == 3)
			rightImageView.setVisibility(android.view.View.INVISIBLE);
		else
			rightImageView.setVisibility(android.view.View.VISIBLE);
		ImageView leftImageView = (ImageView) findViewById(R.id.leftIconSmall);
		leftImageView.setVisibility(android.view.View.VISIBLE);
		new DownloadFileAsync().execute(); // 1. download the data
	}

	/**
	 * Moves the day back; reaching 1 hides the back arrow, and the forward arrow is shown again.
	 */
	public void prevDay() {
		timeDay--;
		ImageView leftImageView = (ImageView) findViewById(R.id.leftIconSmall);
		if (timeDay == 1)
			leftImageView.setVisibility(android.view.View.INVISIBLE);
		else
			leftImageView.setVisibility(android.view.View.VISIBLE);
		ImageView rightImageView = (ImageView) findViewById(R.id.rightIconSmall);
		rightImageView.setVisibility(android.view.View.VISIBLE);
		new DownloadFileAsync().execute(); // 1. download the data
	}

	/**
	 * Called after a failed load with ecount already raised. The first failure (ecount 1) starts
	 * one retry. A second failure in a row (ecount 2) shows the connection error and resets the
	 * count, so there are at most two attempts per request.
	 */
	public void grabData() {

		Log.i(TAG, "xml parser error ecount=" + ecount);
		if (ecount == (2)) {
			ecount = 0;
			Toast msg = Toast.makeText(this,
					getResources().getString(R.string.connection_error),
					Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,
					msg.getYOffset() / 2);
			msg.show();
		} else {
			new DownloadFileAsync().execute(); // 1. download the data
		}

	}

	/**
	 * One instance per request; each call site creates a new one, so Error starts as null for
	 * every attempt.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		private final ProgressDialog pdialog = new ProgressDialog(Horoscope.this);

		private String Error = null;

		/**
		 * Dismisses the progress dialog after 10 seconds even if the download is still running, so
		 * a slow request does not leave it on screen.
		 */
		private Handler closeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					if (pdialog.isShowing())
						pdialog.dismiss();

				} catch (Exception e) {
					Log.e(TAG, "Error pdialog.dismiss() " + e);
				}
			}
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				pdialog.setMessage(getResources()
						.getString(R.string.please_wait));
				pdialog.show();
			} catch (Exception e) {
				Log.e(TAG, "Error pdialog.show() " + e);
			}
			// The timer is not cancelled by onPostExecute; if the dialog is already gone, the
			// isShowing check makes the late message do nothing.
			closeHandler.sendEmptyMessageDelayed(0, 10000);

		}

		@Override
		protected String doInBackground(String... aurl) {

			try {
				// Sign indices 0..11 are sent as 1..12.
				Integer s = signID + 1;

				// set the time
				periodID = getPeriodID();

				// Builds the request's period number. Period 1 uses the day, 1..3. Other periods
				// are shifted by 2: for example getPeriodID() 2 gives 4, which onPostExecute
				// labels weekly, 3 gives 5 monthly and 4 gives 6 yearly.
				if (periodID == 1)
					periodID = timeDay;
				else
					periodID = periodID + 2;

				lang = getResources().getString(R.string.app_language);
				// The key is the hex MD5 of the period and sign joined as text; for example period
				// 2 and sign index 0 hash "21".
				String key = md5(periodID + "" + s);
				String unixtime = System.currentTimeMillis() + "";
				URL url = new URL("http://horoscope.example/horoscope_xml.php?p="
						+ periodID + "&s=" + s + "&lang=" + lang + "&key="
						+ key + "&time=" + unixtime);

				Log.i(TAG, url.toString());
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Entity references are left as nodes in the tree instead of being replaced by
				// their text.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream stream = url.openStream();
				Document doc;
				// The stream is closed whether or not parsing succeeds.
				try {
					doc = db.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
				doc.getDocumentElement().normalize();

				// Only the first item element is read. Each value below is the first child node of
				// the first element with that tag, so a missing element or an empty one throws,
				// and the catch turns that into a failed load.
				NodeList nodeList = doc.getElementsByTagName("item");
				Node node = nodeList.item(0);

				// ---fortime

				Element fstElmnt = (Element) node;
				NodeList fortimeList = fstElmnt
						.getElementsByTagName("fortime");
				Element fortimeElement = (Element) fortimeList.item(0);
				fortimeList = fortimeElement.getChildNodes();
				fortime = ((Node) fortimeList.item(0)).getNodeValue();

				// ---description

				Element secElmnt = (Element) node;
				NodeList descriptionList = secElmnt
						.getElementsByTagName("description");
				Element descriptionElement = (Element) descriptionList.item(0);
				descriptionList = descriptionElement.getChildNodes();
				horoscopeText = ((Node) descriptionList.item(0)).getNodeValue();

				// -------characteristics

				Element thiElmnt = (Element) node;
				NodeList characteristicsList = thiElmnt
						.getElementsByTagName("characteristics");
				Element characteristicsElement = (Element) characteristicsList
						.item(0);
				characteristicsList = characteristicsElement.getChildNodes();
				signCharacteristics = ((Node) characteristicsList.item(0))
						.getNodeValue();

				// ------ profile

				Element fouElmnt = (Element) node;
				NodeList profileList = fouElmnt.getElementsByTagName("profile");
				Element profileElement = (Element) profileList.item(0);
				profileList = profileElement.getChildNodes();
				// The four fields are assigned one after another, so a failure part way leaves the
				// earlier ones with new values and the later ones unchanged.
				signProfile = ((Node) profileList.item(0)).getNodeValue();

			} catch (Exception e) {
				// Any failure, whether network, parse or missing node, ends up here; the message
				// stored in Error is what onPostExecute checks.
				Log.i(TAG, "xml parser error " + e);
				Error = e.toString();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", "onProgressUpdate");

		}

		@Override
		protected void onPostExecute(String unused) {

			try {

				if (pdialog.isShowing())
					pdialog.dismiss();

			} catch (Exception e) {
				Log.e(TAG, "Error pdialog.dismiss() " + e);
			}

			// Runs on the UI thread. A failure raises ecount and hands over to grabData; a success
			// resets the count and shows the new text.
			if (Error != null) {
				ecount = ecount + 1;
				grabData();
			} else {
				ecount = 0;
				if (changeSign == 1) {
					TextView forTimePeriodTV = (TextView) findViewById(R.id.period);
					forTimePeriodTV.setText(forTimePeriod[signID]);
					TextView signName = (TextView) findViewById(R.id.signName);
					signName.setText(zodiacName[signID]);
					ImageView signIcon = (ImageView) findViewById(R.id.signIcon);
					signIcon.setImageResource(sh.imageID[signID]);
					changeSign = 0;

				}

				String mtime;
				// Maps the period number built in doInBackground to a label: 4, 5 and 6 get their
				// own words, and 1..3 are all daily.
				if (periodID == 4)// weekly
					mtime = getResources().getString(R.string.weekly);
				else if (periodID == 5)// monthly
					mtime = getResources().getString(R.string.monthly);
				else if (periodID == 6)// yearly
					mtime = getResources().getString(R.string.yearly);
				else
					mtime = getResources().getString(R.string.daily);

				ShowHoroscope showhoroscope = (ShowHoroscope) getParent();
				// Hands the full formatted text to the parent, which is given the period label,
				// date, sign name and horoscope together.
				showhoroscope.setHoroscopeText(mtime
						+ " "
						+ getResources().getString(R.string.horoscope)
						+ " , "
						+ fortime
						+ ", "
						+ getResources().getString(R.string.for_sign)
						+ " "
						+ zodiacName[signID]
						+ " \n\n\n " + horoscopeText);

				TextView fortimeTV = (TextView) findViewById(R.id.fortime);
				fortimeTV.setText(fortime);
				TextView signText = (TextView) findViewById(R.id.signText);
				signText.setText(horoscopeText);
				// Registers again on each successful load so the share and copy context menu is
				// available on the horoscope text.
				registerForContextMenu(signText);

			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getResources().getString(R.string.options));

		// Item IDs 1 and 2 are the ones handled in onContextItemSelected; 3 is left unhandled and
		// reports false.
		menu.add(0, 1, 0, getResources().getString(R.string.share));
		menu.add(0, 2, 0, getResources().getString(R.string.copy));
		menu.add(0, 3, 0, getResources().getString(R.string.cancel));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag = true;
		if (item.getItemId() == 1)
			shareText();
		else if (item.getItemId() == 2)
			CopyText();
		else
			flag = false;
		return flag;

	}

	// 2. copy
	public void CopyText() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies sign name, date text and horoscope as shown; before the first successful load
		// these are the field defaults.
		String copyText = zodiacName[signID] + " " + fortime + " "
				+ horoscopeText;
		clipboard.setText(copyText);
		Toast.makeText(this, getResources().getString(R.string.text_copied),
				Toast.LENGTH_SHORT).show();
	}

	// 3. share
	public void shareText() {

		String shareText = zodiacName[signID]
				+ " "
				+ fortime
				+ " "
				+ horoscopeText
				+ "\n\n"
				+ getResources().getString(R.string.get_horoscope)
				+ "\nhttp://horoscope.example/" + appid + "s";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, zodiacName[signID]
				+ " "
				+ getResources().getString(R.string.horoscope)
				+ " "
				+ fortime);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.sharing_action)));

	}

	// 4.send feedback
	public void feedback() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@horoscope.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + appname + " v"
				+ getString(R.string.app_version));

		// if Gmail exists, set it as the default application to send this intent
		final PackageManager pm = getPackageManager();
		// Among the apps that can take this intent, picks the last one whose package or class name
		// matches the test below and sends the intent to it directly; otherwise the system
		// chooses.
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		ResolveInfo best = null;
		for (final ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm")
					|| info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		if (best != null)
			intent.setClassName(best.activityInfo.packageName,
					best.activityInfo.name);
		startActivity(intent);
	}

	/** Create menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.sub_menu, menu);
		return true;
	}

	// Called every time the menu is about to be shown
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and inflated again each time so its icons follow the current colour
		// theme.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.sub_menu, menu);

		changeMenuTheme(menu);

		return true;
	}

	/**
	 * Assumes the inflated menu has at least six items in the same order as the menuIconID arrays;
	 * fewer items would throw.
	 */
	public void changeMenuTheme(Menu menu) {

		menu.getItem(0).setIcon(menuIconID[0]);
		menu.getItem(1).setIcon(menuIconID[1]);
		menu.getItem(2).setIcon(menuIconID[2]);
		menu.getItem(3).setIcon(menuIconID[3]);
		menu.getItem(4).setIcon(menuIconID[4]);
		menu.getItem(5).setIcon(menuIconID[5]);
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or null
	 * for null input. The leading 1 makes the BigInteger non-negative, and the loop puts back the
	 * leading zeros that toString(16) drops.
	 */
	public static String md5(String s) throws NoSuchAlgorithmException {
		String digest = s;
		if (s != null) {
			// Create MD5 Hash
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(s.getBytes());
			// Create Hex String
			digest = new BigInteger(1, digester.digest()).toString(16);
			while (digest.length() < 32)
				digest = "0" + digest;

		}
		return digest;
	}

	/** Handle menu item selections */

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.ic_menu_compatibility:
			Intent myIntent = new Intent(this, SignCompatibility.class);
			Bundle b = new Bundle();
			// -1 is passed for both signs of the compatibility screen, which is started with
			// request code 1.
			b.putInt("signID1", -1);
			b.putInt("signID2", -1);
			myIntent.putExtras(b);
			startActivityForResult(myIntent, 1);
			break;

		case R.id.ic_menu_chinese:
			Intent ChineseActivity = new Intent(this, ChineseSigns.class);
			startActivity(ChineseActivity);
			break;
		case R.id.ic_menu_share:
			shareText();
			break;

		case R.id.ic_menu_copy:
			CopyText();
			break;
		case R.id.ic_menu_rate:
			sh.showRateDialog(1, this);
			break;

		case R.id.ic_menu_more:
			Intent im = new Intent(Intent.ACTION_VIEW);
			im.setData(Uri.parse("http://horoscope.example/moreapps-" + appid + "s"));
			startActivity(im);
			break;

		case R.id.ic_menu_feedback:
			feedback();
			break;
		case R.id.ic_menu_about:
			final MyDialog myDialog = new MyDialog(this, "about", "", "", "",
					"", 0);
			myDialog.show();
			break;
		case R.id.ic_menu_settings:
			Intent SettingsActivity = new Intent(this, SettingsActivity.class);
			startActivity(SettingsActivity);
			break;
		case R.id.ic_menu_exit:
			closeApp();
			break;

		// Asks the parent to open the all-signs view, flags it and closes this screen.
		case R.id.ic_menu_signs:
			sh.allSignsOpen();
			sh.goToMainActive = true;
			finish();
			break;

		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Also finishes the Main activity when the parent reports it as still active, then finishes
	 * this one.
	 */
	public void closeApp() {
		Log.i(TAG, "terminated!!");
		if (sh.isMainActive) {
			Main mn = Main.getInstance();
			mn.finish();
		}
		finish();
	}

	// override the menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The menu key is sent to the openOptionsMenu override above and reported as handled;
		// every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
		} else
			flag = super.onKeyDown(keyCode, event);

		return flag;
	}

}
