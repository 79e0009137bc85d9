/*
 * Tests the launcher path: LogoActivity starts nothing during its first second, then at 2 s starts
 * BLE4TagActivity and finishes. The started intent then builds a main screen that has its add
 * button and shows slot 1 hidden.
 */
package edu.zendera.ble4tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher's logo screen opens the main screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void logoOpensMainScreenAfterTwoSeconds()
	{
		TestHost.phoneWithBle();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Peek leaves the queue as it is, so the later get still sees the start.
		assertEquals(null, shadowOf(logo).peekNextStartedActivity());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent started = shadowOf(logo).getNextStartedActivity();
		assertEquals(BLE4TagActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		// The main screen is built from the intent the logo screen started.
		BLE4TagActivity main = Robolectric.buildActivity(BLE4TagActivity.class, started).setup().get();
		assertNotNull(main.findViewById(R.id.ibtn_tag_add));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tag1).getVisibility());
		System.out.println("Main screen reached: " + main.getClass().getSimpleName());
	}
}
