/*
 * Runs as a sticky foreground service that watches up to four tags, keeping their live state in
 * parallel arrays where slot i (0 to 3) belongs to tag id i+1, the id used by TagStore, broadcasts
 * and notifications. onCreate loads each tag's settings from TagStore, builds one GATT callback,
 * poll task and start-timeout task per slot, registers a receiver for the command actions and
 * enters the foreground. Tag status drives the alarm: while any tag is in status 2 or 3,
 * updateAlarmVolume and updateVibration keep sound and vibration on, so they must be called again
 * after tagStatuses changes. onDestroy cancels the posted tasks, closes open GATT connections and
 * broadcasts a zeroed status for every tag.
 */
package edu.zendera.ble4tag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class BLE4TagService extends Service
{    
	/**
	 * Built when the service is created, so it runs on the main thread; onDestroy removes the poll
	 * and start-timeout tasks from this handler, so they are only cancelled if they were posted
	 * here.
	 */
	Handler handler = new Handler();

	/**
	 * Slot i holds tag id i+1; entries start null, and onDestroy closes only the non-null gatts.
	 */
	BluetoothDevice[] devices;
	BluetoothGatt[] gatts;
	BluetoothGattCallback[] gattCallbacks;
	
	/**
	 * Live readings per slot, all reset to 0 by initTagState.
	 */
	int[] signalStrengths;
	int[] batteryLevels;
	int[] secondsSinceReply;
	int[] tagStatuses;
	/**
	 * Treated as a fraction of the music stream's maximum volume; 0 means that tag never sounds
	 * the alarm.
	 */
	double[] volumes;
	boolean[] vibrationEnabled;
	int[] sampleRates;
	int[] distances;
	TagStore tagStore;

	Runnable[] pollTasks;
	Runnable[] startTimeoutTasks;

	/**
	 * Looping alarm that is paused, not stopped, when no tag needs it, so start() can resume it
	 * later.
	 */
	private MediaPlayer alarmPlayer;
	/**
	 * Non-null only while the vibration pattern runs; updateVibration uses null as the "not
	 * vibrating" flag.
	 */
	Vibrator vibrator;
	
	private TagCommandReceiver tagReceiver;

	// status 2: out of range, status 3: lost
	void showTagNotification(int id, int status)
	{
		// Any status other than 2 or 3 leaves notify false, so nothing is shown.
		String notificationText = "";
		boolean notify = false;
		
		switch (status)
		{
			case 2:
			{
				// The stored out-of-range flag suppresses repeat notifications for the same tag
				// while it stays set; a lost event (case 3) always notifies.
				if (tagStore.isOutOfRange(id) == false)
				{
					notify = true;
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					String timeText = dateFormat.format(calendar.getTime());
					// The timestamp is local time to the minute, and it is also stored so a later
					// lost notification can repeat it.
					notificationText = getString(R.string.service_out_of_range) + " ("+timeText+")";
					
					tagStore.setOutOfRange(id, true);
					tagStore.setOutOfRangeTime(id, timeText);
				}
				break;
			}
			case 3:
			{
				notify = true;
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				String timeText = dateFormat.format(calendar.getTime());
				notificationText = getString(R.string.service_lost) + " ("+timeText+")";
				// If the tag went out of range earlier, the lost message adds a second line with
				// that earlier time.
				if (tagStore.isOutOfRange(id))
				{
					notificationText+="\n"+getString(R.string.service_out_of_range)+" ("+tagStore.getOutOfRangeTime(id)+")";
				}
				tagStore.setLost(id, true);
				tagStore.setLostTime(id, timeText);
				break;
			}
		}
		if (notify)
		{
			Bitmap pictureBitmap = null;
			
			// A missing file throws FileNotFoundException, an IOException, so the finally block
			// below still supplies a default picture.
			try 
			{
				FileInputStream fis = openFileInput("pic_tag"+id+".png");
				if (fis != null)
				{
					// An empty saved file is skipped, leaving pictureBitmap null so the default
					// picture is used.
					if (fis.available() > 0)
					{
						pictureBitmap = BitmapFactory.decodeStream(fis);
					}
					fis.close();
				} 
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace();  
			}
			finally
			{
				// Built-in pictures exist only for ids 1 to 4.
				if (pictureBitmap == null)
				{
					switch (id)
					{
					case 1:
						pictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_1);
						break;
					case 2:
						pictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_2);
						break;
					case 3:
						pictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_3);
						break;
					case 4:
						pictureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_picture_4);
						break;
					}
				}
			}
			
	        Intent notificationIntent = new Intent(this, TagActivity.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
	        notificationIntent.putExtra("id", id);
	        // Using id as the request code gives each tag its own PendingIntent, and
	        // FLAG_CANCEL_CURRENT replaces an older one so the "id" extra is current.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);	        
	        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
	        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
	        
     		// Shrinks the picture to the system's large-icon size, keeping its aspect ratio.
     		Bitmap largeBitmap = scaleBitmap(pictureBitmap, width, height);
	        Notification.Builder notificationBuilder = new Notification.Builder(this)
	        .setSmallIcon(R.drawable.ic_title_actionbar)
	        .setLargeIcon(largeBitmap)
	        .setContentTitle(tagStore.getName(id))
	        .setContentText(notificationText)
	        .setLights(Color.BLUE, 100, 100)
	        .setPriority(1)
	        .setStyle(new Notification.BigTextStyle().bigText(notificationText))
	        .setContentIntent(contentIntent)
	        .setAutoCancel(false);
	        
	        if (status == 2)
	        {
		        notificationBuilder.setTicker(getString(R.string.service_out_of_range));
	        }
	        else
	        {
		        notificationBuilder.setTicker(getString(R.string.service_lost));
	        }

	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // The tag id is the notification id, so a new alert for a tag replaces its previous
	        // one; the foreground notice uses 123 and cannot collide.
	        notificationManager.notify(id, notificationBuilder.build()); 
		}
	}
	/**
	 * onDestroy sends status 0 with signal and battery 0 for every tag through this method.
	 */
	final void broadcastTagStatus(int id, int rssi, int battery, int status)
	{
		Intent intent = new Intent("UPDATE_TAG_STATUS");
		intent.putExtra("TAG_ID", id);
		intent.putExtra("TAG_SIGNAL", rssi);
		intent.putExtra("TAG_BATTERY", battery);
		intent.putExtra("TAG_STATUS", status);
		sendBroadcast(intent);
	}
	void broadcastStartReply(int id, Boolean success)
	{
		Intent intent = new Intent("REPLY_TAG_START");
		intent.putExtra("TAG_ID", id);
		intent.putExtra("TAG_START", success);
		sendBroadcast(intent);
	}
	
	/**
	 * Standard Bluetooth SIG Battery Service (0x180F) and Battery Level characteristic (0x2A19),
	 * written in full 128-bit base-UUID form.
	 */
	static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private void initGatts()
	{
		devices = new BluetoothDevice[4];
		gatts = new BluetoothGatt[4];
		gattCallbacks = new BluetoothGattCallback[4];
		
		for (int i = 0; i < 4; ++i)
		{
			devices[i] = null;
			gatts[i] = null;
			gattCallbacks[i] = null;
		}
	}
	/**
	 * tagStore must already exist, because each slot copies the saved sound, vibration, sample
	 * rate and distance settings of tag i+1.
	 */
	private void initTagState()
	{
		signalStrengths = new int[4];
		batteryLevels = new int[4];
		secondsSinceReply = new int[4];
		tagStatuses = new int[4];
		volumes = new double[4];
		vibrationEnabled = new boolean[4];
		sampleRates = new int[4];
		distances = new int[4];
		
		pollTasks = new Runnable[4];
		startTimeoutTasks = new Runnable[4];
		
		for (int i = 0; i < 4; ++i)
		{
			int id = i+1;
			signalStrengths[i] = 0;
			batteryLevels[i] = 0;
			secondsSinceReply[i] = 0;
			tagStatuses[i] = 0;
			volumes[i] = tagStore.getSound(id);
			vibrationEnabled[i] = tagStore.getVibration(id);
			sampleRates[i] = tagStore.getSampleRate(id);
			distances[i] = tagStore.getDistance(id);
		}
	}
	private void startForegroundNotice()
	{
        Intent notificationIntent = new Intent(this, BLE4TagActivity.class);  
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
        Notification notice = new Notification.Builder(getBaseContext())
	        .setContentTitle(getText(R.string.app_name))  
	        .setContentText(getText(R.string.service_running)) 
	        .setSmallIcon(R.drawable.ic_title_actionbar) 
	        .setContentIntent(pendingIntent).build();  
        
        // startForeground keeps the service in the foreground with this ongoing notice, id 123.
        startForeground(123, notice); 
	}
	private void initGattCallbacks()
	{
		for (int i = 0; i < 4; ++i)
		{
			// Each callback receives the slot index i, not the tag id.
			gattCallbacks[i] = new TagGattCallback(this, i);
		}		
	}
	private void registerTagReceiver()
	{
		try
		{
			IntentFilter filter = new IntentFilter("REQUEST_TAG_STATUS");
			filter.addAction("REQUEST_TAG_START");
			filter.addAction("REQUEST_TAG_STOP");
			filter.addAction("SET_TAG_SOUND");
			filter.addAction("SET_TAG_VIBRATION");
			filter.addAction("SET_TAG_SAMPLE_RATE");
			filter.addAction("SET_TAG_DISTANCE");
			tagReceiver = new TagCommandReceiver(this);
			registerReceiver(tagReceiver, filter);
		}
		catch (Exception e)
		{
			
		}
	}
	private void unregisterTagReceiver()
	{
		unregisterReceiver(tagReceiver);
	}
	/**
	 * Picks the loudest volume among tags in status 2 or 3; for example, volumes 0.5 and 0.8 with
	 * a stream maximum of 15 set the stream to (int)(0.8*15) = 12. The result sets the system
	 * music stream volume, so it also affects other audio on that stream.
	 */
	final void updateAlarmVolume()
	{
		double newVolume = 0;
		for (int i = 0; i < 4; ++i)
		{
			if ((tagStatuses[i] == 3) || (tagStatuses[i] == 2))
			{
				if (volumes[i] > newVolume)
				{
					newVolume = volumes[i];
				}
			}
		}
		// Only a volume of exactly 0, meaning no alarming tag has a non-zero volume, pauses the
		// alarm.
		if (newVolume == 0)
		{
			if (alarmPlayer.isPlaying())
			{
				alarmPlayer.pause();
			}
		}
		else
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (newVolume*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			
			if (alarmPlayer.isPlaying() == false)
			{
				alarmPlayer.start();
			}
		}
	}
	/**
	 * Alternating off and on durations in milliseconds, starting with a 0 ms wait;
	 * vibrate(pattern, 0) repeats it from index 0 until cancel().
	 */
	private final static long[] vibratePattern = new long[]{0, 200, 200, 200, 500, 500, 200, 200};
	final void updateVibration()
	{
		boolean requestVibration = false;
		for (int i = 0; i < 4; ++i)
		{
			if (((tagStatuses[i] == 3) || (tagStatuses[i] == 2)) && vibrationEnabled[i])
			{
				requestVibration = true;
			}
		}
		if (requestVibration)
		{
			// The null check starts the pattern once and does not restart it on later calls while
			// vibration is still wanted.
			if (vibrator == null)
			{
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(vibratePattern, 0);
			}
		}
		else
		{
			if (vibrator != null)
			{
				vibrator.cancel();
				vibrator = null;
			}
		}
	}
		
	/**
	 * Uses the smaller of the two ratios so both sides fit; for example, a 200x100 picture fitted
	 * into 64x64 gives scaleX 0.32 and scaleY 0.64, so the ratio is 0.32 and the result is 64x32.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int maxHeight, int maxWidth) 
	{
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		
		float scaleX = (float)maxWidth / originalWidth;
		float scaleY = (float)maxHeight / originalHeight;
		float scaleRatio = scaleX < scaleY ? scaleX : scaleY;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);
		   
		return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, false);
	}
	/**
	 * Needs the task arrays that initTagState allocates.
	 */
	public void initTasks()
	{
		for (int i = 0; i < 4; ++i)
		{
			pollTasks[i] = new TagTimeoutTask(this, i);
			startTimeoutTasks[i] = new TagDisconnectTask(this, i);
		}
	}
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e("BLE4TagService", "================ onCreate =================");
		tagStore = new TagStore(this);		
		alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
		alarmPlayer.setLooping(true);
		vibrator = null;
		
		// Order matters: the arrays must be allocated (initGatts, initTagState) before
		// initGattCallbacks and initTasks fill them.
		initGatts();
		initTagState();
		initGattCallbacks();
		initTasks();
		registerTagReceiver();
		startForegroundNotice();
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) 
	{
		Log.e("BLE4TagService", "================ onStartCommand =================");
		// START_STICKY asks the system to recreate the service after it is killed; any later start
		// request is only logged.
		return START_STICKY;
	}
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		Log.e("BLE4TagService", "================ onDestroy =================");

		for (int taskId = 0; taskId < 4; ++taskId)
		{
			handler.removeCallbacks(pollTasks[taskId]);
			handler.removeCallbacks(startTimeoutTasks[taskId]);
		}
		
		for (int i = 0; i < 4; ++i)
		{
			if (gatts[i] != null)
			{
				gatts[i].close();
			}
		}
		alarmPlayer.stop();
		alarmPlayer.release();
		if (vibrator != null)
		{
			vibrator.cancel();
		}
		// Store and broadcast use tag ids 1 to 4, unlike the 0-based slot loops above.
		for (int i = 1; i <= 4; ++i)
		{
			tagStore.setEvent(i, 0);
			broadcastTagStatus(i, 0, 0, 0);
		}
		unregisterTagReceiver();
				
		stopForeground(true);
	}
}
