/*
 * Tests the main screen of BLE4TagActivity: the four tag slots drawn from saved data, the start-up
 * checks for Bluetooth and BLE support, the first-run notice, the trial-period dialog, opening a
 * tag, icons driven by status broadcasts, and the menu. Each test builds a fresh activity, finds
 * dialogs by their title through TestHost.dialog, and idles the main looper after a button click
 * so the posted work has run before it asserts. Settings written by one start, such as the notice
 * flag and the language, are read back through AppDao or a second start.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen: slots, notice, trial period, opening a tag, live status and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Before
	public void setUp()
	{
		// Every test begins from phoneWithBle; single tests then switch a feature off.
		TestHost.phoneWithBle();
	}

	private BLE4TagActivity start()
	{
		return Robolectric.buildActivity(BLE4TagActivity.class).setup().get();
	}

	/**
	 * Reads the bitmap a slot's image view shows; the casts fail if the view holds another kind of
	 * drawable.
	 */
	private static Bitmap picture(BLE4TagActivity activity, int viewId)
	{
		return ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
	}

	@Test
	public void showsEnabledTagsWithNamesAndPictures() throws Exception
	{
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		TestHost.addTag(3, "Bag", "00:11:22:33:44:03");
		// Only slot 1 gets a saved picture, a 10×20 PNG named after its slot number.
		FileOutputStream out = TestHost.context().openFileOutput("pic_tag1.png", 0);
		Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		BLE4TagActivity activity = start();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.tag1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tag2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tag3).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tag4).getVisibility());
		assertEquals("Keys", ((TextView) activity.findViewById(R.id.txt_name1)).getText().toString());
		assertEquals("Bag", ((TextView) activity.findViewById(R.id.txt_name3)).getText().toString());
		// Slot 1 shows its own file at width 10; slot 3 has no file and shows a 128-pixel-wide
		// picture.
		assertEquals(10, picture(activity, R.id.img_picture1).getWidth());
		assertEquals(128, picture(activity, R.id.img_picture3).getWidth());
		assertTrue(activity.findViewById(R.id.ibtn_tag_add).isEnabled());
		assertTrue(activity.findViewById(R.id.ibtn_tag_remove).isEnabled());
	}

	@Test
	public void withoutBluetoothOrBleToastsAndCloses()
	{
		shadowOf(TestHost.context().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
		// Only create() runs, since the activity finishes during creation.
		BLE4TagActivity activity = Robolectric.buildActivity(BLE4TagActivity.class).create().get();
		assertEquals(activity.getString(R.string.main_ble_not_support), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// BLE stays off here too; with Bluetooth also unsupported, the latest toast is the
		// Bluetooth message.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Robolectric.buildActivity(BLE4TagActivity.class).create().get();
		assertEquals(activity.getString(R.string.main_bt_not_support), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noticeAgreeIsStoredAndDisagreeCloses()
	{
		BLE4TagActivity activity = start();
		AlertDialog notice = TestHost.dialog(R.string.menu_notice_title);
		// Agreeing stores the first-run flag as false and keeps the screen open; the next start
		// then shows no notice.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new AppDao(TestHost.context()).isFirst());
		assertFalse(activity.isFinishing());

		activity = start();
		assertNull(TestHost.dialog(R.string.menu_notice_title));

		// Setting the flag back brings the notice back, and disagreeing closes the screen.
		new AppDao(TestHost.context()).setFirst(true);
		activity = start();
		TestHost.dialog(R.string.menu_notice_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expiredTrialShowsDialogAndLeaveStopsAndCloses()
	{
		// The trial dialog appears at start; its positive button stops the running service and
		// closes the screen.
		TestHost.serviceRunning(true);
		BLE4TagActivity activity = start();
		AlertDialog expiry = TestHost.dialog(R.string.main_expiry);
		assertEquals("From 2014-01-01 to 2018-01-01", shadowOf(expiry).getMessage().toString());

		expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(BLE4TagService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		activity = start();
		// Cancelling the dialog instead of pressing a button closes the screen as well.
		TestHost.dialog(R.string.main_expiry).cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingSlotOpensThatTag()
	{
		TestHost.addTag(2, "Wallet", "00:11:22:33:44:02");
		BLE4TagActivity activity = start();
		TestHost.click(activity, R.id.tag2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());
		// The slot number goes to TagActivity as the "id" extra.
		assertEquals(2, intent.getIntExtra("id", 0));
	}

	@Test
	public void statusBroadcastUpdatesSlotIcons()
	{
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		ActivityController<BLE4TagActivity> controller = Robolectric.buildActivity(BLE4TagActivity.class).setup();
		BLE4TagActivity activity = controller.get();
		// Status 1 with signal -70 and battery 45 gives the on icon, signal step 4 and battery
		// step 3.
		TestHost.sendStatus(1, 1, -70, 45);
		assertEquals(R.drawable.tag_status_on, TestHost.iconOf(activity, R.id.img_status1));
		assertEquals(R.drawable.tag_signal_4, TestHost.iconOf(activity, R.id.img_signal1));
		assertEquals(R.drawable.tag_battery_3, TestHost.iconOf(activity, R.id.img_battery1));

		// Status 3 ignores the sent signal and battery: MainStatusReceiver passes -120 and 0,
		// which give signal step 0 and battery step 0.
		TestHost.sendStatus(1, 3, -70, 45);
		assertEquals(R.drawable.tag_status_alert, TestHost.iconOf(activity, R.id.img_status1));
		assertEquals(R.drawable.tag_signal_0, TestHost.iconOf(activity, R.id.img_signal1));
		assertEquals(R.drawable.tag_battery_0, TestHost.iconOf(activity, R.id.img_battery1));

		// Paused under a screen on top and resumed without a stop, it still follows the status.
		controller.pause().resume();
		// Status 0 clears both icons to no resource.
		TestHost.sendStatus(1, 0, -70, 45);
		assertEquals(0, TestHost.iconOf(activity, R.id.img_status1));
		assertEquals(0, TestHost.iconOf(activity, R.id.img_signal1));
	}

	@Test
	public void signalAndBatteryIconSteps()
	{
		BLE4TagActivity activity = start();
		// Boundaries: -59 is still step 5 and -60 drops to 4; -119 is the lowest that keeps step
		// 1, and -120 gives 0.
		int[][] signals = {{-45, R.drawable.tag_signal_5}, {-59, R.drawable.tag_signal_5}, {-60, R.drawable.tag_signal_4},
				{-119, R.drawable.tag_signal_1}, {-120, R.drawable.tag_signal_0}};
		for (int[] step : signals)
		{
			activity.updateSignalIcon(2, step[0]);
			assertEquals("rssi " + step[0], step[1], TestHost.iconOf(activity, R.id.img_signal2));
		}
		// Battery 1 already shows step 1, 20 shows step 2, and 99 and 100 both show the top step.
		int[][] levels = {{1, R.drawable.tag_battery_1}, {20, R.drawable.tag_battery_2}, {99, R.drawable.tag_battery_5},
				{100, R.drawable.tag_battery_5}, {0, R.drawable.tag_battery_0}};
		for (int[] step : levels)
		{
			activity.updateBatteryIcon(2, step[0]);
			assertEquals("battery " + step[0], step[1], TestHost.iconOf(activity, R.id.img_battery2));
		}
		// -1, the value MainStatusReceiver sends for status 0, clears the icon.
		activity.updateBatteryIcon(2, -1);
		assertEquals(0, TestHost.iconOf(activity, R.id.img_battery2));
	}

	@Test
	public void languageIsStoredAndScreenRedrawn()
	{
		BLE4TagActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_language);
		AlertDialog dialog = TestHost.dialog(R.string.menu_language_title);
		// The language dialog first checks item 0; picking item 1 and confirming stores "zh_CN"
		// and redraws the custom action bar title in that language.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("zh_CN", new AppDao(TestHost.context()).getLanguage());
		TextView title = (TextView) activity.getActionBar().getCustomView();
		assertEquals("BLE4Tag 防丢器", title.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_language);
		// Reopening checks the stored choice.
		assertEquals(1, TestHost.dialog(R.string.menu_language_title).getListView().getCheckedItemPosition());
	}

	@Test
	public void menuDialogsAndMap()
	{
		BLE4TagActivity activity = start();
		// The trial period item shows the same range message as the start-up trial dialog; notice
		// and about open their dialogs, and map starts MapActivity.
		shadowOf(activity).clickMenuItem(R.id.menu_trial_period);
		assertEquals("From 2014-01-01 to 2018-01-01",
				shadowOf(TestHost.dialog(R.string.menu_trial_period_title)).getMessage().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_notice);
		assertNotNull(TestHost.dialog(R.string.menu_notice_title));
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertNotNull(TestHost.dialog(R.string.menu_about_title));
		shadowOf(activity).clickMenuItem(R.id.menu_map);
		assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
