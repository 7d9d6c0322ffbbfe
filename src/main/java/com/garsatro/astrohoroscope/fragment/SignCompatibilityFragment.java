/*
 * Lets the user pick two zodiac signs from a 12-cell grid and shows the compatibility text for the
 * pair, fetched from a web service. onActivityCreated finds the views through the host activity
 * and wires click listeners on the two sign icons and on the grid. LeftRightID records which slot
 * the next grid tap fills, and signID1/signID2 hold the chosen grid positions, with -1 meaning
 * empty. Once both are set, getData shows a progress dialog, arms a 5-second close on closeHandler
 * and starts an XMLParser with a URL signed by an md5 key. onRequestComplete then closes the
 * dialog and shows the parsed text, while setWxH and ImageAdapter.getView size the grid and its
 * cells from screen metrics supplied by MainActivity.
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
import android.view.Gravity;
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
import org.w3c.dom.NodeList;

/**
 * Implements the parser callback so that the XMLParser started in getData reports back through
 * onRequestComplete.
 */
public class SignCompatibilityFragment extends Fragment implements XMLParser.XMLParserCallbackInterface {


    private static final String TAG = "HoroscopeApp";
    //fields private
    private Animation blink_forever;
    private LinearLayout homeLayout;
    private ExpandableHeightGridView gridViewSigns;
    private ImageView signIconLeft, signIconRight;
    private TextView compatibilityTV;
    private ScrollView sView;
    private ProgressDialog pdialog;
    private ImageAdapter imgAdapter;
    private String compatibilityText;
    private MainActivity ma;

    //fields public
    public String[] zodiacName;
    /**
     * Indexed by grid position 0 to 11, both by the adapter and by the icon update on a tap;
     * position + 1 is the sign number sent to the server.
     */
    public Integer[] imageID = {
            R.drawable.aries, R.drawable.taurus,
            R.drawable.gemini, R.drawable.cancer,
            R.drawable.leo, R.drawable.virgo,
            R.drawable.libra, R.drawable.scorpio,
            R.drawable.sagittarius, R.drawable.capricorn,
            R.drawable.aquarius, R.drawable.pisces
    };


    /**
     * Last fallback for resolving the host activity, used only when getActivity() and
     * MainActivity.getInstance() both give null.
     */
    private Context activityContext = getActivity();
    protected MainActivity mainActivityInstance = MainActivity.getInstance();



    public String lang;
    private int prevSignID = 0;
    private int LeftRightID = 1;

    private int signID1 = -1;
    private int signID2 = -1;

    private int imageNoSignID;

    public int fontSize = 16;


