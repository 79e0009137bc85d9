/*
 * Shows and edits the settings of one tag, picked by the "id" extra of the launching intent.
 * Stored values come from a TagStore, and the activity talks to BLE4TagService only through
 * broadcasts limited to this app's package. onCreate reads the id and creates the store, onStart
 * inflates the layout and binds views and listeners, onResume registers the status receiver and
 * refills the screen, and onStop unregisters the receiver. Camera and gallery pictures come back
 * through onActivityResult, go through an optional crop step, and are saved as a private PNG named
 * pic_tag plus the id, which updateUi reads back.
 */
package edu.zendera.ble4tag;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The view fields stay null until onStart has run bindViews, so any method that touches them
 * depends on that lifecycle order.
 */
public class TagActivity extends Activity {
	private TextView titleView;
	private TextView messageView;
	ExtendedEditText nameEdit;
	private ImageView signalView;
	private ImageView batteryView;
	private ImageView pictureView;
	private ImageView soundView;
	private ImageView vibrationView;
	private ImageView sampleRateView;
	private ImageView distanceView;
	private SeekBar sbarSound;
	private SeekBar sbarVibration;
	private SeekBar sbarSampleRate;
	private SeekBar sbarDistance;
	private ImageButton messageButton;
	private ImageButton takePhotoButton;
	private ImageButton photoGalleryButton;
	private ImageButton picGalleryButton;
	ToggleButton powerSwitch;
	ProgressDialog progressDialog;
	/**
	 * Holds 0 when the intent has no "id" extra; updateUi has default pictures only for ids 1 to
	 * 4, and stopTag checks tags 1 to 4.
	 */
	int tagId;
	TagStore tagStore;
	
	/**
	 * Event codes compared with tagStore.getEvent; stopTag writes 0 to mark a tag as switched off.
	 */
	private final int statusConnected = 1;
	private final int statusOutOfRange = 2;
	private final int statusLost = 3;
	private final int statusFour = 4;
	
	/**
	 * Bounding box that savePicture passes to scaleBitmap.
	 */
	private final int maxWidth = 630;
	private final int maxHeight = 630;
	
	final int timeoutMillis = 30000;

	/**
	 * Null means no receiver is registered, which stops registerStatusReceiver and
	 * unregisterStatusReceiver from acting twice.
	 */
	private TagStatusReceiver receiver = null; 
	
