/*
 * Drives the ad networks the way the engine does, through GameService's ad calls, and checks the
 * callbacks that come back to the engine and the points it counts. Before each test, NativeX's
 * static state is released, local ad servers are started and the SDKs are pointed at them, the
 * device is launched and initAd runs; the call record is then cleared so that only the test's own
 * callbacks remain. The SDKs' background tasks run through an Await, which waitFor steps until a
 * condition holds. After each test those tasks are drained before the servers stop and the SDK
 * switches are reset.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.applifier.impact.android.ApplifierImpact;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.belriza.VoxelAdServer;
import com.belriza.sdk.VoxelSDK;
import com.chartboost.sdk.Chartboost;
import com.dalbelio.Await;
import com.lanrania.BrandConnectServer;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.BaseAsyncTask;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.manager.SessionManager;
import com.tapjoy.TapjoyConnect;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;
import com.tordetec.appsponsorsdk.server.TordetecAdServer;
import com.tordetec.appsponsorsdk.settings.PublicSettingsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.Device;
import stubs.engine.EngineCalls;
import stubs.nativex.NativeXServer;

/** The ads as the engine drives them through GameService, with the ad ids of strings.xml. */
@RunWith(RobolectricTestRunner.class)
public class GameServiceAdsTest {
	/**
	 * An engine call counts as an ad callback when its name, the text before the first space, is
	 * one of these.
	 */
	static final List<String> AD_CALLBACKS = Arrays.asList("forceCheckBonusCallback", "endShowAdCallback",
			"turnMusicOffCallback", "updateMusicSettingCallback");

	/** The AsyncTasks the SDKs started; they run one at a time while the test waits. */
	private Await background;
	Device device;
	GameService service;
	/**
	 * Local servers the SDKs talk to; each is started in startServers and stopped in stopServers.
	 */
	NativeXServer nativex;
	BrandConnectServer brandConnect;
	TordetecAdServer tordetec;
	VoxelAdServer voxel;

	/**
	 * NativeX keeps its managers, session and request state in statics, which outlive an earlier
	 * test's application and main looper: start as a new process would.
	 */
	static void releaseNativeX() throws Exception {
		MonetizationManager.release();
		AdvertiserManager.release();
		com.nativex.monetization.manager.SharedPreferenceManager.release();
		NetworkConnectionManager.release();
		SessionManager.clearSession();
		// The shared task status is put back to PENDING, as it would be in a new process.
		BaseAsyncTask.status = BaseAsyncTask.STATUS.PENDING;
		ReflectionHelpers.setStaticField(ServerRequestManager.class, "deviceBalanceExecuting", false);
	}

