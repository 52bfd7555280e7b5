/*
 * Runs a Google Play license check and reports the answer as a boolean to an ILicensingCallback.
 * The first checkLicense call builds, in order, the device-keyed encoder, the ServerManagedPolicy
 * and a LicenseChecker using the "mPublicKey" entry of params. All three are cached, so params
 * from later calls are ignored. The library answers through allow, dontAllow or applicationError:
 * allow reports true and the other two report false. Set the callback before the check, because
 * with none the result is only logged.
 */
package com.dalbelio.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Map;

public class Licensing implements LicenseCheckerCallback, ILicensing {
	private String TAG = "Licensing";
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	Policy policy = null;
	Obfuscator obfuscator = null;
	LicenseChecker licenseChecker = null;
	private ILicensingCallback mCallback = null;
	
	/**
	 * Built once and keyed on the package name and the device's ANDROID_ID, so the data the policy
	 * stores is tied to this app on this device.
	 */
	private Obfuscator getObfuscator(Context context, Map<String, Object> params){
		if(obfuscator == null){
		String deviceId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		obfuscator = new AESObfuscator(SALT, context.getPackageName(),
				deviceId);
		}
		return obfuscator;
	}
	
	private Policy getPolicy(Context context, Map<String, Object> params){
		if(policy == null){
		policy = new ServerManagedPolicy(context,
				getObfuscator(context, params));
		}
		return policy;
	}

	private LicenseChecker getLicenseChecker(Context context, Map<String, Object> params){
		if(licenseChecker == null){
		licenseChecker = new LicenseChecker(context, getPolicy(context, params),
				(String)params.get("mPublicKey"));
		}
		return licenseChecker;
	}
	
	public void checkLicense(Context context, Map<String, Object> params) {
		getLicenseChecker(context, params).checkAccess(this);
	}

	public void allow(int reason) {

		Log.e(TAG, "allow " + Integer.toString(reason));
		if(mCallback != null){
			mCallback.callback(true);
		}
		
	}

	public void dontAllow(int reason) {

		Log.e(TAG, "dontAllow " + Integer.toString(reason));
		if(mCallback != null){
			mCallback.callback(false);
		}
	}

	public void applicationError(int errorCode) {
		Log.e(TAG, "applicationError " + Integer.toString(errorCode));
		if(mCallback != null){
			mCallback.callback(false);
		}
	}

	@Override
	public void setCallback(ILicensingCallback callback) {
		mCallback = callback;
	}
}
