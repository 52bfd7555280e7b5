/*
 * Tests NativeXImpl and direct MonetizationManager calls against a local NativeXServer that
 * records each request by its path. Each test gets a fresh activity and server; Await holds the
 * AsyncTasks the SDK starts and runs them one at a time, idling the main looper before each check.
 * The SDK keeps state in static fields, so start() resets it before anything runs. stop() destroys
 * the wrapper and drains the held tasks before the server goes, so no request outlives its test.
 * Outcomes reach the tests through notified, filled by the manager, and results, filled by the SDK
 * result listener set in create().
 */
package com.dalbelio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalbelio.Await;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.nativex.monetization.DialogInputs;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.MonetizationSDK;
import com.nativex.monetization.activities.InterstitialActivity;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.nativex.NativeXServer;

/**
 * NativeXImpl over the NativeX SDK copy and the server stand-in. AsyncTasks run one at a time
 * when the test waits, each followed by the main looper, as on a device with a free UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeXImplTest {
	/**
	 * Made in start() after the server is up; from then on every AsyncTask waits in its queue and
	 * runs only while a test waits or drains.
	 */
	private Await background;
	/**
	 * Synchronized because Await runs held tasks on threads of their own, and a notify coming from
	 * one of them may meet the test thread reading the list.
	 */
	final List<String> notified = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds "result action" strings from the listener set in create(); tests clear it when only
	 * later results count.
	 */
	final List<String> results = new ArrayList<String>();
	NativeXServer server;
	Activity activity;
	NativeXImpl nativex;

	/**
	 * Every method does nothing except notify, which records "code data" so a test can see what
	 * NativeXImpl reported.
	 */
	final IAdsManager manager = new IAdsManager() {
		public void init(Activity a, Map<String, String> p, Map<String, IAdsManagerCallback> c) {}
		public void onStart() {}
		public void onStop() {}
		public void onDestroy() {}
		public void onPause() {}
		public void onResume() {}
		public boolean hasOffer(String offer) { return false; }
		public boolean hasInterstitial(String placement) { return false; }
		public void showInterstitial(String placement, String settings) {}
		public void showAd(String placement, String settings) {}
		public void notify(int resultCode, String data) { notified.add(resultCode + " " + data); }
		public int getPoints(String user, String settings) { return 0; }
		public void spendPoints(String user, String settings) {}
	};

	@Before
	public void start() {
		// The SDK keeps its preferences statically; an earlier test's application must not linger.
		com.nativex.monetization.manager.SharedPreferenceManager.release();
		com.nativex.advertiser.NetworkConnectionManager.release();
		// A batch whose completion went with an earlier test's looper must not hold this one back.
		com.nativex.monetization.communication.BaseAsyncTask.status = com.nativex.monetization.communication.BaseAsyncTask.STATUS.PENDING;
		// Started before Await and the activity so that the SDK's first requests, sent once the
		// wrapper is built, already find it.
		server = NativeXServer.start();
		// Idling the main looper before each look lets replies posted back to the UI thread land
		// before the condition is read.
		background = new Await(() -> shadowOf(Looper.getMainLooper()).idle());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		// Null when a test never built the wrapper or already destroyed it itself.
		if (nativex != null) {
			nativex.onDestroy();
		}
		// Runs after onDestroy so that anything onDestroy queued is also sent, and fails with
		// "timed out" if the queue is not empty within 10 s.
		drain();
		server.stop();
	}

	/**
	 * The app id "4711" is numeric, which the session tests depend on, and "Doodle" comes back in
	 * the upgrade dialog text; the result listener is set after construction and formats each
	 * result as "result action".
	 */
	NativeXImpl create() throws Exception {
		nativex = new NativeXImpl(activity, manager, "4711", "user-1", "Doodle", activity.getPackageName());
		MonetizationManager.setSDKResultListener((result, action) -> results.add(result + " " + action));
		return nativex;
	}

	/**
	 * Fails with "timed out" after 10 s; every wait runs held tasks, so nothing reaches the server
	 * without one.
	 */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		background.waitFor(condition);
	}

	/**
	 * The condition only looks at the queue, but Await idles the looper before each look, so a
	 * task whose reply queues another keeps the drain going until nothing is left.
	 */
	void drain() throws Exception {
		waitFor(() -> background.isEmpty());
	}

	/**
	 * Reads NATIVEX_SCORE from the activity's default preferences, 0 when never written; tests use
	 * it to show a transfer leaves it alone.
	 */
	int score() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getInt("NATIVEX_SCORE", 0);
	}

	@Test
	public void sessionEnablesOfferWallAndInterstitialAndEndsOnDestroy() throws Exception {
		create();
		// Both flags are set only after the session reply, so the first Session/Get exists once
		// this returns.
		waitFor(() -> nativex.hasOffer() && nativex.hasInterstitial());

		NativeXServer.Call session = server.requests("Session/Get").get(0);
		assertEquals(4711, session.json().get("AppId").getAsInt());
		assertEquals("user-1", session.json().get("PublisherUserId").getAsString());
		String sessionId = MonetizationManager.getSessionId();
		// The id begins with the app id, so "session-4711-" proves it came from this session.
		assertTrue(sessionId.startsWith("session-4711-"));

		// Calls within the delay collapse into one end-session request sent 2 s after the last.
		MonetizationManager.endSession();
		MonetizationManager.endSession();
		// Moves the main looper's clock past the 2 s delay; drain then runs the single request
		// that delay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		drain();
		List<NativeXServer.Call> ends = server.requests("Session/End/Put");
		assertEquals(1, ends.size());
		assertEquals(sessionId, ends.get(0).json().get("SessionId").getAsString());
		assertNull(MonetizationManager.getSessionId());

		nativex.onDestroy();
		// Cleared so stop() does not destroy the wrapper a second time.
		nativex = null;
		assertFalse(MonetizationManager.isInitialized());
	}

	@Test
	public void withoutANumericAppIdResumeLeavesTheSdkAlone() throws Exception {
		// With "none" as app id, onResume must send no Session/Get, even after a drain.
		nativex = new NativeXImpl(activity, manager, "none", "user-1", "Doodle", activity.getPackageName());
		nativex.onResume();
		drain();
		assertTrue(server.requests("Session/Get").isEmpty());
	}

	@Test
	public void serverWithoutOfferWallLeavesHasOfferFalse() throws Exception {
		server.setOfferWallEnabled(false);
		create();
		// Waiting for the interstitial makes sure the session reply has been handled before
		// hasOffer is read as false.
		waitFor(() -> nativex.hasInterstitial());
		assertFalse(nativex.hasOffer());
	}

	@Test
	public void availableBalancesAreCachedThenTransferredOnce() throws Exception {
		create();
		waitFor(() -> nativex.hasInterstitial());
		// Drains and clears what init produced, so results shows only the redeem below.
		drain();
		results.clear();
		server.credit("coins", "Coins", 4);

		final List<Boolean> completed = new ArrayList<Boolean>();
		MonetizationManager.getAvailableBalances(activity, completed::add);
		waitFor(() -> !completed.isEmpty());
		assertEquals("[true]", completed.toString());
		// A cached redeem is reported complete only, not also failed.
		assertEquals("[ACTION_COMPLETE 9]", results.toString());

		// The first transfer hands over the 4 cached coins; the second finds the cache emptied and
		// returns nothing.
		List<Balance> balances = MonetizationManager.transferBalances(activity, false);
		assertEquals(1, balances.size());
		assertEquals("4", balances.get(0).getAmount());
		assertTrue(MonetizationManager.transferBalances(activity, false).isEmpty());
		// Transferred balances are the app's to credit; NativeXImpl's own score is untouched.
		assertEquals(0, score());
	}

	@Test
	public void unreadableBalanceReplyDoesNotBlockLaterRedeems() throws Exception {
		create();
		waitFor(() -> nativex.hasInterstitial());
		drain();
		// The next Balance/Available/Get alone gets status 200 with an unreadable body; later
		// requests are answered normally.
		server.replyOnce("Balance/Available/Get", 200, "not json");
		nativex.onResume();
		drain();

		server.credit("coins", "Coins", 2);
		nativex.onResume();
		// Reaching 2 shows the redeem after the bad reply still went through and was counted.
		waitFor(() -> nativex.getPoints("") == 2);
	}

	@Test
	public void interstitialIsShownThenFetchedAgain() throws Exception {
		create();
		waitFor(() -> nativex.hasInterstitial());
		NativeXServer.Call fetch = server.requests("Richmedia/Interstitial/Get").get(0);
		assertEquals("Level_Completed", fetch.json().get("Placement").getAsString());

		nativex.showInterstitial("");
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("Level_Completed", shown.getStringExtra("mraidAdName"));
		// Showing uses up the fetched interstitial, so hasInterstitial stays false until the
		// wrapper's second fetch answers.
		assertFalse(nativex.hasInterstitial());
		waitFor(() -> nativex.hasInterstitial());
		assertEquals(2, server.requests("Richmedia/Interstitial/Get").size());

		// Once dismissed, there is nothing left to show.
		MonetizationManager.dismissInterstitial(NativeXAdPlacement.Level_Completed);
		final List<RichMediaEvent> events = new ArrayList<RichMediaEvent>();
		// With nothing fetched, the show reports one ERROR event and starts no activity.
		MonetizationManager.showInterstitial(activity, NativeXAdPlacement.Level_Completed, (event, id) -> events.add(event));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ERROR]", events.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Idles first so that a dialog posted to the main thread exists before it is read.
	 */
	AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * The market link opened after a click is found on the application, not on the activity.
	 */
	Intent nextAppActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void featuredOfferIsCachedShownAndClicked() throws Exception {
		create();
		waitFor(() -> nativex.hasInterstitial());
		drain();

		final List<Boolean> cached = new ArrayList<Boolean>();
		MonetizationManager.getAndCacheFeaturedOffer(activity, cached::add);
		waitFor(() -> !cached.isEmpty());
		assertEquals("[true]", cached.toString());
		// Caching alone shows no dialog; only showCachedFeaturedOffer does.
		assertNull(ShadowAlertDialog.getLatestDialog());

		MonetizationManager.showCachedFeaturedOffer(activity);
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> results.contains("LEAVING_APPLICATION 3"));
		assertEquals(1000, server.requests("Offer/Click/Put").get(0).json().get("OfferId").getAsLong());
		assertEquals("market://details?id=example.offer1000", nextAppActivity().getDataString());

		// The cached offer was used up.
		MonetizationManager.showCachedFeaturedOffer(activity);
		// A second show of the used-up cache reports failure at once, with no request.
		assertTrue(results.contains("ACTION_FAILED 3"));

		MonetizationManager.showFeaturedOfferDialog(activity);
		// Each look idles the looper; the condition holds only once a new dialog, not the clicked
		// one, is up, after the second Offer/Featured/Get.
		waitFor(() -> latestDialog() != dialog && latestDialog().isShowing());
		assertEquals(2, server.requests("Offer/Featured/Get").size());
	}

	@Test
	public void purchaseTrackingListenersThemeAndUpgradeDialog() throws Exception {
		create();
		waitFor(() -> nativex.hasInterstitial());
		drain();

		MonetizationManager.trackInAppPurchase("sku.coins", "tx-1", "2026-01-01T00:00:00", 0.99f, "USD", 2, "Coins");
		waitFor(() -> !server.requests("InAppPurchase/Put").isEmpty());
		NativeXServer.Call purchase = server.requests("InAppPurchase/Put").get(0);
		assertEquals(4711, purchase.json().get("AppId").getAsInt());
		assertEquals("tx-1", purchase.json().get("StoreTransactionId").getAsString());
		assertEquals(2, purchase.json().get("Quantity").getAsInt());

		Theme theme = new Theme(1, 2, 3, 4);
		MonetizationManager.setTheme(theme);
		// Checks the same instance is kept, not a copy.
		assertTrue(ThemeManager.getTheme() == theme);

		// The stored listener serves redeems that name none; a V2 listener gets the receipt.
		final List<String> receipts = new ArrayList<String>();
		MonetizationManager.setCurrencyListener((CurrencyListenerV2) (receipt, balances) -> receipts.add(receipt + " " + balances.size()));
		server.credit("coins", "Coins", 6);
		MonetizationManager.redeemCurrency(activity);
		waitFor(() -> !receipts.isEmpty());
		// The V2 listener receives the receipt and the list of balances, here one entry for the 6
		// coins.
		assertTrue(receipts.get(0).matches("receipt-\\d+ 1"));
		assertEquals(0, score());

		final List<String> clicks = new ArrayList<String>();
		DialogInputs inputs = new DialogInputs();
		MonetizationManager.upgradeMyApp(activity, inputs, (action, accepted) -> clicks.add(action + " " + accepted));
		AlertDialog upgrade = latestDialog();
		// The message is built from the app name passed in create().
		assertEquals("Upgrade Doodle now and get free coins!", shadowOf(upgrade).getMessage().toString());
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button reports the upgrade action with accepted true and a
		// leaving-application result.
		assertEquals("[" + MonetizationSDK.ACTION_UPGRADE_APP + " true]", clicks.toString());
		assertTrue(results.contains("LEAVING_APPLICATION 11"));
	}
}
