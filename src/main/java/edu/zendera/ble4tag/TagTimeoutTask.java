/*
 * Polls one tag on a repeating schedule. Each run checks whether replies have stopped and sorts
 * the tag into in range or out of range by comparing RSSI with the distance threshold. It then
 * requests new battery and RSSI readings and reschedules itself. secondsSinceReply grows by the
 * sample rate on each run, and a successful battery read resets it. Every run broadcasts the
 * status and updates alarm and vibration.
 */
package edu.zendera.ble4tag;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class TagTimeoutTask implements Runnable {
    int index, tagNumber;
    final BLE4TagService service;
    
    TagTimeoutTask(BLE4TagService service, int index) {
        this.service = service;
        tagNumber = index + 1;
        this.index = index;
    }
    
    @Override
    public void run() {
        Log.e("BLE4TagService", "Tag "     + tagNumber + " : "
                                + "rssi = " + service.signalStrengths[index] + " dBm"     + ", "
                                + "battery = " + service.batteryLevels[index] + " %"      + ", "
                                + "timeout = "                                + service.secondsSinceReply[index] + "");
    
        // With a rate of 5 and no replies, the counter checks 0, 5 and 10, and only 10 > 5 marks
        // the tag lost, on the third run.
        if (service.secondsSinceReply[index] > service.sampleRates[index]) {
            // no reply for too long, lost this tag
            Log.e("BLE4TagService", "---------- Timeout ------------");
            service.tagStore.setEvent(tagNumber, 3);
            service.tagStatuses[index] = 3;
            
            // This branch does not reschedule, so polling stops here.
            if (service.gatts[index] != null) service.gatts[index].close();
            service.devices[index] = null;
            service.gatts[index] = null;
            
            service.showTagNotification(tagNumber, 3);
        } else {
            if (service.signalStrengths[index] < service.distances[index]) {
                // signal below the distance threshold, tag out of range
                Log.e("BLE4TagService", "---------- Out Of Range ------------");
                // The store is written only on a change, but the notification repeats on every
                // out-of-range run.
                if (service.tagStatuses[index] != 2) {
                    service.tagStore.setEvent(tagNumber, 2);
                    service.tagStatuses[index] = 2;
                }
                
                service.showTagNotification(tagNumber, 2);
            } else {
                // normal range
                if (service.tagStatuses[index] != 1) {
                    service.tagStore.setEvent(tagNumber, 1);
                    service.tagStatuses[index] = 1;
                }
            }
            
            // The increment happens before the reads, so a successful battery read that arrives
            // before the next run zeroes it.
            service.secondsSinceReply[index] += service.sampleRates[index];
            BluetoothGattCharacteristic batteryLevel = service.gatts[index].getService(BLE4TagService.batteryServiceUuid)
                                                                    .getCharacteristic(BLE4TagService.batteryLevelUuid);
            service.gatts[index].readCharacteristic(batteryLevel);
            service.gatts[index].readRemoteRssi();
            // Converts seconds to milliseconds, so a rate of 5 gives 5000.
            service.handler.postDelayed(service.pollTasks[index], service.sampleRates[index] * 1000);
        }
        
        service.broadcastTagStatus(tagNumber, service.signalStrengths[index], service.batteryLevels[index], service.tagStatuses[index]);
            
        service.updateAlarmVolume();
        service.updateVibration();
    }
}
