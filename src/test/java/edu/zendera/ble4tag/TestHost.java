package edu.zendera.ble4tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's set-up shared by the tests: a phone with Bluetooth LE, Bluetooth on, media info
 * for the alarm sound, and the list of running services that isServiceRunning reads.
 */
final class TestHost
{
	static Application context()
	{
		return RuntimeEnvironment.getApplication();
	}

	static void phoneWithBle()
	{
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Lists BLE4TagService among the running services, or none. */
	static void serviceRunning(boolean running)
	{
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services(running));
	}

	private static List<ActivityManager.RunningServiceInfo> services(boolean running)
	{
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running)
		{
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(context(), BLE4TagService.class);
			services.add(info);
		}
		return services;
	}

	/**
	 * Lists the service as running once the app has asked to start it, as Android would; the
	 * power switch waits on the main thread until then.
	 */
	static void serviceRunsOnceStarted()
	{
		onceStarted(null);
	}

	/**
	 * Stands for Android starting BLE4TagService, in the process that the manifest gives it, once
	 * the app has asked for it. In a process of its own the service is created while the power
	 * switch still waits on the main thread; in the app's own process its creation waits on the
	 * main thread until the click has returned. Either way it is listed as running once created
	 * or, in the app's process, at once.
	 */
	static void serviceStartsAsDeclared() throws PackageManager.NameNotFoundException
	{
		final ServiceController<BLE4TagService> controller = Robolectric.buildService(BLE4TagService.class);
		ServiceInfo info = context().getPackageManager().getServiceInfo(new ComponentName(context(), BLE4TagService.class), 0);
		if (context().getApplicationInfo().processName.equals(info.processName))
		{
			onceStarted(() -> new Handler(Looper.getMainLooper()).post(controller::create));
		}
		else
		{
			ReflectionHelpers.callInstanceMethod(controller, "attach");
			onceStarted(() -> controller.get().onCreate());
		}
	}

	/** Runs start, if any, then lists the service as running, once the app has asked to start it. */
	private static void onceStarted(final Runnable start)
	{
		final ShadowApplication application = shadowOf(context());
		final ShadowActivityManager activityManager = shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE));
		final List<ActivityManager.RunningServiceInfo> running = services(true);
		Thread starter = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while (application.peekNextStartedService() == null)
					{
						Thread.sleep(20);
					}
					if (start != null)
					{
						start.run();
					}
					activityManager.setServices(running);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		starter.setDaemon(true);
		starter.start();
	}

	/** A tag at this address with a battery service whose level reads this many percent. */
	static BluetoothGattCharacteristic tagWithBattery(String address, int percent)
	{
		final BluetoothGattService battery = new BluetoothGattService(BLE4TagService.batteryServiceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BLE4TagService.batteryLevelUuid,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] {(byte) percent});
		battery.addCharacteristic(level);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
				.setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(battery));
		return level;
	}

	/** The newest broadcast with this action that the app sent, or null. */
	static Intent lastBroadcast(String action)
	{
		Intent last = null;
		for (Intent intent : shadowOf(context()).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				last = intent;
			}
		}
		return last;
	}

	/** Taps the view with this id and lets the main thread handle what the tap posted. */
	static void click(Activity activity, int viewId)
	{
		activity.findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The drawable resource an image view shows, or 0 when it is cleared. */
	static int iconOf(Activity activity, int viewId)
	{
		Drawable icon = ((ImageView) activity.findViewById(viewId)).getDrawable();
		// A cleared icon is no drawable, or a bitmap drawable without a bitmap.
		if (icon == null || (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() == null))
		{
			return 0;
		}
		return shadowOf(icon).getCreatedFromResId();
	}

	/** Enables tag n with a name and an address, as adding it from the device list does. */
	static TagStore addTag(int n, String name, String address)
	{
		TagStore store = new TagStore(context());
		store.setName(n, name);
		store.setBleName(n, name);
		store.setBleAddress(n, address);
		store.setEnable(n, true);
		return store;
	}

	/** The shown alert dialog with this title, or null. */
	static AlertDialog dialog(int titleId)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& context().getString(titleId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
			{
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Broadcasts a tag's status as the service does, and delivers it. */
	static void sendStatus(int tag, int status, int signal, int battery)
	{
		Intent intent = new Intent("UPDATE_TAG_STATUS");
		intent.putExtra("TAG_ID", tag);
		intent.putExtra("TAG_STATUS", status);
		intent.putExtra("TAG_SIGNAL", signal);
		intent.putExtra("TAG_BATTERY", battery);
		context().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}
}
