package edu.zendera.ble4tag;

import android.content.DialogInterface;

/**
 * Button handler with no action; pressing it only closes the dialog.
 */
class NoOpDialogListenerThree implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	NoOpDialogListenerThree(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		
	}
}
