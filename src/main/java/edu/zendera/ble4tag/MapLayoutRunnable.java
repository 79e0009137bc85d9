/*
 * Reads the measured size of the map activity's layout, derives the tag slot width, icon size and
 * vertical margins from it, then registers the status receiver and requests the status of tags 1
 * to 4.
 */
package edu.zendera.ble4tag;

import android.util.Log;

class MapLayoutRunnable implements Runnable {

	final MapActivity activity;
	
	MapLayoutRunnable(MapActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.mapWidth = activity.mapLayout.getMeasuredWidth();
		activity.mapHeight = activity.mapLayout.getMeasuredHeight();
		
		// Integer division truncates; for example, a 1000 by 1300 layout gives a slot of 200, an
		// icon of 100, a far margin of 1200 and a near margin of 100.
		activity.tagSlotWidth = activity.mapWidth / 5;
		activity.tagIconSize = activity.mapHeight / 13;
		
		activity.farBottomMargin = activity.mapHeight - activity.tagIconSize;
		activity.nearBottomMargin = activity.tagIconSize;
		Log.d("MapActivity", "==========="+ activity.farBottomMargin+" , "+activity.nearBottomMargin);
		// The receiver is registered before the requests, so the status broadcasts answering them
		// can be received.
		activity.registerStatusReceiver();
		for(int i=1;i<=4;i++) {
			activity.requestTagStatus(i);
		}
	}
	
}
