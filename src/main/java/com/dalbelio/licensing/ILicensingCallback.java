/*
 * Receives a license check's outcome as a single boolean.
 */
package com.dalbelio.licensing;

public interface ILicensingCallback {
	public void callback(boolean result);
}
