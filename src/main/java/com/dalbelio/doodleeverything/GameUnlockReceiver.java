package com.dalbelio.doodleeverything;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off and unlock: the GL context may have been dropped meanwhile, so the next frame tells
 * the engine to reload its GL resources.
 */
public class GameUnlockReceiver extends BroadcastReceiver {

	public static volatile boolean IS_NEED_RELOAD = false;

	public GameUnlockReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IS_NEED_RELOAD = true;
	}
}
