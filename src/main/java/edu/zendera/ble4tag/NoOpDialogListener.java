/*
 * Dialog button handler whose onClick does nothing, so pressing the button only closes the dialog.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	NoOpDialogListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		
	}
}