	/**
	 * A Handler made with no arguments binds to the looper of the thread that creates the
	 * activity.
	 */
	Handler handler = new Handler();
	/**
	 * Each helper listener is built with this activity, and the package-visible fields and methods
	 * here are reachable from it.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = 
			new TagSeekBarListener(this);
	View.OnClickListener clickListener = 
			new TagButtonClickListener(this);
	private View.OnKeyListener keyListener = 
			new TagKeyListener(this);
	View.OnClickListener powerClickListener = 
			new TagConnectClickListener(this);
	Runnable connectTimeoutTask = 
			new TagConnectTimeoutRunnable(this);
	
	/**
	 * Request codes: 1 is a camera photo at img_temp.png in external storage, 2 is a gallery pick,
	 * 3 is an index into the default pictures, and 4 is the crop result that cropPicture asks for.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		Bitmap bm;
		int rotate = 0;
		File imgFile = null;
		
		switch (requestCode) {
		case 1: 
			if (resultCode == RESULT_OK) {
				// The photo is read from a fixed external storage path, so only one capture at a
				// time can use it.
				String filePath = Environment.getExternalStorageDirectory() + File.separator + "img_temp.png" ;
				imgFile = new File(filePath);

				ExifInterface exif;
				try
				{
					exif = new ExifInterface(imgFile.getPath());
					// The default of 1 is the normal orientation, which leaves rotate at 0.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
					else rotate = 0;

					// Only rotated photos are rewritten; an upright photo goes to the crop step
					// unchanged.
					if (rotate != 0)
					{
						Matrix mtx = new Matrix();
						mtx.postRotate(rotate);

						// Decode the image at half size
						BitmapFactory.Options o = new BitmapFactory.Options();

						// A sample size of 2 halves each side, so a 4000x3000 photo decodes to
						// 2000x1500, a quarter of the pixels.
						o.inSampleSize = 2;
						FileInputStream photoStream = new FileInputStream(imgFile);
						bm = BitmapFactory.decodeStream(photoStream, null, o);
						photoStream.close();

						// Initializes bitmap of correct orientation
						Bitmap img = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);

						// Writes the rotated image back to the file
						FileOutputStream fos = new FileOutputStream(imgFile);
						// PNG is lossless, so the quality argument of 100 has no effect.
						img.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					// An I/O or memory failure is only logged, and the flow goes on to crop
					// whatever file is on disk.
					Log.w("TagActivity", "-- Error in setting image");
				} catch(OutOfMemoryError oom) {
					Log.w("TagActivity", "-- OOM Error in setting image");
				}
				Uri uri = Uri.fromFile(imgFile);
				try{
					// The crop result comes back as request 4. If no app handles the crop action,
					// the full-size file is decoded and saved directly.
					cropPicture(uri);
				} catch (ActivityNotFoundException aNFE){
					bm = BitmapFactory.decodeFile(filePath);
					savePicture(bm);
				}

			}
			break;
		case 2:
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				// MediaStore's DATA column gives the file path of the picked image.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// A provider that gives no cursor, no row or no file path leaves the path null.
				String picturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// getColumnIndex returns -1 when the column is absent, and that case is
					// skipped.
					if (cursor.moveToFirst() && columnIndex >= 0) picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				bm = BitmapFactory.decodeFile(picturePath);
				// A null decode means the file could not be read (or no path was given), which is
				// reported to the user as missing image permission.
				if (null == bm) {
					Toast.makeText(this,
							R.string.tag_no_permission_image,
							Toast.LENGTH_SHORT).show();
				} else {
					// picturePath is non-null here because a bitmap was decoded from it.
					imgFile = new File(picturePath);
					Uri uri = Uri.fromFile(imgFile);
					try{
						cropPicture(uri);
					} catch (ActivityNotFoundException aNFE){
						savePicture(bm);
					}
				}
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				// The returned index selects a resource from default_image_ids; getResourceId
				// gives -1 when that slot holds no resource.
				int i = data.getExtras().getInt(DefaultPictureActivity.defaultPictureKey);
				TypedArray typedArray = getResources().obtainTypedArray(R.array.default_image_ids);
				int resId = typedArray.getResourceId(i, -1);
				typedArray.recycle();
				pictureView.setImageResource(resId);
				// The default picture is written unscaled under the same file name that
				// savePicture uses, so updateUi loads it next time.
				Bitmap bm2 = BitmapFactory.decodeResource(getResources(), resId);
				String fileName = "pic_tag" + tagId + ".png";
				try {
					FileOutputStream out = openFileOutput(fileName, 
							MODE_PRIVATE);
					bm2.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 4:
			if (resultCode == RESULT_OK)
			{
				// cropPicture named img_temp2.png as the crop output. The bitmap shown here is
				// replaced by the scaled copy that savePicture sets.
				bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/img_temp2.png");
				pictureView.setImageBitmap(bm);
				savePicture(bm);
				// Both temporary files are deleted once the picture is saved. The leading slash in
				// the child name still resolves inside the external storage directory.
				imgFile = new File(Environment.getExternalStorageDirectory(), "/img_temp2.png");
				{
					if(imgFile.exists())
						imgFile.delete();
				}
				imgFile = new File(Environment.getExternalStorageDirectory(), "/img_temp.png");
				{
					if(imgFile.exists())
						imgFile.delete();
				}
			}
			break;
		}
	}

	/**
	 * Must run after bindViews. One listener serves all four seek bars and one serves all four
	 * image buttons, so each has to tell views apart itself.
	 */
	private void bindListeners() {
		sbarSound.setOnSeekBarChangeListener(seekBarListener);
		sbarVibration.setOnSeekBarChangeListener(seekBarListener);
		sbarSampleRate.setOnSeekBarChangeListener(seekBarListener);
		sbarDistance.setOnSeekBarChangeListener(seekBarListener);
		
		powerSwitch.setOnClickListener(powerClickListener);
		messageButton.setOnClickListener(clickListener);
		takePhotoButton.setOnClickListener(clickListener);
		photoGalleryButton.setOnClickListener(clickListener);
		picGalleryButton.setOnClickListener(clickListener);
		
		nameEdit.setOnKeyListener(keyListener);
	}

