/*
 * Tests SupersonicImpl on a GameActivity against one BrandConnectServer shared by every test in
 * the class; its base URL reaches LanraNiaPublisherAgent through a system property set before any
 * test. Each test builds a new game activity and a wrapper for its own user, and waits with
 * Await's static helpers, which idle the main looper between looks for up to 10 s. An ad is played
 * by building FullScreenAdActivity from the started intent, feeding it one accelerometer reading
 * and waiting for its image. Credits are checked both in the SUPERSONIC_SCORE preference and in
 * what the wrapper reports to Notified.
 */
package com.dalbelio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalbelio.Await;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.lanrania.BrandConnectServer;
import com.lanrania.sdk.android.FullScreenAdActivity;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupersonicImplTest {

    /**
     * Static because it is started once per class and the property pointing at it is process-wide.
     */
    private static BrandConnectServer server;
    private GameActivity game;
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final Notified notified = new Notified();

    /** Records what the wrapper tells its manager. */
    static class Notified implements IAdsManager {
        final List<String> list = new ArrayList<String>();

        @Override public void notify(int resultCode, String data) { list.add(resultCode + " " + data); }
        @Override public void init(android.app.Activity a, Map<String, String> p, Map<String, IAdsManagerCallback> c) { }
        @Override public void onStart() { }
        @Override public void onStop() { }
        @Override public void onDestroy() { }
        @Override public void onPause() { }
        @Override public void onResume() { }
        @Override public boolean hasOffer(String offer) { return false; }
        @Override public boolean hasInterstitial(String placement) { return false; }
        @Override public void showInterstitial(String placement, String settings) { }
        @Override public void showAd(String placement, String settings) { }
        @Override public int getPoints(String user, String settings) { return 0; }
        @Override public void spendPoints(String user, String settings) { }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BrandConnectServer().start();
        // Must be set before any wrapper is built, so that the agent sends its requests to this
        // server.
        System.setProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void createGame() {
        game = Robolectric.buildActivity(GameActivity.class).create().get();
    }

    private SupersonicImpl initialised(String user) throws Exception {
        // Each test passes its own user name, which keeps the server's per-user records apart.
        final SupersonicImpl impl = new SupersonicImpl(game, notified, "app-key", user);
        // hasOffer turns true only once the init reply has been handled.
        Await.until(() -> impl.hasOffer());
        return impl;
    }

    /** Plays the ad screen the agent started: first tilt, image shown, then the screen is left. */
    private static void watchAd(Intent intent) throws Exception {
        ActivityController<FullScreenAdActivity> ad = tilted(intent);
        // The ad screen's image has view id 1; a non-null drawable means the image finished
        // loading.
        final ImageView image = (ImageView) ad.get().findViewById(1);
        Await.until(() -> image.getDrawable() != null);
        // Leaving the screen after the image loaded is what gets the ad credited.
        ad.pause().stop().destroy();
    }

    private static ActivityController<FullScreenAdActivity> tilted(Intent intent) {
        ActivityController<FullScreenAdActivity> ad = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
        // One accelerometer reading is sent, the first tilt that starts the ad's image load.
        ad.get().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0.3f, 9.8f, 0.5f}).build());
        return ad;
    }

    private int score() {
        return PreferenceManager.getDefaultSharedPreferences(game).getInt("SUPERSONIC_SCORE", 0);
    }

    @Test
    public void initAsksTheServerAndOpensOffersAndVideos() throws Exception {
        SupersonicImpl impl = new SupersonicImpl(game, notified, "app-key", "init-user");
        // Before the init reply, hasOffer is false and showing notifies the manager of nothing.
        assertFalse(impl.hasOffer());
        impl.showInterstitial("");
        assertTrue(notified.list.isEmpty());

        Await.until(() -> impl.hasOffer());
        impl.showInterstitial("");
        // Once initialised, the show itself is reported first, as "4 supersonic".
        assertEquals("4 supersonic", notified.list.get(0));
    }

    @Test
    public void rewardedAdShowsTheAdScreenAndCreditsItsEnd() throws Exception {
        SupersonicImpl impl = initialised("reward-user");
        impl.showInterstitial("");
        Await.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());

        watchAd(intent);
        // The second notification is the credit, carrying amount 10, while the score becomes the
        // server's REWARD.
        Await.until(() -> notified.list.size() == 2);
        assertEquals("3 {\"network\":\"supersonic\",\"type\":\"onAdFinished\",\"amount\":10}", notified.list.get(1));
        assertEquals(BrandConnectServer.REWARD, score());
    }

    @Test
    public void adWhoseImageFailedIsNotCredited() throws Exception {
        SupersonicImpl impl = initialised("failed-user");
        impl.showInterstitial("");
        Await.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Set after the intent exists but before the screen loads its image, so only the image
        // request fails.
        server.setImageStatus(500);
        try {
            ActivityController<FullScreenAdActivity> ad = tilted(shadowOf(game).getNextStartedActivity());
            Await.settle();
            ad.pause().stop().destroy();
        } finally {
            // Restored in finally since the server is shared and later tests need images.
            server.setImageStatus(200);
        }
        Await.settle();
        assertEquals(0, score());
        // Only the show was reported; no credit followed.
        assertEquals(1, notified.list.size());
    }

    @Test
    public void offerWallOpensThePageForKeyAndUser() throws Exception {
        SupersonicImpl impl = initialised("wall-user");
        impl.showAd("");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "offerwall?applicationKey=app-key&applicationUserId=wall-user",
                intent.getDataString());
    }

    @Test
    public void pointsAreReadOnceAndSpentToZero() throws Exception {
        SupersonicImpl impl = initialised("points-user");
        impl.onAdFinished("video-1", 7);
        impl.onAdFinished("video-2", 5);
        // 7 + 5 gives 12, and reading resets to zero, so the second read is 0; spendPoints also
        // drops the 4 credited later.
        assertEquals(12, impl.getPoints(""));
        assertEquals(0, impl.getPoints(""));
        impl.onAdFinished("video-3", 4);
        impl.spendPoints("");
        assertEquals(0, impl.getPoints(""));
    }

    @Test
    public void creditWaitsWhilePausedAndStopDropsAPendingShow() throws Exception {
        SupersonicImpl impl = initialised("pause-user");
        impl.showInterstitial("");
        Await.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();

        // While paused the finished ad is not credited; onResume delivers it.
        impl.onPause();
        watchAd(intent);
        Await.settle();
        assertEquals(0, score());
        impl.onResume();
        Await.until(() -> score() == BrandConnectServer.REWARD);

        impl.showInterstitial("");
        // Stopping right after a show means no ad screen is started.
        impl.onStop();
        Await.settle();
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void destroyReleasesTheAgentSoALateInitIsNotHeard() throws Exception {
        SupersonicImpl impl = new SupersonicImpl(game, notified, "app-key", "destroy-user");
        // Destroyed before the init reply arrives, so that reply never makes hasOffer true.
        impl.onDestroy();
        Await.settle();
        assertFalse(impl.hasOffer());
    }
}
