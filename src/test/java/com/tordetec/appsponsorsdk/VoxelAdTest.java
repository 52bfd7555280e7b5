/*
 * Shows a PopupAd whose server response names a Voxel campaign. Both test servers are set to
 * campaign 77, and the test waits until VoxelSDK can connect before loading. After the popup
 * screen starts, it checks the win and voxel_start reports and that a request reached the Voxel
 * server. It then closes the preroll with back and expects voxel_end, the screen finishing and a
 * fresh load.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.belriza.sdk.VoxelSDK;
import com.dalbelio.Await;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoxelAdTest extends TordetecTestBase {

    @Test
    public void anAdWithAVoxelCampaignShowsItThroughVoxelAndReportsStartAndEnd() throws Exception {
        voxelServer.setCampaign(77, "preroll_type", 1);
        // Both servers use the same campaign id, 77.
        server.setVoxelCampaignId(77);
        PopupAd ad = new PopupAd(host, "zone-v");
        // Constructing the PopupAd starts Voxel's setup, and the test waits for it to be
        // connectable before loading.
        Await.until(VoxelSDK::isConnectable);

        Intent intent = loadAndPresent(ad);
        assertEquals(PopupAdActivity.class.getName(), intent.getComponent().getClassName());
        PopupAdActivity screen = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        // The dialog appears asynchronously, so the test polls until one is showing.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Voxel shows its own preroll over the popup, which reports the win with sub4=3.
        assertTrue(server.awaitRequest("/win?", 5000).endsWith("&sub4=3"));
        assertNotNull(server.awaitRequest("event=voxel_start", 5000));
        assertFalse(voxelServer.requests("ad").isEmpty());

        Dialog preroll = ShadowDialog.getLatestDialog();
        // Back on the preroll dialog ends the Voxel ad, and the popup screen finishes with it.
        preroll.onBackPressed();

        assertNotNull(server.awaitRequest("event=voxel_end", 5000));
        assertTrue(screen.isFinishing());
        // The ad ended: it loads again.
        ad.load();
        // A cached event after the appear event shows that the second load finished.
        Await.until(() -> events.lastIndexOf("cached") > events.indexOf("appear"));
    }
}
