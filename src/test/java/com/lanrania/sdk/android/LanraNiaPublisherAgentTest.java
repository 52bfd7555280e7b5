/*
 * Drives LanraNiaPublisherAgent under Robolectric against a local BrandConnectServer and records
 * every listener callback as a string in arrival order. The server starts once for the class, and
 * its base URL goes to the agent through the SERVER_URL_PROPERTY system property, which the agent
 * reads again on each init, as the unreachable-URL case shows. Tests change shared server state
 * (init error, ads left, refresh interval) and undo it in finally blocks. Each step waits with
 * Await.until for the event count to grow before the next step or the asserts.
 */
package com.lanrania.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalbelio.Await;
import com.lanrania.BrandConnectServer;
import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanraNiaPublisherAgentTest {

    /**
     * Shared by all tests; each test passes its own id ("agent-refused", "agent-none",
     * "agent-refresh") to initializeBrandConnect, and setAdsLeft is keyed by that id, so ad counts
     * set in one test do not reach another.
     */
    private static BrandConnectServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BrandConnectServer().start();
        // Must be set before any agent initializes, since the agent finds the server only through
        // this property.
        System.setProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each callback appends exactly one entry, so the list size counts callbacks and the tests
     * wait on it, while the entry text carries the arguments the asserts check.
     */
    static class Events implements OnBrandConnectStateChangedListener {
        final List<String> list = new ArrayList<String>();

        @Override
        public void onInitSuccess(BrandConnectParameters params) {
            list.add("initSuccess " + params.getAvailableAds());
        }

        @Override
        public void onInitFail(String error) {
            list.add("initFail " + error);
        }

        @Override
        public void onAdFinished(String videoName, int amount) {
            list.add("adFinished " + videoName + " " + amount);
        }

        @Override
        public void noMoreOffers() {
            list.add("noMoreOffers");
        }
    }

    @Test
    public void initRefusedByServerOrUnreachableEndsInInitFail() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanraNiaPublisherAgent agent = LanraNiaPublisherAgent.getInstance(activity);
        final Events events = new Events();
        server.setInitError("unknown application");
        try {
            // The server refuses the init, and its error text is passed through unchanged as
            // "initFail unknown application".
            agent.initializeBrandConnect(activity, "app-key", "agent-refused", events, null);
            Await.until(() -> events.list.size() == 1);
        } finally {
            // Cleared in finally so that a timed-out wait still leaves the shared server accepting
            // inits for the later steps and tests.
            server.setInitError(null);
        }
        // An empty application key gets no error text from the server; the agent reports it as
        // "initFail Server error 400".
        agent.initializeBrandConnect(activity, "", "agent-refused", events, null);
        Await.until(() -> events.list.size() == 2);

        String base = server.baseUrl();
        // A loopback port where no server is expected to listen, so the connection fails and the
        // agent reports "initFail No connection".
        System.setProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
        try {
            agent.initializeBrandConnect(activity, "app-key", "agent-refused", events, null);
            Await.until(() -> events.list.size() == 3);
        } finally {
            // Restored in finally because the property is process-wide and the other tests rely on
            // it.
            System.setProperty(LanraNiaPublisherAgent.SERVER_URL_PROPERTY, base);
        }
        // The asserts come after all three calls; because each call was awaited before the next,
        // list positions 0, 1 and 2 match the three failure causes.
        assertEquals("initFail unknown application", events.list.get(0));
        assertEquals("initFail Server error 400", events.list.get(1));
        assertEquals("initFail No connection", events.list.get(2));
    }

    @Test
    public void showWithNoAdLeftOnServerEndsInNoMoreOffers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanraNiaPublisherAgent agent = LanraNiaPublisherAgent.getInstance(activity);
        final Events events = new Events();
        agent.initializeBrandConnect(activity, "app-key", "agent-none", events, null);
        // Init succeeds and reports 3 available ads, checked at position 0 below.
        Await.until(() -> events.list.size() == 1);
        // The ads were used up elsewhere since init.
        server.setAdsLeft("agent-none", 0);

        // Showing asks the server again, finds no ads left and reports noMoreOffers instead of
        // opening an ad screen.
        agent.showBrandConnect(activity);
        Await.until(() -> events.list.size() == 2);

        assertEquals("initSuccess 3", events.list.get(0));
        assertEquals("noMoreOffers", events.list.get(1));
        // The ad screen must not have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeAfterTheRefreshIntervalAsksInitAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanraNiaPublisherAgent agent = LanraNiaPublisherAgent.getInstance(activity);
        final Events events = new Events();
        // The init reply carries a 60-second refresh interval; it is reset to 0 afterwards so that
        // later inits in other tests get none.
        server.setRefreshInterval(60);
        try {
            agent.initializeBrandConnect(activity, "app-key", "agent-refresh", events, null);
            Await.until(() -> events.list.size() == 1);
        } finally {
            server.setRefreshInterval(0);
        }
        // A later re-init will report this count, which makes it recognizable as "initSuccess 1".
        server.setAdsLeft("agent-refresh", 1);
        agent.applictionPaused();
        // Resuming inside the 60-second interval must not re-init; Await.settle lets any stray
        // callback arrive before the count is checked.
        agent.applictionResumed();
        Await.settle();
        assertEquals(1, events.list.size());

        agent.applictionPaused();
        // Advances the main looper's clock by 61 seconds, one past the interval, so the next
        // resume finds the init stale and asks the server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        agent.applictionResumed();
        Await.until(() -> events.list.size() == 2);
        assertEquals("initSuccess 1", events.list.get(1));
    }
}
