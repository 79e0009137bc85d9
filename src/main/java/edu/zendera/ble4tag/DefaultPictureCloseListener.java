/*
 * Closes the picture-choosing activity when its view is clicked, without setting a result of its
 * own.
 */
package edu.zendera.ble4tag;

import android.view.View;

class DefaultPictureCloseListener implements View.OnClickListener {
    final DefaultPictureActivity activity;
    
    DefaultPictureCloseListener(DefaultPictureActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
