/*
 * Exercises PopupAdActivity for an HTML popup ad from zone zone-h on the test server. showPopup
 * loads and presents the ad through the base class, then builds the screen from the intent that
 * presenting started. The tests check the page shown and the win and click reports. They also
 * check how a close, a click in the page or the back key finishes the screen, and that the
 * listener's events let the same ad load again.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Base64;
import android.webkit.WebView;

import com.dalbelio.Await;
import com.tordetec.appsponsorsdk.activity.PopupAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupAdActivityTest extends TordetecTestBase {

    /**
     * Kept in a field so a test can call load on the same ad after its screen has ended.
     */
    private PopupAd ad;

    private PopupAdActivity showPopup() throws Exception {
        ad = new PopupAd(host, "zone-h");
        Intent intent = loadAndPresent(ad);
        return Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheHtmlAdReportsTheWinAndClosesOnTheButton() throws Exception {
        PopupAdActivity screen = showPopup();

        // The view with id 258 is cast to the page's WebView. The view with id 259, clicked below,
        // is the one that closes the screen.
        WebView web = screen.findViewById(258);
        // The page is loaded as Base64 data, so it is decoded as UTF-8 before it is searched for
        // the zone name.
        String page = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(page, page.contains("zone zone-h"));
        // The request is passed as the assertion message, so a missing or wrong win report shows
        // up in the failure.
        String win = server.awaitRequest("/win?", 5000);
        assertTrue(win, win != null && win.endsWith("&sub4=0"));

        screen.findViewById(259).performClick();
        assertTrue(screen.isFinishing());
        // The list holds exactly these three events in order, so a fourth event, cached at index
        // 3, proves that the reload finished.
        assertEquals(Arrays.asList("cached", "appear", "disappear UserClosed"), events);
        // Closed: the ad loads again.
        ad.load();
        Await.until(() -> events.lastIndexOf("cached") == 3);
    }

    @Test
    public void aClickInThePageIsReportedAndOpensItsLink() throws Exception {
        PopupAdActivity screen = showPopup();
        WebView web = screen.findViewById(258);

        // Starting to load another page inside the WebView counts as the user's click on the ad.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.getBaseUrl() + "landing", null);

        assertTrue(screen.isFinishing());
        assertTrue(events.contains("disappear UserClicked"));
        // The click starts a second PopupAdActivity that reports it, before the landing page
        // opens.
        Intent report = shadowOf(host).getNextStartedActivity();
        assertEquals(PopupAdActivity.class.getName(), report.getComponent().getClassName());
        ActivityController<PopupAdActivity> reporting = Robolectric.buildActivity(PopupAdActivity.class, report).setup();
        // Turning the device or pressing back while the click is reported leaves it to finish.
        reporting.configurationChange(new Configuration(host.getResources().getConfiguration()));
        reporting.get().onBackPressed();
        assertTrue(reporting.get().isFinishing());
        // The landing intent is started later, so the test waits for it instead of reading it at
        // once.
        Await.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent landing = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        // The landing address is the store page for the host app's own package.
        assertEquals("market://details?id=" + host.getPackageName(), landing.getDataString());
        String click = server.awaitRequest("/click?", 0);
        assertNotNull(click);
        // The click report ends with sub4=0, as the win report did.
        assertTrue(click, click.endsWith("&sub4=0"));
    }

    @Test
    public void backKeyEndsTheAdSoItLoadsAgain() throws Exception {
        PopupAdActivity screen = showPopup();

        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertTrue(events.contains("disappear UserClosed"));
        ad.load();
        // The same reload check as after the close button: cached appears at index 3.
        Await.until(() -> events.lastIndexOf("cached") == 3);
    }
}
