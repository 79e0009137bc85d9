/*
 * Returns the clicked list position to the calling activity as the chosen picture and closes the
 * picker. Position 0 stands for the first item and is stored under the activity's picture key.
 */
package edu.zendera.ble4tag;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DefaultPictureItemClickListener implements AdapterView.OnItemClickListener {
    final DefaultPictureActivity activity;
    
    DefaultPictureItemClickListener(DefaultPictureActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(DefaultPictureActivity.defaultPictureKey, pos);
        
        // The result is set before finish so that the caller receives it.
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
