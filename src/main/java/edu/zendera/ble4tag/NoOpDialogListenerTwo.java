package edu.zendera.ble4tag;

import android.content.DialogInterface;

/**
 * Button handler that does nothing beyond the dialog's normal dismissal.
 */
class NoOpDialogListenerTwo implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	NoOpDialogListenerTwo(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		
	}
}
