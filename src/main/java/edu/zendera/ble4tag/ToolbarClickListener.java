/*
 * Handles the main screen's two toolbar buttons. Remove shows a single-choice list of the enabled
 * tags and passes the pick to RemoveTagDialogListener. Add either asks the system to turn
 * Bluetooth on or opens DeviceListActivity for a result.
 */
package edu.zendera.ble4tag;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class ToolbarClickListener implements View.OnClickListener
{
	final BLE4TagActivity activity;

	ToolbarClickListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ibtn_tag_remove:
			{
				ArrayList<String> arrName = new ArrayList<String>();
				ArrayList<String> arrID = new ArrayList<String>();
				String[] names;
				
				// Scans ids 1 to 4 and fills two parallel lists, so dialog position i maps to
				// arrID.get(i). Example: with only tags 2 and 4 enabled, position 1 maps to id
				// "4".
				for(int i = 1; i <= 4; i++)
				{
					if(activity.tagStore.isEnable(i))
					{
						arrName.add(activity.tagStore.getName(i));
						arrID.add(Integer.toString(i));
					}
				}
				names = arrName.toArray(new String[arrName.size()]);
				
				// No item is preselected (-1) and the choice listener is null, so the pick is read
				// from the list view only when OK is pressed; Cancel just closes the dialog.
				new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.main_select_tag)).
						setSingleChoiceItems(names, -1, null).
						setPositiveButton(activity.getString(R.string.main_ok), new RemoveTagDialogListener(this, arrID)).
						setNegativeButton(activity.getString(R.string.main_cancel), null).show();
				break;
			}
			case R.id.ibtn_tag_add:
			{
				//Get the local Bluetooth adapter
		        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		        
		        // If Bluetooth is off, ask the user to turn it on
		        if (!mBluetoothAdapter.isEnabled()) {
		            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            activity.startActivity(enableIntent);
		        }
		        else
		        {
		        	//Launch the DeviceListActivity
			        Intent serverIntent = new Intent(activity, DeviceListActivity.class);
			        // The activity's result callback receives request code 1 for this launch.
			        activity.startActivityForResult(serverIntent, 1);
		        }
				break;
			}
		}
	}
}