	/**
	 * Each cast requires the tag layout to hold a view of that type under that id.
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(R.id.txt_title);
		messageView = (TextView) findViewById(R.id.txt_message);
		nameEdit = (ExtendedEditText) findViewById(R.id.eetxt_name);
		signalView = (ImageView) findViewById(R.id.img_signal);
		batteryView = (ImageView) findViewById(R.id.img_battery);
		pictureView = (ImageView) findViewById(R.id.img_picture);
		soundView = (ImageView) findViewById(R.id.img_sound);
		vibrationView = (ImageView) findViewById(R.id.img_vibration);
		sampleRateView = (ImageView) findViewById(R.id.img_sample_rate);
		distanceView = (ImageView) findViewById(R.id.img_distance);
		
		sbarSound = (SeekBar) findViewById(R.id.sbar_sound);
		sbarVibration = (SeekBar) findViewById(R.id.sbar_vibration);
		sbarSampleRate = (SeekBar) findViewById(R.id.sbar_sample_rate);
		sbarDistance = (SeekBar) findViewById(R.id.sbar_distance);
		
		messageButton = (ImageButton) findViewById(R.id.ibtn_message);
		takePhotoButton = (ImageButton) findViewById(R.id.ibtn_takePhoto);
		photoGalleryButton = (ImageButton) findViewById(R.id.ibtn_photoGallery);
		picGalleryButton = (ImageButton) findViewById(R.id.ibtn_picGallery);
		powerSwitch = (ToggleButton) findViewById(R.id.switch_power);
	}
	
	/**
	 * setPackage limits delivery to receivers inside this app; each message carries TAG_ID plus
	 * one value.
	 */
	final void broadcastDistance(int tagId, int distance){
		Intent intent = new Intent("SET_TAG_DISTANCE");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		intent.putExtra("TAG_DISTANCE", distance);
		sendBroadcast(intent);
	}

	void broadcastSampleRate(int tagId, int sampleRate){
		Intent intent = new Intent("SET_TAG_SAMPLE_RATE");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		intent.putExtra("TAG_SAMPLE_RATE", sampleRate);
		sendBroadcast(intent);
	}
	
	/**
	 * updateUi maps the sound values 0, 0.25, 0.5 and 1 to seek bar positions 0 to 3.
	 */
	void broadcastSound(int tagId, double sound){
		Intent intent = new Intent("SET_TAG_SOUND");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		intent.putExtra("TAG_SOUND", sound);
		sendBroadcast(intent);
	}
	
	void broadcastVibration(int tagId, boolean vibration){
		Intent intent = new Intent("SET_TAG_VIBRATION");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		intent.putExtra("TAG_VIBRATION", vibration);
		sendBroadcast(intent);
	}
	
	/**
	 * Resets both status flags and their times, and cancels the notification whose id equals the
	 * tag id.
	 */
	final void clearTag(int tagId){
		tagStore.setOutOfRange(tagId, false);
		tagStore.setOutOfRangeTime(tagId, "");
		tagStore.setLost(tagId, false);
		tagStore.setLostTime(tagId, "");
		
		messageView.setText("");
		messageButton.setVisibility(View.INVISIBLE);
		
		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(tagId);
		
		// This checks the event of the tag the activity shows, not the tagId parameter. A tag in
		// statusLost is also switched off.
		if (tagStore.getEvent(this.tagId) == statusLost){
			stopTag();
		}
	}
	
