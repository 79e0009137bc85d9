/*
 * Robolectric tests drive TagActivity for tag 2, opened by its "id" extra, and check what it
 * shows, what it writes to TagStore and what it sends to BLE4TagService. Broadcasts, seek bars and
 * picture results are fed in, and the main looper is idled so the activity handles them before the
 * asserts. Picture tests build real files in external storage, and a stub media provider maps
 * content URIs to those files. Power tests arrange through TestHost whether the service is listed
 * as running, because the switch reads that list.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tag screen: name, settings, picture, power switch, alert text and live status. */
@RunWith(RobolectricTestRunner.class)
public class TagScreenTest
{
	/**
	 * The TagStore that setUp gets back from TestHost.addTag; the tests read and preset the
	 * settings of tags 1 and 2 through it.
	 */
	private TagStore store;

	/**
	 * Every test starts on a phone with Bluetooth LE and Bluetooth on, with tag 2 enabled. The BLE
	 * name is then changed to "iTag 02", so the title (BLE name) and the editable name ("Wallet")
	 * can be told apart.
	 */
	@Before
	public void setUp()
	{
		TestHost.phoneWithBle();
		store = TestHost.addTag(2, "Wallet", "00:11:22:33:44:02");
		store.setBleName(2, "iTag 02");
	}

