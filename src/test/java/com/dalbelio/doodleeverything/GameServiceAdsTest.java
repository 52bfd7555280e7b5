package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applifier.impact.android.ApplifierImpact;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.chartboost.sdk.Chartboost;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.Device;
import stubs.engine.EngineCalls;

/** The ads as the engine drives them through GameService, with the ad ids of strings.xml. */
@RunWith(RobolectricTestRunner.class)
public class GameServiceAdsTest {
	static final List<String> AD_CALLBACKS = Arrays.asList("forceCheckBonusCallback", "endShowAdCallback",
			"turnMusicOffCallback", "updateMusicSettingCallback");

	Device device;
	GameService service;

	@Before
	public void startAds() {
		device = new Device();
		device.launch();
		service = device.service();
		assertFalse(service.hasOffer("tapjoy"));
		service.initAd();
		device.pump();
		EngineCalls.clear();
	}

	@After
	public void resetStandIns() {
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
