/*
 * An Application subclass that loads the native "doodle-everything" library when the class is
 * initialized. In onCreate it creates the shared GameUnlockReceiver, keeps a static reference to
 * the application and installs a default crash handler. It also defines the intent extra keys and
 * integer command codes used elsewhere.
 */
package com.dalbelio.doodleeverything;

import android.app.Application;
import android.util.Log;

public class Game extends Application {

	public static final boolean DEBUG = false;
	public static final boolean VERBOSE = false;
	private final static String TAG = Game.class.getSimpleName();
	/**
	 * PREFIX already ends in ".", so keys get two dots, for example
	 * "com.dalbelio.doodleeverything.Game..SERVICECOMMAND". Use these constants rather than
	 * retyping the string.
	 */
	private static final String PREFIX = Game.class.getName() + ".";
	public static final String EXTRA_SERVICE_COMMAND = PREFIX + ".SERVICECOMMAND";
	public static final String EXTRA_REQUEST_CODE = PREFIX + ".REQUESTCODE";
	public static final String EXTRA_RESULT_CODE = PREFIX + ".RESULTCODE";
	public static final String EXTRA_RESULT_DATA = PREFIX + ".RESULTDATA";
	public static final String EXTRA_INSTANCE_STATE = PREFIX + ".INSTANCESTATE";
	public static final String EXTRA_CREATE_ACTIVITY = PREFIX + ".CREATEACTIVITY";

	static {
		// Runs once, the first time the class is initialized and before onCreate; if the library
		// cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary("doodle-everything");
	}

	/**
	 * These command codes start at 4 and are distinct from REQUEST_BUY, which is a separate
	 * request code.
	 */
	public static final int CMD_ACTIVITY_RESUME = 4;
	public static final int CMD_ACTIVITY_PAUSE = 5;
	public static final int CMD_ACTIVITY_RESULT = 6;
	public static final int CMD_ACTIVITY_SAVE_INSTANCE_STATE = 7;
	public static final int CMD_ACTIVITY_CREATE = 8;
	public static final int CMD_ACTIVITY_DESTROY = 9;
	public static final int CMD_ACTIVITY_START = 10;
	public static final int CMD_ACTIVITY_STOP = 11;
	public static final int CMD_FORCE_CHECK_BONUS = 12;
	public static final int CMD_ACTIVITY_LAUNCHED_FROM_ALARM = 13;
	public static final int REQUEST_BUY = 1;
	public static GameUnlockReceiver GAME_UNLOCK_RECEIVER;
	private static Application mApplication;

	public Game() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GAME_UNLOCK_RECEIVER = new GameUnlockReceiver();
		mApplication = this;
		// The result is not kept; the constructor registers the instance as the default handler,
		// which holds the reference.
		new ErrorReporter();
	}

	/**
	 * Logs a fixed-format crash report and then asks GameActivity to exit, for any thread without
	 * its own handler.
	 */
	public class ErrorReporter implements Thread.UncaughtExceptionHandler {
		private static final String TAG = "ErrorReporter";

		public ErrorReporter() {
			super();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				String error = "" + "  Examplesoft Crash " + ex.getClass().getSimpleName() + '\n' + "##" + '\n' + "##"
						+ '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n';
				error += ex.getMessage() + '\n' + '\n';
				error += thread.getName() + '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n' + "##" + '\n' + "";
				Log.e(TAG, error);

				ex.printStackTrace();
				GameActivity.exitGame();
			} catch (Throwable t) {
				Log.e(TAG, "  Examplesoft Crash Crash " + t.getMessage());

			}
		}
	}
}
