/*
 * Tests adding a tag through the device list and removing one through the selection dialog,
 * checking both what TagStore holds and what the main screen shows. Each test starts from
 * TestHost.phoneWithBle() and builds a fresh BLE4TagActivity with start(). The store field reads
 * the same saved slots the activity writes, so its asserts see the activity's results. Adding runs
 * from the add button, to DeviceListActivity started for a result, to scan callbacks that fill its
 * list, to a row click that returns a name and address, and back to the main screen through
 * receiveResult. The removal tests drive the dialog through removeChoosing.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Adding a tag through the device list, and removing one. */
@RunWith(RobolectricTestRunner.class)
public class AddRemoveTagTest
{
	/**
	 * Second handle on the saved slots: it seeds state such as sound and event, and reads back
	 * what the activity saved.
	 */
	private TagStore store;

	@Before
	public void setUp()
	{
		TestHost.phoneWithBle();
		store = new TagStore(TestHost.context());
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views and buttons exist
	 * before any click.
	 */
	private static BLE4TagActivity start()
	{
		return Robolectric.buildActivity(BLE4TagActivity.class).setup().get();
	}

	/**
	 * Returns the adapter's remote device for the address with its shadow name set; a null name
	 * stands for a device that advertises none.
	 */
	private static BluetoothDevice tag(String address, String name)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void addPicksScannedDeviceIntoFirstFreeSlot()
	{
		BLE4TagActivity main = start();
		// With no tags stored, remove starts disabled.
		assertFalse(main.findViewById(R.id.ibtn_tag_remove).isEnabled());
		TestHost.click(main, R.id.ibtn_tag_add);
		// The add button must open DeviceListActivity for a result with request code 1; this same
		// intent is reused below to deliver each result.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		// Takes the LE scan callback that the list screen registered on creation, so scan results
		// can be fed in by hand.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(tag("00:11:22:33:44:0A", "Tag A"), -60, new byte[0]);
		scan.onLeScan(tag("00:11:22:33:44:0B", "Tag B"), -70, new byte[0]);
		// The first device is seen again with a weaker signal and must not add a row. Two distinct
		// devices give a count of 2, and Tag B at index 1 shows that rows keep the order in which
		// devices were first seen.
		scan.onLeScan(tag("00:11:22:33:44:0A", "Tag A"), -80, new byte[0]);
		// Lets the posted list updates run before the rows are counted.
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) list.findViewById(R.id.new_devices);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Tag B", rows.getAdapter().getItem(1));
		// A device that advertises no name is listed, and picked, by its address.
		scan.onLeScan(tag("00:11:22:33:44:0C", null), -75, new byte[0]);
		ShadowLooper.idleMainLooper();
		assertEquals("00:11:22:33:44:0C", rows.getAdapter().getItem(2));

		// Row 1 is Tag B: the click finishes the list with RESULT_OK and that device's address in
		// EXTRA_DEVICE_ADDRESS.
		shadowOf(rows).performItemClick(1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent picked = shadowOf(list).getResultIntent();
		assertEquals("00:11:22:33:44:0B", picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// In an empty store slot 1 is the first free one; the picked name fills both the display
		// name and the BLE name, and remove becomes enabled.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertTrue(store.isEnable(1));
		assertEquals("Tag B", store.getName(1));
		assertEquals("Tag B", store.getBleName(1));
		assertEquals("00:11:22:33:44:0B", store.getBleAddress(1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tag1).getVisibility());
		assertEquals("Tag B", ((TextView) main.findViewById(R.id.txt_name1)).getText().toString());
		assertTrue(main.findViewById(R.id.ibtn_tag_remove).isEnabled());

		// The same device delivered again is refused with a toast and is not placed in slot 2.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertEquals(main.getString(R.string.main_tag_already_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isEnable(2));
		// A cancelled pick with no data only toasts that no device was selected.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.main_no_device_selected), ShadowToast.getTextOfLatestToast());

		// Row 2 is the nameless device: its name extra carries the address in place of a name.
		shadowOf(rows).performItemClick(2);
		assertEquals("00:11:22:33:44:0C", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
	}

	@Test
	public void fourthTagFillsTheGapAndDisablesAdd()
	{
		// Slots 1, 2 and 4 are taken, so the new pick must land in the gap at slot 3, not after
		// slot 4; with all four full, add is disabled.
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		TestHost.addTag(2, "Wallet", "00:11:22:33:44:02");
		TestHost.addTag(4, "Bag", "00:11:22:33:44:04");
		BLE4TagActivity main = start();
		TestHost.click(main, R.id.ibtn_tag_add);
		Intent picked = new Intent()
				.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "Coat")
				.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:03");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("00:11:22:33:44:03", store.getBleAddress(3));
		assertFalse(main.findViewById(R.id.ibtn_tag_add).isEnabled());
	}

	@Test
	public void addWithBluetoothOffAsksToEnableIt()
	{
		// With Bluetooth off, the add button asks the system to enable Bluetooth through
		// ACTION_REQUEST_ENABLE.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		BLE4TagActivity main = start();
		TestHost.click(main, R.id.ibtn_tag_add);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void scanWithoutDevicesSaysNoneFoundThenScanAgainOrCancel()
	{
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		View scanButton = list.findViewById(R.id.btn_scan);
		// The scan button stays disabled while the first scan runs; after 3 s of looper time the
		// scan has ended, leaving one placeholder row with the none-found text, the button enabled
		// again and the select-device title.
		assertFalse(scanButton.isEnabled());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		ListView rows = (ListView) list.findViewById(R.id.new_devices);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(list.getString(R.string.device_none_found), rows.getAdapter().getItem(0));
		assertTrue(scanButton.isEnabled());
		assertEquals(list.getString(R.string.device_select_device), list.getTitle().toString());

		// Clicking the placeholder cancels; no device is returned.
		shadowOf(rows).performItemClick(0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		// A fresh list whose first scan has run out: pressing scan clears the rows, disables the
		// button and retitles the screen as scanning.
		list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		list.findViewById(R.id.btn_scan).performClick();
		assertEquals(0, ((ListView) list.findViewById(R.id.new_devices)).getAdapter().getCount());
		assertFalse(list.findViewById(R.id.btn_scan).isEnabled());
		assertEquals(list.getString(R.string.device_scanning), list.getTitle().toString());
		list.findViewById(R.id.btn_cancel).performClick();
		assertTrue(list.isFinishing());
	}

	/**
	 * Opens the remove dialog, selects the given row and confirms; idling runs the work the
	 * confirm posts before the caller asserts. Rows follow the dialog's item order, not slot
	 * numbers.
	 */
	private static void removeChoosing(BLE4TagActivity main, int row)
	{
		TestHost.click(main, R.id.ibtn_tag_remove);
		AlertDialog dialog = TestHost.dialog(R.string.main_select_tag);
		shadowOf(dialog).clickOnItem(row);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void removeResetsChosenTagAndDeletesPicture() throws Exception
	{
		// Slot 2 gets a non-default sound and a picture file, so the test can see removal put them
		// back to defaults: disabled, name "Tag 2", empty address, sound 0.5, picture deleted,
		// view hidden.
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		TestHost.addTag(2, "Wallet", "00:11:22:33:44:02");
		store.setSound(2, 1.0);
		// An empty file is enough; the test only checks that it is gone.
		TestHost.context().openFileOutput("pic_tag2.png", 0).close();
		BLE4TagActivity main = start();
		TestHost.click(main, R.id.ibtn_tag_remove);
		AlertDialog dialog = TestHost.dialog(R.string.main_select_tag);
		assertEquals("Wallet", String.valueOf(shadowOf(dialog).getItems()[1]));
		// This first opening only checks that the items list tag names in order; dismissing it
		// removes nothing.
		dialog.dismiss();

		removeChoosing(main, 1);
		assertFalse(store.isEnable(2));
		assertEquals("Tag 2", store.getName(2));
		assertEquals("", store.getBleAddress(2));
		assertEquals(0.5, store.getSound(2), 0);
		assertFalse(TestHost.context().getFileStreamPath("pic_tag2.png").exists());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tag2).getVisibility());
		// Slot 1 is untouched, and remove stays enabled because one tag remains.
		assertTrue(store.isEnable(1));
		assertTrue(main.findViewById(R.id.ibtn_tag_remove).isEnabled());
	}

	@Test
	public void switchedOnTagIsKept()
	{
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		// Event 1 marks the tag as started; removing it is refused with the launched toast and the
		// tag stays enabled.
		store.setEvent(1, 1);
		BLE4TagActivity main = start();
		removeChoosing(main, 0);
		assertTrue(store.isEnable(1));
		assertEquals(main.getString(R.string.main_tag_launched), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removingLastTagDisablesRemoveAndStopsService()
	{
		// The only tag sits in slot 3, so row 0 picks it; with the service marked running,
		// removing it disables remove and stops BLE4TagService.
		TestHost.addTag(3, "Bag", "00:11:22:33:44:03");
		TestHost.serviceRunning(true);
		BLE4TagActivity main = start();
		removeChoosing(main, 0);
		assertFalse(store.isEnable(3));
		assertFalse(main.findViewById(R.id.ibtn_tag_remove).isEnabled());
		assertEquals(BLE4TagService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
