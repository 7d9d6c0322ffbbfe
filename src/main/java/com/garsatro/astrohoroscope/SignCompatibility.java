/*
 * Lets the user pick two zodiac signs and shows a compatibility text for the pair, fetched as XML
 * from a web service. The slots signID1 and signID2 use -1 for empty, and LeftRightID marks the
 * slot the next grid tap fills. These are shared by the icon click listeners, the grid listener
 * and setValues. Once both slots hold a sign, DownloadFileAsync loads the text in the background.
 * Its onPostExecute then either shows the text and enables the share/copy context menu, or calls
 * grabData, which retries once and shows a connection-error toast after two failures in a row.
 * setValues reads colour theme and font size from the default preferences and chooses which of
 * four icon sets the grid and slot icons use.
 */
package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignCompatibility extends Activity 
{

	private static final String TAG = "HoroscopeApp";	
	private TextView compatibilityTV;
    /**
     * Text of the last successful download with two newlines appended; written on the worker
     * thread in doInBackground and read by onPostExecute, CopyText and shareText, and null until
     * the first success.
     */
    private String compatibilityText;

    /**
     * Hex colour without the leading '#', replaced from preferences by setValues; every use
     * prefixes '#' before Color.parseColor.
     */
    public String colorTheme = "57f4c6";
    
	private ImageView signIconLeft, signIconRight;
	
	/**
	 * Image for an empty slot, kept in step with the icon set chosen by setValues.
	 */
	private int imageNoSignID;

	/**
	 * All four icon arrays share one order, so a position means the same sign in each and is also
	 * the index into zodiacName; the grid shows imageID.length cells, so zodiacName needs at least
	 * that many entries.
	 */
	public Integer[] imageIDgreen= {
            R.drawable.aries_green,
            R.drawable.taurus_green,
            R.drawable.gemini_green,
            R.drawable.cancer_green,
            R.drawable.leo_green,
            R.drawable.virgo_green,
            R.drawable.libra_green,
            R.drawable.scorpio_green,
            R.drawable.sagittarius_green,
            R.drawable.capricorn_green,
            R.drawable.aquarius_green,
            R.drawable.pisces_green
    };
	public Integer[] imageIDred= {
            R.drawable.aries_red,
            R.drawable.taurus_red,
            R.drawable.gemini_red,
            R.drawable.cancer_red,
            R.drawable.leo_red,
            R.drawable.virgo_red,
            R.drawable.libra_red,
            R.drawable.scorpio_red,
            R.drawable.sagittarius_red,
            R.drawable.capricorn_red,
            R.drawable.aquarius_red,
            R.drawable.pisces_red
    };

    public Integer[] imageIDblue= {
            R.drawable.aries_blue,
            R.drawable.taurus_blue,
            R.drawable.gemini_blue,
            R.drawable.cancer_blue,
            R.drawable.leo_blue,
            R.drawable.virgo_blue,
            R.drawable.libra_blue,
            R.drawable.scorpio_blue,
            R.drawable.sagittarius_blue,
            R.drawable.capricorn_blue,
            R.drawable.aquarius_blue,
            R.drawable.pisces_blue
    };

    public Integer[] imageIDyellow= {
            R.drawable.aries_yellow,
            R.drawable.taurus_yellow,
            R.drawable.gemini_yellow,
            R.drawable.cancer_yellow,
            R.drawable.leo_yellow,
            R.drawable.virgo_yellow,
            R.drawable.libra_yellow,
            R.drawable.scorpio_yellow,
            R.drawable.sagittarius_yellow,
            R.drawable.capricorn_yellow,
            R.drawable.aquarius_yellow,
            R.drawable.pisces_yellow
    };

    /**
     * Current icon set, reassigned by setValues; ImageAdapter and the click listeners read it at
     * use time.
     */
    public Integer[] imageID=imageIDgreen;
	
	private GridView grid_main;
	
	/**
	 * Slot the next grid tap fills: 1 for the left icon, 2 for the right.
	 */
	private int LeftRightID=1;

    /**
     * Selected position for each slot, or -1 while that slot is empty.
     */
    private int signID1, signID2;
	
	 private ScrollView sView;	
	 
	 public String[] zodiacName;
	 
	 private String lang;
	    
	 /**
	  * Consecutive failed downloads; grabData resets it to 0 when it reaches 2, and a success
	  * resets it too.
	  */
	 private int ecount=0;
	 
	 /**
	  * Starts at 16 dip and is overwritten from preferences by setValues.
	  */
	 public int fontSize=16;
	 
     /**
      * Used only to build the link appended by shareText.
      */
     private String appid = "astrohoroscope";
	    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_compatibility);

        // Loads a banner ad with a default request.
        AdView adView = (AdView) this.findViewById(R.id.adView);        
        AdRequest adRequest = new AdRequest.Builder().build(); 
        adView.loadAd(adRequest);

        // Language code used both for the grid label size and as a request parameter.
        lang = this.getResources().getString(R.string.app_language);
                                            
        this.imageNoSignID = R.drawable.nosign_green;        
		this.sView = (ScrollView) this.findViewById(R.id.ScrollView02);
		this.sView.setVerticalScrollBarEnabled(false);
		this.sView.setHorizontalScrollBarEnabled(false);
		
	    this.zodiacName = this.getResources().getStringArray(R.array.preferences_mysign_entries);
		
		this.compatibilityTV=(TextView)this.findViewById(R.id.CompatibilityTextView);
		
        // Both ids come from the launching intent; Bundle.getInt yields 0 for a missing key, so a
        // missing id selects the first sign rather than an empty slot.
        Bundle b = getIntent().getExtras();

        this.signID1 = b.getInt("signID1");
        this.signID2 = b.getInt("signID2");
        
        this.signIconLeft = (ImageView)this.findViewById(R.id.signIconLeft);
        // Tapping the left icon empties that slot and makes it the target: the border moves to it,
        // the grid replaces the text, and signID1 becomes -1 so nothing downloads until a new sign
        // is picked.
        this.signIconLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIconRight.setBackgroundDrawable(null);
            	signIconLeft.setBackgroundResource(R.layout.image_border);
            	LeftRightID=1;
            	signIconLeft.setImageResource(imageNoSignID);
            	grid_main.setVisibility(View.VISIBLE);
            	compatibilityTV.setVisibility(View.GONE);
                signID1 = -1;
            }
        });
        
        this.signIconRight = (ImageView) this.findViewById(R.id.signIconRight);
        // Mirror of the left handler for the right slot and signID2.
        this.signIconRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIconLeft.setBackgroundDrawable(null);
            	signIconRight.setBackgroundResource(R.layout.image_border);
            	LeftRightID=2;
            	signIconRight.setImageResource(imageNoSignID);
            	grid_main.setVisibility(View.VISIBLE);
            	compatibilityTV.setVisibility(View.GONE);
                signID2 = -1;
            }
        });

        this.grid_main = (GridView) this.findViewById(R.id.GridView02);
        this.grid_main.setAdapter(new ImageAdapter(this));
        // A tap fills the target slot and, if the other slot is empty, moves the target and border
        // there. Example: both cleared with LeftRightID 2; tapping position 4 sets signID2=4 and
        // switches to the left; tapping position 0 then sets signID1=0, and because both are set
        // the download starts.
        this.grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (LeftRightID==1)
                {
                    signIconLeft.setImageResource(imageID[position]);
                    signIconLeft.setBackgroundDrawable(null);
                    signID1 = position;
                    if (signID2==-1)
                    {
                    	LeftRightID=2;    
                        signIconRight.setBackgroundResource(R.layout.image_border);
                    }
                } else {
	                signIconRight.setImageResource(imageID[position]);
	                signIconRight.setBackgroundDrawable(null);
                    signID2 = position;
	                if (signID1 == -1)
	                {
	                	LeftRightID=1;                        
	                	signIconLeft.setBackgroundResource(R.layout.image_border);
	                }
	                
                }

                // Runs only with both slots filled: it clears the old text, starts the download
                // and swaps the grid for the text view scrolled to the top.
                if (signID1 != -1 && signID2 != -1)
                {
                	compatibilityTV.setText("");
                    new DownloadFileAsync().execute();
                	
                    sView.scrollTo(0, 0);
                	grid_main.setVisibility(View.GONE);
                	compatibilityTV.setVisibility(View.VISIBLE);
        			showToastOnStart();                	
                }
                
            }
        });
	
        // setValues must run after the icons and ids are set up, because it draws the slot icons
        // from signID1 and signID2.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.setValues(sharedPreferences);

        // With two signs supplied by the intent, the text loads at once with the grid hidden;
        // otherwise the left slot gets the border and stays the target, as LeftRightID is already
        // 1.
        if (signID1 != -1 && signID2 != -1)
        {
        	LeftRightID=2;
        	grid_main.setVisibility(View.GONE);
            new DownloadFileAsync().execute();
        }
        else
        {
        	signIconLeft.setBackgroundResource(R.layout.image_border); 
        }		
	}	

	/**
	 * Shows the share hint while the stored numStartsApp is below 5, treating a missing value as
	 * 0; nothing here changes that count.
	 */
	public void showToastOnStart()
	{
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (sPrefs.getInt("numStartsApp",0)<5)
		{
			Toast.makeText(this, getResources().getString(R.string.share_msg),Toast.LENGTH_LONG).show();
		}		
	}
	
    /**
     * Grid adapter over the current imageID array; item and item id are both the position, which
     * the click listener uses directly as the sign index.
     */
    public class ImageAdapter extends BaseAdapter {
        
        public static final int ACTIVITY_CREATE = 10;

        Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return imageID.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

        	View v;
        	
        	// Reuses a recycled cell when the grid offers one, inflating a new one otherwise.
        	if(convertView==null)
        	{
        		LayoutInflater vi=getLayoutInflater();
        		v=vi.inflate(R.layout.compatibility_icon, null);
        	}
        	else
        		v=convertView;
        	
        	TextView tv = (TextView)v.findViewById(R.id.icon_text);
        	tv.setText(zodiacName[position]);   
        	// Colour and size are applied on every bind, so a recycled cell always shows the
        	// current theme.
        	tv.setTextColor(Color.parseColor("#" + colorTheme));
        	
        	// Labels are 13 dip when lang is exactly "de" and 15 dip for any other language.
        	if (lang.equals("de"))
        		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        	else
        		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        	            	
        	ImageView iv = (ImageView)v.findViewById(R.id.icon_image);
        	iv.setImageResource(imageID[position]);        		
        	
            return v;
        }

    }    

	/**
	 * Applies colour theme and font size from preferences; Integer.valueOf throws
	 * NumberFormatException if the stored font size is not a whole number.
	 */
	public void setValues(SharedPreferences sharedPreferences)
	{
		Resources res = getResources();
		this.colorTheme = sharedPreferences.getString(res.getString(R.string.preferences_colortheme_key),res.getString(R.string.preferences_colortheme_default));
		this.fontSize = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_fontsize_key),res.getString(R.string.preferences_fontsize_default)));
				
	    // Only the three exact strings pick the red, blue or yellow sets, compared
	    // case-sensitively; any other value falls back to the green set.
	    if (this.colorTheme.equals("ff3c71"))
		{
			this.imageID = this.imageIDred;
			this.imageNoSignID = R.drawable.nosign_red;
		}
		else
	    if (this.colorTheme.equals("6699ff"))
		{
			this.imageID = this.imageIDblue;
			this.imageNoSignID = R.drawable.nosign_blue;
		}
		else
	    if (this.colorTheme.equals("FFFF00"))
		{
			this.imageID = this.imageIDyellow;
			this.imageNoSignID = R.drawable.nosign_yellow;
		}
		else
		{
			this.imageID = this.imageIDgreen;
			this.imageNoSignID = R.drawable.nosign_green;
		}

        TextView tv=(TextView)this.findViewById(R.id.sign_compatibility_title);		
        tv.setTextColor(Color.parseColor("#" + this.colorTheme));
        this.compatibilityTV.setTextColor(Color.parseColor("#" + this.colorTheme));
        this.compatibilityTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,this.fontSize);
            
        // Sign icons are shown only when both slots are filled; otherwise both slots show the
        // empty-slot image.
        if (this.signID1 != -1 && this.signID2 != -1)
        {
            this.signIconLeft.setImageResource(this.imageID[this.signID1]);
            this.signIconRight.setImageResource(this.imageID[this.signID2]);            	            
        }
        else
        {
            this.signIconLeft.setImageResource(this.imageNoSignID);
            this.signIconRight.setImageResource(this.imageNoSignID);	                        	
        }		
	}
	
	
    /**
     * Menu ids 1, 2 and 3 are share, copy and cancel, matched by onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(this.getResources().getString(R.string.options));
        menu.add(0, 1, 0, this.getResources().getString(R.string.share));
        menu.add(0, 2, 0, this.getResources().getString(R.string.copy));
        menu.add(0, 3, 0, this.getResources().getString(R.string.cancel));
    }	
  
    /**
     * Returns false for cancel or any unknown id, leaving it to the default handling.
     */
    public boolean onContextItemSelected(MenuItem item)
    {    
    	boolean selected=true;
                   	  
    	if (item.getItemId()==1)
    		this.shareText();
    	else if (item.getItemId()==2)
    		CopyText();
    	else
    		selected=false;

    	return selected;
    }		
        
    public void CopyText()
    {    	
    	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    	// Text is the title, both sign names joined by " - ", a blank line, then the stored
    	// compatibilityText.
    	String copyText = this.getResources().getString(R.string.sign_compatibility) + " " + this.zodiacName[this.signID1] + " - " + this.zodiacName[this.signID2] + "\n\n" + this.compatibilityText;
    	clipboard.setText(copyText);
    	Toast.makeText(this, this.getResources().getString(R.string.text_copied), Toast.LENGTH_SHORT).show();    		
    }    
    
    public void shareText()
    {
    	String shareText = this.getResources().getString(R.string.sign_compatibility) + " " + this.zodiacName[this.signID1] + " - " + this.zodiacName[this.signID2] + "\n\n" + this.compatibilityText;
    	// Adds a blank line, the "get horoscope" text and a link built from appid.
    	shareText += "\n\n" + this.getResources().getString(R.string.get_horoscope) + "\nhttp://horoscope-service.example/" + this.appid + "s";

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");        
		// The subject repeats the title and sign names without the body text; the send intent is
		// wrapped in a chooser.
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.sign_compatibility) + " " + this.zodiacName[this.signID1] + " - " + this.zodiacName[this.signID2]);               
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.sharing_action)));    		     	
    }    
       
    /**
     * Returns the MD5 of the string's bytes in the default charset as hex; a null input is
     * returned unchanged.
     */
    public static String md5(final String s) throws NoSuchAlgorithmException {
        String result=s;
        if(s!=null)
        {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            // Signum 1 makes BigInteger read the digest as non-negative, so there is no minus
            // sign; toString(16) gives lowercase digits and drops leading zeros.
            result=new BigInteger(1, digest.digest()).toString(16);
            // pad to the full 32 hex digits
            while (result.length() < 32)
                result = "0" + result;
        }
        return result;
    }    
	
    /**
     * Called after each failed download with ecount already incremented. At 1 it starts another
     * download; at 2 it resets the count and shows a centred connection-error toast instead.
     */
    public void grabData()
    {
      Log.i(TAG, "xml parser error ecount=" + this.ecount);
      if (this.ecount==2)
      {
          this.ecount=0;
          Toast msg = Toast.makeText(this, this.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG);
          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
          msg.show();
      }
      else
      {
          new DownloadFileAsync().execute();
      }
    }
      	
	/**
	 * Downloads the text for the current signID1 and signID2; it takes no parameters, returns
	 * null, and reports failure through Error.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> 
	{
		/**
		 * Created with the activity as context when the task object is built.
		 */
		private final ProgressDialog pdialog = new ProgressDialog(SignCompatibility.this);
		
        /**
         * Exception text of a failed attempt, or null on success; onPostExecute branches on it.
         */
        private String Error = null;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// A failure to show the dialog is only logged, so the download still proceeds.
			try
			{
				this.pdialog.setMessage(getResources().getString(R.string.please_wait));
				this.pdialog.show();
			}
			catch (Exception error)
    		{
    			Log.e(TAG, "Error pdialog.show(); " + error);
    		}
    		
    		// Closes the dialog after 5000 ms even if the download is still running; onPostExecute
    		// closes it too, and both check isShowing first.
    		this.closeHandler.sendEmptyMessageDelayed(0,5000);
		}

        @Override
		protected String doInBackground(String... aurl) 
		{
			try 
			{							
                Document doc;		
                DocumentBuilderFactory dbf;
                DocumentBuilder db;
                
                Element fstElmnt;                
                Element el;
                Node nl;
                NodeList childs;
                
                // The request sends positions plus one, so position 0 goes out as 1.
                Integer s1=signID1 + 1;
                Integer s2=signID2 + 1;

                lang = getResources().getString(R.string.app_language);
                
                // request key: md5 of both sign numbers and the language
                String key = md5(s1 + lang + s2);                
                                
                // The key is the MD5 of s1, lang and s2 joined with no separators; for example,
                // positions 0 and 4 in language "de" hash the string "1de5".
                URL url = new URL("http://horoscope-service.example/signcompatibility_xml.php?s1=" + s1 + "&s2=" + s2 + "&lang=" + lang + "&key=" + key);
                
                Log.i(TAG, url.toString());
                                
                dbf = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded when the response is parsed.
                dbf.setExpandEntityReferences(false);
                db = dbf.newDocumentBuilder();
                InputStream stream = url.openStream();
                // The stream is closed even when parsing throws.
                try
                {
                	doc = db.parse(new InputSource(stream));
                }
                finally
                {
                	stream.close();
                }
                doc.getDocumentElement().normalize();
                // Uses the first item element and its first compatibility child. A missing element
                // or an empty compatibility element gives a NullPointerException, which the catch
                // records in Error like a network failure.
                nl = doc.getElementsByTagName("item").item(0);
                fstElmnt = (Element) nl;                                                                     
              
                el = (Element)fstElmnt.getElementsByTagName("compatibility").item(0);                
                childs = el.getChildNodes();                
                compatibilityText=childs.item(0).getNodeValue() + "\n\n";

             } 
             catch (Exception e) 
             {
            	  Log.i(TAG, "xml parser error " + e);            	 
            	  Error = e.toString();
             }
			
             // Always null; the outcome travels through Error and compatibilityText.
             return null;
            
		}

        @Override
		protected void onProgressUpdate(String... progress) 
		{
			// Only logs; doInBackground never calls publishProgress.
			Log.d("ANDRO_ASYNC", "onProgressUpdate");
		}

        @Override
		protected void onPostExecute(String unused) 
		{

			try
			{                
            	// The dialog may already have been closed by closeHandler.
            	if (this.pdialog.isShowing()) 
            	{
            		this.pdialog.dismiss();
            	}
    		}
    		catch (Exception error)
    		{
    			Log.e(TAG, "Error pdialog.dismiss() " + error);
    		}			
			
    		// A failure counts toward ecount before grabData decides whether to retry.
    		if(Error != null)
    		{
    			SignCompatibility.this.ecount++;
    			SignCompatibility.this.grabData();
    		}
    		else
    		{
    			SignCompatibility.this.ecount=0;
    		  			
    			SignCompatibility.this.compatibilityTV.setText(compatibilityText);
    			// The share/copy menu is attached to the text view only after a successful load.
    			SignCompatibility.this.registerForContextMenu(compatibilityTV);	    		            
    	    } 
		}
        
        // closes the progress dialog once the delayed message arrives
        private Handler closeHandler = new Handler() 
        {
        	// The Handler is created with the task, so it runs on that thread's looper, here the
        	// UI thread.
        	@Override
        	public void handleMessage(Message msg) 
        	{ 
        		try
        		{
        			if (pdialog.isShowing()) 
        			{
        				pdialog.dismiss();                                             	 
        			}
        		}
        		catch (Exception error)
        		{
        			Log.e(TAG, "Error pdialog.dismiss() " + error);
        		}
    		} 
    	};		
	}	
    
}
