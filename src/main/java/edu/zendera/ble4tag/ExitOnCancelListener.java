/*
 * Runs when a dialog is cancelled rather than answered: it stops the tag service, then finishes
 * the activity.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener
{
	final BLE4TagActivity activity;

	ExitOnCancelListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		activity.stopTagService();
		activity.finish();
	}
}
