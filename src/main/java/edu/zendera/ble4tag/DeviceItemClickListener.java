package edu.zendera.ble4tag;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    final DeviceListActivity activity;
    
    DeviceItemClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // stop scan device
        activity.stopScan();
        
        try {
            // get device name and address
            String name    = activity.foundDevices.valueAt(pos).getName();
            String address = activity.foundDevices.valueAt(pos).getAddress();
            // a device that advertises no name goes by its address, as in the list
            if (name == null) name = address;
            String rssi    = activity.foundRssis.valueAt(pos).toString();
            
            // set result and finish activity
            Intent resultIntent = new Intent();
            resultIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, name);
            resultIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            resultIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_RSSI, rssi);
            activity.setResult(Activity.RESULT_OK, resultIntent);
        } catch (Exception e) {
            // device lookup failed
            Intent resultIntent = new Intent();
            activity.setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        activity.finish();
    }
}
