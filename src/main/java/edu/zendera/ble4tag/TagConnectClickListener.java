/*
 * Turns a single tag on or off from the power switch. Turning it on starts the tag service, waits
 * for it, requests the tag's start, shows a blocking progress dialog and arms a timeout. The
 * status receiver's reply handler or the timeout task later closes the dialog.
 */
package edu.zendera.ble4tag;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

class TagConnectClickListener implements View.OnClickListener {
	
	final TagActivity activity;
	
	TagConnectClickListener(TagActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if(activity.powerSwitch.isChecked()){
    		// With Bluetooth off, the listener asks the system to enable it and resets the switch
    		// to off, so the user must switch on again after enabling.
    		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
    			Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    			activity.startActivity(enableAdapter);
    			activity.powerSwitch.setChecked(false);
    		}
    		else {
    	    	// Start the BLE4Tag service and wait until it is running.
				activity.startTagService();  	
				// Polls once a second until the service reports running, with no upper bound; an
				// interrupted sleep is ignored and the check simply repeats.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {}
				} while(!activity.isServiceRunning());
				// Connect a single tag.
				activity.requestTagStart(activity.tagId);
				// The dialog cannot be cancelled by the user; it stays up until the reply handler
				// or connectTimeoutTask dismisses it and sets the field to null.
				activity.progressDialog = new ProgressDialog(activity);
		    	activity.progressDialog.setTitle(null);
		    	activity.progressDialog.setMessage(activity.getString(R.string.tag_connecting));
		    	activity.progressDialog.setCancelable(false);
		    	activity.progressDialog.show();
		    	// If no REPLY_TAG_START arrives within timeoutMillis, connectTimeoutTask runs; the
		    	// reply handler removes this callback.
		    	activity.handler.postDelayed(activity.connectTimeoutTask, activity.timeoutMillis);
    		}
    	}
    	else {
    		// Switching off clears the tag's state first and then stops the tag.
    		activity.clearTag(activity.tagId);
    		activity.stopTag();
    	}
	}

}
