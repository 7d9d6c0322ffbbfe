/*
 * Builds a dialog without a title whose content depends on dialogsource. "about" shows the about
 * layout, while "signprofile" shows the profile layout and fills its four text views with sign
 * titles and texts in the theme colour and given size. Any other source leaves the dialog without
 * a content view.
 */
package com.garsatro.astrohoroscope;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MyDialog extends Dialog implements android.view.View.OnClickListener {

    public MyDialog(Context c, String dialogsource, String sign, String signcharacteristics, String signprofile, String colorTheme, int fontSize) {
        super(c);
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // dialogsource must be non-null; calling equals on null throws NullPointerException.
        if (dialogsource.equals("about")) this.setContentView(R.layout.about);
        else if (dialogsource.equals("signprofile")) {
            this.setContentView(R.layout.signprofile);
            TextView tv0 = (TextView) findViewById(R.id.tvCharacteristicsTitle);
            tv0.setText(sign + " Characteristics");
            // colorTheme is hex without '#', for example "57f4c6" becomes "#57f4c6".
            tv0.setTextColor(Color.parseColor("#" + colorTheme));
            // Size in dp follows screen density but ignores the system font scale.
            tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            TextView tv1 = (TextView) findViewById(R.id.tvCharacteristicsText);
            tv1.setText(signcharacteristics);
            tv1.setTextColor(Color.parseColor("#" + colorTheme));
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            TextView tv2 = (TextView) findViewById(R.id.tvProfileTitle);
            tv2.setText(sign + " Profile");
            tv2.setTextColor(Color.parseColor("#" + colorTheme));
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            TextView tv3 = (TextView) findViewById(R.id.tvProfileText);
            tv3.setText(signprofile);
            tv3.setTextColor(Color.parseColor("#" + colorTheme));
            tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }
    }

    public void onClick(View v) {
    }
}
