package com.nativex.monetization.ui;

/**
 * Size bucket of the device screen, as DensityManager works it out. Phones show the SDK screens
 * full screen; on tablets they are a centered panel of the matching size.
 */
public enum DeviceScreenSize {
	PHONE,
	TABLET_7_INCH,
	TABLET_10_INCH
}
