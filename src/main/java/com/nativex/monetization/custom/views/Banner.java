/*
 * Lays out a horizontal row of a 40 dp icon and a name that fills the rest of the width, coloured
 * from ThemeManager's current theme. setOffer fills both views, loading the icon through
 * OfferIcon, or clears them. release drops the offer, the image and the click listener.
 */
package com.nativex.monetization.custom.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

/**
 * The featured-offer banner: the offer's icon and name in one row. BannerManager creates it hidden
 * and shows it once a featured offer fills it.
 */
public class Banner extends LinearLayout {

	private ImageView icon;
	private TextView name;
	private OfferBasic offer;

	public Banner(Context context) {
		super(context);
		Theme theme = ThemeManager.getTheme();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(theme.getBackgroundColor());
		// Sizes are converted from dp using the screen density. At density 2 the padding is 8 px
		// and the icon 80 px square.
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		icon = new ImageView(context);
		int iconSize = (int) (40 * context.getResources().getDisplayMetrics().density);
		addView(icon, new LayoutParams(iconSize, iconSize));

		name = new TextView(context);
		name.setTextColor(theme.getTextColor());
		name.setPadding(padding, 0, padding, 0);
		// Zero width with weight 1 makes the name take whatever width the icon leaves.
		addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOffer(OfferBasic offer) {
		this.offer = offer;
		// A null offer empties the text and the image rather than calling its getters.
		if (offer == null) {
			name.setText(null);
			icon.setImageDrawable(null);
			return;
		}
		name.setText(offer.getDisplayName());
		OfferIcon.load(icon, offer.getSmallIconUrl());
	}

	public void release() {
		offer = null;
		icon.setImageDrawable(null);
		setOnClickListener(null);
	}
}
