package com.nativex.monetization.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.nativex.monetization.Constants;

/**
 * Layout params of the main panel of the native SDK screens: full screen on phones, a centered
 * panel of 7 or 10 inch size (in dp) on tablets, never larger than the screen.
 */
public class MainLayoutParams extends RelativeLayout.LayoutParams {

	public MainLayoutParams(Activity activity, DeviceScreenSize screenSize) {
		super(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (screenSize == DeviceScreenSize.TABLET_7_INCH || screenSize == DeviceScreenSize.TABLET_10_INCH) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			boolean sevenInch = screenSize == DeviceScreenSize.TABLET_7_INCH;
			int panelWidth = (int) ((sevenInch ? Constants.WIDTH_7_INCH : Constants.WIDTH_10_INCH) * metrics.density);
			int panelHeight = (int) ((sevenInch ? Constants.HEIGHT_7_INCH : Constants.HEIGHT_10_INCH) * metrics.density);
			width = Math.min(panelWidth, metrics.widthPixels);
			height = Math.min(panelHeight, metrics.heightPixels);
			addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}
}
