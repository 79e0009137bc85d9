/*
 * Handles the OK button of the tag-removal list dialog by resetting the checked tag through the
 * activity.
 */
package edu.zendera.ble4tag;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

class RemoveTagDialogListener implements DialogInterface.OnClickListener
{
	/**
	 * Tag ids as strings, in the same order as the dialog's list items, so a list position indexes
	 * straight into this list.
	 */
	private final ArrayList<String> selectedIds;
	final ToolbarClickListener toolbarListener;

	RemoveTagDialogListener(ToolbarClickListener toolbarListener, ArrayList<String> ids)
	{
		this.toolbarListener = toolbarListener;
		selectedIds = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		int selectedIndex = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		// The position is -1 when nothing is checked, and then no tag is reset.
		if(selectedIndex >= 0)
		{
			int id = Integer.valueOf(selectedIds.get(selectedIndex));
			toolbarListener.activity.resetTag(id);
		}
	}
}
