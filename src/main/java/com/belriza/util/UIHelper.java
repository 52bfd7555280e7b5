package com.belriza.util;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shared look of the SDK's controls: flat rounded buttons, text sizes and shadows.
 */
public final class UIHelper {

	private static final int BUTTON_COLOR = Color.parseColor("#2E7D32");
	public static final int CLOSE_COLOR = Color.parseColor("#424242");

	private UIHelper() {
	}

	public static void applyShadow(TextView view) {
		view.setShadowLayer(2f, 1f, 1f, Color.BLACK);
	}

	public static Button createButton(Context context) {
		return createButton(context, BUTTON_COLOR);
	}

	public static Button createButton(Context context, int color) {
		Button button = new Button(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				context.getResources().getDisplayMetrics()));
		button.setBackgroundDrawable(background);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setAllCaps(false);
		return button;
	}

	/**
	 * Button height in dp.
	 */
	public static int getButtonHeight(boolean isTablet) {
		return isTablet ? 56 : 44;
	}

	/**
	 * Text size in sp.
	 */
	public static float getFontSize(boolean isTablet) {
		return isTablet ? 24f : 18f;
	}

	public static TimeInterpolator getInterpolator() {
		return new DecelerateInterpolator();
	}
}