	/**
	 * Runs create, start, resume and visible for a TagActivity whose intent names tag id. The
	 * controller is returned so a test can later send it a new intent.
	 */
	private static ActivityController<TagActivity> controller(int id)
	{
		Intent intent = new Intent(TestHost.context(), TagActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(TagActivity.class, intent).setup();
	}

	private static TagActivity open(int id)
	{
		return controller(id).get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A tag with no stored settings shows sound 2, vibration 1, sample rate 0 and distance 1, with
	 * the power switch off. Enter saves the typed name, while Back in onKeyPreIme puts the stored
	 * name back into the field and saves nothing.
	 */
	@Test
	public void showsTagAndEditsName()
	{
		TagActivity tag = open(2);
		assertEquals("iTag 02", text(tag, R.id.txt_title));
		assertEquals("Wallet", text(tag, R.id.eetxt_name));
		assertEquals(2, ((SeekBar) tag.findViewById(R.id.sbar_sound)).getProgress());
		assertEquals(1, ((SeekBar) tag.findViewById(R.id.sbar_vibration)).getProgress());
		assertEquals(0, ((SeekBar) tag.findViewById(R.id.sbar_sample_rate)).getProgress());
		assertEquals(1, ((SeekBar) tag.findViewById(R.id.sbar_distance)).getProgress());
		assertEquals(R.drawable.option_distance_2, TestHost.iconOf(tag, R.id.img_distance));
		assertFalse(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());

		ExtendedEditText name = (ExtendedEditText) tag.findViewById(R.id.eetxt_name);
		name.setText("My wallet");
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("My wallet", store.getName(2));
		name.setText("Typo");
		name.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("My wallet", name.getText().toString());
		assertEquals("My wallet", store.getName(2));
	}

	/**
	 * A second intent for the running activity must switch tagId and the shown name to tag 3
	 * without a new activity being built.
	 */
	@Test
	public void newIntentSwitchesToThatTag()
	{
		TestHost.addTag(3, "Bag", "00:11:22:33:44:03");
		ActivityController<TagActivity> controller = controller(2);
		controller.newIntent(new Intent(TestHost.context(), TagActivity.class).putExtra("id", 3));
		assertEquals(3, controller.get().tagId);
		assertEquals("Bag", text(controller.get(), R.id.eetxt_name));
	}

	@Test
	public void seekBarsSetIconStoreAndRunningService()
	{
		// The service is created first so that setting changes can reach a live instance. Its
		// arrays are read at index 1 for tag 2.
		BLE4TagService service = Robolectric.buildService(BLE4TagService.class).create().get();
		TagActivity tag = open(2);
		((SeekBar) tag.findViewById(R.id.sbar_sound)).setProgress(3);
		((SeekBar) tag.findViewById(R.id.sbar_vibration)).setProgress(0);
		((SeekBar) tag.findViewById(R.id.sbar_sample_rate)).setProgress(3);
		((SeekBar) tag.findViewById(R.id.sbar_distance)).setProgress(4);
		// Lets the main thread handle whatever the seek bar changes posted before the checks run.
		ShadowLooper.idleMainLooper();

		assertEquals(R.drawable.option_sound_volume_3, TestHost.iconOf(tag, R.id.img_sound));
		assertEquals(R.drawable.option_vibration_off, TestHost.iconOf(tag, R.id.img_vibration));
		assertEquals(R.drawable.option_sample_rate_5s, TestHost.iconOf(tag, R.id.img_sample_rate));
		assertEquals(R.drawable.option_distance_5, TestHost.iconOf(tag, R.id.img_distance));
		// Worked values for these progress levels: sound 3 gives volume 1.0, vibration 0 gives
		// off, sample rate 3 gives 5, distance 4 gives -120 and the option_distance_5 icon.
		assertEquals(1.0, store.getSound(2), 0);
		assertFalse(store.getVibration(2));
		assertEquals(5, store.getSampleRate(2));
		assertEquals(-120, store.getDistance(2));
		assertEquals(1.0, service.volumes[1], 0);
		assertFalse(service.vibrationEnabled[1]);
		assertEquals(5, service.sampleRates[1]);
		assertEquals(-120, service.distances[1]);

		((SeekBar) tag.findViewById(R.id.sbar_sound)).setProgress(1);
		((SeekBar) tag.findViewById(R.id.sbar_sample_rate)).setProgress(1);
		ShadowLooper.idleMainLooper();
		// Lower levels: sound progress 1 gives volume 0.25 and sample rate progress 1 gives 2 in
		// the running service.
		assertEquals(0.25, service.volumes[1], 0);
		assertEquals(2, service.sampleRates[1]);
	}

	/**
	 * A file in the external storage directory, which is created first if it is missing; the
	 * result of mkdirs is not checked.
	 */
	private static File external(String name)
	{
		File directory = Environment.getExternalStorageDirectory();
		directory.mkdirs();
		return new File(directory, name);
	}

	/**
	 * Writes a blank ARGB_8888 bitmap of this size at quality 100, so the picture tests have real
	 * files to decode.
	 */
	private static void writePicture(File file, int width, int height, Bitmap.CompressFormat format) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
		out.close();
	}

	/**
	 * Takes the next activity started for a result off the queue and asserts it is a crop request
	 * with request code 4.
	 */
	private static ShadowActivity.IntentForResult cropRequest(TagActivity tag)
	{
		ShadowActivity.IntentForResult crop = shadowOf(tag).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(4, crop.requestCode);
		return crop;
	}

	/**
	 * The app keeps a tag's picture in its private files as "pic_tag" plus the id plus ".png";
	 * this checks that file's decoded size.
	 */
	private static void assertSavedPicture(int id, int width, int height)
	{
		Bitmap saved = BitmapFactory.decodeFile(TestHost.context().getFileStreamPath("pic_tag" + id + ".png").getPath());
		assertEquals(width, saved.getWidth());
		assertEquals(height, saved.getHeight());
	}

	@Test
	public void cameraPhotoIsRotatedCroppedAndSavedScaled() throws Exception
	{
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "org.example.camera";
		camera.activityInfo.name = "org.example.camera.Capture";
		// Registers a camera app for the capture intent so that the take-photo button finds one.
		shadowOf(TestHost.context().getPackageManager()).addResolveInfoForIntent(capture, camera);
		// The stub provider is registered under the "media" authority.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		TagActivity tag = open(2);
		TestHost.click(tag, R.id.ibtn_takePhoto);
		ShadowActivity.IntentForResult request = shadowOf(tag).getNextStartedActivityForResult();
		// Request code 1 marks the camera capture.
		assertEquals(1, request.requestCode);

		// The camera writes a 40x20 photo taken turned by 90 degrees.
		File photo = external("img_temp.png");
		writePicture(photo, 40, 20, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(tag).receiveResult(request.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = cropRequest(tag);
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		// The 40x20 photo, turned by 90 degrees, becomes 20x40, and halving both sides gives the
		// 10x20 asserted here. The app has rewritten the same file before asking to crop it.
		Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(10, upright.getWidth());
		assertEquals(20, upright.getHeight());

		// The cropper's output file: 1260x944 is saved as 630x472, half each side, and both
		// temporary files are then deleted.
		writePicture(external("img_temp2.png"), 1260, 944, Bitmap.CompressFormat.PNG);
		shadowOf(tag).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertSavedPicture(2, 630, 472);
		assertFalse(photo.exists());
		assertFalse(external("img_temp2.png").exists());
	}

	/** The phone's media provider: scans files, and serves the gallery's one image at the set path. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static, so the test can set it before the activity queries the provider instance that
		 * Robolectric built. It is the single value that query returns.
		 */
		static String path;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		/**
		 * Answers every call, whatever its method, with a bundle whose EXTRA_STREAM holds the same
		 * fixed file URI.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return scanned;
		}

		/**
		 * Returns one row holding path. MatrixCursor.addRow needs one value per column, so the
		 * projection must name exactly one column.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			// Every URI is reported as a PNG image.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Writes are not supported: insert returns null, and delete and update below change
			// nothing and return 0.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/**
	 * Request code 2 marks the gallery pick. A content URI under "media" is resolved through
	 * MediaProvider to the picked file's path, and cropping starts on that file.
	 */
	@Test
	public void galleryPictureGoesToCropAndUnreadableOneToasts() throws Exception
	{
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File picked = external("holiday.png");
		writePicture(picked, 30, 30, Bitmap.CompressFormat.PNG);
		MediaProvider.path = picked.getPath();
		TagActivity tag = open(2);
		TestHost.click(tag, R.id.ibtn_photoGallery);
		ShadowActivity.IntentForResult request = shadowOf(tag).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(2, request.requestCode);
		Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/7"));

		shadowOf(tag).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(Uri.fromFile(picked), cropRequest(tag).intent.getData());

		// With path naming a file that does not exist, the app toasts tag_no_permission_image and
		// starts no crop.
		MediaProvider.path = external("missing.png").getPath();
		shadowOf(tag).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(tag.getString(R.string.tag_no_permission_image), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tag).getNextStartedActivityForResult());

		// An image that no provider resolves to a file toasts the same way.
		shadowOf(tag).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
		// Two toasts in all: one for the missing file and one for the URI under "photos", for
		// which no provider is registered; the successful pick showed none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/**
	 * Request code 3 opens DefaultPictureActivity, a grid of four pictures. Clicking position 2
	 * returns default_picture_3, which is shown and saved as a 128x128 file.
	 */
	@Test
	public void builtInPictureIsChosenAndSaved()
	{
		TagActivity tag = open(2);
		TestHost.click(tag, R.id.ibtn_picGallery);
		ShadowActivity.IntentForResult request = shadowOf(tag).getNextStartedActivityForResult();
		assertEquals(3, request.requestCode);

		DefaultPictureActivity picker = Robolectric.buildActivity(DefaultPictureActivity.class, request.intent).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridView);
		assertEquals(4, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(2);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(tag).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(R.drawable.default_picture_3, TestHost.iconOf(tag, R.id.img_picture));
		assertSavedPicture(2, 128, 128);

		// Built without an intent, the picker still finishes with RESULT_CANCELED when Cancel is
		// pressed.
		picker = Robolectric.buildActivity(DefaultPictureActivity.class).setup().get();
		picker.findViewById(R.id.btn_cancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	/**
	 * The running-service list is arranged before the click, because the switch waits on the main
	 * thread until the service is listed.
	 */
	private static TagActivity switchOn(int id)
	{
		TestHost.serviceRunsOnceStarted();
		TagActivity tag = open(id);
		TestHost.click(tag, R.id.switch_power);
		return tag;
	}

	/**
	 * Sends the start reply the service would send, then idles the main looper so the activity's
	 * receiver gets it.
	 */
	private static void replyStart(int id, boolean success)
	{
		Intent reply = new Intent("REPLY_TAG_START");
		reply.putExtra("TAG_ID", id);
		reply.putExtra("TAG_START", success);
		TestHost.context().sendBroadcast(reply);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void switchOnStartsServiceAndConnectsTag() throws Exception
	{
		// The tag's battery characteristic reads 45 percent once a GATT connection is made.
		TestHost.tagWithBattery("00:11:22:33:44:02", 45);
		TestHost.serviceStartsAsDeclared();
		TagActivity tag = open(2);
		TestHost.click(tag, R.id.switch_power);
		assertEquals(BLE4TagService.class.getName(), shadowOf(tag).getNextStartedService().getComponent().getClassName());
		// The waiting dialog is already closed, so the start reply came from the service that
		// TestHost created.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Switching on stores event 1 for the tag.
		assertEquals(1, store.getEvent(2));
		assertTrue(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());

		// One second lets the tag's signal and battery be read; 45 percent shows as tag_battery_3.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(R.drawable.tag_signal_5, TestHost.iconOf(tag, R.id.img_signal));
		assertEquals(R.drawable.tag_battery_3, TestHost.iconOf(tag, R.id.img_battery));
	}

	@Test
	public void failedReplyOrTimeoutMeansNotFound()
	{
		TagActivity tag = switchOn(2);
		// A failed reply toasts tag_not_found, turns the switch off and stops the service.
		replyStart(2, false);
		assertEquals(tag.getString(R.string.tag_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());
		assertEquals(BLE4TagService.class.getName(), shadowOf(tag).getNextStoppedService().getComponent().getClassName());

		// Reset, so the toast checked later can only come from the timeout.
		ShadowToast.reset();
		// Clears the list that the first switchOn's thread left behind, so the service can be
		// listed again once the app asks to start it.
		TestHost.serviceRunning(false);
		tag = switchOn(2);
		// No reply is sent; the dialog still shows at 29 s and closes at 30 s with the same
		// not-found outcome.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(tag.getString(R.string.tag_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());
	}

	@Test
	public void switchOffStopsTagOrWholeService()
	{
		// Tags 1 and 2 are both on (event 1) while the service runs.
		TestHost.addTag(1, "Keys", "00:11:22:33:44:01");
		store.setEvent(1, 1);
		store.setEvent(2, 1);
		TestHost.serviceRunning(true);
		TagActivity tag = open(2);
		// With tag 1 still on, switching off tag 2 sets its event to 0 and broadcasts
		// REQUEST_TAG_STOP for id 2, but does not stop the service.
		TestHost.click(tag, R.id.switch_power);
		assertEquals(0, store.getEvent(2));
		assertEquals(2, TestHost.lastBroadcast("REQUEST_TAG_STOP").getIntExtra("TAG_ID", 0));
		assertNull(shadowOf(tag).getNextStoppedService());

		tag = open(1);
		// Tag 1 is the last tag on, so switching it off stops the whole service.
		TestHost.click(tag, R.id.switch_power);
		assertEquals(0, store.getEvent(1));
		assertEquals(BLE4TagService.class.getName(), shadowOf(tag).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void switchOnWithBluetoothOffAsksToEnableIt()
	{
		// With Bluetooth off, the switch asks the system to enable it and starts no service.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		TagActivity tag = open(2);
		TestHost.click(tag, R.id.switch_power);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(tag).getNextStartedActivity().getAction());
		assertFalse(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());
		assertNull(shadowOf(tag).getNextStartedService());
	}

	@Test
	public void alertTextAndClear()
	{
		store.setOutOfRange(2, true);
		store.setOutOfRangeTime(2, "2026-12-16 09:58");
		TagActivity tag = open(2);
		// An out-of-range alert reads "Out of range (" plus the stored time plus ")".
		assertEquals("Out of range (2026-12-16 09:58)", text(tag, R.id.txt_message));

		store.setLost(2, true);
		store.setLostTime(2, "2026-12-16 10:00");
		store.setEvent(2, 3);
		NotificationManager notifications = (NotificationManager) TestHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the tag's id, so the test can check that clearing cancels it; a small icon
		// is set because Android requires one on a posted notification.
		notifications.notify(2, new Notification.Builder(TestHost.context()).setSmallIcon(R.drawable.ic_title_actionbar).build());
		tag = open(2);
		// The lost line comes first, then a newline, then the out-of-range line. With event 3
		// stored, the switch shows on and the clear button is visible.
		assertEquals("Lost (2026-12-16 10:00)\nOut of range (2026-12-16 09:58)", text(tag, R.id.txt_message));
		assertTrue(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());
		assertEquals(View.VISIBLE, tag.findViewById(R.id.ibtn_message).getVisibility());

		// Clearing resets both flags, empties the lost time and the text, hides the button,
		// cancels notification 2, sets event to 0 and turns the switch off.
		TestHost.click(tag, R.id.ibtn_message);
		assertFalse(store.isLost(2));
		assertFalse(store.isOutOfRange(2));
		assertEquals("", store.getLostTime(2));
		assertEquals("", text(tag, R.id.txt_message));
		assertEquals(View.INVISIBLE, tag.findViewById(R.id.ibtn_message).getVisibility());
		assertNull(shadowOf(notifications).getNotification(2));
		assertEquals(0, store.getEvent(2));
		assertFalse(((ToggleButton) tag.findViewById(R.id.switch_power)).isChecked());
	}

	@Test
	public void statusBroadcastUpdatesPowerSignalAndBattery()
	{
		TagActivity tag = open(2);
		ToggleButton power = (ToggleButton) tag.findViewById(R.id.switch_power);
		// Extras are tag, status, signal and battery. Status 2 at -80 and 45 percent shows the
		// switch on, with tag_power2, tag_signal_3 and tag_battery_3.
		TestHost.sendStatus(2, 2, -80, 45);
		assertTrue(power.isChecked());
		assertEquals(R.drawable.tag_power2, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tag_signal_3, TestHost.iconOf(tag, R.id.img_signal));
		assertEquals(R.drawable.tag_battery_3, TestHost.iconOf(tag, R.id.img_battery));

		// A status for tag 1 leaves this screen unchanged.
		TestHost.sendStatus(1, 1, -50, 100);
		assertEquals(R.drawable.tag_signal_3, TestHost.iconOf(tag, R.id.img_signal));

		// Status 1 at -50 and 100 percent shows tag_power, tag_signal_5 and tag_battery_5.
		TestHost.sendStatus(2, 1, -50, 100);
		assertEquals(R.drawable.tag_power, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tag_signal_5, TestHost.iconOf(tag, R.id.img_signal));
		assertEquals(R.drawable.tag_battery_5, TestHost.iconOf(tag, R.id.img_battery));

		// Status 3 shows level 0 icons whatever the signal and battery values.
		TestHost.sendStatus(2, 3, -50, 100);
		assertEquals(R.drawable.tag_signal_0, TestHost.iconOf(tag, R.id.img_signal));
		assertEquals(R.drawable.tag_battery_0, TestHost.iconOf(tag, R.id.img_battery));

		// Status 0 turns the switch off and clears both icons, which iconOf reports as 0.
		TestHost.sendStatus(2, 0, -50, 100);
		assertFalse(power.isChecked());
		assertEquals(0, TestHost.iconOf(tag, R.id.img_signal));
		assertEquals(0, TestHost.iconOf(tag, R.id.img_battery));
	}
}
