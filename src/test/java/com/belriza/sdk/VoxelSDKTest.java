package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.belriza.VoxelAdServer;
import com.belriza.api.model.CampaignInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {

    static final long CAMPAIGN = 77;

    VoxelAdServer server;
    Application app;

    @Before
    public void start() throws Exception {
        server = new VoxelAdServer().useForSdk();
        app = RuntimeEnvironment.getApplication();
        // The device is on wifi.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        VoxelSDK.reset();
        VoxelAppDialogImpl.resetDialog();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    void initializeAndConnect() throws InterruptedException {
        VoxelSDK.initialize(app, "token-1", "secret-1");
        await(() -> VoxelSDK.getConnectionMonitor().isConnectable() && !server.requests("latency").isEmpty());
    }

    @Test
    public void initializeSendsInitAndMeasuresLatencyThroughTheNativeLibrary() throws Exception {
        initializeAndConnect();

        JSONObject init = server.requests("init").get(0).body;
        assertEquals("token-1", init.getString("token"));
        assertEquals(app.getPackageName(), init.getString("bundle_id"));
        assertEquals("2.1.0", init.getString("sdk_version"));
        assertEquals("wifi", init.getString("connectivity"));
        JSONObject latency = server.requests("latency").get(0).body;
        assertTrue(latency.getBoolean("connectable"));
        assertTrue(latency.getJSONObject("latencies").getInt("local") >= 1);
        assertEquals(Collections.singletonList("local"), VoxelSDK.getConnectionMonitor().getBestDatacenters());
        assertTrue(VoxelSDK.isConnectable());
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(VoxelSDK.ACTION_CONNECTIVITY_CHANGED));
    }

    @Test
    public void prepareCampaignFetchesTheCampaignAndItsAssets() throws Exception {
        server.setCampaign(CAMPAIGN, "preroll_type", 1);
        initializeAndConnect();
        final List<CampaignInfo> fetched = new ArrayList<>();
        VoxelSDK.prepareCampaign(CAMPAIGN, new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
                fetched.add(campaignInfo);
            }

            @Override
            public void onFetchFailed(long campaignId) {
            }
        });
        File dir = new File(app.getCacheDir(), "vxl_assets");
        await(() -> !fetched.isEmpty() && new File(dir, "campaign_77_phone_portrait_img").exists()
                && new File(dir, "app_icon_770").exists());

        assertEquals(CAMPAIGN, fetched.get(0).getCampaignId());
        assertEquals(CAMPAIGN, server.requests("ad").get(0).body.getLong("campaign_id"));
        assertTrue(VoxelSDK.canRunCampaign(CAMPAIGN));
    }
}
