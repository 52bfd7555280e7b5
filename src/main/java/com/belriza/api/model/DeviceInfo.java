/*
 * Gathers device facts once and caches them in a static instance: platform, OS release, the
 * Android ID, manufacturer, model, locale, display pixel size and a phone-or-tablet form factor.
 * Later calls return the cached object, so the screen size keeps the orientation it had on the
 * first call. getCurrentOrientation is separate and uncached, reading rotation and display size
 * again each time.
 */
package com.belriza.api.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceInfo {
	public static final float TABLET_SIZE = 6.5f;

	public static enum FormFactor {
		PHONE(1),
		TABLET(2);

		int serverValue;

		FormFactor(int serverValue) {
			this.serverValue = serverValue;
		}

		public int getServerValue() {
			return serverValue;
		}
	}

	public static enum Orientation {
		PORTRAIT,
		LANDSCAPE
	}

	/**
	 * Null until the first call that has a context. After that it is shared by every caller.
	 */
	static DeviceInfo deviceInfo;

	String deviceId;
	String deviceIdType;
	FormFactor formFactor;
	String locale;
	String name;
	String manufacturer;
	String model;
	String platform;
	String platformVersion;
	int screenHeight;
	int screenWidth;

	private DeviceInfo() {
	}

	public static DeviceInfo getCurrentDevice(Context context) {
		// The cache is checked before the context, so any call after the first may pass null.
		if (deviceInfo != null) {
			return deviceInfo;
		}
		
		if (context == null)
			return null;

		deviceInfo = new DeviceInfo();
		deviceInfo.platform = "android";
		deviceInfo.platformVersion = Build.VERSION.RELEASE;
		deviceInfo.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceInfo.deviceIdType = "android_id";
		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.model = Build.MODEL;
		deviceInfo.locale = Locale.getDefault().toString();

		// Avoids repeating the maker in the name. A model that already starts with the
		// manufacturer is used alone, otherwise the name is "Manufacturer Model". The match is
		// case-sensitive.
		if (deviceInfo.model.startsWith(deviceInfo.manufacturer))
			deviceInfo.name = deviceInfo.model;
		else
			deviceInfo.name = deviceInfo.manufacturer + " " + deviceInfo.model;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		boolean xlargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		deviceInfo.screenWidth = metrics.widthPixels;
		deviceInfo.screenHeight = metrics.heightPixels;

		deviceInfo.formFactor = FormFactor.PHONE;
		// An extra-large layout is always a tablet. A large layout is a tablet only when its
		// diagonal exceeds TABLET_SIZE inches. Everything else stays a phone.
		if (xlargeScreen) {
			deviceInfo.formFactor = FormFactor.TABLET;
		} else if (largeScreen) {
			// The pixel diagonal divided by densityDpi gives inches. For 1280x800 at 160 dpi,
			// sqrt(2278400) ≈ 1509.4 px, and 1509.4 / 160 ≈ 9.43 in, which is above 6.5, so the
			// device is a tablet.
			double diagonal = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels);
			double diagonalSize = diagonal / metrics.densityDpi;
			if (diagonalSize > TABLET_SIZE) {
				deviceInfo.formFactor = FormFactor.TABLET;
			}
		}
		
		return deviceInfo;
	}

	public static Orientation getCurrentOrientation(Context context) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    int rotation = windowManager.getDefaultDisplay().getRotation();
	    DisplayMetrics metrics = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;

	    Orientation targetOrientation;
	    // In practice the result follows the current pixel size: taller than wide gives PORTRAIT,
	    // wider than tall gives LANDSCAPE. For example, 1280x800 at ROTATION_0 takes the else
	    // branch and gives LANDSCAPE. Only a square display is decided by rotation: 0 or 180 gives
	    // LANDSCAPE, and 90 or 270 gives PORTRAIT.
	    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
	        ((rotation == Surface.ROTATION_90	|| rotation == Surface.ROTATION_270) && width > height)) {
	    	switch(rotation) {
	    		case Surface.ROTATION_0:
	    		case Surface.ROTATION_180:
	    			targetOrientation = Orientation.PORTRAIT;
	    			break;
	    		case Surface.ROTATION_90:
	    		case Surface.ROTATION_270:
	    			targetOrientation = Orientation.LANDSCAPE;
	    			break;
	    		default:
	    			targetOrientation = Orientation.PORTRAIT;
	    			break;
	    	}
	    } else {
	    	switch(rotation) {
	    		case Surface.ROTATION_0:
	    		case Surface.ROTATION_180:
	    			targetOrientation = Orientation.LANDSCAPE;
	    			break;
	    		case Surface.ROTATION_90:
	    		case Surface.ROTATION_270:
	    			targetOrientation = Orientation.PORTRAIT;
	    			break;
	    		default:
	    			targetOrientation = Orientation.LANDSCAPE;
	    			break;
	    	}
	    }

	    return targetOrientation;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdType() {
		return deviceIdType;
	}

	public FormFactor getFormFactor() {
		return formFactor;
	}

	public String getLocale() {
		return locale;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}
}
