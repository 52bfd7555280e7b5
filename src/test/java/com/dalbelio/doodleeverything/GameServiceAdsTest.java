package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applifier.impact.android.ApplifierImpact;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.chartboost.sdk.Chartboost;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.BaseAsyncTask;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.manager.SessionManager;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.Device;
import stubs.engine.EngineCalls;
import stubs.nativex.NativeXServer;

/** The ads as the engine drives them through GameService, with the ad ids of strings.xml. */
@RunWith(RobolectricTestRunner.class)
public class GameServiceAdsTest {
	static final List<String> AD_CALLBACKS = Arrays.asList("forceCheckBonusCallback", "endShowAdCallback",
			"turnMusicOffCallback", "updateMusicSettingCallback");

	Device device;
	GameService service;
	NativeXServer nativex;

	/**
	 * NativeX keeps its managers, session and request status in statics, which outlive the test's
	 * application and main looper: each test starts and leaves them as a new process would.
	 */
	static void releaseNativeX() throws Exception {
		MonetizationManager.release();
		AdvertiserManager.release();
		SessionManager.clearSession();
		BaseAsyncTask.status = BaseAsyncTask.STATUS.PENDING;
		Field balanceExecuting = ServerRequestManager.class.getDeclaredField("deviceBalanceExecuting");
		balanceExecuting.setAccessible(true);
		balanceExecuting.set(null, false);
	}

	@Before
	public void startAds() throws Exception {
		releaseNativeX();
		nativex = NativeXServer.start();
		device = new Device();
		device.launch();
		service = device.service();
		assertFalse(service.hasOffer("tapjoy"));
		service.initAd();
		device.pump();
		EngineCalls.clear();
	}

	@After
	public void resetStandIns() throws Exception {
		releaseNativeX();
		nativex.stop();
		TapjoyConnect.setFailure(null);
		ApplifierImpact.setSkipVideos(false);
		AppLovinIncentivizedInterstitial.setReward("coins", "1");
	}

	static List<String> adCallbacks() {
		List<String> found = new ArrayList<String>();
		for (String call : EngineCalls.all()) {
			if (AD_CALLBACKS.contains(call.split(" ")[0]))
				found.add(call);
		}
		return found;
	}

	/** Runs the device until the condition holds: some networks answer over local HTTP. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			device.pump();
			Thread.sleep(10);
		}
	}

	@Test
	public void initAdStartsTheNetworksWhoseIdsAreSet() {
		assertTrue(service.hasOffer("tapjoy"));
		assertTrue(service.hasInterstitial("Tapjoy"));
		assertTrue(service.hasInterstitial("chartboost"));
		assertFalse(service.hasOffer("chartboost"));
		assertTrue(service.hasInterstitial("applifier"));
		assertTrue(service.hasOffer("applovin"));
	}

	@Test
	public void videoEndsReachTheEngine() {
		service.showAd("video", "applifier", true);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback",
				"endShowAdCallback params={\"network\":\"applifier\",\"type\":\"video\",\"amount\":0}",
				"updateMusicSettingCallback", "forceCheckBonusCallback params=bonus_applifier"), adCallbacks());

		// A skipped video is no shown ad, but the points are checked and the music comes back.
		EngineCalls.clear();
		ApplifierImpact.setSkipVideos(true);
		service.showAd("video", "applifier", true);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback", "forceCheckBonusCallback params=bonus_applifier",
				"updateMusicSettingCallback"), adCallbacks());
	}

	@Test
	public void musicComesBackOnResumeWhenTheVideoReportsNothing() {
		TapjoyConnect.setFailure("offline");
		service.showAd("bonus", "tapjoy", true);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback"), adCallbacks());

		device.activity().pause().resume();
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback", "updateMusicSettingCallback"), adCallbacks());
	}

	@Test
	public void tapjoyPointsMirrorTheServerAndAreSpent() {
		TapjoyConnect.getTapjoyConnectInstance().credit(5);
		service.showAd("offers", "tapjoy", false);
		device.pump();
		// Both the offer wall's answer and its closing ask the server for the balance.
		assertEquals(Arrays.asList("forceCheckBonusCallback params=bonus_tapjoy",
				"forceCheckBonusCallback params=bonus_tapjoy"), adCallbacks());
		assertEquals(5, service.getAdPoints("coins", "tapjoy"));

		service.spendAdPoints("bonus_Tapjoy", "coins");
		device.pump();
		assertEquals(0, service.getAdPoints("coins", "tapjoy"));
		device.pump();
		assertEquals(0, service.getAdPoints("coins", "tapjoy"));
	}

	@Test
	public void applovinRewardsAreCountedAndSpent() {
		AppLovinIncentivizedInterstitial.setReward("coins", "2.7");
		String shown = "endShowAdCallback params={\"network\":\"applovin\",\"type\":\"video\",\"amount\":0}";
		// Each video loads the next one.
		for (int i = 0; i < 2; i++) {
			EngineCalls.clear();
			service.showAd("video", "applovin", true);
			device.pump();
			assertEquals(Arrays.asList("turnMusicOffCallback", shown, "updateMusicSettingCallback"), adCallbacks());
		}
		assertEquals(4, service.getAdPoints("coins", "applovin"));

		EngineCalls.clear();
		service.showAd("offers", "applovin", false);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback", "forceCheckBonusCallback params=bonus_applovin",
				"updateMusicSettingCallback"), adCallbacks());
		assertEquals(6, service.getAdPoints("coins", "applovin"));
		service.spendAdPoints("applovin", "coins");
		assertEquals(0, service.getAdPoints("coins", "applovin"));
	}

	@Test
	public void nativexRedeemsCreditedCurrencyOnResume() throws Exception {
		// The start's session and redemption (of nothing yet) are over.
		waitFor(() -> service.hasOffer("nativex") && !nativex.requests("Balance/Redeem").isEmpty());
		device.pump();
		nativex.credit("coins", "Coins", 5);
		device.activity().pause().resume();
		waitFor(() -> !EngineCalls.named("endShowAdCallback").isEmpty());
		assertEquals(Arrays.asList("forceCheckBonusCallback params=bonus_nativex",
				"endShowAdCallback params={\"network\":\"nativex\",\"type\":\"rewarded\",\"amount\":5}"),
				adCallbacks());
		assertEquals(5, service.getAdPoints("coins", "nativex"));
		service.spendAdPoints("nativex", "coins");
		assertEquals(0, service.getAdPoints("coins", "nativex"));
	}

	@Test
	public void chartboostShowsWhatIsCachedAndCachesAgain() {
		service.showAd("fullscreen", "chartboost", true);
		assertEquals(Arrays.asList(
				"endShowAdCallback params={\"network\":\"chartboost\",\"type\":\"fullscreen\",\"amount\":0}"),
				adCallbacks());
		assertFalse(service.hasInterstitial("chartboost"));
		service.showAd("fullscreen", "chartboost", true);
		assertEquals(1, adCallbacks().size());

		device.pump();
		assertTrue(service.hasInterstitial("chartboost"));
	}

	@Test
	public void activityLifecycleReachesTheNetworks() {
		GameActivity game = GameActivity.getInstance();
		device.activity().pause();
		device.pump();
		assertTrue(TapjoyConnect.getTapjoyConnectInstance().isPaused());

		device.activity().stop();
		device.pump();
		assertNull(Chartboost.sharedChartboost().getStartedActivity());

		device.activity().restart().start().resume();
		device.pump();
		assertFalse(TapjoyConnect.getTapjoyConnectInstance().isPaused());
		assertSame(game, Chartboost.sharedChartboost().getStartedActivity());
	}
}
