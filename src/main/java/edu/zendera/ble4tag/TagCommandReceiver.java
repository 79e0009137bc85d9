/*
 * Handles broadcast commands for tags. Each command names a tag through a 1-based TAG_ID, which
 * maps to a 0-based index into the service's per-tag arrays. A status request returns the stored
 * readings. A start request arms a timeout and opens a GATT connection, and a stop request tears
 * that connection down, sets the status to 0 and broadcasts it. The remaining actions overwrite
 * one per-tag setting. Each branch catches its own exceptions and drops the request, whether
 * extras are missing or the index is out of range.
 */
package edu.zendera.ble4tag;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TagCommandReceiver extends BroadcastReceiver {
    final BLE4TagService service;
    
    public TagCommandReceiver(BLE4TagService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("REQUEST_TAG_STATUS")) {
            try {
                Bundle data   = intent.getExtras();
                // getInt returns 0 when TAG_ID is absent, which gives index -1. That throws on the
                // array access and ends in the catch, while tag 1 maps to index 0.
                int tagNumber = data.getInt("TAG_ID");
                int index     = tagNumber - 1;
                
                // Replies from the stored values without querying the tag.
                service.broadcastTagStatus(tagNumber, service.signalStrengths[index], service.batteryLevels[index], service.tagStatuses[index]);
            } catch (Exception e) {
                // ignore malformed request
            }
        }
        
        else if (intent.getAction().equals("REQUEST_TAG_START")) {
            try {
                Bundle data   = intent.getExtras();
                int tagNumber = data.getInt("TAG_ID");
                int index     = tagNumber - 1;
                
                // The timeout is posted before connecting, so a connection callback that comes at
                // once can still remove it.
                service.handler.postDelayed(service.startTimeoutTasks[index], 10000);
                // If any step from here on throws, the timeout posted above is still pending.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                service.devices[index] = adapter.getRemoteDevice(service.tagStore.getBleAddress(tagNumber));
                // With autoConnect false this is a direct connection attempt, and its events go to
                // this tag's own callback object.
                service.gatts[index] = service.devices[index].connectGatt(service, false, service.gattCallbacks[index]);
                service.gatts[index].connect();
            } catch (Exception e) {
                // fail to get device address
            }
        }
        
        else if (intent.getAction().equals("REQUEST_TAG_STOP")) {
            try {
                Bundle data   = intent.getExtras();
                int tagNumber = data.getInt("TAG_ID");
                int index     = tagNumber - 1;
                
                // Polling and the pending start timeout are both removed before the close, so
                // neither one runs against the GATT cleared below.
                service.handler.removeCallbacks(service.pollTasks[index]);
                service.handler.removeCallbacks(service.startTimeoutTasks[index]);
                if (service.gatts[index] != null) service.gatts[index].close();
                service.devices[index] = null;
                service.gatts[index] = null;
                
                // Status 0 is written to the store and to the array, so later status replies agree
                // with it.
                service.tagStore.setEvent(tagNumber, 0);
                service.tagStatuses[index] = 0;
                
                // Alarm volume and vibration are recomputed after the status is cleared, so that
                // they reflect the change.
                service.updateAlarmVolume();
                service.updateVibration();
                
                service.broadcastTagStatus(tagNumber, service.signalStrengths[index], service.batteryLevels[index], service.tagStatuses[index]);
            } catch (Exception e) {
                // ignore malformed request
            }
        }
        
        else if (intent.getAction().equals("SET_TAG_SOUND")) {
            try {
                Bundle data = intent.getExtras();
                int index = data.getInt("TAG_ID") - 1;
                // getDouble gives 0.0 when TAG_SOUND is absent.
                service.volumes[index] = data.getDouble("TAG_SOUND");
                service.updateAlarmVolume();
            } catch (Exception e) {
            }
        }
        
        else if (intent.getAction().equals("SET_TAG_VIBRATION")) {
            try {
                Bundle data = intent.getExtras();
                int index = data.getInt("TAG_ID") - 1;
                // getBoolean gives false when TAG_VIBRATION is absent.
                service.vibrationEnabled[index] = data.getBoolean("TAG_VIBRATION");
                service.updateVibration();
            } catch (Exception e) {
            }
        }
        
        else if (intent.getAction().equals("SET_TAG_SAMPLE_RATE")) {
            try {
                Bundle data = intent.getExtras();
                int index = data.getInt("TAG_ID") - 1;
                // The no-reply counter is reset so that a smaller rate does not trip the timeout
                // check at once. For example, a counter of 20 with a new rate of 5 would give 20 >
                // 5 on the next poll.
                service.secondsSinceReply[index] = 0;
                // The rate is in seconds, because the poll task multiplies it by 1000 when it
                // reschedules.
                service.sampleRates[index] = data.getInt("TAG_SAMPLE_RATE");
            } catch (Exception e) {
            }
        }
        
        else if (intent.getAction().equals("SET_TAG_DISTANCE")) {
            try {
                Bundle data = intent.getExtras();
                int index = data.getInt("TAG_ID") - 1;
                // The poll task compares RSSI in dBm directly against this value, so it acts as a
                // signal threshold such as -80.
                service.distances[index] = data.getInt("TAG_DISTANCE");
            } catch (Exception e) {
            }
        }
    }
}
