/*
 * Runs when no start reply has arrived within the timeout. It closes the progress dialog if it is
 * still shown, reports the tag as not found, stops it and requests a fresh status.
 */
package edu.zendera.ble4tag;

class TagConnectTimeoutRunnable implements Runnable {
	
	final TagActivity activity;
	
	TagConnectTimeoutRunnable(TagActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			// The reply handler also dismisses and nulls this dialog, so the null check and reset
			// keep it from being dismissed twice.
			activity.progressDialog = null;	
		}
		activity.showTagNotFound();
    	activity.stopTag();
    	activity.requestTagStatus(activity.tagId);
	}
}
