// The start of the game under Robolectric, which plays the host: starts the stand-ins of the ad
// servers the game's SDKs talk to (each on 127.0.0.1, found through its setting), builds
// GameActivity through its lifecycle inside the Game application, runs the service commands it
// sends, shows the GL surface, sends a touch, and prints every call that the engine stand-in received.
// Run with: mvn -q test -Dtest=GameLauncher
package stubs.device;

import android.view.MotionEvent;

import com.belriza.VoxelAdServer;
import com.lanrania.BrandConnectServer;
import com.tordetec.appsponsorsdk.server.TordetecAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.EngineCalls;
import stubs.nativex.NativeXServer;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

	@Test
	public void start() throws Exception {
		NativeXServer.start();
		System.setProperty("lanrania.server.url", new BrandConnectServer().start().baseUrl());
		new VoxelAdServer().useForSdk();
		System.setProperty("tordetec.server_url", new TordetecAdServer().getBaseUrl());
		Device device = new Device();
		device.launch();
		device.showSurface();
		device.touch(MotionEvent.ACTION_DOWN, 0, 120f, 80f);
		device.touch(MotionEvent.ACTION_UP, 0, 120f, 80f);
		device.pump();
		System.out.println("== The engine stand-in received:");
		for (String call : EngineCalls.all()) {
			System.out.println("   " + call);
		}
	}
}
