/*
 * Checks ad loading against the test server for both RewardedAd and PopupAd. Each test loads
 * through the base class's listener, then inspects the recorded events, the requests the server
 * received and the entity carried in the intent that presenting started. A further test checks
 * that MessageCenter.getInstance returns one instance for a repeated token.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordetec.appsponsorsdk.activity.PopupAdActivity;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.VideoAdActivityEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest extends TordetecTestBase {

    @Test
    public void rewardedAdLoadsCachesItsVideoAndPresentsIt() throws Exception {
        RewardedAd ad = new RewardedAd(host, "zone-r", "user-7");
        // A new ad has no response yet, so it is not ready before any load.
        assertFalse(ad.isReady());

        Intent intent = loadAndPresent(ad);

        String request = server.awaitRequest("/ad?", 0);
        // The ad request's query must carry the zone, zone_type=2, the user id and the SDK
        // version.
        assertTrue(request, request.contains("zone_id=zone-r") && request.contains("zone_type=2")
                && request.contains("pub_uid=user-7") && request.contains("sdk_version=3.1.1"));
        // A request under /video/ shows that the video was fetched as part of loading.
        assertTrue(server.awaitRequest("/video/", 0) != null);
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        VideoAdActivityEntity entity = (VideoAdActivityEntity) intent
                .getSerializableExtra(VideoAdActivity.APS_VIDEO_ACTIVITY_ENTITY_KEY);
        assertTrue(entity.isRewardedAd());
        assertTrue(entity.getVideoSrcUrl().startsWith(server.getBaseUrl() + "video/"));
        assertEquals(30, entity.getVideoDuration());
        assertEquals(Arrays.asList("cached", "appear"), events);
        // Nothing has played in this test, and the status reads 0.
        assertEquals(0, ad.rewardedAdStatus());
        // The response went to the screen; the next show needs a new load.
        assertFalse(ad.isReady());
        // Releases the rewarded ad at the end of the test.
        ad.release();
    }

    @Test
    public void loadAndPresentShowsTheHtmlPopupOnceLoaded() throws Exception {
        PopupAd ad = new PopupAd(host, "zone-h");
        ad.setPopupAdListener(listener);

        // loadAndPresentAd does both steps itself, so the test waits only for appear and then
        // reads the started intent.
        ad.loadAndPresentAd();
        awaitEvent("appear");

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PopupAdActivity.class.getName(), intent.getComponent().getClassName());
        PopupAdActivityEntity entity = (PopupAdActivityEntity) intent
                .getSerializableExtra(PopupAdActivity.APS_POPUP_ACTIVITY_ENTITY_KEY);
        assertFalse(entity.isRewardedAd());
        // The HTML contains the zone name, which shows that the page was built from the zone-h
        // response.
        assertTrue(entity.getHtml().contains("zone zone-h"));
        assertTrue(entity.getWinUrl().startsWith(server.getBaseUrl() + "win?"));
        assertEquals(Arrays.asList("cached", "appear"), events);
    }

    @Test
    public void noFillIsReportedAndTheAdCanBeLoadedAgain() throws Exception {
        // With no fill the listener receives the failure message "no ads available" and the ad
        // stays not ready.
        server.setNoFill(true);
        PopupAd ad = new PopupAd(host, "zone-n");
        ad.setPopupAdListener(listener);

        ad.load();
        awaitEvent("failed no ads available");
        assertFalse(ad.isReady());

        // After a failed load, the same ad object loads again once the server has ads.
        server.setNoFill(false);
        ad.load();
        awaitEvent("cached");
        assertTrue(ad.isReady());
    }

    @Test
    public void messageCenterHasAnInstanceForATokenPastAGap() {
        // An ad whose set-up failed after taking its id leaves a gap below the next ad's token.
        MessageCenter center = MessageCenter.getInstance(64);
        // Asking again with the same token returns the same instance.
        assertSame(center, MessageCenter.getInstance(64));
    }
}
