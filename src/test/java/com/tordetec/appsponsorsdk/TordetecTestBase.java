package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belriza.VoxelAdServer;
import com.belriza.sdk.VoxelSDK;
import com.dalbelio.Await;
import com.tordetec.appsponsorsdk.server.TordetecAdServer;
import com.tordetec.appsponsorsdk.settings.PublicSettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the ad server stand-ins (this SDK's, and the Voxel one that every PopupAd initializes),
 * points the SDKs at them and gives each test a host activity and a listener that records the
 * SDK's callbacks.
 */
public abstract class TordetecTestBase {

    protected TordetecAdServer server;
    protected VoxelAdServer voxelServer;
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
        voxelServer = new VoxelAdServer().useForSdk();
        // The device is on wifi.
        Device.setUp();
        ReflectionHelpers.callStaticMethod(VoxelSDK.class, "reset");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty(PublicSettingsManager.SERVER_URL_PROPERTY);
        server.stop();
        voxelServer.stop();
    }

    protected void awaitEvent(final String event) throws Exception {
        Await.until(() -> events.contains(event));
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
