package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;

import com.dalbelio.openframeworks.OFAndroidApp;
import com.dalbelio.openframeworks.OFAndroidView;

/**
 * The launcher screen. Holds the GL view and turns every lifecycle step into a GameService command.
 */
public class GameActivity extends Activity {

	private static volatile GameActivity mInstance = null;
	private OFAndroidView mGLView = null;

	public static GameActivity getInstance() {
		return mInstance;
	}

	public OFAndroidView getGLView() {
		return mGLView;
	}

	/**
	 * Ends the game: finishes the screen, stops the service and ends the process.
	 */
	public static void exitGame() {
		GameActivity activity = mInstance;
		if (activity != null) {
			activity.finish();
			activity.stopService(new Intent(activity, GameService.class));
		}
		Process.killProcess(Process.myPid());
	}

	private void sendCommand(int command, Intent extras) {
		Intent intent = new Intent(this, GameService.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra(Game.EXTRA_SERVICE_COMMAND, command);
		startService(intent);
	}

	private void sendLaunchedFromAlarm(Intent intent) {
		if (intent != null && intent.getBooleanExtra("launchFromAlarm", false)) {
			sendCommand(Game.CMD_ACTIVITY_LAUNCHED_FROM_ALARM, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		mGLView = new OFAndroidView(this);
		setContentView(mGLView);
		sendLaunchedFromAlarm(getIntent());
		sendCommand(Game.CMD_ACTIVITY_CREATE, new Intent().putExtra(Game.EXTRA_CREATE_ACTIVITY, savedInstanceState));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		sendLaunchedFromAlarm(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendCommand(Game.CMD_ACTIVITY_START, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		sendCommand(Game.CMD_ACTIVITY_RESUME, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		sendCommand(Game.CMD_ACTIVITY_PAUSE, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		sendCommand(Game.CMD_ACTIVITY_STOP, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sendCommand(Game.CMD_ACTIVITY_DESTROY, null);
		mInstance = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		sendCommand(Game.CMD_ACTIVITY_SAVE_INSTANCE_STATE, new Intent().putExtra(Game.EXTRA_INSTANCE_STATE, outState));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent extras = new Intent();
		extras.putExtra(Game.EXTRA_REQUEST_CODE, requestCode);
		extras.putExtra(Game.EXTRA_RESULT_CODE, resultCode);
		extras.putExtra(Game.EXTRA_RESULT_DATA, data);
		sendCommand(Game.CMD_ACTIVITY_RESULT, extras);
	}

	@Override
	public void onBackPressed() {
		// The engine decides what Back does, and exits through GameService.exitGame.
		OFAndroidApp.backPressed_onCommonThread();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				OFAndroidApp.touchDown_onCommonThread(event.getPointerId(index), event.getX(index), event.getY(index));
				return true;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					OFAndroidApp.touchMoved_onCommonThread(event.getPointerId(i), event.getX(i), event.getY(i));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				OFAndroidApp.touchUp_onCommonThread(event.getPointerId(index), event.getX(index), event.getY(index));
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
