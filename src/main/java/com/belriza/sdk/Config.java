/*
 * Fixed device settings: the device type is always PHONE, so getFormFactor returns 1 (2 is only
 * for TABLET), and the store name is constant.
 */
package com.belriza.sdk;

public class Config {
	public static enum Orientation {
		PORTRAIT,
		LANDSCAPE
	};
	
	public static enum DeviceType {
		PHONE,
		TABLET
	};
	
	public static Config.DeviceType getDeviceType() {
		return DeviceType.PHONE;
	}
	
	public static int getFormFactor() {
		int formFactor = 1;
		switch (getDeviceType()) {
			case TABLET:
				formFactor = 2;
				break;
			default:
				break;
		}
		return formFactor;
	}
	
	public static String getStore() {
		return "google_play";
	}
}
