/*
 * Receives GATT events for one tag slot and writes the results into the service's shared per-tag
 * arrays. A successful connect cancels the start timeout and begins service discovery. Discovery
 * then marks the tag in range, seeds its readings and starts the poll task. The battery and RSSI
 * reads that the poll requests come back here. Losing the link on an active tag marks it lost with
 * status 3, stops polling, raises a notification and updates the alarm.
 */
package edu.zendera.ble4tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class TagGattCallback extends BluetoothGattCallback {
    int index, tagNumber;
    final BLE4TagService service;
    
    TagGattCallback(BLE4TagService service, int index) {
        this.service = service;
        tagNumber = index + 1;
        this.index = index;
    }
    
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read leaves the no-reply counter growing, so the poll task counts it as a
        // missed reply.
        if (status != BluetoothGatt.GATT_SUCCESS) return;
        service.secondsSinceReply[index] = 0;
        // Reads the first byte as an unsigned value from 0 to 255.
        service.batteryLevels[index] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Log.d("BLE4TagService", "Tag " + tagNumber + " : battery = " + service.batteryLevels[index] + " %");
    }
    
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            service.handler.removeCallbacks(service.startTimeoutTasks[index]);
            // The services must be discovered before the poll task can look up the battery
            // characteristic.
            service.gatts[index].discoverServices();
        } else if ((status == BluetoothGatt.GATT_SUCCESS || service.tagStatuses[index] != 0) && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A connected tag that drops with an error status (e.g. a link timeout) is lost too; a
            // failed first connection is left to the start timeout.
            service.handler.removeCallbacks(service.pollTasks[index]);
            // The null check covers a stop request that has already cleared this slot.
            if (service.gatts[index] != null) service.gatts[index].close();
            service.gatts[index] = null;
            service.devices[index] = null;
            
            service.tagStore.setEvent(tagNumber, 3);
            service.tagStatuses[index] = 3;
                
            service.broadcastTagStatus(tagNumber, service.signalStrengths[index], service.batteryLevels[index], service.tagStatuses[index]);
                
            service.showTagNotification(tagNumber, 3);
            service.updateAlarmVolume();
            service.updateVibration();
        }
    }
    
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The poll task compares this value against the distance threshold on its next run.
        service.signalStrengths[index] = rssi;
        Log.d("BLE4TagService", "Tag " + tagNumber + " : rssi = " + service.signalStrengths[index] + " dBm");
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.tagStore.setEvent(tagNumber, 1);
        service.tagStatuses[index] = 1;
        
        // Seeding RSSI with the threshold itself means the first poll, where signal equals
        // distance, is not below it and stays in range.
        service.signalStrengths[index] = service.distances[index];
        service.batteryLevels[index] = 100;
        service.secondsSinceReply[index] = 0;
        // Runs the first poll on the handler's next turn instead of waiting one sample period.
        service.handler.post(service.pollTasks[index]);
        service.broadcastStartReply(tagNumber, true);
    }
}
