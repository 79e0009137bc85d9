/*
 * Dialog button handler that only finishes the activity and, unlike ExitAfterSaveListener, leaves
 * the tag service running.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class ExitListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	ExitListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}
}
