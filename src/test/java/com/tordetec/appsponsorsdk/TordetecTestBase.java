package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tordetec.appsponsorsdk.server.TordetecAdServer;
import com.tordetec.appsponsorsdk.settings.PublicSettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the ad server stand-in, points the SDK at it and gives each test a host activity and a
 * listener that records the SDK's callbacks.
 */
public abstract class TordetecTestBase {

    protected TordetecAdServer server;
    protected Activity host;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    protected final PopupAdListener listener = new PopupAdListener() {
        @Override
        public void didCacheInterstitial() {
            events.add("cached");
        }

        @Override
        public void popoverDidFailToLoadWithError(Exception error) {
            events.add("failed " + error.getMessage());
        }

        @Override
        public void willAppear() {
            events.add("appear");
        }

        @Override
        public void willDisappear(DisappearReason reason) {
            events.add("disappear " + reason);
        }

        @Override
        public void onRewardedAdFinished() {
            events.add("rewarded");
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new TordetecAdServer();
        System.setProperty(PublicSettingsManager.SERVER_URL_PROPERTY, server.getBaseUrl());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty(PublicSettingsManager.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected void awaitEvent(final String event) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /** Loads the ad, waits until it is cached and shows it; returns the screen intent it started. */
    protected Intent loadAndPresent(PopupAd ad) throws Exception {
        ad.setPopupAdListener(listener);
        ad.load();
        awaitEvent("cached");
        assertTrue(ad.isReady());
        ad.presentAd();
        return shadowOf(host).getNextStartedActivity();
    }
}
