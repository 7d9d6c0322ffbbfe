/*
 * Shows a grid of twelve sign icons and, when one is tapped, fetches that sign's profile text from
 * a remote XML service and displays it. onActivityCreated resolves the host MainActivity, finds
 * the views, applies the stored font size, sizes the grid through setWxH and wires the click
 * listeners. A grid tap stores the position in zodiacSignID and calls getData, which hides the
 * grid, shows a progress dialog and starts an XMLParser whose callback onRequestComplete fills in
 * the profile and reveals homeLayout. The grid and the profile area swap visibility, and tapping
 * the zodiac icon brings the grid back.
 */
package com.garsatro.astrohoroscope.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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

import org.w3c.dom.Element;

public class ZodiacCharacteristicsFragment extends Fragment implements XMLParser.XMLParserCallbackInterface {
	private static final String TAG 				= "ZodiacApp";
	private Context activityContext 				= getActivity(); 
	private ImageView zodiacIcon;
	private TextView zodiacNameTextView;
	private TextView zodiacProfileTextView;
	private ImageAdapter imgAdapter;
	private ProgressDialog pdialog;
	private LinearLayout homeLayout;
	private ExpandableHeightGridView gridViewSigns;
	protected MainActivity mainActivityInstance 	= MainActivity.getInstance();
	private MainActivity ma;
	private ScrollView sView;
	public String[] zodiacName;
	/**
	 * One drawable per grid cell, indexed by position 0 to 11; it must match the order and length
	 * of the preferences_mysign_entries array, because imageID[position] and zodiacName[position]
	 * are always read together.
	 */
	public Integer[] imageID = {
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
		    R.drawable.pisces};
	/**
	 * Grid position of the chosen sign; it stays -1 until the first tap, and getData indexes the
	 * arrays with it.
	 */
	private int zodiacSignID	= -1;
	public String lang;
	public int fontSize			= 16;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
    }	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zodiac_characteristics, container, false);
    }	
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    
        // Fallback chain for the host activity; ma is used by getData, setWxH and the adapter, so
        // later code depends on this assignment.
        ma = (MainActivity) getActivity();
        if (ma == null) ma = mainActivityInstance; 
        if (ma == null) ma = (MainActivity)activityContext;
	        
        // Replaces this thread's StrictMode policy with one that permits every operation, so disk
        // or network work on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // app language
        lang = getResources().getString(R.string.app_language);
        zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
        		        
        homeLayout = (LinearLayout)ma.findViewById(R.id.HomeLayout03);
        // Only the sign grid is visible until a sign is picked.
        homeLayout.setVisibility(View.GONE);
        
        zodiacIcon = (ImageView)ma.findViewById(R.id.zodiacIconImageView);
        zodiacNameTextView = (TextView)ma.findViewById(R.id.zodiacNameTextView);
        zodiacProfileTextView = (TextView)ma.findViewById(R.id.zodiacProfileTextView);

        // get the font size from shared preferences
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference is stored as a string, so Integer.valueOf throws NumberFormatException if
		// the stored value is not numeric.
		int fontSize = Integer.valueOf(sharedPreferences.getString(getString(R.string.preferences_fontsize_key), getString(R.string.preferences_fontsize_default)));
    	
		zodiacNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		zodiacProfileTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        imgAdapter = new ImageAdapter(ma);

        gridViewSigns = (ExpandableHeightGridView)ma.findViewById(R.id.GridViewSigns03);
        gridViewSigns.setAdapter(imgAdapter);
        imgAdapter.notifyDataSetChanged();
        
        // setWxH reads ma and gridViewSigns, so it must run after both are assigned above.
        setWxH();
        
        sView = (ScrollView) ma.findViewById(R.id.ScrollViewMain03);
        sView.scrollTo(0, 0);
        sView.setVerticalScrollBarEnabled(false);
        sView.setHorizontalScrollBarEnabled(false);

        // function that is called when the zodiac icon is tapped
        zodiacIcon.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			homeLayout.setVisibility(View.GONE);
    			gridViewSigns.setVisibility(View.VISIBLE);
    		}
    	});
        
        // the button handler
        gridViewSigns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    	Animation blink = AnimationUtils.loadAnimation(ma.getApplicationContext(), R.anim.blink);
    	    	v.startAnimation(blink);
     	    	// The position indexes imageID and zodiacName directly.
     	    	zodiacSignID = position;
    			getData();
    			sView.scrollTo(0, 0);    	
    	    }
    	});
	}

	// private exit handler for the pdialog
	private Handler closeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Any failure here, such as no dialog having been created yet, is logged instead
				// of thrown.
				if (pdialog.isShowing()) {
					pdialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error pdialog.dismiss() " + e);
			}
		}
	};
	
    @SuppressWarnings("deprecation")
	private void getData() {
    	
    	// hide gridview
    	gridViewSigns.setVisibility(View.GONE);
    	
    	// display please wait dialog
    	try {
    		pdialog = new ProgressDialog(ma);
	        pdialog.setMessage(getResources().getString(R.string.please_wait));
	        pdialog.show();
    	} catch (Exception e) {
    		Log.e(TAG, "Error pdialog.show(); " + e);
    	}
        
    	// close pdialg after 5s
    	closeHandler.removeMessages(0);
    	// Removing the pending message first restarts the 5000 ms timer on every tap, so a timeout
    	// left over from an earlier request cannot close the new dialog early.
    	closeHandler.sendEmptyMessageDelayed(0, 5000);
    	
        // time in milliseconds
        String unixtime = System.currentTimeMillis() + "";
        try {
        	
        	// redraw screen
        	zodiacIcon.setImageResource(imageID[zodiacSignID]);
    		zodiacNameTextView.setText(zodiacName[zodiacSignID]);
    		
        	// send request
        	int p = 2;
        	// The service numbers signs from 1: position 0 is sent as s=1 and position 11 as s=12.
        	int s = zodiacSignID+1;
        	// The key is the MD5 of the text of p followed by s, so p=2 and s=1 hash the string
        	// "21"; md5 declares NoSuchAlgorithmException, which is caught below.
        	String key = MainActivity.md5(""+p+""+s);
        	String url = "http://horoscope-service.example/horoscope_xml.php?p=" + p + "&s=" + s + "&lang=" + lang + "&key=" + key + "&time=" + unixtime;

        	XMLParser parser = new XMLParser(this);
        	// This fragment implements the parser's callback interface, so the result comes back
        	// through onRequestComplete.
        	parser.execute(new String[] { url });
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog, then reads the first text child of the first profile element. Success
     * is judged only by whether this parsing succeeds: any exception, such as a null root or a
     * missing element, goes to the catch block.
     */
    @Override
    public void onRequestComplete(Element root, boolean error) {
    	
    	// before reading the content, close the progressbar 
        try {
			if (pdialog.isShowing()) {
		      pdialog.dismiss();
			}
        } catch (Exception e) {
        	Log.e(TAG, "Error pdialog.dismiss() " + e);
        }
                    
        try {	
	        // zodiac profile
	        Element elementZodiacProfile = (Element)root.getElementsByTagName("profile").item(0);
	        String zodiacProfile = elementZodiacProfile.getChildNodes().item(0).getNodeValue();
	        zodiacProfileTextView.setText(zodiacProfile);
	        
	        homeLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {

    		// get the MainActivity class instance
            ma = (MainActivity) getActivity();
            if (ma == null) ma = mainActivityInstance;
            if (ma == null) ma = (MainActivity)activityContext;
    		
    		if (ma != null) {
    			Toast msg = Toast.makeText(ma, ma.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG);
    			msg.show();			
    		}
    		// Shows the grid again so another sign can be picked.
    		gridViewSigns.setVisibility(View.VISIBLE);
    		
			e.printStackTrace();
        }
    }
 
    
	/**
	 * One cell per imageID entry; getItem and getItemId both return the position itself.
	 */
	protected class ImageAdapter extends BaseAdapter {

		Context mContext;
		
	    public ImageAdapter(Context c) {
			mContext = c;
	    }

	    // return items' count
	    public int getCount() {
	        return imageID.length;
	    }

	    public Object getItem(int position) {
			return position;
	    }

	    public long getItemId(int position) {
			return position;
	    }

	    // create or reuse the item view for each position
	    public View getView(int position, View convertView, ViewGroup parent) {

		    View v	= null;
			// A recycled view is reused, and a new cell is inflated only when none is passed in.
			if (convertView == null) {
		    	LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	v = li.inflate(R.layout.horoscope_gridview_item, parent, false);
		  	}
			else{
					v = convertView;
			}		
			
			TextView tv = (TextView) v.findViewById(R.id.icon_text);
			tv.setText(zodiacName[position]);
			// Locale DE-DE
			if (lang.equals("de")) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			} else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			}
			
			// icons
			ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
			iv.setImageResource(imageID[position]);

			try {
		    	float screenDensity = ma.getScreenDensity();
				float dpHeight 	    = ma.getDPheight();
		    	float dpWidth	    = ma.getDPwidth();

		    	// Larger screens in dp get 15 dp top padding, a 5 dp label margin and 18 dip text,
		    	// shrunk to -1 dp and 15 dip when the height is under 700. A screen exactly 320 dp
		    	// wide gets negative offsets instead. With density 2, for example, 15 dp becomes
		    	// 30 px.
		    	if (dpWidth > 400 && dpHeight > 400) {
		    	
		    		int newPaddingTop 	= (int)(15 * screenDensity);
		    		int newMarginTop 	= (int)(5 * screenDensity);
		    		int fontSize		= 18;
		    		
		    		if (dpHeight < 700) {
			    		newPaddingTop	= (int)(-1 * screenDensity);
			    		newMarginTop	= (int)(-1 * screenDensity);
		    			fontSize		= 15;
		    		}
		    		

					LinearLayout linearlayout = (LinearLayout)  v.findViewById(R.id.GridViewItem);
					linearlayout.setPadding(0, newPaddingTop, 0, 0);
		    		
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					
					// Get the tv layout parameters
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.setMargins(0, newMarginTop, 0, 0); //left, top, right, bottom
					tv.setLayoutParams(lp);
		    		
		    	} else if (dpWidth == 320) { // phone
		    		int newPaddingTop 	= (int)(-5 * screenDensity);
	        		int newMarginTop 	= (int)(-8 * screenDensity);

					LinearLayout linearlayout = (LinearLayout)  v.findViewById(R.id.GridViewItem);
					linearlayout.setPadding(0, newPaddingTop, 0, 0);

					// Get the tv layout parameters
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.setMargins(0, newMarginTop, 0, 0); //left, top, right, bottom
					tv.setLayoutParams(lp);		    	}		    	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return v;
	    }
	} 	
	
////////////////////////////////////
// GRID VIEW OF THE BUTTONS
////////////////////////////////////

public void setWxH() {
	
	// Sets the grid width and column width in pixels from MainActivity's dp dimensions. Example: a
	// 640 by 360 dp screen at density 2 is not over 500 on both sides, but it is over 400 wide and
	// in landscape, so newSizeDP = (280 / 1.3) = 215, newWidth = (640 - 215) * 2 = 850 px and the
	// column width is 79 * 2 = 158 px.
	float screenDensity = ma.getScreenDensity();
	float dpHeight 	    = ma.getDPheight();
	float dpWidth	    = ma.getDPwidth();
	
	// set the width of the grid and of its columns
	int defaultWidth 		= (int)(500 * screenDensity);
	int defaultColumnWidth 	= (int)(96 * screenDensity);
	int newWidth			= defaultWidth;
	int newColumnWidth		= defaultColumnWidth;

	// When both sides are over 500 dp, the defaults of 500 dp width and 96 dp columns are kept
	// unless the height is under 700, which gives 420 and 80.
	if (dpWidth > 500 && dpHeight > 500) {	    	
		if (dpHeight < 700) {
			newColumnWidth 	= (int)(80 * screenDensity);
			newWidth 		= (int)(420 * screenDensity);
		}
		
		gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		gridViewSigns.setColumnWidth(newColumnWidth);
		
	} else if (dpWidth > 400) { 

		if (dpWidth > dpHeight) {
			int newSizeDP			= (int) ((dpWidth - dpHeight) / 1.3);
			newWidth				= (int) ((dpWidth - newSizeDP) * screenDensity);
			newColumnWidth 			= (int)(79 * screenDensity);	
		} else {
			// In portrait the grid spans the full width in pixels minus 10.
			newWidth				= (int) (dpWidth * screenDensity) - 10;
			newColumnWidth 			= (int)(86 * screenDensity);
		}

		gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		gridViewSigns.setColumnWidth(newColumnWidth);

	} else if (dpWidth == 320) {  // phone

		// At exactly 320 dp only the column width changes and the grid keeps its layout width; any
		// other width below 400 dp is left untouched.
		newColumnWidth 			= (int)(75 * screenDensity);	

		gridViewSigns.setColumnWidth(newColumnWidth);	
	}
	
	// The new width is divided by density, so it is logged in dp.
	Log.d(TAG, "dpHeight:" + dpHeight + "  dpWidth:" + dpWidth + "  newWidth:" + newWidth / screenDensity);
}
////////////////////////////////////
// GRID VIEW OF THE BUTTONS
////////////////////////////////////	
	
}
