/*
 * Appends a device name, passed in as the message object, to the device list's adapter on the
 * handler's thread.
 */
package edu.zendera.ble4tag;

import android.os.Handler;
import android.os.Message;

class DeviceNameHandler extends Handler {
    final DeviceListActivity activity;
    
    DeviceNameHandler(DeviceListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // update devices list
        String name = (String)msg.obj;
        activity.devicesAdapter.add(name);
    }
}
