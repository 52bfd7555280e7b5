/*
 * Builds the whole dialog in the constructor as a vertical LinearLayout: a title, a hidden earned
 * line, a hidden spinner, a scrolling list of offer rows and a close button. onCreate only
 * installs that prebuilt layout. Rows are added and removed by offer through offerRows, which maps
 * each offer to its row view. A tap on a row reports its offer to the current
 * OnOfferClickedListener. The dialog cannot be cancelled, and nothing in it dismisses it: closing
 * is left to the listener set through setOnCloseListener.
 */
package com.nativex.monetization.dialogs.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nativex.common.StringConstants;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.custom.views.OfferIcon;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog shown when a video offer has been watched: a title, the balance the video earned, the
 * call-to-action offers (one row each, the Replay entry among them) and a close button.
 */
public class CTADialog extends Dialog {

	/** Called with the offer of the row the user tapped. */
	public interface OnOfferClickedListener {
		void onClick(CTAOffer offer);
	}

	private final Theme theme;
	private final float density;
	private final LinearLayout content;
	private final LinearLayout offersList;
	private final TextView earnedText;
	private final ProgressBar progress;
	private final Button closeButton;
	/**
	 * Maps each offer to its row so removeOffer can find the view. Insertion order matches the
	 * list order. Duplicate detection relies on CTAOffer's equals and hashCode.
	 */
	private final Map<CTAOffer, View> offerRows = new LinkedHashMap<CTAOffer, View>();
	private OnOfferClickedListener onOfferClickedListener;

	public CTADialog(Activity activity) {
		super(activity);
		Context context = getContext();
		theme = ThemeManager.getTheme();
		// density must be assigned before the first dp() call just below, or every size would come
		// out as 0.
		density = context.getResources().getDisplayMetrics().density;
		int padding = dp(8);

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(theme.getBackgroundColor());
		content.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setText(StringConstants.CTA_DIALOG_TITLE);
		title.setTextColor(theme.getTextColor());
		title.setTextSize(20);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		content.addView(title);

		earnedText = new TextView(context);
		earnedText.setTextColor(theme.getTextColor());
		earnedText.setGravity(Gravity.CENTER_HORIZONTAL);
		earnedText.setVisibility(View.GONE);
		content.addView(earnedText);

		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(progress, progressParams);

		ScrollView scroll = new ScrollView(context);
		offersList = new LinearLayout(context);
		offersList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(offersList);
		// Height 0 with weight 1 gives the scroll view only the leftover height, so a long offer
		// list scrolls instead of pushing the close button off screen.
		content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		closeButton = new Button(context);
		closeButton.setText("Close");
		closeButton.setTextColor(theme.getButtonTextColor());
		closeButton.setBackgroundColor(theme.getButtonColor());
		content.addView(closeButton);

		// The back key and outside taps cannot close the dialog, so it ends only when the close
		// listener acts.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(content);
	}

	private int dp(int value) {
		return (int) (value * density);
	}

	public void addOffers(List<CTAOffer> offers) {
		// A null list adds nothing. Null entries and offers already shown are skipped by addOffer.
		if (offers != null) {
			for (CTAOffer offer : offers) {
				addOffer(offer);
			}
		}
	}

	public void addOffer(final CTAOffer offer) {
		// Re-adding an offer that already has a row is ignored, so the list never shows it twice.
		if (offer == null || offerRows.containsKey(offer)) {
			return;
		}
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(4), 0, dp(4));

		ImageView icon = new ImageView(context);
		row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
		OfferIcon.load(icon, offer.getSmallIconUrl());

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(dp(8), 0, 0, 0);
		TextView name = new TextView(context);
		name.setText(offer.getDisplayName());
		name.setTextColor(theme.getTextColor());
		texts.addView(name);
		TextView message = new TextView(context);
		message.setText(offer.getShortMessage());
		message.setTextColor(theme.getTextColor());
		texts.addView(message);
		row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// The field is read at tap time, so a listener set after the rows were built still
		// receives the clicks.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onOfferClickedListener != null) {
					onOfferClickedListener.onClick(offer);
				}
			}
		});
		offerRows.put(offer, row);
		offersList.addView(row);
	}

	public void removeOffer(CTAOffer offer) {
		// Removing an offer that has no row leaves the list unchanged.
		View row = offerRows.remove(offer);
		if (row != null) {
			offersList.removeView(row);
		}
	}

	/**
	 * Shows what the video earned, e.g. "You've\nearned 10 Coins".
	 */
	public void setRedeemedBalance(String displayName, String amount) {
		// Java string concatenation prints a null amount or name as the text "null".
		earnedText.setText(StringConstants.CTA_DIALOG_YOUVE_EARNED + " " + amount + " " + displayName);
		earnedText.setVisibility(View.VISIBLE);
	}

	public void setOnOfferClickedListener(OnOfferClickedListener listener) {
		onOfferClickedListener = listener;
	}

	public void setOnCloseListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	/**
	 * The spinner only appears or disappears. Rows and buttons stay usable while it shows.
	 */
	public void startProgress() {
		progress.setVisibility(View.VISIBLE);
	}

	public void stopProgress() {
		progress.setVisibility(View.GONE);
	}
}
