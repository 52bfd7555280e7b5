/*
 * One test in which MonetizationManager, given a null app name, names the app in its upgrade
 * dialog by the application's label. Teardown releases the manager and then runs the main looper
 * until the release's background work has drained.
 */
package com.nativex.monetization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.dalbelio.Await;
import com.nativex.monetization.manager.SharedPreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MonetizationSDKTest {
	/**
	 * Each waitFor step idles the main looper, which runs the SDK's posted task results.
	 */
	private final Await background = new Await(() -> shadowOf(Looper.getMainLooper()).idle());

	@After
	public void stop() throws Exception {
		MonetizationManager.release();
		// The release's end-session task finishes here, not with a later test's looper.
		background.waitFor(background::isEmpty);
	}

	@Test
	public void withoutANameTheAppIsCalledByItsLabel() {
		// Drops preferences that an earlier test's application left in static state.
		SharedPreferenceManager.release();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The manifest declares its own Application class besides the label.
		MonetizationManager.initialize(activity, null, 4711, "user-1", activity.getPackageName());
		// The upgrade dialog is posted to the main looper; idling below makes it show before it is
		// read.
		MonetizationManager.upgradeMyApp(activity, new DialogInputs(), null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The label from the manifest is inserted into the fixed upgrade sentence.
		assertEquals("Upgrade Doodle Game now and get free coins!", shadowOf(upgrade).getMessage().toString());
	}
}
