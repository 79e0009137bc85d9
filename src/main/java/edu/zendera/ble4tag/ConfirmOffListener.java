/*
 * Dialog button handler that clears the first-run flag in the activity's settings, whichever
 * button index it receives.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class ConfirmOffListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	ConfirmOffListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.appSettings.setFirst(false);
	}
}