    /**
     * Fallback close for the progress dialog: getData posts message 0 here with a 5000 ms delay,
     * so the dialog goes away even if the parser never calls back.
     */
    private Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            } catch (Exception ed) {
                Log.e("HoroscopeApp", "Error pdialog.dismiss() " + ed);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_compatibility, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so this must resolve before any findViewById
        // below; the chain tries the attached activity, then the singleton, then the field
        // context.
        ma = (MainActivity) getActivity();
        if (ma == null)
            ma = mainActivityInstance; //get mainActivity Instance
        if (ma == null) // trying to get mainActivity context
            ma = (MainActivity) activityContext;

        // Replaces the current thread policy with one that permits all operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Resets the selection each time the activity is created, so the screen starts with both
        // slots empty and the left slot waiting for a tap.
        signID1 = -1;
        signID2 = -1;
        LeftRightID = 1;
        imageNoSignID = R.drawable.nosign;

        lang = getResources().getString(R.string.app_language);

        zodiacName = getResources().getStringArray(R.array.preferences_mysign_entries);
        homeLayout = (LinearLayout) ma.findViewById(R.id.HomeLayout02);


        compatibilityTV = (TextView) ma.findViewById(R.id.CompatibilityTextView);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The font size preference is stored as a string and parsed here; a non-numeric value
        // would throw NumberFormatException.
        int fontSize = Integer.valueOf(sharedPrefs.getString(getString(R.string.preferences_fontsize_key),
                getString(R.string.preferences_fontsize_default)));

        compatibilityTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        // One shared animation instance serves both icons; each listener clears it on one icon
        // before starting it on the other, so only the active slot blinks.
        blink_forever = AnimationUtils.loadAnimation(ma.getApplicationContext(), R.anim.blink_forever);

        signIconLeft = (ImageView) ma.findViewById(R.id.signIconLeft);
        signIconLeft.startAnimation(blink_forever);



        // Tapping the left icon empties the left slot and brings the grid back, so the next grid
        // tap fills the left side; the right slot keeps its sign.
        signIconLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                LeftRightID = 1;
                signIconRight.clearAnimation();
                signIconLeft.startAnimation(blink_forever);
                signIconLeft.setImageResource(imageNoSignID);
                gridViewSigns.setVisibility(View.VISIBLE);
                compatibilityTV.setVisibility(View.GONE);
                signID1 = -1;
                homeLayout.setGravity(Gravity.CENTER);



            }
        });


        sView = (ScrollView) ma.findViewById(R.id.ScrollViewMain02);
        // Starts the screen scrolled to the top.
        sView.scrollTo(0, 0);

        sView.setVerticalScrollBarEnabled(false);
        sView.setHorizontalScrollBarEnabled(false);


        signIconRight = (ImageView) ma.findViewById(R.id.signIconRight);

        //start click signIconRight
        signIconRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                LeftRightID = 2;
                signIconLeft.clearAnimation();
                signIconRight.startAnimation(blink_forever);
                signIconRight.setImageResource(imageNoSignID);
                gridViewSigns.setVisibility(View.VISIBLE);
                compatibilityTV.setVisibility(View.GONE);
                signID2 = -1;
                homeLayout.setGravity(Gravity.CENTER);


            }

        });


        // The grid must be found before setWxH runs, because setWxH changes the grid's layout
        // params and column width.
        imgAdapter = new ImageAdapter(ma);
        gridViewSigns = (ExpandableHeightGridView) ma.findViewById(R.id.GridViewSigns02);
        gridViewSigns.setAdapter(imgAdapter);
        imgAdapter.notifyDataSetChanged();


        setWxH();


        // gridViewSigns Click start
        gridViewSigns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {


                // A one-shot blink on the tapped cell only, loaded fresh on each tap.
                Animation blink = AnimationUtils.loadAnimation(ma.getApplicationContext(), R.anim.blink);
                v.startAnimation(blink);

                // Example: starting with LeftRightID 1, a tap on position 4 sets signID1 = 4;
                // since signID2 is -1, the right slot becomes active and blinks. A tap on position
                // 9 then sets signID2 = 9, signID1 is already set, and both are filled.
                if (LeftRightID == 1) {
                    signIconLeft.setImageResource(imageID[position]);
                    signIconLeft.clearAnimation();

                    signID1 = position;

                    if (signID2 == -1) {
                        LeftRightID = 2;
                        signIconRight.startAnimation(blink_forever);
                    }

                } else {
                    signIconRight.setImageResource(imageID[position]);
                    signIconRight.clearAnimation();

                    signID2 = position;


                    if (signID1 == -1) {
                        LeftRightID = 1;
                        signIconLeft.startAnimation(blink_forever);
                    }
                }


                // Clears the old text before the fetch so it is not shown while waiting, then
                // hides the grid so the result takes its place.
                if (signID1 != -1 && signID2 != -1) {

                    compatibilityTV.setText("");
                    getData();
                    sView.scrollTo(0, 0);
                    gridViewSigns.setVisibility(View.GONE);
                    compatibilityTV.setVisibility(View.VISIBLE);

                    signIconLeft.clearAnimation();
                    signIconRight.clearAnimation();

                    homeLayout.setGravity(Gravity.TOP);

                }

            }
        });
        // gridViewSigns Click end

    }


    private void getData() {


        try {
            pdialog = new ProgressDialog(ma);
            pdialog.setMessage(getResources().getString(R.string.please_wait));
            pdialog.show();
        } catch (Exception ed) {
            Log.e("HoroscopeApp", "Error pdialog.show(); " + ed);
        }

        //close pdialog if there is no reply from the XMLParser:
        closeHandler.removeMessages(0);
        closeHandler.sendEmptyMessageDelayed(0, 5000); //delay 5000 ms


        // Converts 0-based grid positions to 1-based sign numbers; positions 4 and 9 become 5 and
        // 10.
        Integer s1 = signID1 + 1;
        Integer s2 = signID2 + 1;


        try {
            // The key is the md5 of the three values joined as a string; with s1 = 5, lang "en"
            // and s2 = 10 the input would be "5en10". If md5 throws, no request starts and the
            // dialog is left to closeHandler.
            String key = MainActivity.md5(s1 + lang + s2);
            String url = "http://horoscope-service.example/signcompatibility_xml.php?s1=" + s1
                    + "&s2=" + s2
                    + "&lang=" + lang
                    + "&key=" + key;

            // new parser task
            XMLParser parser = new XMLParser(this);
            parser.execute(new String[]{url});
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    // Interface XMLParserCallbackInterface
    @Override
    public void onRequestComplete(Element result, boolean error) {


        // Closes the dialog as soon as the parser answers, without waiting for the 5-second timer.
        try {
            if (pdialog.isShowing()) {
                pdialog.dismiss();
            }
        } catch (Exception ed) {
            Log.e("HoroscopeApp", "Error pdialog.dismiss() " + ed);
        }

        // Expects a "compatibility" element whose first child node holds the text; a null result,
        // a missing element or an empty element throws and lands in the catch.
        try {
            NodeList compatibilityNodeList = result.getElementsByTagName("compatibility");
            Element compatibilityElement = (Element) compatibilityNodeList.item(0);
            compatibilityText = compatibilityElement.getChildNodes().item(0).getNodeValue();
            compatibilityTV.setText(compatibilityText);
        } catch (Exception e) {
            // Looks up the activity again, since the fragment may no longer be attached when the
            // callback arrives; the toast is shown only if one is found.
            ma = (MainActivity) getActivity();
            if (ma == null)
                ma = mainActivityInstance; //get mainActivity Instance
            if (ma == null) // trying to get mainActivity context
                ma = (MainActivity) activityContext;
            if (ma != null)
                Toast.makeText(ma, ma.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }


    }


    /**
     * Example, density 2: at 600x960 dp both sides exceed 500 and the height is at least 700, so
     * the grid is 1000 px wide with 192 px columns. At 640x360 dp landscape, newSizeDP = (int)(280
     * / 1.3) = 215, giving 850 px width and 158 px columns. At 411x731 dp portrait, the width is
     * (int)822 - 10 = 812 px with 172 px columns.
     */
    public void setWxH() {


        float screenDIP = ma.getScreenDensity();
        float dpHeight = ma.getDPheight();
        float dpWidth = ma.getDPwidth();
        int newWidth = (int) (500 * screenDIP);
        int newColumnWidth = (int) (96 * screenDIP);

        if (dpWidth > 500 && dpHeight > 500) // both sides above 500dp
        {
            if (dpHeight < 700) {
                newColumnWidth = (int) (80 * screenDIP);
                newWidth = (int) (400 * screenDIP);
            }


            gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(
                    newWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            gridViewSigns.setColumnWidth(newColumnWidth);


        } else if (dpWidth > 400) // width above 400dp
        {

            if (dpWidth > dpHeight) {
                int newSizeDP = (int) ((dpWidth - dpHeight) / 1.3);
                newWidth = (int) ((dpWidth - newSizeDP) * screenDIP);
                newColumnWidth = (int) (79 * screenDIP);
            } else {
                newWidth = (int) (dpWidth * screenDIP) - 10;
                newColumnWidth = (int) (86 * screenDIP);
            }


            gridViewSigns.setLayoutParams(new LinearLayout.LayoutParams(
                    newWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            gridViewSigns.setColumnWidth(newColumnWidth);


        } else if (dpWidth == 320) // width of exactly 320dp
        {
            // At exactly 320 dp width only the column width changes and the layout params stay as
            // inflated; any other width of 400 dp or less leaves the grid untouched.
            newColumnWidth = (int) (75 * screenDIP);
            gridViewSigns.setColumnWidth(newColumnWidth);

        }

        // Logs the width converted back to dp; in the 320 dp and fall-through cases this is the
        // unused 500 dp default, not an applied value.
        Log.d(TAG, "dpHeight:" + dpHeight + "  dpWidth:" + dpWidth + "  newWidth:" + newWidth / screenDIP);


    }


    /**
     * Supplies a fixed 12 cells, each item and id being its own position, with a label from
     * zodiacName and an icon from imageID.
     */
    public class ImageAdapter extends BaseAdapter {
        Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return 12;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View v = convertView;

            // Recycled views are reused, so every size set below must be set again on each call
            // rather than only on inflation.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.compatibility_gridview_item, parent, false);

            }

            TextView tv = (TextView) v.findViewById(R.id.icon_text);
            tv.setText(zodiacName[position]);
            // Base label size of 13 dp, kept for screens that match neither branch below and
            // overridden on screens where both sides exceed 400 dp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

            ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
            iv.setImageResource(imageID[position]);


            try {


                MainActivity ma = (MainActivity) getActivity();
                if (ma == null)
                    ma = mainActivityInstance; //get mainActivity Instance
                if (ma == null) // trying to get mainActivity context
                    ma = (MainActivity) activityContext;


                float screenDIP = ma.getScreenDensity();
                float dpHeight = ma.getDPheight();
                float dpWidth = ma.getDPwidth();


                // Screens with both sides above 400 dp get 15 dp top padding, a 5 dp label margin
                // and an 18 dp font. Below 700 dp height these become 12 dp, 5 dp and 15 dp; at
                // density 2 and 600 dp height the padding is 24 px.
                if (dpWidth > 400 && dpHeight > 400) // both sides above 400dp
                {


                    int newPaddingTop = (int) (15 * screenDIP);
                    int newMarginTop = (int) (5 * screenDIP);
                    int fontSize = 18;

                    if (dpHeight < 700) {
                        newPaddingTop = (int) (12 * screenDIP);
                        newMarginTop = (int) (5 * screenDIP);
                        fontSize = 15;


                    }


                    LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.GridViewItem);
                    linearlayout.setPadding(0, newPaddingTop, 0, 0);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    lp.setMargins(0, newMarginTop, 0, 0);
                    tv.setLayoutParams(lp);


                } else if (dpWidth == 320) // width of exactly 320dp
                {
                    // Negative padding and margin pull the label and icon closer together on 320
                    // dp wide screens.
                    int newPaddingTop = (int) (-5 * screenDIP);
                    int newMarginTop = (int) (-8 * screenDIP);


                    LinearLayout linearlayout = (LinearLayout) v.findViewById(R.id.GridViewItem);
                    linearlayout.setPadding(0, newPaddingTop, 0, 0);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    lp.setMargins(0, newMarginTop, 0, 0);
                    tv.setLayoutParams(lp);


                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return v;
        }


    }

}
