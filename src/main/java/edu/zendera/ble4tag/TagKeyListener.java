package edu.zendera.ble4tag;

import android.view.KeyEvent;
import android.view.View;

class TagKeyListener implements View.OnKeyListener {

	final TagActivity activity;
	
	TagKeyListener(TagActivity activity) {
		this.activity = activity;
	}

	/**
	 * Always returns false, so the text field still handles every key itself, Enter and Back
	 * included.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// If the event is a key-down event on the "enter" button
        // Get the user-entered name and store it
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { 
        	activity.tagStore.setName(activity.tagId, activity.nameEdit.getText().toString());
        }
        
        // Back restores the stored name, discarding unsaved edits; both key-down and key-up events
        // trigger it.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	activity.nameEdit.setText(activity.tagStore.getName(activity.tagId));
        }
		return false;
	}
}
