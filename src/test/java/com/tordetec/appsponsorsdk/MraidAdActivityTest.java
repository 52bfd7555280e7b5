package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordetec.appsponsorsdk.activity.MraidAdActivity;
import com.tordetec.appsponsorsdk.model.MraidAdActivityEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MraidAdActivityTest extends TordetecTestBase {

    @Test
    public void showsTheMraidAdOnceLoadedAndClosesOnRequest() throws Exception {
        MraidAdActivityEntity entity = new MraidAdActivityEntity();
        entity.setBaseUrl(server.getBaseUrl());
        entity.setContent("<html><body><a href=\"mraid://close\">MRAID ad</a></body></html>");
        // Only sms is listed, and the later sms: link is expected to be handled by starting an
        // activity.
        entity.setSupportedNativeFeatures(new String[] {"sms"});
        Intent intent = new Intent(host, MraidAdActivity.class)
                .putExtra(MraidAdActivity.APS_MRAID_ACTIVITY_ENTITY_KEY, entity);
        MraidAdActivity screen = Robolectric.buildActivity(MraidAdActivity.class, intent).setup().get();

        // Robolectric's WebView loads nothing, so the test tells the page's client it has finished.
        WebView web = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mraidInterstitial"), "webView");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("MRAID ad"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, server.getBaseUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // True means the client handled the link itself. The started intent carries only the
        // scheme, sms:, without the number 12345.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:12345"));
        assertEquals("sms:", shadowOf(host).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "mraid://close"));
        // The test idles the main looper before checking, so work queued by the close runs first.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // After the close the screen's interstitial field is null, which the test reads by
        // reflection.
        assertNull(ReflectionHelpers.getField(screen, "mraidInterstitial"));
    }
}
