/*
 * Robolectric tests drive the SDK end to end against a local fake ad server and inspect the
 * server's recorded request bodies by endpoint name. Each test starts from reset SDK and dialog
 * state, usually calls initializeAndConnect, then waits on conditions with Await.until. Dialogs
 * are operated by finding buttons in their view trees and advancing the main looper's clock.
 * Listener behaviour is checked as an ordered list of words recorded by Heard.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.belriza.VoxelAdServer;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.dalbelio.Await;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {

    /**
     * The campaign most tests use; the asserted asset names, session token and store link all
     * contain 77.
     */
    static final long CAMPAIGN = 77;

    VoxelAdServer server;
    NetworkInfo wifi;
    Application app;

    @Before
    public void start() throws Exception {
        // A fresh server for each test, stopped again in stop.
        server = new VoxelAdServer().useForSdk();
        app = RuntimeEnvironment.getApplication();
        // The device is on wifi.
        Device.setUp();
        // Kept so a test that removes the network can restore this same wifi info.
        wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The SDK and the dialog class hold state between tests, so both are reset before each
        // one.
        VoxelSDK.reset();
        VoxelAppDialogImpl.resetDialog();
    }

    void setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network leaves the device with no active connection.
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    @After
    public void stop() {
        server.stop();
    }


    void initializeAndConnect() throws InterruptedException {
        VoxelSDK.initialize(app, "token-1", "secret-1");
        // Waiting for a latency request as well as connectability means later assertions can read
        // both the init and latency bodies.
        Await.until(() -> VoxelSDK.getConnectionMonitor().isConnectable() && !server.requests("latency").isEmpty());
    }

    @Test
    public void initializeSendsInitAndMeasuresLatencyThroughTheNativeLibrary() throws Exception {
        initializeAndConnect();

        JSONObject init = server.requests("init").get(0).body;
        assertEquals("token-1", init.getString("token"));
        assertEquals(app.getPackageName(), init.getString("bundle_id"));
        assertEquals("2.1.0", init.getString("sdk_version"));
        assertEquals("wifi", init.getString("connectivity"));
        JSONObject latency = server.requests("latency").get(0).body;
        assertTrue(latency.getBoolean("connectable"));
        // Only a lower bound is checked, since the measured value varies from run to run.
        assertTrue(latency.getJSONObject("latencies").getInt("local") >= 1);
        assertEquals(Collections.singletonList("local"), VoxelSDK.getConnectionMonitor().getBestDatacenters());
        assertTrue(VoxelSDK.isConnectable());
        List<String> actions = new ArrayList<>();
        // The shadow application records every broadcast sent, so the connectivity broadcast can
        // be looked for afterwards.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(VoxelSDK.ACTION_CONNECTIVITY_CHANGED));
    }

    @Test
    public void prepareCampaignFetchesTheCampaignAndItsAssets() throws Exception {
        server.setCampaign(CAMPAIGN, "preroll_type", 1);
        initializeAndConnect();
        final List<CampaignInfo> fetched = new ArrayList<>();
        VoxelSDK.prepareCampaign(CAMPAIGN, new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
                fetched.add(campaignInfo);
            }

            @Override
            public void onFetchFailed(long campaignId) {
            }
        });
        File dir = new File(app.getCacheDir(), "vxl_assets");
        // Assets are awaited as files in the app's cache directory under "vxl_assets".
        Await.until(() -> !fetched.isEmpty() && new File(dir, "campaign_77_phone_portrait_img").exists()
                && new File(dir, "app_icon_770").exists());

        assertEquals(CAMPAIGN, fetched.get(0).getCampaignId());
        assertEquals(CAMPAIGN, server.requests("ad").get(0).body.getLong("campaign_id"));
        assertTrue(VoxelSDK.canRunCampaign(CAMPAIGN));
    }

    /** Records what an ad listener hears, one word each. */
    static class Heard implements VoxelAppDialog.AdListener {
        /**
         * Synchronized because the test thread reads the list while SDK callbacks may add to it
         * from other threads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Never set by these tests, so every install request answers false.
         */
        boolean consumeInstall;

        @Override
        public void onAdDisplayed(CampaignBasicInfo c) {
            calls.add("displayed");
        }

        @Override
        public void onAdClosed(CampaignBasicInfo c) {
            calls.add("closed");
        }

        @Override
        public void onDisplayFailed(CampaignBasicInfo c) {
            calls.add("failed");
        }

        @Override
        public boolean onInstallRequested(CampaignBasicInfo c) {
            calls.add("install");
            return consumeInstall;
        }

        @Override
        public void onSessionStarted(CampaignBasicInfo c) {
            calls.add("started");
        }

        @Override
        public void onSessionFinished(CampaignBasicInfo c, VoxelAppDialog.FinishReason reason, long millis) {
            // The finish reason is part of the word, so tests can assert why a session ended.
            calls.add("finished " + reason);
        }

        @Override
        public void onPostrollDisplayed(CampaignBasicInfo c, VoxelAppDialog.FinishReason reason, long millis) {
            calls.add("postroll " + reason);
        }

        /**
         * Timer ticks are not recorded, so the lists hold only lifecycle events.
         */
        @Override
        public void onTimerElapsed(CampaignBasicInfo c, long elapsed, long duration) {
        }
    }

    /**
     * Depth-first and pre-order, so results follow tree order; tests rely on this when they take
     * buttons by index.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void staticPrerollShowsTheCreativeAndReportsItsCloseAndTap() throws Exception {
        server.setCampaign(CAMPAIGN, "preroll_type", 1);
        server.setCampaign(CAMPAIGN, "preroll_close_delay", 2);
        initializeAndConnect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard heard = new Heard();

        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, heard));
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof VoxelStaticPreroll);
        Dialog preroll = ShadowDialog.getLatestDialog();
        List<Button> buttons = find(preroll.getWindow().getDecorView(), Button.class);
        // By tree order the creative button comes before the close button.
        Button image = buttons.get(0);
        Button close = buttons.get(1);
        // The creative arrives even though the display already released the campaign's assets.
        Await.until(() -> image.getBackground() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) image.getBackground()).getBitmap().getWidth());
        // Laid out in the dialog, the image keeps the creative's 320x480 shape.
        shadowOf(Looper.getMainLooper()).idle();
        // A delta of 1 allows for rounding: a width of 300 expects a height of 450 ± 1.
        assertEquals(image.getWidth() * 480 / 320, image.getHeight(), 1);
        assertEquals(Collections.singletonList("displayed"), heard.calls);
        // With preroll_close_delay set to 2, the close button stays hidden until two seconds pass
        // on the looper clock.
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        // The wait on the event request makes sure the close was reported before the dialog and
        // listener are checked.
        Await.until(() -> !server.requests("event").isEmpty());
        assertFalse(preroll.isShowing());
        assertEquals(Arrays.asList("displayed", "closed"), heard.calls);
        JSONObject event = server.requests("event").get(0).body;
        assertEquals("interstitial", event.getString("event"));
        assertEquals("close", event.getString("user_action"));
        assertEquals("static", event.getString("type"));
        assertEquals(CAMPAIGN, event.getLong("campaign_id"));

        // A tap on the image opens a session dialog for the campaign.
        Heard second = new Heard();
        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, second));
        // Compared by identity, to wait for a new dialog rather than the dismissed preroll.
        Await.until(() -> ShadowDialog.getLatestDialog() != preroll);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(0).performClick();
        Await.until(() -> server.requests("event").size() == 2 && !server.requests("session").isEmpty());
        assertEquals("click", server.requests("event").get(1).body.getString("user_action"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof VoxelAppDialogImpl);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CAMPAIGN, server.requests("session").get(0).body.getLong("campaign_id"));
        // The session dialog continues the same ad: its display is reported once.
        assertEquals(1, Collections.frequency(second.calls, "displayed"));
    }

    static Button buttonLabelled(View root, String text) {
        for (Button b : find(root, Button.class)) {
            // contentEquals compares text with the CharSequence from getText; a missing label
            // fails the test through the AssertionError below.
            if (text.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void appTrialRunsPrerollTimedSessionAndPostrollThenOpensTheStore() throws Exception {
        initializeAndConnect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard heard = new Heard();
        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, heard));
        // The preroll runs the app blurred behind the overlay: a session is made and streamed.
        Await.until(() -> !server.streamLines().isEmpty() && !server.requests("session/metrics").isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        // The first streamed line is the session's start command.
        JSONObject start = new JSONObject(server.streamLines().get(0));
        assertEquals("start", start.getString("action"));
        assertEquals("session-1-campaign-77", start.getString("session_token"));
        assertEquals("rtp", start.getString("protocol"));
        assertEquals(Collections.singletonList("displayed"), heard.calls);

        buttonLabelled(decor, "Play Now").performClick();
        assertEquals(Arrays.asList("displayed", "started"), heard.calls);
        // Four seconds on the looper clock are enough for the timed session to end on its own and
        // show the postroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("displayed", "started", "finished TIMER_FINISHED", "postroll TIMER_FINISHED"), heard.calls);
        assertEquals(1, find(decor, PostrollOverlayView.class).size());

        buttonLabelled(decor, "Get it").performClick();
        // One second of looper time lets the dialog finish closing before the second metrics
        // report and the close stream line are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Await.until(() -> server.requests("session/metrics").size() == 2 && server.streamLines().contains("{\"action\":\"close\"}"));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("displayed", "started", "finished TIMER_FINISHED", "postroll TIMER_FINISHED",
                "closed", "install"), heard.calls);
        JSONObject metrics = server.requests("session/metrics").get(1).body;
        assertEquals(1, metrics.getLong("session_id"));
        assertEquals("timer_finished", metrics.getJSONObject("stats").getString("finish_reason"));
        // The install path ends by starting an activity for the app's store link.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=trial.app770", store.getDataString());
        assertEquals("click", server.requests("event").get(0).body.getString("user_action"));
        assertEquals("blur", server.requests("event").get(0).body.getString("type"));
    }

    @Test
    public void interstitialViewGoesFullScreenForTheSessionAndBackgroundingEndsOnlyTheSession() throws Exception {
        initializeAndConnect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard heard = new Heard();
        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, heard));
        Await.until(() -> !server.requests("session/metrics").isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        VoxelInterstitialView view = find(decor, VoxelInterstitialView.class).get(0);
        assertFalse(view.isFullScreenMode());
        assertEquals(View.INVISIBLE, view.getBottomBar().getVisibility());

        // Backgrounded during the preroll: the dialog stays.
        VoxelSDK.onStop(activity);
        VoxelSDK.onStart(activity);
        assertTrue(dialog.isShowing());

        buttonLabelled(decor, "Play Now").performClick();
        // 1.1 seconds after Play Now the view is full screen with its bottom bar, and the progress
        // text reads "2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.isFullScreenMode());
        assertEquals(View.VISIBLE, view.getBottomBar().getVisibility());
        assertEquals("2", view.getProgressText().getText().toString());
        // Back to interstitial mode and full screen again: the close bar slides back in and stays.
        view.setInterstitialMode(true, true);
        // 600 ms is given to each mode change so the bar's slide animation can finish before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.setFullScreenMode(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, view.getBottomBar().getVisibility());

        // Backgrounded during the session: it ends as closed by the user and the postroll shows.
        VoxelSDK.onStop(activity);
        // Checked right after onStop with no idling: ending the session and showing the postroll
        // happen during the call.
        assertEquals(Arrays.asList("displayed", "started", "finished USER_CLOSED", "postroll USER_CLOSED"), heard.calls);
        VoxelSDK.onStart(activity);
        buttonLabelled(decor, "Not Now").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Await.until(() -> server.requests("session/metrics").size() == 2);
        assertFalse(dialog.isShowing());
        assertEquals("closed", heard.calls.get(heard.calls.size() - 1));
        JSONObject stats = server.requests("session/metrics").get(1).body.getJSONObject("stats");
        assertEquals("user_closed", stats.getString("finish_reason"));
        assertEquals("button", stats.getString("close_method"));
        // Closing with "Not Now" starts no activity, unlike "Get it".
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void networkBroadcastsTurnConnectabilityOffAndOn() throws Exception {
        initializeAndConnect();
        setNetwork(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the SDK's receiver.
        ShadowLooper.idleMainLooper();
        assertFalse(VoxelSDK.getConnectionMonitor().isConnectable());
        assertFalse(VoxelSDK.canRunCampaign(CAMPAIGN));

        setNetwork(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reconnection is awaited rather than checked right after idling.
        Await.until(() -> VoxelSDK.getConnectionMonitor().isConnectable());
        assertTrue(VoxelSDK.canRunCampaign(CAMPAIGN));

        // Once monitoring stops, network broadcasts are no longer received.
        VoxelSDK.getConnectionMonitor().stopMonitoring();
        // No receiver is left registered for the connectivity action after stopMonitoring.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void aListenerAddedWhileAFetchFailureIsReportedHearsItsOwnFetch() throws Exception {
        server.refuseCampaign(55);
        initializeAndConnect();
        final CountDownLatch reporting = new CountDownLatch(1);
        final CountDownLatch added = new CountDownLatch(1);
        final List<Long> failed = Collections.synchronizedList(new ArrayList<Long>());
        VoxelSDK.prepareCampaign(55, new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
            }

            @Override
            public void onFetchFailed(long campaignId) {
                reporting.countDown();
                try {
                    // The one-second bound keeps the callback from blocking forever if the test
                    // stops before releasing it.
                    added.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        // Returns false, failing the test, if no failure is reported within 10 seconds.
        assertTrue(reporting.await(10, TimeUnit.SECONDS));
        VoxelSDK.prepareCampaign(55, failuresInto(failed));
        added.countDown();
        Await.until(() -> !failed.isEmpty());
    }

    @Test
    public void sessionDialogReportsANullCampaignAndResizesToNewContent() throws Exception {
        server.setCampaign(CAMPAIGN, "rewarded", true);
        initializeAndConnect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard heard = new Heard();
        VoxelAppDialogImpl empty = (VoxelAppDialogImpl) VoxelSDK.createSessionDialog(activity, CAMPAIGN);
        empty.setAdListener(heard);
        // A null campaign is reported through the listener as a display failure.
        empty.showInterstitial(null);
        assertEquals(Collections.singletonList("failed"), heard.calls);

        // A rewarded campaign has no close bar; content info given after layout resizes the app.
        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, heard));
        Await.until(() -> !server.requests("session/metrics").isEmpty());
        VoxelInterstitialView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                VoxelInterstitialView.class).get(0);
        View app = view.getVoxelView();
        int width = app.getWidth();
        // Content info given after the dialog has been laid out; the looper is idled below so the
        // new layout applies.
        view.setContentInfo(false, 0.75);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getWidth() != width);
        // The new width is the one requested in the view's layout parameters.
        assertEquals(app.getLayoutParams().width, app.getWidth());
    }

    @Test
    public void aFailedFetchOrSessionIsReportedOnceAsDisplayFailure() throws Exception {
        server.refuseCampaign(55);
        server.refuseSessions();
        initializeAndConnect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard unknown = new Heard();
        // displayInterstitial still returns true for a refused campaign; the failure arrives later
        // through the listener.
        assertTrue(VoxelSDK.displayInterstitial(activity, 55, unknown));
        Await.until(() -> !unknown.calls.isEmpty());
        // A second failing fetch tells only its own listener.
        final List<Long> failedAgain = Collections.synchronizedList(new ArrayList<Long>());
        VoxelSDK.prepareCampaign(55, failuresInto(failedAgain));
        Await.until(() -> !failedAgain.isEmpty());
        // The second failing fetch added nothing to the first listener: it heard exactly one
        // failure.
        assertEquals(Collections.singletonList("failed"), unknown.calls);

        Heard refused = new Heard();
        assertTrue(VoxelSDK.displayInterstitial(activity, CAMPAIGN, refused));
        Await.until(() -> refused.calls.contains("failed"));
        // The refused session comes after the display was reported, so the listener hears
        // "displayed" then "failed", and the dialog is dismissed.
        assertEquals(Arrays.asList("displayed", "failed"), refused.calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A fetch listener that records the ids of failed fetches. */
    private static VoxelSDK.AdFetchListener failuresInto(final List<Long> failed) {
        // Fetch successes are ignored; only failed ids are collected.
        return new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
            }

            @Override
            public void onFetchFailed(long campaignId) {
                failed.add(campaignId);
            }
        };
    }
}
