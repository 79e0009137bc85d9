/*
 * Tests BLE4TagService for tag 1 through the Bluetooth shadows. setUp stores tag 1, gives its
 * device a battery characteristic at 45, captures the MediaPlayer the service creates as alarm,
 * and creates the service. Tests send broadcasts carrying TAG_ID 1 through send and request.
 * Results are read from the store's event value (1 after a start, 2 out of range, 3 lost, 0 after
 * stop or destroy), from UPDATE_TAG_STATUS broadcasts, and from notifications, alarm, volume and
 * vibrator. Advancing looper time drives the 2 s polling and the 10 s start timeout.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The monitoring service and its alerts; the test plays tag 1 through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
	private TagStore store;
	private BluetoothDevice device;
	/**
	 * Battery characteristic of the tag; tests can change its value to shape what a read returns.
	 */
	private BluetoothGattCharacteristic level;
	private MediaPlayer alarm;
	private ServiceController<BLE4TagService> controller;
	private BLE4TagService service;

	@Before
	public void setUp()
	{
		TestHost.phoneWithBle();
		store = TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		level = TestHost.tagWithBattery("00:11:22:33:44:01", 45);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
		// Records each MediaPlayer created from here on, so alarm ends up holding the service's
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm = player);
		// The service is only created; tags are started and stopped by the broadcasts below.
		controller = Robolectric.buildService(BLE4TagService.class).create();
		service = controller.get();
	}

	/**
	 * TAG_ID is always 1. Only Double and Boolean values are attached under the key, so a null
	 * value sends just the action and the id. Idling lets the service's receiver handle it before
	 * the call returns.
	 */
	private static void send(String action, String key, Object value)
	{
		Intent intent = new Intent(action);
		intent.putExtra("TAG_ID", 1);
		if (value instanceof Double)
		{
			intent.putExtra(key, (Double) value);
		}
		else if (value instanceof Boolean)
		{
			intent.putExtra(key, (Boolean) value);
		}
		TestHost.context().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private static void request(String action)
	{
		send(action, null, null);
	}

	private static int lastStatus()
	{
		// -1 when the last status broadcast has no TAG_STATUS extra.
		return TestHost.lastBroadcast("UPDATE_TAG_STATUS").getIntExtra("TAG_STATUS", -1);
	}

	private static Notification notification(int id)
	{
		return shadowOf((NotificationManager) TestHost.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static boolean vibrating()
	{
		return shadowOf((Vibrator) TestHost.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void connectsTagPollsItAndStops()
	{
		// The service runs in the foreground under notification id 123.
		assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
		// A start connects the tag, sets event 1, replies true, and reads battery 45 and signal
		// -50 into the service's arrays.
		request("REQUEST_TAG_START");
		BluetoothGatt gatt = service.gatts[0];
		assertEquals(1, store.getEvent(1));
		assertTrue(TestHost.lastBroadcast("REPLY_TAG_START").getBooleanExtra("TAG_START", false));
		assertEquals(45, service.batteryLevels[0]);
		assertEquals(-50, service.signalStrengths[0]);

		request("REQUEST_TAG_STATUS");
		Intent status = TestHost.lastBroadcast("UPDATE_TAG_STATUS");
		assertEquals(-50, status.getIntExtra("TAG_SIGNAL", 0));
		assertEquals(45, status.getIntExtra("TAG_BATTERY", 0));
		assertEquals(1, status.getIntExtra("TAG_STATUS", 0));

		// Connected in time: the 10 s start timeout does not fire.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(shadowOf(gatt).isClosed());
		assertTrue(TestHost.lastBroadcast("REPLY_TAG_START").getBooleanExtra("TAG_START", false));

		// Stop closes the link, clears its slot, sets event 0 and broadcasts status 0.
		request("REQUEST_TAG_STOP");
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(service.gatts[0]);
		assertEquals(0, store.getEvent(1));
		assertEquals(0, lastStatus());
	}

	@Test
	public void weakSignalAlertsWithNotificationAlarmAndVibration()
	{
		request("REQUEST_TAG_START");
		shadowOf(service.gatts[0]).setRssi(-90);
		// After one 2 s poll with signal -90, the tag becomes event and status 2 and is flagged
		// out of range.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, store.getEvent(1));
		assertEquals(2, lastStatus());
		assertTrue(store.isOutOfRange(1));

		Notification notice = notification(1);
		assertEquals("Keys", notice.extras.getString(Notification.EXTRA_TITLE));
		// The notification, id 1, has the tag name as title and the saved out-of-range time in its
		// text; tapping it opens TagActivity for id 1.
		assertEquals("Tag out of range (" + store.getOutOfRangeTime(1) + ")",
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(TagActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("id", 0));
		assertTrue(alarm.isPlaying());
		AudioManager audio = (AudioManager) TestHost.context().getSystemService(Context.AUDIO_SERVICE);
		// With the default sound the alarm plays at half the music stream's maximum, rounded down
		// by integer division.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(vibrating());

		// A strong signal at the next poll returns the tag to event 1 and stops both alarm and
		// vibration.
		shadowOf(service.gatts[0]).setRssi(-50);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, store.getEvent(1));
		assertFalse(alarm.isPlaying());
		assertFalse(vibrating());
	}

	@Test
	public void silentTagAlertsQuietlyUntilSettingsChange()
	{
		// Sound 0.0 and no vibration, set before the start: the alert still happens but stays
		// silent.
		send("SET_TAG_SOUND", "TAG_SOUND", 0.0);
		send("SET_TAG_VIBRATION", "TAG_VIBRATION", false);
		request("REQUEST_TAG_START");
		shadowOf(service.gatts[0]).setRssi(-90);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, store.getEvent(1));
		assertFalse(alarm.isPlaying());
		assertFalse(vibrating());

		// Changes made during an active alert take effect at once: sound 1.0 starts the alarm at
		// full volume, and enabling vibration starts the vibrator.
		send("SET_TAG_SOUND", "TAG_SOUND", 1.0);
		assertTrue(alarm.isPlaying());
		AudioManager audio = (AudioManager) TestHost.context().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		send("SET_TAG_VIBRATION", "TAG_VIBRATION", true);
		assertTrue(vibrating());
	}

	@Test
	public void noBatteryReplyForTooLongMeansLost()
	{
		request("REQUEST_TAG_START");
		BluetoothGatt gatt = service.gatts[0];
		// A failed read brings no value, so the level stays at 45.
		level.setValue((byte[]) null);
		// A read that fails brings no value; the level stays as it was.
		shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, level, BluetoothGatt.GATT_FAILURE);
		assertEquals(45, service.batteryLevels[0]);
		// Without a reply the tag is still event 1 after 2 s but lost by 3 s: event and status 3,
		// link closed, slot cleared, lost notification and alarm.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, store.getEvent(1));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, store.getEvent(1));
		assertEquals(3, lastStatus());
		assertTrue(store.isLost(1));
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(service.gatts[0]);
		assertEquals("Tag lost (" + store.getLostTime(1) + ")",
				notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(alarm.isPlaying());
	}

	@Test
	public void disconnectMeansLost()
	{
		request("REQUEST_TAG_START");
		// A disconnect with a success status counts as lost and clears the slot.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		ShadowLooper.idleMainLooper();
		assertEquals(3, store.getEvent(1));
		assertEquals(3, lastStatus());
		assertTrue(store.isLost(1));
		assertNull(service.gatts[0]);
		assertTrue(alarm.isPlaying());

		// A link that drops with an error status, as when it times out, is lost too.
		request("REQUEST_TAG_START");
		// After a fresh start the tag is connected again (event 1), so the second drop can be
		// checked on its own.
		assertEquals(1, store.getEvent(1));
		shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
		ShadowLooper.idleMainLooper();
		assertEquals(3, store.getEvent(1));
		assertNull(service.gatts[0]);
	}

	@Test
	public void noAnswerInTenSecondsFailsStart()
	{
		// The tag does not answer: its connection callbacks never reach the app.
		shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
		{
		}));
		request("REQUEST_TAG_START");
		// Nothing replies at 9 s; at 10 s a false reply is sent, the slot is cleared and the event
		// set back to 0.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertNull(TestHost.lastBroadcast("REPLY_TAG_START"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(TestHost.lastBroadcast("REPLY_TAG_START").getBooleanExtra("TAG_START", true));
		assertNull(service.gatts[0]);
		assertEquals(0, store.getEvent(1));

		// Stopped, or the service destroyed, before the tag answers: no failed start follows.
		Intent failed = TestHost.lastBroadcast("REPLY_TAG_START");
		request("REQUEST_TAG_START");
		request("REQUEST_TAG_STOP");
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertSame(failed, TestHost.lastBroadcast("REPLY_TAG_START"));
		request("REQUEST_TAG_START");
		controller.destroy();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertSame(failed, TestHost.lastBroadcast("REPLY_TAG_START"));
	}

	@Test
	public void destroyClosesTagsAndClearsEvents()
	{
		request("REQUEST_TAG_START");
		BluetoothGatt gatt = service.gatts[0];
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
		// Destroy resets the event of all four slots, not just the started one.
		for (int id = 1; id <= 4; id++)
		{
			assertEquals(0, store.getEvent(id));
		}
		assertEquals(0, lastStatus());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
