/*
 * Tests MapActivity, which places each tag's image by its signal strength and marks alerts. After
 * setup and 500 ms of looper time it has a slot width and has broadcast REQUEST_TAG_STATUS for
 * tags 1 to 4 in that order. Status broadcasts then set each image's bottom margin, its background
 * and colour filter, and its visibility. The helpers read that state back from the views.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The map places connected tags by signal strength and marks alerts. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	private static ImageView tag(MapActivity map, int id)
	{
		return (ImageView) map.findViewById(id);
	}

	private static int bottomMargin(MapActivity map, int id)
	{
		// Requires the image's layout params to be FrameLayout.LayoutParams.
		return ((FrameLayout.LayoutParams) tag(map, id).getLayoutParams()).bottomMargin;
	}

	@Test
	public void placesTagsBySignalAndMarksAlerts()
	{
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// 500 ms lets the posted work run, so the slot width is set and the status requests have
		// gone out.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(map.tagSlotWidth > 0);
		List<Integer> requested = new ArrayList<Integer>();
		for (Intent intent : shadowOf(TestHost.context()).getBroadcastIntents())
		{
			if ("REQUEST_TAG_STATUS".equals(intent.getAction()))
			{
				requested.add(intent.getIntExtra("TAG_ID", 0));
			}
		}
		assertEquals("[1, 2, 3, 4]", requested.toString());

		// Signals -50, -100 and -110 give rising bottom margins: the weaker the signal, the higher
		// the tag sits.
		TestHost.sendStatus(1, 1, -50, 90);
		TestHost.sendStatus(2, 1, -100, 90);
		TestHost.sendStatus(3, 2, -110, 90);
		TestHost.sendStatus(4, 3, -70, 0);

		assertEquals(View.VISIBLE, tag(map, R.id.imageTag1).getVisibility());
		assertTrue(bottomMargin(map, R.id.imageTag1) < bottomMargin(map, R.id.imageTag2));
		assertTrue(bottomMargin(map, R.id.imageTag2) < bottomMargin(map, R.id.imageTag3));
		assertNull(tag(map, R.id.imageTag1).getColorFilter());
		// Status 2 sets the out-of-range background, status 3 the lost one plus a colour filter;
		// status 1 clears the filter again.
		assertEquals(R.drawable.map_tag_out_of_range, shadowOf(tag(map, R.id.imageTag3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.map_tag_lost, shadowOf(tag(map, R.id.imageTag4).getBackground()).getCreatedFromResId());
		assertNotNull(tag(map, R.id.imageTag4).getColorFilter());
		TestHost.sendStatus(4, 1, -70, 90);
		assertNull(tag(map, R.id.imageTag4).getColorFilter());

		// Status 0 hides the tag.
		TestHost.sendStatus(2, 0, 0, 0);
		assertEquals(View.INVISIBLE, tag(map, R.id.imageTag2).getVisibility());

		// The home button closes the map.
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.isFinishing());
	}

	@Test
	public void signalBeyondTheRangeIsClamped()
	{
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// -45 and -20 end at one margin and -128 and -150 at another, so signals outside the range
		// are pinned to its ends.
		TestHost.sendStatus(1, 1, -45, 0);
		TestHost.sendStatus(2, 1, -20, 0);
		TestHost.sendStatus(3, 1, -128, 0);
		TestHost.sendStatus(4, 1, -150, 0);
		assertEquals(bottomMargin(map, R.id.imageTag1), bottomMargin(map, R.id.imageTag2));
		assertEquals(bottomMargin(map, R.id.imageTag3), bottomMargin(map, R.id.imageTag4));
		assertTrue(bottomMargin(map, R.id.imageTag2) < bottomMargin(map, R.id.imageTag4));
	}
}
