/*
 * Empties the listed devices and both lookup maps, then starts a new scan and disables the clicked
 * button.
 */
package edu.zendera.ble4tag;

import android.view.View;

class DeviceListClearListener implements View.OnClickListener {
    final DeviceListActivity activity;
    
    DeviceListClearListener(DeviceListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // clear all devices, restart scan
        activity.devicesAdapter.clear();
        activity.foundDevices.clear();
        activity.foundRssis.clear();
        activity.startScan();
        // Nothing here enables the button again once the new scan has started.
        v.setEnabled(false);
    }
}
