package com.nativex.monetization.util;

import android.app.Activity;
import android.content.Intent;

import com.nativex.common.Log;
import com.nativex.common.StringConstants;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SessionManager;

/**
 * The feedback e-mail of the web offer wall: the user's mail app opens with the help subject and a
 * body naming the app, session and device, so the rewards team can find the user's offers.
 */
public class SupportMailData {

	public SupportMailData() {
	}

	private String getBody() {
		String deviceId = null;
		try {
			deviceId = new com.nativex.advertiser.SharedPreferenceManager().getDeviceId();
		} catch (Exception e) {
			Log.d("SupportMailData: no device id stored");
		}
		return StringConstants.HELP_ALERT_BODY + "\n\n"
				+ "AppId: " + MonetizationSharedDataManager.getAppId() + "\n"
				+ "SessionId: " + SessionManager.getSessionId() + "\n"
				+ "DeviceId: " + deviceId + "\n";
	}

	public void sendEmail(Activity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, StringConstants.HELP_ALERT_TITLE);
			intent.putExtra(Intent.EXTRA_TEXT, getBody());
			activity.startActivity(Intent.createChooser(intent, StringConstants.HELP_ALERT_TITLE));
		} catch (Exception e) {
			Log.e("SupportMailData: Unexpected exception caught in sendEmail()", e);
		}
	}
}
