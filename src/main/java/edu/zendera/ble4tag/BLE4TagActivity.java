/*
 * Shows up to four Bluetooth LE tags in fixed rows, each with a picture, a name and status, signal
 * and battery icons, and lets the user add, remove and open them. Tag data comes from TagStore and
 * app settings from AppDao, both built in onCreate before the Bluetooth and BLE hardware checks.
 * onStart then applies the saved language and rebuilds the layout through initLayout, and onResume
 * registers the status receiver and shows the notice and trial-period dialogs. The views for tag N
 * sit at index N-1 of parallel arrays that the refresh, reset and update methods share. Adding
 * goes through DeviceListActivity with request code 1, add and remove are refused while
 * BLE4TagService runs, and status is requested by broadcast.
 */
package edu.zendera.ble4tag;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class BLE4TagActivity extends Activity {

	//
	// Instance fields.
	//

	//Theses fields are used to store info of tags.
	private LinearLayout[] tagLayouts;
	/**
	 * Every view array holds four entries, filled by bindViews, and is indexed by tag ID minus
	 * one, so tag 1 lives at index 0; tag IDs outside 1 to 4 would go out of bounds.
	 */
	private ImageView[] pictureViews;
	private TextView[] nameLabels;
	private ImageView[] statusIcons;
	private ImageView[] signalIcons;
	private ImageView[] batteryIcons;
	
    //Theses fields are related to control buttons
	private ImageButton addButton;
	private ImageButton removeButton;
	/**
	 * setClickListeners attaches this one instance to both the add and the remove button.
	 */
	private View.OnClickListener buttonClickListener = new edu.zendera.ble4tag.ToolbarClickListener(this);
	private View.OnClickListener tagClickListener = new edu.zendera.ble4tag.TagItemClickListener(this);

	//broadcast receiver
	private MainStatusReceiver statusReceiver = null;

	//
	// Callbacks rendering the tag status.
	//

    /**
     * Render the signal level icon of a tag.
     *
     * @param rssi rssi value of the tag, 0 for none.
     */
    final void updateSignalIcon(int tagID, int rssi) {
    	// A zero RSSI clears the icon, readings at or above -45 show full strength, and readings
    	// at or below -120 show the empty signal image.
    	if (rssi == 0) {
			signalIcons[tagID - 1].setImageBitmap(null);
		}
    	else if (rssi >= -45) {
    		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_5);    		
    	}
    	else if (rssi <= -120) {
    		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_0);
    	}
    	else {
    		// Each 15-unit step below -45 drops one bar: for -80, (-45 - -80) / 15 = 35 / 15 = 2,
    		// giving tag_signal_3. The open range -119 to -46 yields intervals 0 to 4 only.
    		int interval = (-45 - rssi) / 15;
        	switch(interval) {
        	case 0:
        		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_5);
        		break;
        	case 1:
        		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_4);
        		break;
        	case 2:
        		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_3);
        		break;
        	case 3:
        		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_2);
        		break;
        	case 4:
        		signalIcons[tagID - 1].setImageResource(R.drawable.tag_signal_1);
        		break;
        		default:
        			break;
        	}
    	}
    }
    
    /**
     * Render the battery level icon of a tag.
     *
     * @param level battery level of the tag, -1 for none.
     */
    final void updateBatteryIcon(int tagID, int level) {
    	// Only -1 clears the icon; any other value at or below 0 shows the empty battery, and 100
    	// or more shows full.
    	if (level == -1) {
			batteryIcons[tagID - 1].setImageBitmap(null);
		}
    	else if (level >= 100) {
    		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_5);
    	}
    	else if (level <= 0) { 
    		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_0);
    	}
    	else {
    		// Levels 1 to 99 fall into 20-point bands: 45 / 20 = 2 gives tag_battery_3, and 19 /
    		// 20 = 0 still shows one bar rather than empty.
    		int interval = level / 20;
        	switch(interval) {
	        	case 0:
	        		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_1);
	        		break;
	        	case 1:
	        		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_2);
	        		break;
	        	case 2:
	        		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_3);
	        		break;
	        	case 3:
	        		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_4);
	        		break;
	        	case 4:
	        		batteryIcons[tagID - 1].setImageResource(R.drawable.tag_battery_5);
	        		break;
	    		default:	        			
	    			break;
        	}    		
    	}
    }
    
    /**
     * Render the status icon of a tag.
     *
     * @param status status of the tag.
     */
    final void updateStatusIcon(int tagID, int status) {
    	// Status 0 clears the icon, 2 and 3 share the alert image, and any other value leaves the
    	// current icon unchanged.
    	switch(status) {
        	case 0:
        		statusIcons[tagID - 1].setImageBitmap(null);
        		break;
        	case 1:
        		statusIcons[tagID - 1].setImageResource(R.drawable.tag_status_on);
        		break;
        	case 2:
        		statusIcons[tagID - 1].setImageResource(R.drawable.tag_status_alert);
        		break;
        	case 3:
        		statusIcons[tagID - 1].setImageResource(R.drawable.tag_status_alert);
        		break;
    		default:
    			break;
    	}
    }
    
    /**
     * Stop the tag service if it is running.
     *
     */
    final void stopTagService() {
    	// stopService is only issued when the running-service scan finds BLE4TagService.
    	if (this.isServiceRunning()) {
			Intent intent = new Intent(BLE4TagActivity.this,BLE4TagService.class);
			stopService(intent);
    	}
    }
    
    //
    // Local methods.
    //
    
	TagStore tagStore;
	/**
	 * Both stores are created in onCreate and read by every later lifecycle step, so nothing may
	 * use them before onCreate has run.
	 */
	AppDao appSettings;
	
	String selectedLanguage = ""; 

	/**
	 * Check access period for the App
	 */
	private void checkTrialPeriod(){
		// Any exception, such as a stored date that is too short or not numeric, is swallowed
		// below and no dialog is shown.
		try {
			String beginDate = appSettings.getStartTime();
			String endDate = appSettings.getEndTime(); 

			Calendar cBegin = parseDate(beginDate);
			Calendar cEnd = parseDate(endDate);
			
			long today = Calendar.getInstance().getTimeInMillis();
		    long cBegin_murmel = cBegin.getTimeInMillis();
		    // The end is moved back one day from midnight of the stored end date, so the expiry
		    // dialog appears from midnight of the day before that date onward.
		    long cEnd_murmel = cEnd.getTimeInMillis() - (24 * 60 * 60 * 1000);
		    long timeDiff_begin = today - cBegin_murmel;
		    long timeDiff_end = today - cEnd_murmel;

		    // The dialog shows when now is before midnight of the start date or past the shifted
		    // end; both its button listener and its cancel listener are given this activity.
		    if (timeDiff_begin < 0 || timeDiff_end > 0){
		    	new AlertDialog.Builder(this)
				.setTitle(getText(R.string.main_expiry))
				.setMessage(
					getResources().getString(R.string.menu_trial_period_from)+" "+
					appSettings.getStartTime()+" "+
					getResources().getString(R.string.menu_trial_period_to)+" "+
					appSettings.getEndTime()
						)
				.setPositiveButton(
						getText(R.string.menu_trial_period_leave),new ExitAfterSaveListener(this))
				.setOnCancelListener(new ExitOnCancelListener(this))
			.show();
		    }
		}
		catch (Exception e){
			// can do nothing here
		}
	}
	
	/**
	 * Check notice, confirm or exit
	 */		
	private void showNoticeDialog(){
		// The isFirst flag decides whether the notice appears; agreeing goes to ConfirmOffListener
		// and disagreeing to ExitListener.
		if (appSettings.isFirst()){
			new AlertDialog.Builder(this)
			.setTitle(getText(R.string.menu_notice_title))
			.setMessage(getText(R.string.menu_notice_msg))
			.setPositiveButton(getText(R.string.menu_notice_agree),new ConfirmOffListener(this))
			.setNegativeButton(getText(R.string.menu_notice_disagree),new ExitListener(this))
			.show();
		}
	}
		
    /**
     * Parse date string to Calendar object.
     *
     * @return Calendar object of date.
     */
	private Calendar parseDate(String dateStr){
		Calendar c = null;
		// Fields are read from fixed positions: the year from characters 0 to 3, the month from 5
		// and 6, the day from 8 and 9. Any separators in between are ignored, and a shorter string
		// throws StringIndexOutOfBoundsException.
		int year = Integer.valueOf(dateStr.substring(0, 4));
		int month = Integer.valueOf(dateStr.substring(5, 7));
		int date = Integer.valueOf(dateStr.substring(8, 10));
		int hour = 0;
		int minute = 0;
		int second = 0;
		c = Calendar.getInstance();
		// Calendar months are zero-based, hence month-1; set leaves the millisecond field taken
		// from getInstance as it was.
		c.set(year, month-1, date, hour, minute, second);
    	return c;
	}
	
    //
    // Activity members.
    //
    
	/**
	 * Bind the components to class fields.
	 */
	private void bindViews() {
		// This must run after setContentView in initLayout, because findViewById searches the
		// current content view.
		addButton= (ImageButton)findViewById(R.id.ibtn_tag_add);
		removeButton= (ImageButton)findViewById(R.id.ibtn_tag_remove);
		
		tagLayouts = new LinearLayout[4];
		tagLayouts[0] = (LinearLayout)findViewById(R.id.tag1);
		tagLayouts[1] = (LinearLayout)findViewById(R.id.tag2);
		tagLayouts[2] = (LinearLayout)findViewById(R.id.tag3);
		tagLayouts[3] = (LinearLayout)findViewById(R.id.tag4);
		
		signalIcons = new ImageView[4];
		signalIcons[0] = (ImageView)findViewById(R.id.img_signal1);
		signalIcons[1] = (ImageView)findViewById(R.id.img_signal2);
		signalIcons[2] = (ImageView)findViewById(R.id.img_signal3);
		signalIcons[3] = (ImageView)findViewById(R.id.img_signal4);
		
		batteryIcons = new ImageView[4]; 
		batteryIcons[0] = (ImageView)findViewById(R.id.img_battery1);
		batteryIcons[1] = (ImageView)findViewById(R.id.img_battery2);
		batteryIcons[2] = (ImageView)findViewById(R.id.img_battery3);
		batteryIcons[3] = (ImageView)findViewById(R.id.img_battery4);
		
		statusIcons = new ImageView[4];
		statusIcons[0] = (ImageView)findViewById(R.id.img_status1);
		statusIcons[1] = (ImageView)findViewById(R.id.img_status2);
		statusIcons[2] = (ImageView)findViewById(R.id.img_status3);
		statusIcons[3] = (ImageView)findViewById(R.id.img_status4);
		
		pictureViews = new ImageView[4];
		pictureViews[0] = (ImageView)findViewById(R.id.img_picture1);
		pictureViews[1] = (ImageView)findViewById(R.id.img_picture2);
		pictureViews[2] = (ImageView)findViewById(R.id.img_picture3);
		pictureViews[3] = (ImageView)findViewById(R.id.img_picture4);
		
		nameLabels = new TextView[4];
		nameLabels[0] = (TextView)findViewById(R.id.txt_name1);
		nameLabels[1] = (TextView)findViewById(R.id.txt_name2);
		nameLabels[2] = (TextView)findViewById(R.id.txt_name3);
		nameLabels[3] = (TextView)findViewById(R.id.txt_name4);
	}
	
	private void setClickListeners() {
		addButton.setOnClickListener(buttonClickListener);
		removeButton.setOnClickListener(buttonClickListener);
		
		// The listener goes on the whole row layout, so a tap anywhere in a tag row counts as a
		// tap on that tag.
		for (int i = 0; i < 4; i++) {
			tagLayouts[i].setOnClickListener(tagClickListener);
		}
	}

    // Refresh tags on screen.
	private void refreshTags() {
		int count = 0;
		
		for (int i = 0; i < 4; i++) {
    		int tagID = i + 1;
    
    		// The stored event code picks the icon set. Codes 0 to 2 set only the status and clear
    		// signal and battery; 3 shows alert with the empty signal image and an empty battery;
    		// other codes leave the icons as they are.
    		switch(tagStore.getEvent(tagID)) {
    			case 0:
    				updateStatusIcon(tagID, 0);
    				updateSignalIcon(tagID, 0);
    				updateBatteryIcon(tagID, -1);
    				break;
    			case 1:
    				updateStatusIcon(tagID, 1);
    				updateSignalIcon(tagID, 0);
    				updateBatteryIcon(tagID, -1);
    				break;
    			case 2:
    				updateStatusIcon(tagID, 2);
    				updateSignalIcon(tagID, 0);
    				updateBatteryIcon(tagID, -1);
    				break;
    			case 3:
    				updateStatusIcon(tagID, 3);
    				updateSignalIcon(tagID, -120);
    				updateBatteryIcon(tagID, 0);
    				break;
    		}
    		
			nameLabels[i].setText(tagStore.getName(tagID));
			
			Bitmap tagPicture = null;
			try {
				// Each tag's custom picture lives in app-private storage as pic_tagN.png. A
				// missing file makes openFileInput throw FileNotFoundException, which the
				// IOException catch absorbs.
				FileInputStream imageInputStream = openFileInput("pic_tag" + tagID + ".png");
				if (imageInputStream != null) {
					if (imageInputStream.available() > 0) {
						tagPicture = BitmapFactory.decodeStream(imageInputStream);
					}
					imageInputStream.close();
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			} 
			finally {
				// This runs after both success and failure, so a tag without a decodable custom
				// picture falls back to its bundled default.
				if (tagPicture == null) {
					switch (tagID) {
						case 1:
							tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_1);
							break;
						case 2:
							tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_2);
							break;
						case 3:
							tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_3);
							break;
						case 4:
							tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_4);
							break;
					}
				}
				pictureViews[i].setImageBitmap(tagPicture);
			}

			// Disabled rows are hidden with INVISIBLE, so they keep their space in the layout;
			// count tallies the enabled rows for the button states below.
			if(tagStore.isEnable(tagID) == false) {
	 	    	tagLayouts[i].setVisibility(View.INVISIBLE);
	 	    }
	 	    else {
	 	    	count++;
	 	    }
		}
		
    	// Four enabled tags fill every slot, so adding is turned off; with none enabled there is
    	// nothing to remove.
    	if(count == 4) {
	    	addButton.setEnabled(false);
    	}
    	if(count == 0) {
    		removeButton.setEnabled(false);
    	}
		
    	// Update tags status: event, signal level and battery level etc.
		if (this.isServiceRunning()) {
			for(int i = 0; i < 4; i++) {
	    		int tagID = i + 1;
	    		
	    		if(tagStore.isEnable(tagID)) {
	    			this.requestTagStatus(tagID);
	    		}
			}
		}
	}
	
	void resetTag(int tagID) {
		// A tag is reset only while its event code is 0; any other code shows the
		// main_tag_launched toast and changes nothing.
		if(tagStore.getEvent(tagID) == 0) {
			tagStore.setEnable(tagID, false);
			tagStore.resetTag(tagID);

			tagLayouts[tagID - 1].setVisibility(View.INVISIBLE);
			
			addButton.setEnabled(true);
			// Deleting the stored picture makes later refreshes fall back to the default image,
			// which is also shown at once below.
			deleteFile("pic_tag" + tagID + ".png");

			Bitmap tagPicture = null;
			switch (tagID) {
				case 1:
					tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_1);
					break;
				case 2:
					tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_2);
					break;
				case 3:
					tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_3);
					break;
				case 4:
					tagPicture = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_4);
					break;
			}
			pictureViews[tagID - 1].setImageBitmap(tagPicture);

	    	// Enabled tags are recounted after the reset; once the last one is gone, remove is
	    	// disabled and the service is stopped.
	    	int number = 0;
	    	for(int i = 1; i <= 4; i++) {
		    	if(tagStore.isEnable(i)) {
		    		 number++;
		    	}
	    	}
	    	
			if (number == 0) {
				removeButton.setEnabled(false);

				//Once tags list is empty, stop service.
				stopTagService();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.main_tag_launched), Toast.LENGTH_LONG).show();
		}
	}

	private void setupActionBar() {		
		// The action bar shows only the custom main_actionbar view, with a transparent icon.
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.main_actionbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get application settings for tag
		tagStore = new TagStore(this);
		appSettings = new AppDao(this);
		
		// The layout is not inflated here. Calling finish from onCreate skips onStart and
		// onResume, so initLayout never runs when either hardware check fails.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Check Bluetooth hardware
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.main_bt_not_support, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Check Bluetooth LE hardware
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.main_ble_not_support, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_map:
				Intent intent = new Intent(BLE4TagActivity.this, MapActivity.class);
				startActivity(intent);
	            break;
	        case R.id.menu_language:
				int select = 0;				
				String language = appSettings.getLanguage();
				
				// An empty stored language falls back to the device locale string. Index 1
				// preselects zh_CN, 2 covers both zh_TW and zh_HK, and anything else preselects 0.
				if (language.equals("")){
					language = getResources().getConfiguration().locale.toString();
				}
			      if (language.equals("zh_CN")){
			    	  select = 1;
			      }else if (language.equals("zh_TW")){
			    	  select = 2;
			      }else if (language.equals("zh_HK")){
			    	  select = 2;
			      }
				
				new AlertDialog.Builder(BLE4TagActivity.this)
				.setTitle(getText(R.string.menu_language_title))
				.setSingleChoiceItems(R.array.language_array, select, new LanguageSelectListener(this))
				.setPositiveButton(getText(R.string.menu_language_confirm), new LanguageConfirmListener(this))
				.setNegativeButton(getText(R.string.menu_language_cancel), new NoOpDialogListener(this))
				.show();
	        
	            break;
	        case R.id.menu_trial_period:
	        	String beginTime = appSettings.getStartTime();
				String endTime = appSettings.getEndTime();
				new AlertDialog.Builder(BLE4TagActivity.this)
				.setTitle(getText(R.string.menu_trial_period_title))
				.setMessage(
						getResources().getString(R.string.menu_trial_period_from)+" "+
						beginTime+" "+
						getResources().getString(R.string.menu_trial_period_to)+" "+
						endTime
						)
				.setPositiveButton(getText(R.string.menu_trial_period_back),new NoOpDialogListener(this))
				.show();
        
	            break;
	        case R.id.menu_notice:
	        	new AlertDialog.Builder(BLE4TagActivity.this)
	    		.setTitle(getText(R.string.menu_notice_title))
	    		.setMessage(getText(R.string.menu_notice_msg))
	    		.setPositiveButton(getText(R.string.menu_notice_back),new NoOpDialogListener(this))
	    		.show();
        
	            break;
	        case R.id.menu_about:
				// The about dialog shows only the logo, scaled to fit, plus a button that closes
				// it.
				ImageView imgView = new ImageView(this);
				imgView.setImageResource(R.drawable.logo_small_screen);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				new AlertDialog.Builder(BLE4TagActivity.this)
				.setTitle(getText(R.string.menu_about_title))
                .setView(imgView)
				.setPositiveButton(getText(R.string.menu_about_back),
				new NoOpDialogListener(this))
				.show();
	        	            
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Request code 1 matches the startActivityForResult call in the add-button handler.
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					String deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					
					// Is the selected tag already added?
					for (int i = 1; i <= 4; i++) {
						// The picked address is checked against all four stored addresses, so one
						// device cannot fill two slots.
						if(address.equals(tagStore.getBleAddress(i))) {
							Toast.makeText(this, R.string.main_tag_already_exist, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Add the selected tag
					for (int i = 0; i < 4; i++) {
						int tagID = i + 1;
						if (tagStore.isEnable(tagID) == false) {
							tagStore.setName(tagID, deviceName);
							tagStore.setBleName(tagID, deviceName);
							tagStore.setBleAddress(tagID, address);
							tagStore.setEnable(tagID, true);

							nameLabels[i].setText(deviceName);

							tagLayouts[i].setVisibility(View.VISIBLE);
							
							removeButton.setEnabled(true);
							break;
						}
	    			}
			    	
			    	int count = 0;
			    	for (int i = 0; i < 4; i++) {
						int tagID = i + 1;			    		
			    		if(tagStore.isEnable(tagID)) {
			    			count++;
			    		}
			    	}
			    	
			    	// When this insertion filled the last slot, adding is turned off.
			    	if(count == 4) {
			    		addButton.setEnabled(false);
			    	}
			    }
			    else {
			    	Toast.makeText(this, R.string.main_no_device_selected, Toast.LENGTH_LONG).show();
			    }
			    break;
		}
	}

	public void initLayout() {
		// A saved language is applied to the resources before setContentView, so the inflated
		// layout takes its strings from that locale. zh_HK maps to traditional Chinese, and any
		// unrecognised non-empty value maps to English.
		String language = appSettings.getLanguage();
		if(!language.equals("")) {
			Resources resources = getResources();
			Configuration configuration = resources.getConfiguration();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();			
			if(language.equals("zh_CN")) {
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
			}
			else if(language.equals("zh_TW")) {
				configuration.locale = Locale.TRADITIONAL_CHINESE;
			}
			else if(language.equals("zh_HK")) {
				configuration.locale = Locale.TRADITIONAL_CHINESE;
			}
			else {
				configuration.locale = Locale.ENGLISH;
			}			
			resources.updateConfiguration(configuration, displayMetrics);
		}

		// Order matters: the views must exist before bindViews, and the bound arrays must exist
		// before the listeners and refreshTags touch them.
		setContentView(R.layout.main);		
		setupActionBar();		
		bindViews();
		
		setClickListeners();
		
		refreshTags();
	}
	
	private void registerStatusReceiver() {
		try {
			// Any failure while registering is swallowed, and status updates are then not
			// received.
			IntentFilter filter = new IntentFilter("UPDATE_TAG_STATUS");
			statusReceiver = new MainStatusReceiver(this);
			registerReceiver(statusReceiver, filter);
		}
		catch (Exception e) {
		}
	}
	//Send request to get latest tag status.
	private void requestTagStatus(int tagID) {
		// The tag ID travels in the TAG_ID extra of a REQUEST_TAG_STATUS broadcast.
		Intent intent = new Intent("REQUEST_TAG_STATUS");
		intent.putExtra("TAG_ID", tagID);
		sendBroadcast(intent);		
	}
	
	private void unregisterStatusReceiver() {
		// Nulling the field after unregistering keeps a later onPause from unregistering again,
		// which would throw IllegalArgumentException.
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
	}
	
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
	    // Every running service is scanned, and a match on BLE4TagService's class name counts as
	    // running.
	    for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (BLE4TagService.class.getName().equals(serviceInfo.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
		// This is the counterpart to registerStatusReceiver in onResume.
		unregisterStatusReceiver();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Registration here pairs with the unregister in onPause, so the receiver is registered
		// only between resume and pause.
		registerStatusReceiver();
		showNoticeDialog();
		checkTrialPeriod();
	}

	@Override
	public void onStart() {
		super.onStart();
		// initLayout runs on every start, rebuilding the content view and reloading all tag rows
		// from the store.
		initLayout();
	}
	
    private class TagItemClickListener implements View.OnClickListener {

    	private Activity activity;
    	
    	public TagItemClickListener(Activity activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onClick(View view) {
			int tagID;
			
			// The tapped row maps to tag IDs 1 to 4; any other view yields 0.
			switch (view.getId()) {
				case R.id.tag1:
					tagID = 1;
					break;
				case R.id.tag2:
					tagID = 2;
					break;
				case R.id.tag3:
					tagID = 3;
					break;
				case R.id.tag4:
					tagID = 4;
					break;
				default: 
					tagID = 0;
					break;
			} 

			// TagActivity receives the tag ID under the ID key.
			Bundle bundle = new Bundle();
			bundle.putInt("ID", tagID);
			Intent intent = new Intent(BLE4TagActivity.this, TagActivity.class);
			intent.putExtras(bundle);			
			
			startActivity(intent);
		}
    }    
    

	private class ToolbarClickListener implements View.OnClickListener {

    	@SuppressWarnings("unused")
		private Activity activity;
    	
    	public ToolbarClickListener(Activity activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onClick(View view) {

			switch (view.getId()) {
				case R.id.ibtn_tag_add:
					// Tags can be added or removed only while the service is stopped; otherwise
					// the main_tag_launched toast is shown.
					if(!isServiceRunning()) {
						Intent serverIntent = new Intent(BLE4TagActivity.this, DeviceListActivity.class);
						startActivityForResult(serverIntent, 1);
					}
					else {
						Toast.makeText(BLE4TagActivity.this, R.string.main_tag_launched, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.ibtn_tag_remove:
					if (!isServiceRunning()) {
						new AlertDialog.Builder(BLE4TagActivity.this)
						.setTitle(getString(R.string.main_delete_tag_title))
						.setMessage(getString(R.string.main_delete_tag_msg))
						.setPositiveButton(getString(R.string.main_delete_tag_confirm), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)  {
								// The number of enabled tags is passed to resetTag as the tag ID;
								// for example, with tags 1 to 3 enabled, tag 3 is reset.
								int count = 0;
								for (int i = 1; i <= 4; i++) {
									if (tagStore.isEnable(i)) {
										count++;
									}
								}
								if (count > 0) {
									resetTag(count);
								}
							}
						})
						.setNegativeButton(getString(R.string.main_delete_tag_cancel), null)
						.show();
					}
					else {
						Toast.makeText(BLE4TagActivity.this, R.string.main_tag_launched, Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
    }    

}
