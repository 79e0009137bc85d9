/*
 * Turns UPDATE_TAG_STATUS broadcasts into icon updates on the activity for one tag. It reads the
 * tag id, signal, battery and status from the intent extras, and the status value decides which
 * values reach the status, signal and battery icons.
 */
package edu.zendera.ble4tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

//Broadcast receiver, receiving tag status broadcasts and updating main UI
public class MainStatusReceiver extends BroadcastReceiver
{
	final BLE4TagActivity activity;
	
	public MainStatusReceiver(BLE4TagActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		boolean isUpdate = intent.getAction().equals("UPDATE_TAG_STATUS");
		try
		{	
			if(isUpdate)
			{
				Bundle bundle = intent.getExtras();
				int tagID = bundle.getInt("TAG_ID");
				int signal = bundle.getInt("TAG_SIGNAL");
				int battery = bundle.getInt("TAG_BATTERY");
				int status = bundle.getInt("TAG_STATUS");
				// Statuses 1 and 2 pass the received signal and battery through. Status 0 sends
				// signal 0 and battery -1, and status 3 sends signal -120 and battery 0, ignoring
				// the received values. Any other status updates nothing.
				switch(status)
				{
					case 0:
						activity.updateStatusIcon(tagID, 0);
						activity.updateSignalIcon(tagID, 0);
						activity.updateBatteryIcon(tagID, -1);
						break;
					case 1:
						activity.updateStatusIcon(tagID, 1);
						activity.updateSignalIcon(tagID, signal);
						activity.updateBatteryIcon(tagID, battery);
						break;
					case 2:
						activity.updateStatusIcon(tagID, 2);
						activity.updateSignalIcon(tagID, signal);
						activity.updateBatteryIcon(tagID, battery);
						break;
					case 3:
						activity.updateStatusIcon(tagID, 3);
						activity.updateSignalIcon(tagID, -120);
						activity.updateBatteryIcon(tagID, 0);
						break;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
}
