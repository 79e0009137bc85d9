/*
 * Runs a Bluetooth LE scan for 3 seconds and lists each found device once, showing its name or, if
 * it has none, its address. foundDevices and foundRssis are both keyed 0..n-1 in order of
 * discovery, so the same index refers to the same device in both. Scan results are passed to the
 * handler as messages with what = 1 instead of touching the list directly, because LE scan
 * callbacks may arrive off the UI thread. The result starts as canceled, and the scan button stays
 * disabled until the scan finishes.
 */
package edu.zendera.ble4tag;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class DeviceListActivity extends Activity implements BluetoothAdapter.LeScanCallback
{
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_RSSI = "device_rssi";
    
    private BluetoothAdapter bluetoothAdapter;
    private AdapterView.OnItemClickListener deviceClickListener = new DeviceItemClickListener(this);
    private Runnable scanTimeout = new DeviceScanTask(this);
    private Handler handler = new DeviceNameHandler(this);
    
    ArrayAdapter devicesAdapter;
	SparseArray<BluetoothDevice> foundDevices;
	SparseArray<Integer> foundRssis;
 
    final void startScan()
    {
    	setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.device_scanning);
        
        // Stopping first means a repeated startScan does not leave an earlier scan running on this
        // callback.
        stopScan();
        bluetoothAdapter.startLeScan(this);
        // scanTimeout is posted to run 3000 ms after the scan starts.
        handler.postDelayed(scanTimeout, 3000);
    }
    final void onScanFinished()
    {
    	stopScan();
    	
    	setProgressBarIndeterminateVisibility(false);
    	setTitle(R.string.device_select_device);
    	// With nothing found, a text row is added instead, so the list is never empty after a
    	// scan.
    	if (devicesAdapter.getCount() == 0)
    	{
    		String noDevices = getResources().getText(R.string.device_none_found).toString();
    		devicesAdapter.add(noDevices);    			
    	}
    	Button scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setEnabled(true);  	
    }
    
    final void stopScan()
    {
        bluetoothAdapter.stopLeScan(this);      		
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        setResult(Activity.RESULT_CANCELED);
        
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        devicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        foundDevices = new SparseArray<BluetoothDevice>();
        foundRssis = new SparseArray<Integer>();
        
        ListView deviceListView = (ListView) findViewById(R.id.new_devices);
        deviceListView.setAdapter(devicesAdapter);
        deviceListView.setOnItemClickListener(deviceClickListener);
        
        Button scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new DeviceListClearListener(this));
        
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new FinishClickListener(this));
        
        devicesAdapter.clear();
        foundDevices.clear();
        foundRssis.clear();
        startScan();
        
        scanButton.setEnabled(false);
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		boolean newDevice = true;
		// Devices are matched by address with a linear search, so repeated advertisements update
		// the existing entry instead of adding a row.
		for (int i = 0; i < foundDevices.size(); ++i)
		{
			BluetoothDevice knownDevice = foundDevices.valueAt(i);
			if (device.getAddress().equals(knownDevice.getAddress()))
			{
				newDevice = false;
				int oldRssi = foundRssis.valueAt(i);
				// The stored value is replaced only by a lower reading, so the entry keeps the
				// lowest RSSI seen.
				if (oldRssi > rssi)
				{
					foundRssis.setValueAt(i, rssi);
				}
			}
		}
		if (newDevice)
		{
			// Using the current size as the key keeps keys dense and in the same order in both
			// arrays.
			foundDevices.put(foundDevices.size(), device);
			foundRssis.put(foundRssis.size(), rssi);
			
			String deviceName = device.getName();
			// A device that advertises no name is listed by its address.
			if (deviceName == null) deviceName = device.getAddress();
			Message msg = Message.obtain(null, 1, deviceName);
			handler.sendMessage(msg);
		}
	}
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// The scan is stopped whenever the activity is no longer visible.
    	stopScan();
    }

}
