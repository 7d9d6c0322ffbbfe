package com.garsatro.astrohoroscope.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.garsatro.astrohoroscope.R;
import com.garsatro.astrohoroscope.activity.HoroscopeDetailsActivity;
import com.garsatro.astrohoroscope.activity.MainActivity;
import com.garsatro.astrohoroscope.other.ExpandableHeightGridView;

import java.util.Calendar;

public class HoroscopeFragment extends Fragment {

	protected static final String TAG = "garsatroAPP";
	protected ExpandableHeightGridView gridViewSigns;
	protected ImageAdapter imgAdapter;
	protected MainActivity ma;
	protected TextView calculateSignTextView;
	protected String lang;
	public String[] zodiacName;
	private Context activityContext = getActivity();
	
	protected MainActivity mainActivityInstance = MainActivity.getInstance(); 
	
	// to show zodiac signs
	public Integer[] imageID = { R.drawable.aries, R.drawable.taurus,
			R.drawable.gemini, R.drawable.cancer, R.drawable.leo,
			R.drawable.virgo, R.drawable.libra, R.drawable.scorpio,
			R.drawable.sagittarius, R.drawable.capricorn, R.drawable.aquarius,
			R.drawable.pisces };
	// remembers the previously highlighted sign
	private int prevSignID = 0;

