/*
 * Tells the device list activity that its scan has finished when this task runs.
 */
package edu.zendera.ble4tag;

class DeviceScanTask implements Runnable {
    final DeviceListActivity activity;
    
    DeviceScanTask(DeviceListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // scan finished
        activity.onScanFinished();
    }
}
