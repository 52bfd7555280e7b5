/*
 * Drives VideoAdActivity through a rewarded video from zone zone-r. playVideo loads and presents
 * the ad and builds the screen. It then hands the VideoView's prepared listener a Robolectric
 * MediaPlayer that reports a 30000 ms video. The tests fire the completion, error and touch
 * callbacks themselves, then check progress and reward, the reports the test server receives, the
 * close button and how the screen finishes. The fields keep the ad, controller, screen, video
 * shadow and player so each test can act on them after playVideo.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dalbelio.Await;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;
import com.tordetec.appsponsorsdk.view.CloseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoAdActivityTest extends TordetecTestBase {

    private RewardedAd ad;
    private ActivityController<VideoAdActivity> controller;
    private VideoAdActivity screen;
    private ShadowVideoView video;
    private MediaPlayer player;

    /** Shows the rewarded video and lets its player report it prepared, 30 s long and playing. */
    private void playVideo() throws Exception {
        ad = new RewardedAd(host, "zone-r", "user-7");
        Intent intent = loadAndPresent(ad);
        controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        screen = controller.get();
        // Idling runs the work the screen posted while starting; after that the video must be in
        // the START state.
        shadowOf(Looper.getMainLooper()).idle();
        // The view with id 0x11 is the VideoView.
        video = shadowOf((VideoView) screen.findViewById(0x11));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        String source = video.getVideoURIString();
        // ShadowMediaPlayer needs media info registered for the source before prepare: a 30000 ms
        // duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(30000, 0));
        player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        player.start();
        // The screen learns of the player only through this callback, which the test calls by
        // hand.
        video.getOnPreparedListener().onPrepared(player);
    }

    /**
     * Searches the view tree depth first and returns the first CloseButton found, or null when
     * there is none.
     */
    private static CloseButton closeButton(View view) {
        if (view instanceof CloseButton) {
            return (CloseButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CloseButton found = closeButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void playsTheCachedVideoReportsProgressAndEndsWithTheReward() throws Exception {
        playVideo();
        // The played URI is a local file, so the downloaded copy is played rather than the
        // server's /video/ address.
        assertTrue(video.getVideoURIString().startsWith("file:"));
        assertNotNull(server.awaitRequest("/win?", 5000));

        // Ten seconds of the 30-second video is about 33 percent, so the status must have reached
        // at least 25 and the event=25 report must have been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ad.rewardedAdStatus() >= 25);
        assertNotNull(server.awaitRequest("event=25", 5000));

        // Completion must bring the status to 100, fire the reward callback and send event=end.
        video.getOnCompletionListener().onCompletion(player);
        assertEquals(100, ad.rewardedAdStatus());
        assertTrue(events.contains("rewarded"));
        assertNotNull(server.awaitRequest("event=end", 5000));

        CloseButton close = closeButton(screen.getWindow().getDecorView());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
        assertTrue(events.contains("disappear UserClosed"));
    }

    @Test
    public void aPlayerPreparedAgainReportsTheWinOnce() throws Exception {
        playVideo();
        assertNotNull(server.awaitRequest("/win?", 5000));
        // The player prepares again when the app returns from the background.
        video.getOnPreparedListener().onPrepared(player);
        // Lets pending report requests arrive before counting, so that a second win would be
        // counted.
        Await.settle();
        // Exactly one /win? request is among all those the server received.
        assertEquals(1, server.getRequests().stream().filter(r -> r.startsWith("/win?")).count());
    }

    @Test
    public void anErrorLetsTheUserCloseAndTheClosedScreenLeavesNothingRunning() throws Exception {
        playVideo();
        video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        CloseButton close = closeButton(screen.getWindow().getDecorView());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());

        // Runs the rest of the lifecycle after the close, releases the player, then advances the
        // clock two seconds so that any leftover progress task would have run.
        controller.pause().stop().destroy();
        player.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No progress update is due within its one-second interval.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 1000);
    }

    @Test
    public void aTapAfterTheVideoIsReportedAsAClickAndOpensTheStore() throws Exception {
        playVideo();
        video.getOnCompletionListener().onCompletion(player);

        View view = screen.findViewById(0x11);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at (10, 10) make a tap on the video view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        assertTrue(events.contains("disappear UserClicked"));
        // The screen finishes after the click event is recorded, so the test waits for it.
        Await.until(screen::isFinishing);
        Intent landing = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=" + host.getPackageName(), landing.getDataString());
        // A click report from the video ends with _cpv=1, where the popup's click report ended
        // with sub4=0.
        assertTrue(server.awaitRequest("/click?", 0).endsWith("&_cpv=1"));
    }

    @Test
    public void backKeyAfterTheVideoEndsTheAdSoItLoadsAgain() throws Exception {
        playVideo();
        video.getOnCompletionListener().onCompletion(player);

        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertTrue(events.contains("disappear UserClosed"));
        ad.load();
        // A cached event recorded after the rewarded one proves that the reload finished.
        Await.until(() -> events.lastIndexOf("cached") > events.indexOf("rewarded"));
    }
}
