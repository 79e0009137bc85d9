/*
 * Shows the logo layout, then runs OpenMainRunnable after a 2000 ms delay. The delay is posted on
 * every onResume, so each return to the screen schedules it again.
 */
package edu.zendera.ble4tag;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class LogoActivity extends Activity
{
	private final int splashDelay = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		new Handler().postDelayed(new OpenMainRunnable(this), splashDelay);
	}	

}
