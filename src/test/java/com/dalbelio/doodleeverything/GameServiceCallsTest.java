/*
 * Calls GameService the way the engine does and checks the answers: resources and directory
 * listings, HTTP requests, settings and device facts, and the intents that open other apps. Each
 * test launches a Device and takes its service. Results that return asynchronously are read from
 * the recorded engine calls through lastCall, and methods the test cannot reach directly are
 * invoked by name through reflection in call.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import stubs.device.Device;
import stubs.engine.EngineCalls;

/** The engine's calls on GameService, made the way the engine makes them (JNI ignores access). */
@RunWith(RobolectricTestRunner.class)
public class GameServiceCallsTest {

	private final Device device = new Device();
	private GameService service;

	@Before
	public void launch() {
		EngineCalls.clear();
		device.launch();
		service = device.service();
	}

	/**
	 * The first declared method with this name and argument count is invoked; overloads with the
	 * same count are not told apart.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : GameService.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(service, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static String lastCall(String name) {
		// Takes the newest call of that name; if none was recorded, get(-1) throws.
		return EngineCalls.named(name).get(EngineCalls.named(name).size() - 1);
	}

	@Test
	public void gameFilesAreReadFromAssetsAndTheFilesFolder() throws Exception {
		// A save file is written in the app's files folder, so that loading by absolute path can
		// be checked.
		String files = service.getApplicationInfo().dataDir + "/files";
		FileOutputStream save = new FileOutputStream(new File(files, "save.txt"));
		save.write("level 3".getBytes("UTF-8"));
		save.close();

		// Relative paths are read from the assets and absolute ones from disk; a missing file of
		// either kind gives length 0 and empty data, and each callback carries back the opaque
		// number it was given.
		service.loadResource("data/game.json", 1);
		assertEquals("loadResourceCallback opaque=1 length=30 data={\"game\":\"doodle\",\"version\":1} ", lastCall("loadResourceCallback"));
		service.loadResource("index.json", 2);
		assertEquals("loadResourceCallback opaque=2 length=25 data=[\"sounds\",\"music\",\"data\"]", lastCall("loadResourceCallback"));
		service.loadResource(files + "/save.txt", 3);
		assertEquals("loadResourceCallback opaque=3 length=7 data=level 3", lastCall("loadResourceCallback"));
		service.loadResource(files + "/missing.txt", 4);
		assertEquals("loadResourceCallback opaque=4 length=0 data=", lastCall("loadResourceCallback"));
		service.loadResource("missing.json", 5);
		assertEquals("loadResourceCallback opaque=5 length=0 data=", lastCall("loadResourceCallback"));

		// Listings come back as JSON arrays of names, and an unknown folder gives an empty array.
		assertEquals("[\"game.json.amr\"]", call("listDir", "data"));
		assertEquals("[\"save.txt\"]", call("listDir", files));
		assertEquals("[]", call("listDir", "nothing-here"));
	}

	/** A local server that answers each request with its method, a header and its body. */
	private static HttpServer echoServer() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream body = ex.getRequestBody();
				for (int b; (b = body.read()) != -1;) {
					in.write(b);
				}
				// Method, query, X-Game header, Content-Type and body are joined with spaces, so
				// one string shows each part the server received.
				byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " "
						+ ex.getRequestHeaders().getFirst("X-Game") + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + " " + in.toString("UTF-8")).getBytes("UTF-8");
				// A length of -1 tells HttpServer that no body follows, which HEAD needs; the 201
				// status shows that the code is passed on as it is.
				ex.sendResponseHeaders(201, ex.getRequestMethod().equals("HEAD") ? -1 : answer.length);
				OutputStream out = ex.getResponseBody();
				if (!ex.getRequestMethod().equals("HEAD")) {
					out.write(answer);
				}
				out.close();
			}
		});
		server.start();
		return server;
	}

	private String submit(String host, int method, String url, String body) throws Exception {
		// A request is JSON with a numeric method, protocol, host, url and headers; a body goes as
		// Base64 without line breaks.
		JSONObject request = new JSONObject().put("method", method).put("protocol", "http://").put("host", host)
				.put("url", url).put("headers", new JSONObject().put("X-Game", "doodle"));
		if (body != null) {
			request.put("body", Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		return service.httpSubmitRequest(request.toString());
	}

	private static String decoded(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		// A response is JSON with the status code and a Base64 body, turned here into "code body".
		return json.getInt("code") + " " + new String(Base64.decode(json.getString("body"), Base64.NO_WRAP), "UTF-8");
	}

	@Test
	public void httpRequestsOfEveryMethodReachTheServer() throws Exception {
		HttpServer server = echoServer();
		try {
			String host = "127.0.0.1:" + server.getAddress().getPort();
			// The methods are numbered 1 GET, 2 POST, 4 HEAD (no body comes back), 8 PUT and 16
			// DELETE, and the server sees text/plain when the request sets no Content-Type.
			assertEquals("201 GET q=1 doodle text/plain ", decoded(submit(host, 1, "/echo?q=1", null)));
			assertEquals("201 POST q=2 doodle text/plain score=10", decoded(submit(host, 2, "/echo?q=2", "score=10")));
			assertEquals("201 ", decoded(submit(host, 4, "/echo?q=3", null)));
			assertEquals("201 PUT q=4 doodle text/plain name=pen", decoded(submit(host, 8, "/echo?q=4", "name=pen")));
			assertEquals("201 DELETE q=5 doodle text/plain ", decoded(submit(host, 16, "/echo?q=5", null)));
			// An unknown path still returns its 404 code with an empty body instead of failing.
			assertEquals("404 ", decoded(submit(host, 1, "/nowhere", null)));

			// Bad JSON, method number 3 and an unknown protocol each give an empty string instead
			// of a response.
			assertEquals("", service.httpSubmitRequest("{not json"));
			assertEquals("", submit(host, 3, "/echo", null));
			assertEquals("", service.httpSubmitRequest("{\"protocol\":\"nope://\",\"host\":\"" + host + "\"}"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsAndInfoAnswerFromTheGamesResources() throws Exception {
		// An unset key gives null, and storing an empty string removes the value again.
		assertNull(service.getSharedPreferences("progress"));
		service.setSharedPreferences("progress", "{\"level\":3}");
		assertEquals("{\"level\":3}", service.getSharedPreferences("progress"));
		service.setSharedPreferences("progress", "");
		assertNull(service.getSharedPreferences("progress"));

		assertEquals("full", service.getVersionType());
		service.setVersionType("lite");
		assertEquals("lite", service.getVersionType());
		// An unknown resource key gives an empty string, not null.
		assertEquals("", service.getResourceValue("no_such_key"));

		assertEquals("GOOGLE PHONE doodlecreatures_hd Doodle Game dc 1.0", service.getStore() + " " + service.getPlatform()
				+ " " + service.getGameID() + " " + service.getAppName() + " " + service.getShortGameID() + " " + service.getVersion());
		assertEquals("com.dalbelio.doodlecreatures_hd", service.getPackage());
		assertEquals("US", service.getRegion());
		assertTrue(service.getSystemLocalizationList().startsWith("EN "));
		// The description is brand, product and, in brackets, model.
		assertEquals(Build.BRAND + " " + Build.PRODUCT + " (" + Build.MODEL + ")", service.getDeviceDesc());
		assertEquals(service.getPackageResourcePath(), service.getApkFileName());
		assertFalse(service.isTablet());
		assertFalse(service.isFlushMemory(100));
		assertTrue(service.haveAd() && service.hasInAppSupport() && service.isCanSendMail()
				&& service.supportsLocalNotifications() && service.isFacebookSupport() && service.isTwitterSupport());
		assertFalse(service.supportsRemoteNotifications() || service.isExternalInAppSystem());

	}

	@Test
	public void aServiceStartedWithoutTheScreenMakesTheGameNetworkOnlyWithIt() {
		// With the first activity destroyed, a service created on its own has no game social
		// network until a new GameActivity exists and the service gets the activity-start command.
		device.activity().pause().stop().destroy();
		device.pump();
		GameService early = Robolectric.buildService(GameService.class).create().get();
		assertFalse(early.hasGameSocialNetwork());
		Robolectric.buildActivity(GameActivity.class).create();
		early.onStartCommand(new Intent().putExtra(Game.EXTRA_SERVICE_COMMAND, Game.CMD_ACTIVITY_START), 0, 1);
		assertTrue(early.hasGameSocialNetwork());
	}

	@Test
	public void outsideAppsOpenWithTheRightIntents() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		service.rateGame();
		assertEquals(Uri.parse("market://details?id=com.dalbelio.doodlecreatures_hd"), app.getNextStartedActivity().getData());

		// No market app: the browser gets the store page.
		app.checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dalbelio.doodlecreatures_hd"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "browser.Main";
		shadowOf(service.getPackageManager()).addResolveInfoForIntent(browser, info);
		service.rateGame();
		assertEquals(browser.getData(), app.getNextStartedActivity().getData());
		// Turned off again so that the later intents start without a registered handler.
		app.checkActivities(false);

		service.openBrowserWithUrl("http://news.example/doodle");
		assertEquals(Uri.parse("http://news.example/doodle"), app.getNextStartedActivity().getData());
		// A JSON argument naming a store becomes that store's intent, an action with the EAN as an
		// extra, instead of a URL to browse.
		service.openBrowserWithUrl("{\"store\":\"nook\",\"ean\":\"2940000000001\"}");
		Intent nook = app.getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details 2940000000001", nook.getAction() + " " + nook.getStringExtra("product_details_ean"));

		service.sendMail("help@doodle.example", "Hint", "Stuck at 3");
		// The send intent comes wrapped in the started intent's EXTRA_INTENT.
		Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " help@doodle.example Hint Stuck at 3", mail.getAction() + " "
				+ mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT)
				+ " " + mail.getStringExtra(Intent.EXTRA_TEXT));

		call("runRateMeMaybe");
		// runRateMeMaybe posts its prompt to the main looper, so the looper must idle before the
		// dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.dalbelio.doodlecreatures_hd"), app.getNextStartedActivity().getData());
		// After the positive button has opened the market page, a second run shows no new dialog.
		call("runRateMeMaybe");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt);
	}
}
