package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Reads the current display rotation and shape.
 */
public class OrientationUtils {

	private WindowManager mWindowManager;

	public OrientationUtils(WindowManager windowManager) {
		mWindowManager = windowManager;
	}

	/**
	 * Maps any angle into 0..359; -90 gives 270.
	 */
	public static int normalizeDegrees(int degrees) {
		int d = degrees % 360;
		return d < 0 ? d + 360 : d;
	}

	/**
	 * The display rotation in degrees: 0, 90, 180 or 270.
	 */
	public int getDisplayRotation() {
		switch (getDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * The ActivityInfo screen orientation that keeps the display as it is now, including the
	 * reverse orientations.
	 */
	public int getScreenOrientation() {
		int rotation = getDisplay().getRotation();
		boolean landscape = isLandscape();
		// A device whose natural orientation is landscape reports landscape at rotation 0/180.
		boolean naturalLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) == landscape;
		switch (rotation) {
			case Surface.ROTATION_90:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return naturalLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	public boolean isLandscape() {
		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay().getMetrics(metrics);
		return metrics.widthPixels > metrics.heightPixels;
	}

	private Display getDisplay() {
		return mWindowManager.getDefaultDisplay();
	}
}
