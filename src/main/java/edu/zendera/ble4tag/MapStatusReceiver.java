/*
 * Passes the tag id, signal and status from each UPDATE_TAG_STATUS broadcast on to the map
 * activity's updateTag; other actions are ignored.
 */
package edu.zendera.ble4tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MapStatusReceiver extends BroadcastReceiver {

	final MapActivity activity;
	
	public MapStatusReceiver(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("UPDATE_TAG_STATUS")) {
			try {
				Bundle data = intent.getExtras();
				int tagId = data.getInt("TAG_ID");
				int tagRssi = data.getInt("TAG_SIGNAL");
				int tagStatus = data.getInt("TAG_STATUS");
				// Bundle.getInt yields 0 for a missing key, and any exception, such as from null
				// extras, is swallowed, so that broadcast is dropped.
				activity.updateTag(tagId, tagRssi, tagStatus);
		    } 
			catch (Exception e) {}
		}
	}
	
}
