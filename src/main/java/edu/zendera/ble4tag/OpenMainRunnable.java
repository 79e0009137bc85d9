/*
 * Closes the logo activity and opens BLE4TagActivity; finish only marks the activity for closing,
 * so startActivity still works after it.
 */
package edu.zendera.ble4tag;

import android.content.Intent;

class OpenMainRunnable implements Runnable {
	
	final LogoActivity activity;
	
	OpenMainRunnable(LogoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
        activity.finish();
        Intent intent = new Intent(activity, BLE4TagActivity.class);
        activity.startActivity(intent);
	}
}
