/*
 * Opens TagActivity for whichever of the four tag views was tapped and passes the tag number as
 * the "id" extra.
 */
package edu.zendera.ble4tag;

import android.content.Intent;
import android.view.View;

class TagItemClickListener implements View.OnClickListener
{
	final BLE4TagActivity activity;

	TagItemClickListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
	    // A view outside the four tag ids leaves this at 0, and TagActivity is still started with
	    // id 0.
	    int nTagID = 0 ;
		switch (v.getId())
		{
			case R.id.tag1:
			{
				nTagID = 1 ;
				break;
			}
			case R.id.tag2:
			{
				nTagID = 2 ;
				break;
			}
			case R.id.tag3:
			{
				nTagID = 3 ;
				break;
			}
			case R.id.tag4:
			{
				nTagID = 4 ;
				break;
			}
		}
		
		Intent intent = new Intent(activity.getBaseContext(), TagActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", nTagID);
		activity.startActivity(intent);
	}
}
