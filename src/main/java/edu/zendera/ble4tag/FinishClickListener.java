/*
 * Closes the DeviceListActivity it was built with whenever the view it is attached to is clicked.
 */
package edu.zendera.ble4tag;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	
	final DeviceListActivity activity; 

	FinishClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
