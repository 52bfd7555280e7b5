/*
 * Builds an InAppImpl from a settings map holding the activity, the public key and an optional
 * request code.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;

import com.dalbelio.inappsystem.IInAppFactory;

import java.util.HashMap;

/** Google Play In-App current implementation */
public class InAppFactory implements IInAppFactory {
	private static final String TAG = InAppFactory.class.getSimpleName();
	

	@Override
	public InAppImpl createImpl(HashMap<String, Object> data) {
		Activity mainActivity = (Activity) data.get("mMainActivity");
		Integer  reqCode = (Integer) data.get("mActivityCode");
		String publicKey = (String) data.get("mPublicKey");
		
		// A missing request code falls back to 10002, the same default InAppImpl's field holds.
		int nReqCode = reqCode != null ? reqCode : 10002; 
		
		InAppImpl result = new InAppImpl(mainActivity, publicKey, nReqCode);
		return result;
	}

}
