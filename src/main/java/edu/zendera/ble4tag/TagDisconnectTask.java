/*
 * Closes and forgets one tag's GATT connection, then broadcasts a failed start reply; tagNumber is
 * always index plus one.
 */
package edu.zendera.ble4tag;

class TagDisconnectTask implements Runnable {
    int index, tagNumber;
    final BLE4TagService service;
    
    TagDisconnectTask(BLE4TagService service, int index) {
        this.service = service;
        tagNumber = index + 1;
        this.index = index;
    }
    
    @Override
    public void run() {
        if (service.gatts[index] != null) service.gatts[index].close();
        service.devices[index] = null;
        service.gatts[index] = null;
        
        service.broadcastStartReply(tagNumber, false);
    }
}
