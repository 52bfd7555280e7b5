/*
 * Opens every screen the SDK can start, from the offer walls and history to videos, interstitials,
 * dialogs and the banner, and clicks through them with a NativeXServer behind the requests. Setup
 * starts the advertiser and monetization halves, records SDK results as "result action" and waits
 * for a session, whose id later appears in the web wall URLs. A screen the SDK starts is taken
 * from the application's started intents in nextStarted and then built by Robolectric from that
 * intent in open. find and findView search a view tree depth first. Teardown releases the SDK and
 * drains the background work before stopping the server.
 */
package com.nativex.monetization.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalbelio.Await;
import com.google.gson.Gson;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.common.StringConstants;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.custom.views.Banner;
import com.nativex.monetization.dialogs.custom.CTADialog;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.BannerManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.nativex.NativeXServer;

/**
 * The NativeX screens, each opened the way the SDK opens it (MonetizationManager and
 * manager.ActivityManager), against the NativeX server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeXScreensTest {
	/**
	 * Built per test in start, because its callback idles this test's main looper.
	 */
	private Await background;
	/**
	 * Entries look like "ACTION_COMPLETE 9", one per SDK result callback.
	 */
	private final List<String> results = new ArrayList<String>();
	private NativeXServer server;
	private Application app;
	private Activity host;

	@Before
	public void start() throws Exception {
		// The SDK keeps its preferences statically; an earlier test's application must not linger.
		SharedPreferenceManager.release();
		// The SDK's requests run as AsyncTasks; waitFor() runs them one at a time.
		background = new Await(() -> shadowOf(Looper.getMainLooper()).idle());
		server = NativeXServer.start();
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK's start, as NativeXImpl does it.
		AdvertiserManager.initialize(host, true);
		MonetizationManager.initialize(host, "Game", 4711, "user-1", app.getPackageName());
		MonetizationManager.setSDKResultListener((result, action) -> results.add(result + " " + action));
		MonetizationManager.createSession();
		// Most tests need the session, for example for the session id in the web offer wall URLs.
		waitFor(SessionManager::hasSession);
	}

	@After
	public void stop() throws Exception {
		MonetizationManager.release();
		// The last requests (the session's end) run before the server stops.
		waitFor(background::isEmpty);
		// The server is stopped only after the session-end requests have been answered.
		server.stop();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		background.waitFor(condition);
	}

	/** The next screen the SDK started, built through its lifecycle. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// Fails if the next started intent is for a different screen than expected.
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, as a real launch would.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private Intent nextStarted() {
		// A start posted to the main looper would not have been recorded without this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call removes the intent it returns, so consecutive calls step through the started
		// screens one at a time.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	private static OfferBasic offer(long id) {
		// For example, offer(1002) shows "Offer 1002" and "Install and open Offer 1002", which the
		// description test looks for.
		return new Gson().fromJson("{\"Id\":" + id + ",\"DisplayName\":\"Offer " + id
				+ "\",\"Description\":\"Install and open Offer " + id + "\"}", OfferBasic.class);
	}

	/** The view showing exactly this text, or null. */
	static View find(View view, String text) {
		// contentEquals compares with any CharSequence, so styled text also matches; children are
		// searched in order and the first match wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of this type, or null. */
	static <T extends View> T findView(Class<T> type, View view) {
		// The root is tested before its children, so a matching container is returned rather than
		// a descendant.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = findView(type, group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View root(Activity activity) {
		// The decor view holds the whole window, so a search reaches title views as well as the
		// content.
		return activity.getWindow().getDecorView();
	}

	@Test
	public void offerWallListsTheServersOffersOpensHistoryAndCloses() throws Exception {
		MonetizationManager.showOfferWall();
		ActivityController<OfferwallActivity> controller = open(OfferwallActivity.class);
		final OfferwallActivity wall = controller.get();

		// The list fills only after the offers reply arrives, so the test waits for the last
		// expected row.
		waitFor(() -> find(root(wall), "Offer 1002") != null);
		assertNotNull(find(root(wall), "Offer 1000"));
		assertNotNull(find(root(wall), "30 Coins"));
		// Exactly one qualified-offers request, so the wall fetched its list once.
		assertEquals(1, server.requests("AfppApiRestV1.svc/Offer/Qualified/Get").size());

		// History both finishes the wall and starts HistoryActivity.
		find(root(wall), "History").performClick();
		assertTrue(wall.isFinishing());
		// The finished wall is taken through destroy before the history screen is built.
		controller.pause().stop().destroy();
		ActivityController<HistoryActivity> history = open(HistoryActivity.class);
		find(root(history.get()), "X").performClick();
		assertTrue(history.get().isFinishing());
		history.pause().stop().destroy();
	}

	@Test
	public void historyListsTheOffersTakenAndReopensAPendingOne() throws Exception {
		// Records a click for offer 1001 directly on the server, so the history has a taken offer
		// to list.
		post("PublicServices/AfppApiRestV1.svc/Device/Offer/Click/Put", "{\"SessionId\":\"s\",\"OfferId\":1001}");

		ActivityManager.startHistoryActivity(app);
		final HistoryActivity history = open(HistoryActivity.class).get();
		waitFor(() -> find(root(history), "Offer 1001") != null);
		assertNotNull(find(root(history), "PENDING"));
		assertNotNull(find(root(history), "10"));

		((View) find(root(history), "Offer 1001").getParent()).performClick();
		// The row, the parent of the name's text view, was clicked above; for a pending offer it
		// opens that offer's market link.
		assertEquals("market://details?id=example.offer1001", nextStarted().getDataString());
		// Rewards leads back to the offer wall.
		find(root(history), "Rewards").performClick();
		assertEquals(OfferwallActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void offerDescriptionShowsTheOfferAndProceedingSendsItsClick() throws Exception {
		ActivityManager.startOfferDescriptionActivity(app, offer(1002), 12);
		final OfferDescriptionActivity description = open(OfferDescriptionActivity.class).get();
		assertNotNull(find(root(description), "Offer 1002"));
		assertNotNull(find(root(description), "Install and open Offer 1002"));

		// The positive button is found by its label from StringConstants.
		find(root(description), StringConstants.FEATURED_OFFER_POSITIVE_BUTTON).performClick();
		// The screen finishes only after the click has been sent.
		waitFor(description::isFinishing);
		assertEquals(1002, server.requests("Device/Offer/Click/Put").get(0).json().get("OfferId").getAsInt());
		assertEquals("market://details?id=example.offer1002", nextStarted().getDataString());
	}

	@Test
	public void videoOfferPlaysReportsTheActionRedeemsAndShowsTheCallsToAction() throws Exception {
		// A balance of 25 "coins" is waiting for the redeem that follows the video.
		server.credit("coins", "Coins", 25);
		ActivityManager.startComplexVideoOfferActivity(app, server.baseUrl() + "videos/1000.mp4",
				server.baseUrl() + "action/1000", "coins", 1000, 3);
		final ComplexVideoPlayerActivity player = open(ComplexVideoPlayerActivity.class).get();
		final VideoView video = findView(VideoView.class, root(player));
		// The video URI is set asynchronously, so the test waits for it.
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals(server.baseUrl() + "videos/1000.mp4", shadowOf(video).getVideoURIString());

		// Simulates the end of playback; the listener is called with a null player.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CTADialog);
		View content = dialog.getWindow().getDecorView();
		// The calls to action and the redeem result arrive separately; with the 25 credited, the
		// text is YOUVE_EARNED followed by " 25 Coins".
		waitFor(() -> find(content, "Replay") != null
				&& find(content, StringConstants.CTA_DIALOG_YOUVE_EARNED + " 25 Coins") != null);
		assertNotNull(find(content, "Offer 1001"));
		// One action report and one redeem request per completed video.
		assertEquals(1, server.requests("action/1000").size());
		assertEquals(1, server.requests("Balance/Redeem/Put").size());

		// Closing the calls-to-action dialog also finishes the player.
		find(content, "Close").performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void webOfferWallsLoadTheirPageCloseAndSendFeedback() throws Exception {
		assertTrue(MonetizationManager.showWebOfferWall());
		ActivityController<WebOfferwallActivity> wall = open(WebOfferwallActivity.class);
		WebView web = (WebView) wall.get().findViewById(WebOfferwallActivity.LAYOUT_WEBVIEW_ID);
		// The rewarded wall's URL carries ClickedFromNative=false and the session id created in
		// setup.
		assertEquals(server.baseUrl() + "Afpp?ClickedFromNative=false&SessionId=" + SessionManager.getSessionId(),
				shadowOf(web).getLastLoadedUrl());

		// The client handles the "offerwall:" scheme itself; feedback starts an intent that
		// carries the mail intent in EXTRA_INTENT.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "offerwall:feedback");
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(StringConstants.HELP_ALERT_TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text includes the session id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("SessionId: " + SessionManager.getSessionId()));
		// "offerwall:close" finishes the wall.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "offerwall:close");
		assertTrue(wall.get().isFinishing());
		wall.pause().stop().destroy();

		assertTrue(MonetizationManager.showNonRewardWebOfferWall());
		wall = open(WebOfferwallActivity.class);
		web = (WebView) wall.get().findViewById(WebOfferwallActivity.LAYOUT_WEBVIEW_ID);
		// The non-reward wall loads the Maap page with only the session id.
		assertEquals(server.baseUrl() + "Maap?SessionId=" + SessionManager.getSessionId(), shadowOf(web).getLastLoadedUrl());
		wall.pause().stop().destroy();
	}

	@Test
	public void interstitialShowsTheFetchedAdAndCloses() throws Exception {
		final List<String> events = new ArrayList<String>();
		OnRichMediaEvent listener = (event, placement) -> events.add(event + " " + placement);
		// Showing works only for a fetched placement, so the test waits for FETCHED first.
		MonetizationManager.fetchInterstitial(host, NativeXAdPlacement.Level_Completed, listener);
		waitFor(() -> events.contains("FETCHED Level_Completed"));

		MonetizationManager.showInterstitial(host, NativeXAdPlacement.Level_Completed, listener);
		ActivityController<InterstitialActivity> ad = open(InterstitialActivity.class);
		assertTrue(events.contains("DISPLAYED Level_Completed"));
		WebView web = findView(WebView.class, root(ad.get()));
		// The fetched ad is loaded as HTML with a heading that names the placement.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Level_Completed</h1>"));

		find(root(ad.get()), "X").performClick();
		assertTrue(ad.get().isFinishing());
		ad.pause().stop().destroy();
		// DISMISSED is reported once the screen has been destroyed.
		assertTrue(events.contains("DISMISSED Level_Completed"));

		// A non-reward interstitial loads its URL directly and needs no fetch.
		ActivityManager.startNonRewardInterstitial(app, server.baseUrl() + "Maap?SessionId=1", null);
		ad = open(InterstitialActivity.class);
		web = findView(WebView.class, root(ad.get()));
		assertEquals(server.baseUrl() + "Maap?SessionId=1", shadowOf(web).getLastLoadedUrl());
		// A market link leaves the ad: the link is started as its own intent and the interstitial
		// finishes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=example.offer7");
		assertEquals("market://details?id=example.offer7", nextStarted().getDataString());
		assertTrue(ad.get().isFinishing());
	}

	@Test
	public void dialogsShowTheServersMessagesAndTheNonRewardFeaturedOffer() throws Exception {
		server.credit("coins", "Coins", 5);
		// The redeem shows the server's message in a dialog; the currency listener does nothing
		// here.
		MonetizationManager.redeemCurrency(host, (CurrencyListenerV1) balances -> { });
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog messages = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You earned 5 Coins", shadowOf(messages).getMessage().toString());
		messages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button ends in the SDK result "ACTION_COMPLETE 9".
		waitFor(() -> results.contains("ACTION_COMPLETE 9"));

		ServerRequestManager.getInstance().getNonRewardFeaturedOffer(host);
		// Waits for a dialog other than the message dialog, which is the featured offer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != messages);
		AlertDialog featured = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(find(featured.getWindow().getDecorView(), "Offer 1000"));
		featured.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> results.contains("LEAVING_APPLICATION 8"));
		// The featured offer's click goes to the MaapApiRestV1 path with its offer id.
		assertEquals(1000, server.requests("MaapApiRestV1.svc/Device/Offer/Click/Put").get(0).json().get("OfferId").getAsInt());
		assertEquals("market://details?id=example.offer1000", nextStarted().getDataString());
	}

	@Test
	public void bannerShowsTheFeaturedOffer() throws Exception {
		LinearLayout parent = new LinearLayout(host);
		host.setContentView(parent);
		// The banner stays hidden until a featured offer arrives.
		final Banner banner = BannerManager.createBanner(parent, null);
		assertEquals(View.GONE, banner.getVisibility());

		ServerRequestManager.getInstance().getFeaturedOfferBanner();
		// The banner turns visible only after the offer reply has been handled.
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		assertNotNull(find(parent, "Offer 1000"));
		// A second banner replaces the first in its parent.
		assertTrue(BannerManager.createBanner(parent, null) != banner);
		// The new banner replaced the old one rather than being added beside it.
		assertEquals(1, parent.getChildCount());
		// Banner state is static and is cleared here.
		BannerManager.release();
	}

	@Test
	public void screensCloseAtOnceWhenTheyCannotShow() throws Exception {
		// Only one offer wall of each kind at a time; one that finishes in onCreate goes straight to
		// onDestroy and leaves the open one's state alone, so a third launch also closes.
		MonetizationManager.showOfferWall();
		// The first wall of each kind stays open throughout.
		ActivityController<OfferwallActivity> wall = open(OfferwallActivity.class);
		assertTrue(MonetizationManager.showWebOfferWall());
		ActivityController<WebOfferwallActivity> web = open(WebOfferwallActivity.class);
		for (int i = 0; i < 2; i++) {
			MonetizationManager.showOfferWall();
			// A wall that finishes itself during create is still finishing after destroy; the loop
			// runs twice to show that the first refused launch left the open wall's state in
			// place.
			assertTrue(Robolectric.buildActivity(OfferwallActivity.class, nextStarted()).create().destroy().get().isFinishing());
			MonetizationManager.showWebOfferWall();
			assertTrue(Robolectric.buildActivity(WebOfferwallActivity.class, nextStarted()).create().destroy().get().isFinishing());
		}
		// The original wall is still open.
		assertTrue(!wall.get().isFinishing());
		wall.pause().stop().destroy();
		web.pause().stop().destroy();

		// A video that fails to play closes without the calls to action or the action taken.
		ActivityManager.startComplexVideoOfferActivity(app, server.baseUrl() + "videos/1001.mp4",
				server.baseUrl() + "action/1001", "coins", 1001, 3);
		ComplexVideoPlayerActivity player = open(ComplexVideoPlayerActivity.class).get();
		// Simulates a playback error instead of completion.
		shadowOf(findView(VideoView.class, root(player))).getOnErrorListener().onError(null, 1, 0);
		assertTrue(player.isFinishing());
		// No calls-to-action dialog was shown.
		assertEquals(null, ShadowDialog.getLatestDialog());
		// No action report was sent.
		assertEquals(0, server.requests("action/1001").size());

		// A video closed before its calls to action arrive.
		ActivityManager.startComplexVideoOfferActivity(app, server.baseUrl() + "videos/1002.mp4",
				server.baseUrl() + "action/1002", "coins", 1002, 3);
		ActivityController<ComplexVideoPlayerActivity> closed = open(ComplexVideoPlayerActivity.class);
		shadowOf(findView(VideoView.class, root(closed.get()))).getOnCompletionListener().onCompletion(null);
		// Closes the dialog at once, before its calls to action have arrived.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close").performClick();
		closed.pause().stop().destroy();
		// Lets the closed player's outstanding requests finish before the next case.
		waitFor(background::isEmpty);

		// An interstitial that was never fetched.
		ActivityManager.startMRAIDInterstitial(app, "Unfetched", true);
		// An unfetched placement makes the interstitial finish during create.
		assertTrue(Robolectric.buildActivity(InterstitialActivity.class, nextStarted()).create().get().isFinishing());
	}

	/**
	 * Sends a raw POST to the server, outside the SDK, to set up server-side state.
	 */
	private void post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		// Reading the response code sends the request; anything but 200 fails the setup.
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}
}
