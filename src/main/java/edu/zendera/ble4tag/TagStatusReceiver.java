/*
 * Handles two broadcasts for the tag shown in TagActivity. UPDATE_TAG_STATUS refreshes the power
 * state, signal, battery and status text. REPLY_TAG_START ends the connect wait begun by the
 * connect listener. Exceptions in either branch are swallowed.
 */
package edu.zendera.ble4tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TagStatusReceiver extends BroadcastReceiver {

	final TagActivity activity;
	
	public TagStatusReceiver(TagActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("UPDATE_TAG_STATUS")) {
			try {						
				Bundle data = intent.getExtras();
				// Status updates for any other tag id are ignored; a missing TAG_ID reads as 0.
				if(data.getInt("TAG_ID") == activity.tagId) {
					// Update tag status.
					// -- Tag signal strength. 
					int tagRssi = data.getInt("TAG_SIGNAL");
					// -- Tag battery percentage.
					int tagBatt = data.getInt("TAG_BATTERY");
					// -- Tag connection status.
					switch (data.getInt("TAG_STATUS")) {
					// Status 0 shows zero signal and battery -1 instead of the reported values.
					case 0:
						activity.setPowerState(0);
						activity.setSignalLevel(0);
						activity.setBatteryLevel(-1);
						activity.updateStatusText();
						break;
					// Statuses 1 and 2 pass the reported signal and battery through unchanged.
					case 1:
						activity.setPowerState(1);
						activity.setSignalLevel(tagRssi);
						activity.setBatteryLevel(tagBatt);
						activity.updateStatusText();
						break;
					case 2:
						activity.setPowerState(2);
						activity.setSignalLevel(tagRssi);
						activity.setBatteryLevel(tagBatt);
						activity.updateStatusText();
						break;
					// Status 3 forces signal -120 and battery 0; status values outside 0 to 3
					// leave the screen unchanged.
					case 3:
						activity.setPowerState(3);
						activity.setSignalLevel(-120);
						activity.setBatteryLevel(0);
						activity.updateStatusText();
						break;
					}
				}
		    } catch (Exception e) {}	
		}
		else if(intent.getAction().equals("REPLY_TAG_START")) {
			try {
				Bundle data = intent.getExtras();
				// The timeout is cancelled and the dialog closed before the tag id is checked, so
				// a reply for any tag ends the current wait.
				activity.handler.removeCallbacks(activity.connectTimeoutTask);
	    		if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				if(data.getInt("TAG_ID") == activity.tagId) {
					// A failed start is reported as not found and the tag is stopped.
					if(!data.getBoolean("TAG_START")) {
						activity.showTagNotFound();
						activity.stopTag();
					}
					// The status is requested whether or not the start succeeded, so the screen is
					// refreshed either way.
					activity.requestTagStatus(activity.tagId);
				}
		    } catch (Exception e) {}	
		}
	}
}
