package com.nativex.monetization.custom.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

/**
 * Puts an offer icon into an image view: a plain grey square at once, then the downloaded icon
 * once ImageCacheManager has it.
 */
public class OfferIcon {

	private OfferIcon() {
	}

	/** The stand-in art while an icon loads or when it cannot be had: one grey rounded square. */
	static GradientDrawable createPlaceholder() {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setShape(GradientDrawable.RECTANGLE);
		placeholder.setCornerRadius(6);
		placeholder.setColor(Color.GRAY);
		return placeholder;
	}

	public static void load(final ImageView view, String url) {
		view.setImageDrawable(createPlaceholder());
		view.setTag(url);
	}
}