	/** The ad servers on 127.0.0.1, as the launcher starts them. */
	void startServers() throws Exception {
		// BrandConnect and Tordetec find their servers through a system property holding the base
		// URL, Voxel through useForSdk, and VoxelSDK is reset through reflection.
		nativex = NativeXServer.start();
		brandConnect = new BrandConnectServer().start();
		System.setProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY, brandConnect.baseUrl());
		tordetec = new TordetecAdServer();
		System.setProperty(PublicSettingsManager.SERVER_URL_PROPERTY, tordetec.getBaseUrl());
		voxel = new VoxelAdServer().useForSdk();
		ReflectionHelpers.callStaticMethod(VoxelSDK.class, "reset");
	}

	@Before
	public void startAds() throws Exception {
		releaseNativeX();
		startServers();
		// The lambda reads the device field only when it runs, so building the Await before the
		// Device is assigned works.
		background = new Await(() -> device.pump());
		device = new Device();
		device.launch();
		service = device.service();
		// No offer exists before initAd, so every offer seen later comes from initAd.
		assertFalse(service.hasOffer("tapjoy"));
		service.initAd();
		device.pump();
		// Clearing after the pump drops the start's own calls, so tests see only what they cause.
		EngineCalls.clear();
	}

	@After
	public void stopServers() throws Exception {
		// What the SDKs started ends while their servers are up, NativeX's delayed end of
		// session included, so that none of it runs on into the next test.
		waitFor(background::isEmpty);
		MonetizationManager.release();
		// Idling the main looper for three seconds runs the delayed work that release left, and
		// the second wait drains any tasks that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(background::isEmpty);
		nativex.stop();
		System.clearProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY);
		brandConnect.stop();
		System.clearProperty(PublicSettingsManager.SERVER_URL_PROPERTY);
		tordetec.stop();
		voxel.stop();
		// The switches tests change on the SDKs are put back to the values the other tests start
		// from.
		TapjoyConnect.setFailure(null);
		ApplifierImpact.setSkipVideos(false);
		AppLovinIncentivizedInterstitial.setReward("coins", "1");
	}

	static List<String> adCallbacks() {
		List<String> found = new ArrayList<String>();
		for (String call : EngineCalls.all()) {
			// "endShowAdCallback params=..." is split at its first space and counted under
			// endShowAdCallback.
			if (AD_CALLBACKS.contains(call.split(" ")[0]))
				found.add(call);
		}
		return found;
	}

	/** Runs the device, and one waiting AsyncTask at a time, until the condition holds. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		background.waitFor(condition);
	}

	@Test
	public void initAdStartsTheNetworksWhoseIdsAreSet() throws Exception {
		// Tapjoy, Chartboost, Applifier and AppLovin are ready once initAd's pump is over, while
		// Supersonic and Tordetec need their background requests, so the test waits for those.
		assertTrue(service.hasOffer("tapjoy"));
		assertTrue(service.hasInterstitial("Tapjoy"));
		assertTrue(service.hasInterstitial("chartboost"));
		assertFalse(service.hasOffer("chartboost"));
		assertTrue(service.hasInterstitial("applifier"));
		assertTrue(service.hasOffer("applovin"));
		waitFor(() -> service.hasOffer("supersonic") && service.hasInterstitial("tordetec"));
		// The device's id, which NativeX and BrandConnect send as the user's.
		String udid = service.getUDID();
		// The id is 20 to 32 lowercase hex digits and is the same on each call.
		assertTrue(udid, udid.matches("[0-9a-f]{20,32}"));
		assertEquals(udid, service.getUDID());
	}

	@Test
	public void videoEndsReachTheEngine() {
		service.showAd("video", "applifier", true);
		device.pump();
		// A watched video ends in this order: music off, the shown ad with amount 0, the music
		// setting restored, then a bonus check named after the network.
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
		// With Tapjoy failing, the ad reports nothing after the music is turned off.
		TapjoyConnect.setFailure("offline");
		service.showAd("bonus", "tapjoy", true);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback"), adCallbacks());

		// Pausing and resuming the activity restores the music setting that no ad callback
		// restored.
		device.activity().pause().resume();
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback", "updateMusicSettingCallback"), adCallbacks());
	}

	@Test
	public void tapjoyPointsMirrorTheServerAndAreSpent() {
		// The server holds 5 coins before the offer wall opens.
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
		// The server's balance was spent as well, so the next mirror stays at 0.
		device.pump();
		assertEquals(0, service.getAdPoints("coins", "tapjoy"));
	}

	@Test
	public void applovinRewardsAreCountedAndSpent() {
		// Each reward is 2.7 coins, but the totals below rise by 2 per reward, to 4 after two
		// videos and 6 after the offer, so the fraction is dropped.
		AppLovinIncentivizedInterstitial.setReward("coins", "2.7");
		String shown = "endShowAdCallback params={\"network\":\"applovin\",\"type\":\"video\",\"amount\":0}";
		// Each video loads the next one.
		for (int i = 0; i < 2; i++) {
			EngineCalls.clear();
			service.showAd("video", "applovin", true);
			// The one loaded ad is used up until the next one arrives.
			assertFalse(service.hasOffer("applovin"));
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
		// Spending brings the AppLovin count to 0 at once, with no pump.
		assertEquals(0, service.getAdPoints("coins", "applovin"));
	}

	@Test
	public void nativexRedeemsCreditedCurrencyOnResume() throws Exception {
		// The start's session and redemption (of nothing yet) are over.
		waitFor(() -> service.hasOffer("nativex") && !nativex.requests("Balance/Redeem").isEmpty());
		device.pump();
		List<String> results = Collections.synchronizedList(new ArrayList<String>());
		// The listener records each SDK result with its action, so the test can see that the
		// redemption completed.
		MonetizationManager.setSDKResultListener((result, action) -> results.add(result + " " + action));
		// 5 coins and 3 gems are credited on the server, and resuming the activity starts their
		// redemption.
		nativex.credit("coins", "Coins", 5);
		nativex.credit("gems", "Gems", 3);
		device.activity().pause().resume();
		waitFor(() -> !EngineCalls.named("endShowAdCallback").isEmpty());
		// Both currencies are redeemed, and their amounts are added up.
		assertEquals(Arrays.asList("forceCheckBonusCallback params=bonus_nativex",
				"endShowAdCallback params={\"network\":\"nativex\",\"type\":\"rewarded\",\"amount\":8}"),
				adCallbacks());
		List<NativeXServer.Call> redeems = nativex.requests("Balance/Redeem/Put");
		// The last redeem request carries both balances in one array.
		assertEquals(2, new JSONObject(redeems.get(redeems.size() - 1).body).getJSONArray("Balances").length());
		assertTrue(results.contains("ACTION_COMPLETE 9"));
		// The engine is told the sum, 5 + 3 = 8, and the same 8 is counted under coins.
		assertEquals(8, service.getAdPoints("coins", "nativex"));
		service.spendAdPoints("nativex", "coins");
		assertEquals(0, service.getAdPoints("coins", "nativex"));
	}

	@Test
	public void tordetecRewardedVideoEndsInTheEngine() throws Exception {
		waitFor(() -> service.hasInterstitial("tordetec"));
		service.showAd("video", "tordetec", true);
		// Only the music is turned off at once; the ad itself plays in an activity the SDK starts.
		assertEquals(Arrays.asList("turnMusicOffCallback"), adCallbacks());

		// The device's part: the ad screen plays the cached video to its end.
		Intent screen = shadowOf(GameActivity.getInstance()).getNextStartedActivity();
		VideoAdActivity ad = Robolectric.buildActivity(VideoAdActivity.class, screen).setup().get();
		device.pump();
		ShadowVideoView video = shadowOf((VideoView) ad.findViewById(0x11));
		String source = video.getVideoURIString();
		// The media info gives the video a 30000 ms duration and no preparation delay, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(30000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(source);
		player.prepare();
		// The view's own prepared and completion listeners are called by hand, as a video playing
		// to its end would call them.
		video.getOnPreparedListener().onPrepared(player);
		video.getOnCompletionListener().onCompletion(player);
		device.pump();
		assertEquals(Arrays.asList("turnMusicOffCallback",
				"endShowAdCallback params={\"network\":\"tordetec\",\"type\":\"video\",\"amount\":0}",
				"updateMusicSettingCallback"), adCallbacks());
		// The user leaves the ad, and the next one is fetched at once.
		ad.onBackPressed();
		// Two /ad? requests are the first fetch and the fetch made on leaving the ad.
		waitFor(() -> tordetec.getRequests().stream().filter(r -> r.startsWith("/ad?")).count() == 2);
	}

	@Test
	public void chartboostShowsWhatIsCachedAndCachesAgain() {
		// A cached Chartboost ad is shown at once, with no music callbacks, and is used up, so a
		// second show before the pump reports nothing.
		service.showAd("fullscreen", "chartboost", true);
		assertEquals(Arrays.asList(
				"endShowAdCallback params={\"network\":\"chartboost\",\"type\":\"fullscreen\",\"amount\":0}"),
				adCallbacks());
		assertFalse(service.hasInterstitial("chartboost"));
		service.showAd("fullscreen", "chartboost", true);
		assertEquals(1, adCallbacks().size());

		device.pump();
		// The pump lets Chartboost cache a new ad.
		assertTrue(service.hasInterstitial("chartboost"));
	}

	@Test
	public void activityLifecycleReachesTheNetworks() {
		GameActivity game = GameActivity.getInstance();
		// Each lifecycle step is passed on: pause pauses Tapjoy, stop clears Chartboost's started
		// activity, restart through resume undoes both with the same GameActivity, and destroy
		// shuts Tapjoy down and releases NativeX.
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

		device.activity().pause().stop().destroy();
		device.pump();
		assertTrue(TapjoyConnect.getTapjoyConnectInstance().isShutDown());
		assertFalse(MonetizationManager.isInitialized());
	}
}