	/**
	 * Date Picker
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				// DatePickerDialog months are 0-based, and getSign expects 1-12. For example, a
				// picked March (2) becomes 3.
				int signID = getSign(monthOfYear + 1, dayOfMonth);
				Toast.makeText(ma,getResources().getString(R.string.your_sign) + ": " + zodiacName[signID], Toast.LENGTH_LONG).show();
				// turn off the animation for previous sign
				gridViewSigns.getChildAt(prevSignID).clearAnimation();
				// and turn the animation ON for the current sign
				Animation blink = AnimationUtils.loadAnimation(
						ma.getApplicationContext(), R.anim.blink_long);
				gridViewSigns.getChildAt(signID).startAnimation(blink);
				// Kept so the next pick can stop this blink. It starts at 0, so the first pick
				// clears the Aries cell.
				prevSignID = signID;
			} catch (Exception e) {
				// Any failure is only printed. This includes a -1 from getSign reaching the array
				// index, or a grid child that is not there.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fragment Constructor.
	 */
	public HoroscopeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_horoscope, container, false);
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ma = (MainActivity)getActivity();
		// Fallbacks are tried in order, and the first non-null one wins. Every later call goes
		// through ma.
		if (ma == null) {
			ma = mainActivityInstance;
		}
		if (ma == null) {
			ma = (MainActivity)activityContext;
		}
		
		// lang and zodiacName must be set before setAdapter below, because getView reads both.
		lang = this.getResources().getString(R.string.app_language);
		zodiacName = getResources()
				.getStringArray(R.array.preferences_mysign_entries);

		// Views are looked up through the activity, not rootView. The fragment layout has to be
		// attached by now.
		calculateSignTextView = (TextView) ma.findViewById(R.id.CalculateSign01);
		calculateSignTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// show the setSign DIALOG
				// Process to get current date
				Calendar c = Calendar.getInstance();
				int cyear = c.get(Calendar.YEAR);
				int cmonth = c.get(Calendar.MONTH);
				int cday = c.get(Calendar.DAY_OF_MONTH);
				// Launch Date Picker Dialog
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ma, mDateSetListener, cyear, cmonth, cday);
				// show the dialog
				datePickerDialog.show();
			}
		});

		imgAdapter = new ImageAdapter(ma);
		gridViewSigns = (ExpandableHeightGridView) ma.findViewById(R.id.GridViewSigns01);
		gridViewSigns.setExpanded(true);
		gridViewSigns.setAdapter(imgAdapter);
		imgAdapter.notifyDataSetChanged();

		gridViewSigns.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView parent, View v,
							int position, long id) {

						// get the animation blink for selected zodiac item
						Animation blink = AnimationUtils.loadAnimation(
								ma.getApplicationContext(), R.anim.blink);
						v.startAnimation(blink);

						// start the HoroscopeDetailsActivity to display the selected sign
						Intent myIntent = new Intent(v.getContext(), HoroscopeDetailsActivity.class);
						Bundle b = new Bundle();
						// The grid position is also the sign index, 0-11, the same index used by
						// imageID and getSign.
						b.putInt("signID", position);
						b.putBoolean("isMainActivityActive", true);

						myIntent.putExtras(b);

						// The position doubles as the request code.
						startActivityForResult(myIntent, position);
					}

				});
		
		// set the width and height of the gridViewSigns and the textsize of sign's name
		// for different screen sizes
		setWxH();
	}

	protected class ImageAdapter extends BaseAdapter {

		/** The parent context */
		Context mContext;

		/** Simple Constructor saving the 'parent' context. */
		public ImageAdapter(Context c) {
			mContext = c;
		}

		// how many items are in the set
		public int getCount() {
			// Must match the lengths of imageID and zodiacName, which are indexed by position.
			return 12;
		}

		// get the data of an item from a specific position
		// i represents the position of the item in the list
		public Object getItem(int i) {
			return i;
		}

		// get the position id of the item from the list
		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// manually inflate child views from XML
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.horoscope_gridview_item, parent, false);
			}

			TextView tv = (TextView) v.findViewById(R.id.icon_text);
			tv.setText(zodiacName[position]);
			// Base size only. Screens of at least 400x400dp override it below.
			if (lang.equals("de")) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			} else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			}

			ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
			iv.setImageResource(imageID[position]);
			
			// now set the padding and size
			// for small and big screens
			try {
				float screenDensity = ma.getScreenDensity();
				float dpHeight = ma.getDPheight();
				float dpWidth = ma.getDPwidth();
				
				// Both sides must exceed 400dp. Below 700dp of height, the padding and margin go
				// negative to pull the text up. At density 2.0 that gives -2px each, against 30px
				// padding and 10px margin otherwise.
				if ((dpWidth > 400) && (dpHeight > 400)) {
					
					int textSize = 18;
					int padding = (int) (15*screenDensity);
					// pixel for textView margin-top
					int margin = (int) (5*screenDensity);
					
					if (dpHeight < 700) {
						padding = (int) (-1*screenDensity);
						margin = (int) (-1*screenDensity);
						textSize = 15;
					}
	
					LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.GridViewItem);
					linearlayout.setPadding(0,padding, 0, 0);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	
					// change the textView margin
					LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tv
							.getLayoutParams();
					lp.setMargins(0, margin, 0, 0);
					tv.setLayoutParams(lp);
				
				// for smaller screens (eg: resolution 320x480)
				} else if (dpWidth == 320) {
					int padding = (int) (-5*screenDensity);
					// pixel for textView margin-top
					int margin = (int) (-8*screenDensity);
	
					LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.GridViewItem);
					linearlayout.setPadding(0,padding, 0, 0);
	
					// change the textView margin
					LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tv
							.getLayoutParams();
					lp.setMargins(0, margin, 0, 0);
					tv.setLayoutParams(lp);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return v;
		}
	}

	/**
	 * Returns the index of the user's zodiac sign for the given month (1-12)
	 * and day, or -1 if no sign matches.
	 */
	public int getSign(int month, int day) {
		if (month == 1 && day > 20 || month == 2 && day < 20) {
			return 10;
		} else if (month == 2 && day > 19 || month == 3 && day < 21) {
			return 11;
		} else if (month == 3 && day > 20 || month == 4 && day < 21) {
			return 0;
		} else if (month == 4 && day > 20 || month == 5 && day < 22) {
			return 1;
		} else if (month == 5 && day > 21 || month == 6 && day < 22) {
			return 2;
		} else if (month == 6 && day > 21 || month == 7 && day < 23) {
			return 3;
		} else if (month == 7 && day > 22 || month == 8 && day < 24) {
			return 4;
		} else if (month == 8 && day > 23 || month == 9 && day < 24) {
			return 5;
		} else if (month == 9 && day > 23 || month == 10 && day < 24) {
			return 6;
		} else if (month == 10 && day > 23 || month == 11 && day < 23) {
			return 7;
		} else if (month == 11 && day > 22 || month == 12 && day < 22) {
			return 8;
		} else if (month == 12 && day > 21 || month == 1 && day < 21) {
			return 9;
		}
		return -1;
	}

	// set the width and height of the gridViewSigns and the textsize of sign's name
	// for different screen sizes
	public void setWxH() {

		float screenDensity = ma.getScreenDensity();
		float dpHeight = ma.getDPheight();
		float dpWidth = ma.getDPwidth();

		// The default 500dp layout width and 96dp columns apply only when both sides exceed 500dp
		// and the height is at least 700dp.
		int newWidth = (int) (500 * screenDensity);
		// set a default ColumnWidth : 96dp
		int newColumnWidth = (int) (96 * screenDensity);

		// for big screens
		if ((dpWidth > 500) && (dpHeight > 500)) {

			if (dpHeight < 700) {
				newColumnWidth = (int) (80 * screenDensity);
				newWidth = (int) (420 * screenDensity);
			}
			gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(
					newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			// change the gridViewSigns ColumnWidth
			gridViewSigns.setColumnWidth(newColumnWidth);

		} else if (dpWidth > 400) {

			// A landscape 640x480dp screen lands here, because its height is not over 500.
			// newSizeDP = 160/1.3 = 123, giving a width of 517dp and 79dp columns. In portrait,
			// the width is the full screen in pixels less 10px.
			if (dpWidth > dpHeight) {
				int newSizeDP = (int) ((dpWidth - dpHeight) / 1.3);
				// e.g: 640x480 Notebook
				newWidth = (int) ((dpWidth - newSizeDP) * screenDensity);
				newColumnWidth = (int) (79 * screenDensity);
			} else {
				// e.g: 480x800 HTC
				newWidth = (int) (dpWidth * screenDensity) - 10; 
				newColumnWidth = (int) (86 * screenDensity);
			}
			gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(
					newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			// change the gridViewSigns ColumnWidth
			gridViewSigns.setColumnWidth(newColumnWidth);

		} else if (dpWidth == 320) {// e.g: 320x480 HTC HD mini

			// Only the column width changes here, and the layout width is left as inflated.
			newColumnWidth = (int) (75 * screenDensity);
			// change the gridViewSigns ColumnWidth
			gridViewSigns.setColumnWidth(newColumnWidth);
		}
		
		// newWidth is converted back to dp for the log. Outside the first two branches it is the
		// untouched 500dp default.
		Log.d(TAG, "dpHeight:" + dpHeight + "  dpWidth:" + dpWidth + "  newWidth:" + (newWidth/screenDensity) );
	}
}
