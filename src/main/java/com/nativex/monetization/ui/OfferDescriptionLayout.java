/*
 * Builds the single-offer screen in code as a centered, themed column of close button, icon, name,
 * description and proceed button. The host fills it with setOffer, wires both buttons, and
 * brackets the click it sends with showProgressDialog and dismissProgressDialog. release dismisses
 * any dialog and drops the icon image.
 */
package com.nativex.monetization.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nativex.common.StringConstants;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.custom.views.OfferIcon;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

/**
 * One offer on its own screen: a close button, the offer's icon and name, and the button that
 * proceeds to the offer; a progress dialog shows while its click is sent.
 */
public class OfferDescriptionLayout extends LinearLayout {

	private final Activity activity;
	private final Button closeButton;
	private final ImageView icon;
	private final TextView name;
	private final TextView description;
	private final Button proceedButton;
	/**
	 * Non-null only while this layout has a dialog open; the null check stops a second call from
	 * stacking another dialog.
	 */
	private ProgressDialog progressDialog;

	public OfferDescriptionLayout(Activity activity, DeviceScreenSize screenSize) {
		super(activity);
		this.activity = activity;
		Theme theme = ThemeManager.getTheme();
		float density = activity.getResources().getDisplayMetrics().density;
		// 12 dp in pixels, used for the outer padding and the gaps around name and description; at
		// density 1.5 it is 18 px.
		int padding = (int) (12 * density);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(theme.getBackgroundColor());
		setPadding(padding, padding, padding, padding);

		closeButton = new Button(activity);
		closeButton.setText("X");
		closeButton.setTextColor(theme.getButtonTextColor());
		closeButton.setBackgroundColor(theme.getButtonColor());
		LayoutParams closeParams = new LayoutParams((int) (48 * density), LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.RIGHT;
		addView(closeButton, closeParams);

		icon = new ImageView(activity);
		int iconSize = (int) (72 * density);
		addView(icon, new LayoutParams(iconSize, iconSize));

		name = new TextView(activity);
		name.setTextColor(theme.getTextColor());
		// 20 sp, as the one-argument setTextSize takes scaled pixels.
		name.setTextSize(20);
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		name.setPadding(0, padding, 0, padding);
		addView(name);

		description = new TextView(activity);
		description.setTextColor(theme.getTextColor());
		description.setPadding(0, 0, 0, padding);
		addView(description);

		proceedButton = new Button(activity);
		proceedButton.setText(StringConstants.FEATURED_OFFER_POSITIVE_BUTTON);
		proceedButton.setTextColor(theme.getButtonTextColor());
		proceedButton.setBackgroundColor(theme.getButtonColor());
		addView(proceedButton);
	}

	public void setOffer(OfferBasic offer) {
		// A null offer leaves the views as they were.
		if (offer != null) {
			name.setText(offer.getDisplayName());
			description.setText(offer.getDescription());
			OfferIcon.load(icon, offer.getSmallIconUrl());
		}
	}

	public void setOnProceedClicked(View.OnClickListener listener) {
		proceedButton.setOnClickListener(listener);
	}

	public void setOnCloseListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	public void showProgressDialog() {
		// No dialog is opened on a finishing activity, where showing a window can fail.
		if (progressDialog == null && !activity.isFinishing()) {
			// Indeterminate and not cancelable, so only dismissProgressDialog closes it.
			progressDialog = ProgressDialog.show(activity, null, "Loading...", true, false);
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Cleared even when the dialog was no longer showing, so the next showProgressDialog
			// can open a new one.
			progressDialog = null;
		}
	}

	public void release() {
		dismissProgressDialog();
		icon.setImageDrawable(null);
	}
}