	/**
	 * The up button set here is handled in onOptionsItemSelected, which calls finish.
	 */
	private void setupActionBar(){
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
				ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setCustomView(R.layout.main_actionbar);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Maps each stored setting to a seek bar position and an icon. A stored value outside the
	 * listed cases leaves that bar and icon as they were.
	 */
	private void updateUi(){
		// Set title
		titleView.setText(tagStore.getBleName(tagId));
		
		// Set tag name
		nameEdit.setText(tagStore.getName(tagId));
		
		// Set tag image
		Bitmap bm = null;
		try {
			// openFileInput throws FileNotFoundException, an IOException, when no picture has been
			// saved, so bm stays null and a default is used.
			FileInputStream in = openFileInput("pic_tag"+tagId + ".png");
			if (null != in && in.available() > 0) {
			bm = BitmapFactory.decodeStream(in);
			}
			if (null != in) in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block always picks a fallback. For a tagId outside 1 to 4, bm stays null
			// and the picture view is cleared.
			if(bm == null){
				 switch (tagId) {
		            case 1:
		            	bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_picture_1);
		            	break;
		            case 2:
		            	bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_picture_2);
		            	break;
		            case 3:
		            	bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_picture_3);
		            	break;
		            case 4:
		            	bm = BitmapFactory.decodeResource(getResources(),R.drawable.default_picture_4);
		            	break;
		        }
			}
			pictureView.setImageBitmap(bm);
		}
		
		// Lets a two-line status message scroll inside messageView.
		messageView.setMovementMethod(new ScrollingMovementMethod());
		
		// Set sound level
		double sound = tagStore.getSound(tagId);
		// Exact double comparisons; only these four values move the bar: 0 to 0, 0.25 to 1, 0.5 to
		// 2, and 1 to 3.
		if (sound == 0){
			sbarSound.setProgress(0);
			setSoundIcon(0);
		} else if (sound == 0.25){
			sbarSound.setProgress(1);
			setSoundIcon(0.25);
		} else if (sound == 0.5){
			sbarSound.setProgress(2);
			setSoundIcon(0.5);
		} else if (sound == 1){
			sbarSound.setProgress(3);
			setSoundIcon(1);
		}
		
		// Set vibration
		boolean vibration = tagStore.getVibration(tagId);
		if (vibration == true){
			sbarVibration.setProgress(1);
			setVibrationIcon(true);
		} else {
			sbarVibration.setProgress(0);
			setVibrationIcon(false);
		}
		
		// Set sample rate
		int sampleRate = tagStore.getSampleRate(tagId);
		// Rates 1, 2, 3 and 5 map to positions 0 to 3; 4 has no step.
		switch (sampleRate) {
        case 1:
        	sbarSampleRate.setProgress(0);
        	setSampleRateIcon(1);
        	break;
        case 2:
        	sbarSampleRate.setProgress(1);
    		setSampleRateIcon(2);
        	break;
        case 3:
        	sbarSampleRate.setProgress(2);
    		setSampleRateIcon(3);
        	break;
        case 5:
        	sbarSampleRate.setProgress(3);
    		setSampleRateIcon(5);
        	break;
		}
		
		// Set distance threshold
		int distance = tagStore.getDistance(tagId);
		// Same scale as setSignalLevel. More negative thresholds sit further right, from -60 at
		// position 0 to -120 at position 4.
		switch (distance) {
		case -120:
			sbarDistance.setProgress(4);
			setDistanceIcon(-120);
			break;
		case -105:
			sbarDistance.setProgress(3);
			setDistanceIcon(-105);
			break;
		case -90:
			sbarDistance.setProgress(2);
			setDistanceIcon(-90);
			break;
		case -75:
			sbarDistance.setProgress(1);
			setDistanceIcon(-75);
			break;
		case -60:
			sbarDistance.setProgress(0);
			setDistanceIcon(-60);
			break;
		}
		
		// Set power switch
		int event = tagStore.getEvent(tagId);
		// Events statusConnected and statusOutOfRange show the switch on with empty indicators.
		// statusLost shows the lowest signal and battery icons.
		switch (event) {
        // Event 0 is a switched-off tag: switch off and indicators cleared.
        case 0:
        	powerSwitch.setChecked(false);
        	setSignalLevel(0);
        	setBatteryLevel(-1);
    		updateStatusText();
        	break;
        case statusConnected:
        	powerSwitch.setChecked(true);
        	setSignalLevel(0);
        	setBatteryLevel(-1);
    		updateStatusText();
        	break;
        case statusOutOfRange:
        	powerSwitch.setChecked(true);
        	setSignalLevel(0);
        	setBatteryLevel(-1);
    		updateStatusText();
        	break;
        case statusLost:
        	powerSwitch.setChecked(true);
        	setSignalLevel(-120);
        	setBatteryLevel(0);
    		updateStatusText();
        	break;
		}
		
		// Asks for a fresh status only while the service runs. The reply comes to the receiver
		// that onResume registered before calling updateUi.
		if (isServiceRunning()){
			requestTagStatus(tagId);
		}
	}
	
	/**
	 * The lost line is built first and the out-of-range line is appended under it, so a tag with
	 * both flags shows two lines, each with its own time.
	 */
	final void updateStatusText(){
		String text = "";
		if (tagStore.isLost(tagId)){ 
			text = getString(R.string.tag_lost) + " (" +
					tagStore.getLostTime(tagId) + ")";
		}
		if (tagStore.isOutOfRange(tagId)){
			if (tagStore.isLost(tagId)){
				text += "\n" + getString(R.string.tag_out_of_range) + 
						" (" + tagStore.getOutOfRangeTime(tagId) + ")";
			} else {
				text = getString(R.string.tag_out_of_range) + 
						" (" + tagStore.getOutOfRangeTime(tagId) + ")";
			}
		}
		if (text.equals("")){ // No status: clears the message and hides its button
			messageView.setText(text);
			messageButton.setVisibility(View.INVISIBLE);
		} else {
			messageView.setText(text);
			messageButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keeps the aspect ratio and fits both sides inside the box, scaling up as well as down. With
	 * a 630 box, 1260x840 gives min(0.5, 0.75) = 0.5, so 630x420; 315x210 gives min(2, 3) = 2,
	 * also 630x420. The parameters come height first, and the names hide the fields.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int maxHeight, int maxWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		float scaleWidth = ((float) maxWidth) / width;
		float scaleHeight = ((float) maxHeight) / height;

		float scale = Math.min(scaleWidth, scaleHeight);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }
	
	/**
	 * Between 1 and 99, level / 20 picks one of five icons: 1–19 gives battery_1, 45 gives 2 and
	 * so battery_3, and 80–99 gives battery_5. At 100 and above the icon is full, and at 0 or
	 * below it is empty.
	 */
	final void setBatteryLevel(int level){
		if (level == -1){
			batteryView.setImageBitmap(null); // -1: Clears battery
		} else if (level >= 100){
			batteryView.setImageResource(R.drawable.tag_battery_5);
		} else if (level <= 0){
			batteryView.setImageResource(R.drawable.tag_battery_0);
		} else {
			level = level / 20;
			switch (level) {
            case 0:
            	batteryView.setImageResource(R.drawable.tag_battery_1);
            	break;
            case 1:
            	batteryView.setImageResource(R.drawable.tag_battery_2);
            	break;
            case 2:
            	batteryView.setImageResource(R.drawable.tag_battery_3);
            	break;
            case 3:
            	batteryView.setImageResource(R.drawable.tag_battery_4);
            	break;
            case 4:
            	batteryView.setImageResource(R.drawable.tag_battery_5);
            	break;
            }
		}
	}
	
	public void setDistanceIcon(int distance){
		switch (distance) {
		case -120:
			distanceView.setImageResource(R.drawable.option_distance_5);
			break;
		case -105:
			distanceView.setImageResource(R.drawable.option_distance_4);
			break;
		case -90:
			distanceView.setImageResource(R.drawable.option_distance_3);
			break;
		case -75:
			distanceView.setImageResource(R.drawable.option_distance_2);
			break;
		case -60:
			distanceView.setImageResource(R.drawable.option_distance_1);
			break;
		default:
			break;
		}
	}
	
	public void setSampleRateIcon(int sampleRate){
		switch (sampleRate) {
        case 1:
        	sampleRateView.setImageResource(R.drawable.option_sample_rate_1s);
        	break;
        case 2:
        	sampleRateView.setImageResource(R.drawable.option_sample_rate_2s);
        	break;
        case 3:
        	sampleRateView.setImageResource(R.drawable.option_sample_rate_3s);
        	break;
        case 5:
        	sampleRateView.setImageResource(R.drawable.option_sample_rate_5s);
        	break;
		}
	}
	
	/**
	 * Between -46 and -119, (-45 - signal) / 15 with integer truncation picks the icon. -50 gives
	 * 0 (signal_5), -60 gives 1 (signal_4), and -119 gives 74 / 15 = 4 (signal_1).
	 */
	final void setSignalLevel(int signal){
		if (signal == 0){
			signalView.setImageBitmap(null); // 0: Clears signal
			return;
		}
		if (signal >= -45){
			signalView.setImageResource(R.drawable.tag_signal_5);
		} else if (signal <= -120){
			signalView.setImageResource(R.drawable.tag_signal_0);
		} else {
			signal = (-45 - signal) / 15;
			switch (signal) {
			case 0:
				signalView.setImageResource(R.drawable.tag_signal_5);
				break;
			case 1:
				signalView.setImageResource(R.drawable.tag_signal_4);
				break;
			case 2:
				signalView.setImageResource(R.drawable.tag_signal_3);
				break;
			case 3:
				signalView.setImageResource(R.drawable.tag_signal_2);
				break;
			case 4:
				signalView.setImageResource(R.drawable.tag_signal_1);
				break;
			}
		}
	}
	
	public void setSoundIcon(double sound){
		if (sound == 0){
			soundView.setImageResource(R.drawable.option_sound_volume_0);
		} else if (sound == 0.25){
			soundView.setImageResource(R.drawable.option_sound_volume_1);
		} else if (sound == 0.5){
			soundView.setImageResource(R.drawable.option_sound_volume_2);
		} else if (sound == 1){
			soundView.setImageResource(R.drawable.option_sound_volume_3);
		}
	}
	
	public void setVibrationIcon(boolean vibration){
		if (vibration){
			vibrationView.setImageResource(R.drawable.option_vibration_on);
		} else {
			vibrationView.setImageResource(R.drawable.option_vibration_off);
		}
	}
	
	/**
	 * State 0 unchecks the switch; 1 checks it with the tag_power background; 2 and 3 check it
	 * with tag_power2. Any other value changes nothing.
	 */
	final void setPowerState(int state){
		switch (state) {
		case 0:
    		powerSwitch.setBackground(getResources().getDrawable(R.drawable.tag_power));
    		powerSwitch.setChecked(false);
    		break;
		case 1:
			powerSwitch.setBackground(getResources().getDrawable(R.drawable.tag_power));
			powerSwitch.setChecked(true);
			break;
		case 2:
			powerSwitch.setBackground(getResources().getDrawable(R.drawable.tag_power2));
			powerSwitch.setChecked(true);
			break;
		case 3:
			powerSwitch.setBackground(getResources().getDrawable(R.drawable.tag_power2));
			powerSwitch.setChecked(true);
			break;
		}
	}
	
	/**
	 * Listens for status updates and for replies to requestTagStart. Registration errors are
	 * swallowed.
	 */
	private void registerStatusReceiver(){
		if (receiver == null) {
			try {
				IntentFilter filter = new IntentFilter(
						"UPDATE_TAG_STATUS");
				filter.addAction("REPLY_TAG_START");
				receiver = new TagStatusReceiver(this);
				registerReceiver(receiver, filter);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * The service's answer arrives as REPLY_TAG_START, one of the actions the status receiver
	 * listens for.
	 */
	final void requestTagStart(int tagId){
		Intent intent = new Intent("REQUEST_TAG_START");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		sendBroadcast(intent);
	}

	final void requestTagStatus(int tagId){
		Intent intent = new Intent("REQUEST_TAG_STATUS");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		sendBroadcast(intent);
	}

	private void requestTagStop(int tagId){
		Intent intent = new Intent("REQUEST_TAG_STOP");
		intent.setPackage(getPackageName());
		intent.putExtra("TAG_ID", tagId);
		sendBroadcast(intent);
	}
	
	/**
	 * Scales into the 630 box, shows the result, and overwrites the tag's private PNG that
	 * updateUi reads.
	 */
	public void savePicture(Bitmap bm) {
		bm = scaleBitmap(bm, maxHeight, maxWidth);
		pictureView.setImageBitmap(bm);
		String fileName = "pic_tag" + tagId + ".png";
		try {
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The empty output file is created first and passed as the "output" extra; request 4 then
	 * reads it back. startActivityForResult throws ActivityNotFoundException right away when
	 * nothing handles the action, and both callers catch it.
	 */
	public void cropPicture(Uri picUri)
	{
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(picUri,  "image/*");
		cropIntent.putExtra("crop",  "true");
		File photo = new File(Environment.getExternalStorageDirectory(), "/img_temp2.png");

		try 
		{	
			photo.createNewFile();
		} catch (IOException e) {
			Log.e("TagActivity", e.getMessage());
		}
		cropIntent.putExtra("output", Uri.fromFile(photo));

		startActivityForResult(cropIntent, 4);
	}

	final void showTagNotFound() {
		Toast.makeText(this, R.string.tag_not_found, 
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Both service helpers check isServiceRunning first, so they only act on a change of state.
	 */
	private void stopTagService() {
		if (isServiceRunning()){
			Intent intent = new Intent(this, BLE4TagService.class);
			stopService(intent);
		}
	}

	final void startTagService() {
		if (!isServiceRunning()){
			Intent intent = new Intent(this, BLE4TagService.class);
			startService(intent);
		}
	}

	/**
	 * Scans every running service and matches the fully qualified class name given as a string.
	 */
	final boolean isServiceRunning(){
		ActivityManager manager = (ActivityManager) 
				getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : 
	    	manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("edu.zendera.ble4tag.BLE4TagService".equals(
	        		service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Marks this tag as off, then counts tags 1 to 4 whose event is 0. When all four are off, the
	 * whole service stops and the indicators clear. Otherwise only this tag is asked to stop: with
	 * tags 1 and 3 on, stopping 3 gives a count of 3, so a stop request is sent.
	 */
	final void stopTag() {
		tagStore.setEvent(tagId, 0);
		int count = 0;
		for (int i = 1; i <= 4; i++){
			if (tagStore.getEvent(i) == 0){
				count++;
			}
		}
		if (count == 4){
			stopTagService();
			setSignalLevel(0);
			setBatteryLevel(-1);
		} else {
			requestTagStop(tagId);
		}
		powerSwitch.setChecked(false);
	}
	
	/**
	 * Resetting to null lets the next onResume register again.
	 */
	private void unregisterStatusReceiver(){
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// The receiver is registered before updateUi so it can catch the reply to
		// requestTagStatus.
		registerStatusReceiver();
		updateUi();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tagId = getIntent().getIntExtra("id", 0);
		tagStore = new TagStore(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Switches the screen to the new tag id; onResume follows and refreshes it again.
		tagId = getIntent().getIntExtra("id", 0);
		updateUi();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The layout is inflated again on every start, so views and listeners are rebound each
		// time, and onResume fills them in.
		setContentView(R.layout.tag);
		setupActionBar();
		bindViews();
		bindListeners();
	}
	
	@Override
	public synchronized void onStop() {
		super.onStop();
		// Status broadcasts are not received while the activity is stopped.
		unregisterStatusReceiver();
	}
}
