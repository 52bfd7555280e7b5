/*
 * Tests the full-screen interstitial ad activity against a local HTTP server that serves images
 * and counts impressions. Each ad is described by an Offer and a Config built from JSON and passed
 * as intent extras, together with a screen orientation code. After setup the tests feed an
 * accelerometer reading with gravity along y. The ad image then loads in the background, so tests
 * poll until its drawable is set. The tests check the impression count, the delayed close button,
 * the timer, the click-through, rotation, showing without a sensor and the image error path.
 */
package com.lanrania.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbelio.Await;
import com.lanrania.BrandConnectServer;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.Offer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdActivityTest {

    /**
     * Started once for the class and shared by all tests, so they read counters relative to a
     * starting value, not as absolute numbers.
     */
    private static BrandConnectServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BrandConnectServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The extras the agent sends, as the server stand-in would describe an ad. */
    private static Intent adIntent(String ad, long timerMilliseconds) throws Exception {
        // Defaults to a portrait ad on screen code 1.
        return adIntent(ad, timerMilliseconds, "portrait", 1);
    }

    private static Intent adIntent(String ad, long timerMilliseconds, String orientation, int screen) throws Exception {
        String base = server.baseUrl();
        // Every URL sits under the server's base URL and carries the ad name; the image is 320 by
        // 480 and the close button 40 by 40.
        Offer offer = new Offer(new JSONObject()
                .put("clickUrl", base + "click?ad=" + ad)
                .put("interstitial", new JSONObject().put("url", base + "image/" + ad + ".png?w=320&h=480")
                        .put("countImpression", base + "impression?ad=" + ad).put("width", 320).put("height", 480)));
        Config config = new Config(new JSONObject().put("timerMilliseconds", timerMilliseconds).put("showX", true)
                .put("closeButtonUrl", base + "image/close.png?w=40&h=40").put("orientation", orientation)
                .put("closeButtonWidth", 40).put("closeButtonHeight", 40));
        return new Intent(RuntimeEnvironment.getApplication(), FullScreenAdActivity.class)
                .putExtra(FullScreenAdActivity.PARCEL_OFFER, offer)
                .putExtra(FullScreenAdActivity.PARCEL_CONFIG, config)
                .putExtra(FullScreenAdActivity.ORIENTATION, screen);
    }

    private static FullScreenAdActivity showAfterTilt(Intent intent) {
        ActivityController<FullScreenAdActivity> controller =
                Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
        // About 9.8 along y with little x is the reading of an upright device.
        tilt(controller.get(), 0.3f, 9.8f);
        return controller.get();
    }

    private static void tilt(FullScreenAdActivity activity, float x, float y) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0.5f}).build());
    }

    private static boolean imageShown(FullScreenAdActivity activity) {
        // The ad image is found by view id 1.
        ImageView image = activity.findViewById(1);
        return image != null && image.getDrawable() != null;
    }

    private static ImageView closeButton(FullScreenAdActivity activity) {
        // The close button is taken as the second child of the frame that holds the image, so this
        // depends on the order in which the views are added.
        ViewGroup frame = (ViewGroup) activity.findViewById(1).getParent();
        return (ImageView) frame.getChildAt(1);
    }

    @Test
    public void imageFadesInCountsItsImpressionAndTheXCloses() throws Exception {
        // Read before showing because the shared server's count carries over from other tests.
        int impressions = server.impressions();
        final FullScreenAdActivity activity = showAfterTilt(adIntent("ad-x", 0));
        final ImageView image = activity.findViewById(1);
        Await.until(() -> image.getDrawable() != null);
        Await.until(() -> server.impressions() == impressions + 1);

        // The close button is checked only after the main looper has advanced 1100 ms past the
        // image's appearance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        final ImageView close = closeButton(activity);
        assertEquals(View.VISIBLE, close.getVisibility());
        Await.until(() -> close.getDrawable() != null);
        assertFalse(activity.isFinishing());
        assertTrue(close.performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerClosesTheAdAndAClickOpensTheLandingPage() throws Exception {
        final FullScreenAdActivity timed = showAfterTilt(adIntent("ad-timer", 3000));
        Await.until(() -> ((ImageView) timed.findViewById(1)).getDrawable() != null);
        assertFalse(timed.isFinishing());
        // With a 3000 ms timer, advancing 3100 ms must close the ad on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(timed.isFinishing());

        final FullScreenAdActivity clicked = showAfterTilt(adIntent("ad-click", 0));
        Await.until(() -> ((ImageView) clicked.findViewById(1)).getDrawable() != null);
        // A click opens the offer's click URL as a view intent and finishes the activity.
        clicked.findViewById(1).performClick();
        Intent landing = shadowOf(clicked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.baseUrl() + "click?ad=ad-click", landing.getDataString());
        assertTrue(clicked.isFinishing());
    }

    @Test
    public void uprightDeviceTurnsALandscapeAdAQuarter() throws Exception {
        // Held upright (y up) is the Up tilt: a landscape ad on a landscape screen turns 270 degrees.
        final FullScreenAdActivity activity = showAfterTilt(adIntent("ad-landscape", 0, "landscape", 2));
        final ImageView image = activity.findViewById(1);
        Await.until(() -> image.getDrawable() != null);
        // A 320 by 480 image turned a quarter shows with width and height swapped, 480 by 320.
        assertEquals(480, image.getDrawable().getIntrinsicWidth());
        assertEquals(320, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void imageShowsWithoutAnAccelerometerAndAfterADiagonalFirstReading() throws Exception {
        // With no accelerometer registered, the image must show without any reading.
        final FullScreenAdActivity still = Robolectric.buildActivity(FullScreenAdActivity.class, adIntent("ad-still", 0)).setup().get();
        Await.until(() -> imageShown(still));

        // Registering the sensor before the second activity makes that activity depend on
        // readings.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final FullScreenAdActivity held = Robolectric.buildActivity(FullScreenAdActivity.class, adIntent("ad-held", 0)).setup().get();
        // A diagonal first reading (6, 6) must not block the ad: the upright reading after it
        // still shows the image.
        tilt(held, 6f, 6f);
        tilt(held, 0.3f, 9.8f);
        Await.until(() -> imageShown(held));
    }

    @Test
    public void imageErrorReachesTheListenerWithTheServerStatus() throws Exception {
        final List<String> events = new ArrayList<String>();
        FullScreenAdActivity.setOnInterstitialActionListener(new FullScreenAdActivity.OnInterstitialActionListener() {
            @Override
            public void onInterstitialEnd() {
                events.add("end");
            }

            @Override
            public void onInterstitialFailed(String error) {
                events.add("failed " + error);
            }
        });
        // Image requests now answer 404; the finally block restores 200 and removes the static
        // listener so later tests are unaffected.
        server.setImageStatus(404);
        try {
            FullScreenAdActivity activity = showAfterTilt(adIntent("ad-missing", 0));
            Await.until(() -> events.size() == 1);
            // The screen closes rather than staying dimmed without a close button.
            assertTrue(activity.isFinishing());
        } finally {
            server.setImageStatus(200);
            FullScreenAdActivity.setOnInterstitialActionListener(null);
        }
        // The error passed to the listener carries the HTTP status the server returned.
        assertEquals("failed Server error 404", events.get(0));
    }
}
