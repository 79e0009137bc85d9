/*
 * Dialog button handler that first stops the activity's tag service and then finishes the
 * activity, whichever button was pressed.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class ExitAfterSaveListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	ExitAfterSaveListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.stopTagService();
		activity.finish();
	}
}
