/*
 * Shows a 12-cell grid of Chinese zodiac signs and, when a cell is tapped, switches to a detail
 * view and downloads that sign's horoscope as XML on a background task. A date picker works out
 * the sign for a birth date from its year, corrects January and February dates using a
 * year-to-new-year table, and shades the matching grid cell. Preferences read by setValues set the
 * text color, font size, locale and the color index that picks icons for both the grid and the
 * detail view. The grid click sets signID; the download task reads it and fills fortime and
 * horoscopeText, which copy and share later read. The back key uses isMainPage to switch between
 * the two views.
 */
package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garsatro.astrohoroscope.fragment.ChineseHoroscopeFragment;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChineseSigns extends Activity {

	public static ChineseSigns instance = null;
	private static final String TAG = "astroAPP";
	/**
	 * Indexed 0 (rat) to 11 (pig); the same index is the grid position and the index into the
	 * image arrays.
	 */
	public String[] zodiacName;
	private TextView tv1, chineseHoroscopeTV;
	private String newLang; 
	private ImageAdapter imgAdapter;
	/**
	 * Grid position of the currently shaded sign, used to clear it on the next date pick.
	 */
	private int prevSignID = 0; //variable to set shaded border of selected sign (needed to reset previous sign);
	/**
	 * Hex color with no leading '#'; the '#' is added before every Color.parseColor call, and
	 * setValues compares this value against fixed strings to choose colorID.
	 */
	public String colorTheme = "57f4c6"; 
	public int fontSize = 16;
	/**
	 * 0 green, 1 red, 2 blue, 3 yellow, set by setValues from colorTheme.
	 */
	public int colorID =0;
	public Integer[] menuIconIDgreen = {
			R.drawable.ic_menu_signs_green,
			R.drawable.ic_menu_share_green,
			R.drawable.ic_menu_rate_green,
			R.drawable.ic_menu_moreapp_green,
			R.drawable.ic_menu_feedback_green,
			R.drawable.ic_menu_about_green
	};
	public Integer[] menuIconIDred = {
			R.drawable.ic_menu_signs_red,
			R.drawable.ic_menu_share_red,
			R.drawable.ic_menu_rate_red,
			R.drawable.ic_menu_moreapp_red,
			R.drawable.ic_menu_feedback_red,
			R.drawable.ic_menu_about_red
	};
	public Integer[] menuIconIDblue = {
			R.drawable.ic_menu_signs_blue,
			R.drawable.ic_menu_share_blue,
			R.drawable.ic_menu_rate_blue,
			R.drawable.ic_menu_moreapp_blue,
			R.drawable.ic_menu_feedback_blue,
			R.drawable.ic_menu_about_blue
	};
	public Integer[] menuIconIDyellow = {
			R.drawable.ic_menu_signs_yellow,
			R.drawable.ic_menu_share_yellow,
			R.drawable.ic_menu_rate_yellow,
			R.drawable.ic_menu_moreapp_yellow,
			R.drawable.ic_menu_feedback_yellow,
			R.drawable.ic_menu_about_yellow
	};
	/**
	 * Set by setValues to one of the four menu icon arrays, following the same choice as colorID.
	 */
	public Integer[] menuIconID = menuIconIDgreen;
	
	/**
	 * Order matches zodiacName, so imageIDgreen[i] is the icon for zodiacName[i].
	 */
	public Integer[] imageIDgreen = {
			R.drawable.rat_green,
			R.drawable.ox_green,
			R.drawable.tiger_green,
			R.drawable.rabbit_green,
			R.drawable.dragon_green,
			R.drawable.snake_green,
			R.drawable.horse_green,
			R.drawable.sheep_green,
			R.drawable.monkey_green,
			R.drawable.rooster_green,
			R.drawable.dog_green,
			R.drawable.pig_green
	};
	public Integer[] imageIDred = {
			R.drawable.rat_red,
			R.drawable.ox_red,
			R.drawable.tiger_red,
			R.drawable.rabbit_red,
			R.drawable.dragon_red,
			R.drawable.snake_red,
			R.drawable.horse_red,
			R.drawable.sheep_red,
			R.drawable.monkey_red,
			R.drawable.rooster_red,
			R.drawable.dog_red,
			R.drawable.pig_red
			
	};
	/**
	 * Only green and red drawables exist; blue and yellow use the green set with a multiply color
	 * filter over it.
	 */
	public Integer[] imageID = imageIDgreen;
	
	/**
	 * Number of failed downloads in a row; onPostExecute raises it and grabData reads it to decide
	 * between retrying and giving up.
	 */
	private int ecount =0;
	static final int DATE_DIALOG_ID = 0;				// date picker
	private ScrollView sView;
	/**
	 * Sign shown on the detail page; also sent to the server as signID+1 and used in copy and
	 * share text.
	 */
	private int signID = 0;
	private String fortime;
	private String horoscopeText;
	private int periodID;
	/**
	 * True while the grid is shown; onKeyDown reads it to choose between leaving the activity and
	 * going back to the grid.
	 */
	private boolean isMainPage = true;
	private String appid = "astrohoroscope";
	
	GridView grid_main;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_chinese);
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		chineseHoroscopeTV = (TextView) findViewById(R.id.chinese_horoscope_title);
		
		//XML view
		sView = (ScrollView) findViewById(R.id.ScrollView02);
		sView.setVerticalScrollBarEnabled(false);
		sView.setHorizontalScrollBarEnabled(false);		
		// The detail page stays hidden until a grid cell is tapped.
		sView.setVisibility(View.GONE);
		    	
    	// Starting value; setValues may replace it with the stored language preference.
    	newLang = getResources().getString(R.string.app_language);

        // Filled in the fixed order 0 rat to 11 pig, which getSign's results and the image arrays
        // rely on.
        zodiacName = new String[12];
        zodiacName[0]= getResources().getString(R.string.rat);
        zodiacName[1] = getResources().getString(R.string.ox);             
    	zodiacName[2] = getResources().getString(R.string.tiger);
        zodiacName[3] = getResources().getString(R.string.rabbit);
        zodiacName[4] = getResources().getString(R.string.dragon);
        zodiacName[5] = getResources().getString(R.string.snake);
        
        zodiacName[6] = getResources().getString(R.string.horse);
        zodiacName[7] = getResources().getString(R.string.sheep);
        zodiacName[8] = getResources().getString(R.string.monkey);
        zodiacName[9] = getResources().getString(R.string.rooster);
        zodiacName[10] = getResources().getString(R.string.dog);
        zodiacName[11] = getResources().getString(R.string.pig);        
        
        
        tv1 = (TextView) findViewById(R.id.calculatesign);
 		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( v == tv1 ){
					showDialog(DATE_DIALOG_ID);
				}
			}
 		});
        
        imgAdapter = new ImageAdapter(this);         
        grid_main = (GridView)findViewById(R.id.GridView01); 
        grid_main.setAdapter(imgAdapter);           
        // The tapped position is used directly as the sign index, because the adapter lists the
        // signs in zodiacName order.
        grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView parent, View v, int position, long id) {  
            	signID = position;
            	
            	TextView signName = (TextView) findViewById(R.id.signName);
            	signName.setText(zodiacName[signID]);        	
            
                ImageView signIcon = (ImageView) findViewById(R.id.signIcon);
                // Reset to green first, so red swaps in the red array while blue and yellow tint
                // the green drawable.
                imageID = imageIDgreen;
                if (colorID==1)
                	imageID = imageIDred;
                else if (colorID==2)
                	signIcon.setColorFilter(0xFF0066FF, PorterDuff.Mode.MULTIPLY);	// blue
                else if (colorID==3)
                	signIcon.setColorFilter(0xFFFFFF66, PorterDuff.Mode.MULTIPLY);	// yellow                	
                signIcon.setImageResource(imageID[signID]); 
                
            	TextView signText = (TextView) findViewById(R.id.signText);
            	// Clears the previous sign's text so it is not shown while the new one loads.
            	signText.setText(""); 
            	// Set before switching views so that the next back press returns to the grid.
            	isMainPage = false;
        		// The task reads signID on its worker thread, so signID is assigned above before
        		// the task starts.
        		new DownloadFileAsync().execute();	
            	
                sView.scrollTo(0, 0);
        		grid_main.setVisibility(View.GONE);	
        		tv1.setVisibility(View.GONE);
        		chineseHoroscopeTV.setVisibility(View.GONE);
        		sView.setVisibility(View.VISIBLE);	
        		
        		showToastOnStart();
	        }
        });
        
        // Runs after the views are looked up and the adapter is set, because setValues styles
        // those views and reads zodiacName[signID] (rat at start).
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setValues(sharedPreferences);

	}	// end of onCreate

	//Show share message
	public void  showToastOnStart() {
		Context context = getBaseContext();
	    SharedPreferences shPrefs= PreferenceManager.getDefaultSharedPreferences(context);
	    // Shows the share toast while the stored count is below 5; missing counts read as 0, and
	    // this method only reads the counter.
	    int shownToastMsgCount = shPrefs.getInt("numStartsApp", 0);
	    
	    if (shownToastMsgCount<5){
		    //show message
			Toast msg = Toast.makeText(this,getResources().getString(R.string.share_msg), Toast.LENGTH_LONG);
			msg.show();	
	    }
	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens at today's date.
		Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);
			
	    switch (id) {
	        case DATE_DIALOG_ID:
	            return new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
	    }
	    // Any id other than DATE_DIALOG_ID gets no dialog.
	    return null;
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					// This local signID hides the field, so picking a date shades a grid cell but
					// leaves the detail page's sign alone.
					int signID = getSign(year);
		        	// DatePicker months are 0-based, so January becomes 1.
		        	int month = monthOfYear + 1;
					if (month<3){
			 			String delimiter = " ";   // Description of the delimiter.
			 			String[] temp;		// Paragraph to break up
			 			int tday=0, tmonth=0;
						
						Map<Integer, String> chineseZodiacMap = getChineseZodiacMap();
						// The table entry for the year is split on a space: the first part "Jan"
						// means January and anything else means February, and the second part is
						// the day. A year missing from the table gives null here, and the
						// exception is caught below with no toast.
						temp = chineseZodiacMap.get(year).split(delimiter);
						tday = Integer.parseInt(temp[1]);
						if (temp[0].equals("Jan")==true)
							tmonth=1;
						else
							tmonth=2;
			 			Log.d(TAG, "ZZZZZZZ"+month+"-"+dayOfMonth+"    "+tmonth+"-"+tday);

						// A date before that year's new year belongs to the previous sign,
						// wrapping from rat (0) to pig (11). For example, if the entry were "Feb
						// 5", a pick of Feb 3 gives month 2 == tmonth and 5 > 3, so the sign steps
						// back one.
						if (month<tmonth){
							if (signID==0)
								signID=11;
							else
								signID--;	
						}
						else if (month==tmonth && tday>dayOfMonth){
							if (signID==0)
								signID=11;
							else
								signID--;					
						}						
					}
					
					//show toast message with selected sign
					Toast.makeText(ChineseSigns.this, getResources().getString(R.string.your_sign)+": "+zodiacName[signID], Toast.LENGTH_LONG).show();
					
					//set background colors (getChildAt counts from the first visible cell)
					grid_main.getChildAt(prevSignID - grid_main.getFirstVisiblePosition()).setBackgroundDrawable(null);
                    // getChildAt returns null for a cell scrolled off screen, and the resulting
                    // exception is caught below.
                    grid_main.getChildAt(signID - grid_main.getFirstVisiblePosition()).setBackgroundColor(Color.DKGRAY);
        	 		prevSignID = signID;		// save the internal id
					

				}catch(Exception e) {
					e.printStackTrace();
				}
	        }
	    };	
	    
	  public int getSign(int year) {
		  // Years with a remainder of 4 map to rat (0). For example, 2020 % 12 = 4 gives 0 (rat)
		  // and 1990 % 12 = 10 gives 6 (horse). A negative year leaves a negative remainder and
		  // falls through to -1.
		  switch (year%12) {
		  	case 0: return 8;
		  	case 1: return 9;	
		  	case 2: return 10;
		  	case 3: return 11;
		  	case 4: return 0;
		  	case 5: return 1;
		  	case 6: return 2;
		  	case 7: return 3;
		  	case 8:	return 4;
		  	case 9: return 5;
		  	case 10: return 6;
		  	case 11: return 7;
		  }
		  return -1;
	  }
	  
	  /**
	   * The year to new-year-date table, kept in ChineseHoroscopeFragment.
	   */
	  public Map<Integer, String>  getChineseZodiacMap(){
		  return ChineseHoroscopeFragment.getChineseZodiacMap();
	  }
	 
 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
 		super.onCreateContextMenu(menu, v, menuInfo);

 		menu.setHeaderTitle(getResources().getString(R.string.options));
 		// Item ids 1 and 2 are handled in onContextItemSelected; id 3 (cancel) returns false
 		// there.
 		menu.add(0, 1, 0, getResources().getString(R.string.share));
 		menu.add(0, 2, 0, getResources().getString(R.string.copy));
 		menu.add(0, 3, 0, getResources().getString(R.string.cancel));

 	}
 	
 	@Override
 	public boolean onContextItemSelected(MenuItem item) {
	    boolean result = true;
	    
 		if (item.getItemId() == 1) {
 			shareText();	// share	 
 		}else if (item.getItemId() == 2) {
 			CopyText();	// copy to clipboard
 		}else {
	        result = false;
	    }	
 		return result;
 	}	
   	
 	//Copy
	public void CopyText() {
 		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
 		// fortime and horoscopeText are only set by a download that succeeds, and the menu is
 		// registered only after one.
 		String copyText =  getResources().getString(R.string.chinese_horoscope)+" "+zodiacName[signID]+" "+fortime+"\n\n"+horoscopeText;
 		clipboard.setText(copyText);
 		Toast.makeText(this, getResources().getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
 	}
 	
 	//Share horoscope text
	public void shareText() {
 		// The body is the title line, the horoscope text and a link ending in appid plus "s"; the
 		// subject repeats the title line.
 		String shareText = getResources().getString(R.string.chinese_horoscope)+" "+zodiacName[signID]+" "+fortime+"\n\n"+horoscopeText+"\n\n"
 							+getResources().getString(R.string.get_horoscope)+"\nhttp://horoscope.example/"+appid+"s";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.chinese_horoscope)+" "+zodiacName[signID]+" "+fortime);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharing_action)));
 	}	
	    	  
	//on screen back press
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
 		// Back on the detail page restores the grid instead of closing; all other keys go to the
 		// default handling.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			if (isMainPage == true){	//Quit app
 				Log.i(TAG, "terminated!!");
 		    	finish();
 			}else{
 				isMainPage = true;
 				//switch to main page
				grid_main.setVisibility(View.VISIBLE);	
				tv1.setVisibility(View.VISIBLE);
				chineseHoroscopeTV.setVisibility(View.VISIBLE);	
				sView.setVisibility(View.GONE);
 			} 
 		}else {
	        result = super.onKeyDown(keyCode, event);
	    	}
	    return result;
 	}
	
 	// set values from preferences
	public void setValues(SharedPreferences sharedPreferences) {
		//change settings to new ones
  	    Resources res = getResources();
  	    // The font size is stored as a string; a value that is not a number throws
  	    // NumberFormatException out of setValues and so out of onCreate.
  	    fontSize = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_fontsize_key) , res.getString(R.string.preferences_fontsize_default)));
  	    colorTheme = sharedPreferences.getString(res.getString(R.string.preferences_colortheme_key) , res.getString(R.string.preferences_colortheme_default));
  	    newLang = sharedPreferences.getString(res.getString(R.string.preferences_language_key) , res.getString(R.string.preferences_language_default));

  	    // "xx" keeps the app_language resource. Any other code changes the resources' locale, so
  	    // strings read after this call, such as the labels set below, come from that locale.
  	    if (newLang.equals("xx")==false){
  	        Resources res1 = getResources();
  	        DisplayMetrics dm = res1.getDisplayMetrics();
  	        Configuration conf = res1.getConfiguration();
  	        conf.locale = new Locale(newLang.toLowerCase());
  	        res1.updateConfiguration(conf, dm);
  	    }else
  	    	newLang = getResources().getString(R.string.app_language);
  	    
  	    Log.d(TAG, Locale.getDefault()+"---"+newLang);
  	    
  	    
  	    //Default theme color is green
  	    if (colorTheme.equals("ff3c71")) {
  	    	menuIconID = menuIconIDred;
  	    	colorID =1;
  	    }else if (colorTheme.equals("6699ff")) {
  	    	menuIconID = menuIconIDblue;
  	    	colorID =2;
  	    }else if (colorTheme.equals("FFFF00")) {
  	    	menuIconID = menuIconIDyellow;
  	    	colorID =3;
  	    }else {
  	    	menuIconID = menuIconIDgreen;	
  	     	colorID =0;
  	    }    
  	    
  	  	// refresh app by setting new values
		TextView tv = (TextView) findViewById(R.id.calculatesign);
		tv. setTextColor(Color.parseColor("#"+colorTheme));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	    tv.setText(getResources().getString(R.string.dont_know_sign));
	    
	    chineseHoroscopeTV. setTextColor(Color.parseColor("#"+colorTheme));
	    chineseHoroscopeTV.setText(getResources().getString(R.string.chinese_horoscope));
	    
  	  	TextView signText = (TextView) findViewById(R.id.signText);
	    signText.setTextColor(Color.parseColor("#"+colorTheme));
	    signText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	    
		TextView signName = (TextView) findViewById(R.id.signName);         
    	// Shows the name for the current signID, which is 0 (rat) when called from onCreate.
    	signName.setText(zodiacName[signID]);            	        
  	    signName.setTextColor(Color.parseColor("#"+colorTheme));
  	    signName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);	    
  	    
  	    TextView fortimeTV = (TextView) findViewById(R.id.fortime);
  	    fortimeTV. setTextColor(Color.parseColor("#"+colorTheme));
  	    fortimeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);  	    
	    
  	    
  	    ImageView signIcon = (ImageView) findViewById(R.id.signIcon);
        // The same icon choice as the grid click, so the detail icon follows the theme after a
        // settings change.
        imageID = imageIDgreen;
        if (colorID==1)
        	imageID = imageIDred;        	  	    
        else if (colorID==2)
        	signIcon.setColorFilter(0xFF0066FF, PorterDuff.Mode.MULTIPLY);    // blue   
        else if (colorID==3)
        	signIcon.setColorFilter(0xFFFFFF66, PorterDuff.Mode.MULTIPLY);    // yellow
            
        signIcon.setImageResource(imageID[signID]);  
    	
	}
		 
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
    /**
     * A null input is returned as null without hashing.
     */
    public static String md5(String input) throws NoSuchAlgorithmException {
        String result = input;
        if (input != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
             
            // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the loop
            // pads back to 32 hex digits; for example, a digest whose first byte is 0x0a gives 31
            // digits and gets one '0' in front.
            BigInteger hash = new BigInteger(1, md.digest());
            result = hash.toString(16);
            //zero pad to the full 32 chars
            while (result.length() < 32){
                result = "0" + result;
            }
        }
        return result;
    }    	    
	    
    //very simple sanity checking to avoid a possible infinite loop.
   public void grabData() {
    	Log.i(TAG, "xml parser error ecount="+ecount);
   	  	// onPostExecute raises ecount before calling this, so the first failure (ecount 1) retries
   	  	// and the second (ecount 2) shows the error and resets. That allows at most two attempts
   	  	// per tap.
   	  	if (ecount == 2){ //give up after repeated failures and reset ecount
            ecount =0;
			Toast msg = Toast.makeText(this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
			msg.show();	
   	  	}
   	  	else {
       		new DownloadFileAsync().execute();        	  	    
   	  	}
  	  
   }   
    
    /**
     * An AsyncTask instance runs only once, so each attempt creates a new one.
     */
    class DownloadFileAsync extends  AsyncTask<String, String, String> {
    	private final ProgressDialog pdialog = new ProgressDialog( ChineseSigns.this );
    	/**
    	 * Null means the last run succeeded; onPostExecute branches on it.
    	 */
    	private String Error = null;
    	
 	   @Override
 	    protected void onPreExecute() {
 	    	    super.onPreExecute();
 	    	    try{
 	    	    	pdialog.setMessage(getResources().getString(R.string.please_wait));
 			        pdialog.show();
 	    	    }catch (Exception e) {
 				      Log.e(TAG, "Error pdialog.show(); "+e);
 				    }	
 	      
 	    	    // Closes the progress dialog after 5 seconds even if the download is still
 	    	    // running.
 	    	    closeHandler.sendEmptyMessageDelayed(0, 5000);
 	    	}
 	  
 	  /**
 	   * Created along with the task on the UI thread, so handleMessage runs there and may touch
 	   * the dialog.
 	   */
 	  private Handler closeHandler = new Handler() {
	 	 @Override
	 	 public void handleMessage(Message msg) {
	 		 try{
		 		if (pdialog.isShowing()) {
		 		    pdialog.dismiss();
		 		}	      	 		    	 
	 		 }catch (Exception e) {
	 				Log.e(TAG, "Error pdialog.dismiss() "+e);
	 		 }	
	 	  }};             
 	  
 	   
 	  	//grab data from server
 	    @Override
 	    protected String doInBackground(String... aurl) {
 	    	
 	    	try{
 	        //Prepare the URL
 	      	  Integer s = signID+1;
 			  periodID = 6;		
 			  
 	      	  String lang = getResources().getString(R.string.app_language);
 	      	  // The key is the MD5 of the period and the sign joined as text; for example, period
 	      	  // 6 and sign 1 hash "61".
 	      	  String key = md5(periodID+""+s);
 	          // The current time in milliseconds, so each request URL is different.
 	          String unixtime = System.currentTimeMillis()+"";
 	      	  
 	        URL url = new URL("http://horoscope.example/chinese_horoscope_xml.php?p="+periodID+"&s="+s+"&lang="+lang+"&key="+key+"&time="+unixtime);
 	        Log.i(TAG, url.toString());
 	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
 	        // Entity references are kept as nodes instead of expanded.
 	        dbf.setExpandEntityReferences(false);
 	        DocumentBuilder db = dbf.newDocumentBuilder();
 	        InputStream stream = url.openStream();
 	        Document doc;
 	        try {
 	        	doc = db.parse(new InputSource(stream));
 	        } finally {
 	        	// The stream is closed even when parsing throws.
 	        	stream.close();
 	        }
 	        doc.getDocumentElement().normalize();
 	        // Only the first item element is read. A missing or empty element raises an exception
 	        // that sets Error and triggers a retry.
 	        NodeList nodeList = doc.getElementsByTagName("item");
 	        Node node = nodeList.item(0);

			Element fstElmnt = (Element) node;
	        NodeList fortimeList = fstElmnt.getElementsByTagName("fortime");
	        Element fortimeElement = (Element) fortimeList.item(0);
	        fortimeList = fortimeElement.getChildNodes();
	        // Takes the first child's text; an empty element has no child, so this throws and the
	        // run counts as a failure.
	        fortime = ((Node) fortimeList.item(0)).getNodeValue();

			Element secElmnt = (Element) node;
	        NodeList descriptionList = secElmnt.getElementsByTagName("description");
	        Element descriptionElement = (Element) descriptionList.item(0);
	        descriptionList = descriptionElement.getChildNodes();
	        horoscopeText = ((Node) descriptionList.item(0)).getNodeValue();
 	      
			Element thiElmnt = (Element) node;
	        NodeList characteristicsList = thiElmnt.getElementsByTagName("characteristics");
	        Element characteristicsElement = (Element) characteristicsList.item(0);
	        characteristicsList = characteristicsElement.getChildNodes();
	        ((Node) characteristicsList.item(0)).getNodeValue();
	        
			Element fouElmnt = (Element) node;
	        NodeList profileList = fouElmnt.getElementsByTagName("profile");
	        Element profileElement = (Element) profileList.item(0);
	        profileList = profileElement.getChildNodes();
	        ((Node) profileList.item(0)).getNodeValue();	        
 	    	    
 	    	} catch (Exception e) {
 	           Log.i(TAG, "xml parser error "+e);
 	    	   Error = e.toString();
 	        }
 	    	    // The result is always null; the outcome reaches onPostExecute through Error,
 	    	    // fortime and horoscopeText.
 	    	    return null;
 	    }
 	    
 	    @Override
 	    protected void onProgressUpdate(String... progress) {  
 	        Log.d("ANDRO_ASYNC", "onProgressUpdate");
 	    }
 	    	    
 	    
 	    @Override
 	    protected void onPostExecute(String unused) {
 	    	try{
 	      	   if(pdialog.isShowing()){
 	  	    	    	pdialog.dismiss();
 	      	   }    	 	
 	    	}catch (Exception e) {
 				Log.e(TAG, "Error pdialog.dismiss() "+e);
 			}	      
 	    	
 	    	// A failure goes to grabData, which either starts a new task or gives up.
 	    	if (Error != null){
 	    		ecount++;
 	    		grabData(); 	    		
 	    	}else{
	    		// Success clears the failure count, so the next tap again gets two attempts.
	    		ecount=0;
	    		
	            TextView tv = (TextView) findViewById(R.id.signText);   
      		    tv.setText(horoscopeText+"\n\n");
        		
        		TextView fortimeTV = (TextView) findViewById(R.id.fortime);                    		    	
        		fortimeTV.setText(fortime);
 	    			 	    			
	    		//Context Menu
	            registerForContextMenu(tv);
 	    	}

		}
		
 	   }		
     
     
     
 	 //BaseAdapter class for grid view
 	 public class ImageAdapter extends BaseAdapter {
         Context mContext;
         public static final int ACTIVITY_CREATE=10;
         
         public ImageAdapter(Context c) {
             mContext = c;
         }

         @Override
         public int getCount() {
             // Always 12 cells, one per sign.
             return 12;
         }

         @Override
         public Object getItem(int position) {
             return position;
         }

         @Override
         public long getItemId(int position) {
             return position;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
         	View v;
         	// Reuses a recycled cell when the grid offers one instead of inflating a new layout.
         	if (convertView == null) {
 	        	v  = getLayoutInflater().inflate(R.layout.icon, null);
 	        }
 	        else {
 	        	v = convertView;
 	        }
             
             TextView tv = (TextView)v.findViewById(R.id.icon_text);
             tv.setText(zodiacName[position]);
       	     tv. setTextColor(Color.parseColor("#"+colorTheme));
            
             //font size
             if (newLang.equals("de"))
            	 tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
             else
            	 tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
             
             ImageView iv = (ImageView)v.findViewById(R.id.icon_image);
             iv.setImageResource(imageID[position]); 
             imageID = imageIDgreen;
             if (colorID==1)
             	imageID = imageIDred;
             else if (colorID==2)
             	iv.setColorFilter(0xFF0066FF, PorterDuff.Mode.MULTIPLY);    // blue
             else if (colorID==3)
             	iv.setColorFilter(0xFFFFFF66, PorterDuff.Mode.MULTIPLY);    // yellow                 
               
             return v;
         }
 	}
}
