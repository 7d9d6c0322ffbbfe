package com.garsatro.astrohoroscope;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

/**
 * SplashScreen that is displayed before the first activity is started.
 */
public class SplashScreen extends Activity {

	private int mySign=-1;
	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by
	 * onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sets the Thread in which the sign for myHorscope
		// will be fetched from the preferences
		// to know which activity will be started
		Thread welcomeThread = new Thread() {

			int wait = 0;

			@Override
			public void run() {
				try {
					super.run();
					
					// Sleep for a while 
					while(wait < 3000){
						sleep(100);
						wait += 100;
					}
					
				} catch (Exception e) {
					System.out.println("EXc=" + e);
				} finally
				{
					//We retrieve the shared preferences data for "myhoroscope" activation
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
					Resources res = getResources();
					mySign = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_mysign_key),res.getString(R.string.preferences_mysign_default))) ;
					
					//If no entry is selected
					//The Main Menu activity is executed
					//And now We check if there is a selected zodiac sign and start of the 'myHoroscope' Activity
					Intent myIntent;
					if (mySign==-1)
					{
						myIntent = new Intent(SplashScreen.this, Main.class);
					}
					else{
						myIntent = new Intent(SplashScreen.this, ShowHoroscope.class);
						Bundle b = new Bundle();
						b.putInt("signID", mySign);
						b.putBoolean("isMainActive", false);	
						myIntent.putExtras(b); 	
					}
					
					startActivity(myIntent);
					SplashScreen.this.finish();			
				}
			}

		};

		welcomeThread.start();
				
		}

}
