// Stand-in of the device's part under Robolectric (Robolectric is the host): it launches
// GameActivity through its lifecycle, creates GameService the way the system would and hands it
// every command intent that startService recorded, and plays the GL surface's part (surface
// created, size, frames) on the view's GL thread. Like a device, it is on a connected Wi-Fi
// network, has granted the permissions that the manifest asks for, and has an ANDROID_ID.
// Used by the launcher and the tests.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.dalbelio.doodleeverything.Game;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.openframeworks.OFAndroidView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.twitter.api.TwitterApiServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class Device {
	public static final int WIDTH = 800;
	public static final int HEIGHT = 480;

	private ActivityController<GameActivity> activity;
	private ServiceController<GameService> service;
	private int startId;
	private final List<Integer> commands = new ArrayList<Integer>();

	/** Launches the game as the home screen would: GameActivity created, started and resumed. */
	public GameActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	public GameActivity launch(Intent intent) {
		startServers();
		setUp();
		activity = Robolectric.buildActivity(GameActivity.class, intent).setup();
		pump();
		return activity.get();
	}

	/** The server stand-ins the game talks to, each on 127.0.0.1; started once. */
	private static void startServers() {
		try {
			TwitterApiServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What a device has before the game starts: a connected Wi-Fi network (whose type name
	 * Robolectric's default network lacks), the permissions that the manifest asks for, granted at
	 * install as for every app of targetSdk 22, and an ANDROID_ID.
	 */
	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		try {
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
					Long.toHexString(new SecureRandom().nextLong()));
		}
	}

	/**
	 * Plays the screen that the game started for a result, which answers at once, and hands its
	 * answer back to the game. Returns what was started, with its request code.
	 */
	public ShadowActivity.IntentForResult answerScreen() {
		pump();
		ShadowActivity.IntentForResult started = shadowOf(activity.get()).getNextStartedActivityForResult();
		Class<? extends Activity> screenClass;
		try {
			screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity screen = Robolectric.buildActivity(screenClass, started.intent).create().get();
		shadowOf(activity.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		pump();
		return started;
	}

	public ActivityController<GameActivity> activity() {
		return activity;
	}

	/** The running GameService, created by the first command it was sent. */
	public GameService service() {
		return service == null ? null : service.get();
	}

	/** The command of each intent handed to GameService so far, in order. */
	public List<Integer> commands() {
		return commands;
	}

	/**
	 * Runs what the system would run: each service start and stop that was recorded, then the
	 * main looper's pending work, until nothing is left.
	 */
	public void pump() {
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				if (!isGameService(next.getComponent())) {
					continue;
				}
				if (service == null) {
					service = Robolectric.buildService(GameService.class, next).create();
				}
				commands.add(next.getIntExtra(Game.EXTRA_SERVICE_COMMAND, -1));
				service.get().onStartCommand(next, 0, ++startId);
			}
			while ((next = shadowOf(app).getNextStoppedService()) != null) {
				busy = true;
				if (isGameService(next.getComponent()) && service != null) {
					service.destroy();
					service = null;
				}
			}
		}
		flushGlThread();
	}

	private static boolean isGameService(ComponentName component) {
		return component != null && component.getClassName().equals(GameService.class.getName());
	}

	/**
	 * A touch as the device delivers it. The GL view takes no touches, so on a device the window
	 * hands them to the activity's onTouchEvent; Robolectric's decor view reports them consumed
	 * instead, so they are handed on here.
	 */
	public void touch(int action, int pointerId, float x, float y) {
		touch(action, new float[] { pointerId, x, y });
	}

	/**
	 * A touch of several fingers, each given as {id, x, y}; action may carry the pointer index
	 * (ACTION_POINTER_DOWN | index << ACTION_POINTER_INDEX_SHIFT).
	 */
	public void touch(int action, float[]... pointers) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = (int) pointers[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		MotionEvent event = MotionEvent.obtain(now, now, action, pointers.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		activity.get().onTouchEvent(event);
		event.recycle();
		flushGlThread();
	}

	/** Plays the GL surface: surface created, its size, and one frame, on the GL thread. */
	public void showSurface() {
		final OFAndroidView view = activity.get().getGLView();
		final GL10 gl = fakeGl();
		onGlThread(new Runnable() {
			public void run() {
				view.onSurfaceCreated(gl, null);
				view.onSurfaceChanged(gl, WIDTH, HEIGHT);
				view.onDrawFrame(gl);
			}
		});
	}

	/** One more frame on the GL thread. */
	public void drawFrame() {
		final OFAndroidView view = activity.get().getGLView();
		final GL10 gl = fakeGl();
		onGlThread(new Runnable() {
			public void run() {
				view.onDrawFrame(gl);
			}
		});
	}

	/** Waits until the GL thread has run everything queued so far. */
	public void flushGlThread() {
		onGlThread(new Runnable() {
			public void run() {
			}
		});
	}

	private void onGlThread(final Runnable task) {
		GameActivity game = GameActivity.getInstance();
		if (game == null || game.getGLView() == null) {
			task.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		game.getGLView().queueEvent(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("GL thread did not run the queued work");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A GL10 with no driver behind it: every call returns a neutral value (strings are empty). */
	private static GL10 fakeGl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == String.class) {
						return "";
					} else if (type == boolean.class) {
						return false;
					} else if (type == int.class) {
						return 0;
					}
					return null;
				});
	}
}
