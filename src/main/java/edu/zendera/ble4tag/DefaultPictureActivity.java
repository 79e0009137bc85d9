/*
 * Shows a grid of the built-in pictures listed in the default_image_ids array resource, leaving
 * the click and cancel handling to separate listener objects. The result is set to RESULT_CANCELED
 * first, so leaving without a choice reports a cancel.
 */
package edu.zendera.ble4tag;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;

public class DefaultPictureActivity extends Activity
{
	public static String defaultPictureKey = "default_picture";
	
	GridView pictureGrid;
	Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.default_picture);
		setTitle(R.string.def_picture_select_picture);
		// A transparent icon hides the action bar icon.
		getActionBar().setIcon(android.R.color.transparent);
		setResult(Activity.RESULT_CANCELED);
		
		pictureGrid = (GridView) findViewById(R.id.gridView);
		TypedArray imageResources = getResources().obtainTypedArray(R.array.default_image_ids);
		Integer[] items = new Integer[imageResources.length()];
		for (int i = 0; i < imageResources.length(); ++i)
		{
			// -1 is returned for an entry that is not a resource reference.
			items[i] = imageResources.getResourceId(i, -1);
		}
		// The TypedArray is recycled once its ids are copied into items.
		imageResources.recycle();
		ImageAdapter adapter = new ImageAdapter(this, items);
		pictureGrid.setAdapter(adapter);
		pictureGrid.setOnItemClickListener(new DefaultPictureItemClickListener(this));
		
	    cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new DefaultPictureCloseListener(this));
	}
}
