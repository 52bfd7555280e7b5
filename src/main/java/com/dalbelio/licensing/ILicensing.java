/*
 * Starts a license check with the given parameters and registers where its result goes.
 */
package com.dalbelio.licensing;

import android.content.Context;

import java.util.Map;

public interface ILicensing {
	public void checkLicense(Context context, Map<String, Object> params);
	public void setCallback(ILicensingCallback callback);
}
