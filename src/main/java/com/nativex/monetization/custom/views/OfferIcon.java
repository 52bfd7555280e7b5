package com.nativex.monetization.custom.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.nativex.monetization.manager.ImageCacheManager;

/**
 * Puts an offer icon into an image view: a plain grey square at once, then the downloaded icon
 * once ImageCacheManager has it.
 */
public class OfferIcon {

	private OfferIcon() {
	}

	/** The placeholder art while an icon loads or when it cannot be had: one grey rounded square. */
	private static GradientDrawable createPlaceholder() {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setShape(GradientDrawable.RECTANGLE);
		placeholder.setCornerRadius(6);
		placeholder.setColor(Color.GRAY);
		return placeholder;
	}

	public static void load(final ImageView view, final String url) {
		view.setImageDrawable(createPlaceholder());
		view.setTag(url);
		if (url == null) {
			return;
		}
		ImageCacheManager.getInstance().getImage(url, new ImageCacheManager.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(String loadedUrl, Bitmap bitmap) {
				// The view may show another offer by now.
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}
}
