/*
 * Tests the game service's in-app billing and licence check against a billing service that each
 * test configures as paying, owning items, pricing skus or unavailable. The billing service is a
 * shared singleton, so it is reset before every launch along with the engine call log. A buy opens
 * the purchase screen, which the device helper answers. Each result is read back as the last
 * engine callback of its name, whose text carries the opaque value the game passed in.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubs.device.Device;
import stubs.engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class InAppAndLicenceTest {
	private Device device;
	private GameActivity game;
	private GameService service;

	@Before
	public void start() {
		EngineCalls.clear();
		BillingService.reset();
		device = new Device();
		game = device.launch();
		service = device.service();
	}

	/** Opens the purchase screen the game started, and hands its answer back to the game. */
	private void answerPurchaseScreen() {
		ShadowActivity.IntentForResult started = device.answerScreen();
		// Checking the request code and the target class keeps another started screen from passing
		// as the purchase screen.
		assertEquals(10002, started.requestCode);
		assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
	}

	private static String last(String name) {
		return EngineCalls.named(name).get(EngineCalls.named(name).size() - 1);
	}

	@Test
	public void inAppIsEnabledAtStart() {
		assertTrue(service.isInAppEnabled());
		assertTrue(service.hasInAppSupport());
	}

	@Test
	public void unpaidStoreCancelsTheBuy() {
		// With the store left unpaying, answering the purchase screen counts as a cancel: the
		// callback has an empty receipt and sku and the inapp_user_cancelled error.
		service.buyInApp("gems", 7);
		answerPurchaseScreen();
		assertEquals("buyInAppCallback opaque=7 receipt= success=false error=inapp_user_cancelled sku=",
				last("buyInAppCallback"));
	}

	@Test
	public void paidBuyIsRestoredThenConsumedOnce() throws Exception {
		BillingService.get().setPaying(true);
		service.buyInApp("gems", 7);
		answerPurchaseScreen();
		String buy = last("buyInAppCallback");
		assertTrue(buy, buy.contains(" success=true error= "));
		// The receipt sits between "receipt=" (8 characters, hence + 8) and " success="; it is a
		// JSON object whose Data field is itself a JSON string holding the productId.
		JSONObject receipt = new JSONObject(buy.substring(buy.indexOf("receipt=") + 8, buy.indexOf(" success=")));
		assertEquals("gems", new JSONObject(receipt.getString("Data")).getString("productId"));

		service.retrievePurchases(8);
		assertEquals("retrievePurchasesCallback opaque=8 items=[ { \"name\": \"gems\", \"receipt\":\"order.1\" } ]",
				last("retrievePurchasesCallback"));

		// The first consume succeeds; a second on the same sku fails with Item not owned, and the
		// purchase list is empty after that.
		service.consumeInApp("gems", 9);
		assertEquals("consumeInAppCallback opaque=9 success=true error=", last("consumeInAppCallback"));
		service.consumeInApp("gems", 10);
		assertEquals("consumeInAppCallback opaque=10 success=false error=Item not owned: gems", last("consumeInAppCallback"));
		service.retrievePurchases(11);
		assertEquals("retrievePurchasesCallback opaque=11 items=[  ]", last("retrievePurchasesCallback"));
	}

	@Test
	public void ownedItemAndSecondBuyFail() {
		// An owned item fails the buy at once with already_owned, without opening the purchase
		// screen.
		BillingService.get().setOwned("gems", game.getPackageName());
		service.buyInApp("gems", 7);
		assertEquals("buyInAppCallback opaque=7 receipt= success=false error=already_owned sku=", last("buyInAppCallback"));

		// A buy while the first one's screen is open fails at launch; the failure keeps its opaque.
		service.buyInApp("coins", 8);
		service.buyInApp("coins", 9);
		assertEquals("buyInAppCallback opaque=9 receipt=null success=false error=Another purchase is in progress sku=",
				last("buyInAppCallback"));
	}

	@Test
	public void priceListJoinsEveryBatch() throws Exception {
		// One sku with no price, then 25 priced ones: the result must join every batch the service
		// requests and leave out the unpriced sku, giving exactly 25 entries.
		StringBuilder skus = new StringBuilder("unpriced");
		for (int i = 0; i < 25; i++) {
			BillingService.get().setPrice("sku" + i, "$" + i + ".99");
			skus.append(",sku").append(i);
		}
		service.retrievePriceList(skus.toString(), 5);
		String call = last("retrievePriceListCallback");
		assertTrue(call, call.startsWith("retrievePriceListCallback opaque=5 items="));
		// "items=" is six characters long, so + 6 lands on the start of the JSON object.
		JSONObject prices = new JSONObject(call.substring(call.indexOf("items=") + 6));
		assertEquals(25, prices.length());
		assertEquals("$24.99", prices.getString("sku24"));
	}

	@Test
	public void unavailableStoreAnswersPricesAndPurchasesWithAFailure() {
		BillingService.get().setUnavailable(true);
		service.retrievePriceList("gems,coins", 5);
		service.retrievePurchases(6);
		// Comparing whole lists checks that each request is answered exactly once, with
		// items=null.
		assertEquals(Arrays.asList("retrievePriceListCallback opaque=5 items=null"), EngineCalls.named("retrievePriceListCallback"));
		assertEquals(Arrays.asList("retrievePurchasesCallback opaque=6 items=null"), EngineCalls.named("retrievePurchasesCallback"));
	}

	@Test
	public void licenceIsRefused() {
		// The licence check is expected to refuse in this environment.
		service.checkLicensing();
		assertEquals("checkLicensingCallback licensed=false", last("checkLicensingCallback"));
	}
}
