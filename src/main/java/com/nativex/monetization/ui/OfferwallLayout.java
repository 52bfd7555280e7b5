/*
 * Builds the offer wall screen in code and fills it from OfferManager and SelectedCurrencyManager.
 * The constructor stacks the header, a hidden currency line, download info, a hidden progress bar,
 * hidden error text, the scrolling list and the powered-by line; the host calls setRewardsSelected
 * and the two listener setters. downloadOffers redraws the held offers, shows the bar and asks
 * OfferManager for more, and its callback hides the bar, redraws and shows an error on failure.
 * release clears the manager's listener and the rows.
 */
package com.nativex.monetization.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nativex.common.StringConstants;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.business.VirtualCurrency;
import com.nativex.monetization.custom.views.OfferIcon;
import com.nativex.monetization.enums.SortOrder;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.OfferManager;
import com.nativex.monetization.manager.SelectedCurrencyManager;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The native offer wall: a header with the Rewards and History tabs and a close button, the
 * currency the rewards are shown in, the download info and one row per offer (icon, name). A tap
 * on an offer opens its description screen.
 */
public class OfferwallLayout extends LinearLayout {

	private final Activity activity;
	private final Theme theme;
	/**
	 * Pixels per dp, read once; dp() multiplies by it and truncates, so dp(48) at density 1.5 is
	 * 72 px.
	 */
	private final float density;
	private final Button rewardsTab;
	private final Button historyTab;
	private final Button closeButton;
	private final TextView currencyText;
	private final ProgressBar progress;
	private final TextView emptyText;
	private final LinearLayout offersList;

	public OfferwallLayout(Activity activity, DeviceScreenSize screenSize) {
		super(activity);
		this.activity = activity;
		// The theme is read once here, so a theme set later does not recolour this screen.
		theme = ThemeManager.getTheme();
		density = activity.getResources().getDisplayMetrics().density;
		setOrientation(VERTICAL);
		setBackgroundColor(theme.getBackgroundColor());

		LinearLayout header = new LinearLayout(activity);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		rewardsTab = createButton("Rewards");
		historyTab = createButton("History");
		closeButton = createButton("X");
		header.addView(rewardsTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(historyTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(closeButton, new LayoutParams(dp(48), LayoutParams.WRAP_CONTENT));
		addView(header);

		currencyText = createText(null);
		currencyText.setVisibility(GONE);
		addView(currencyText);
		addView(createText(StringConstants.OFFER_DOWNLOAD_INFO));

		progress = new ProgressBar(activity);
		progress.setVisibility(GONE);
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(progress, progressParams);

		emptyText = createText(null);
		emptyText.setVisibility(GONE);
		addView(emptyText);

		ScrollView scroll = new ScrollView(activity);
		offersList = new LinearLayout(activity);
		offersList.setOrientation(VERTICAL);
		scroll.addView(offersList);
		// Height 0 with weight 1 lets the list take the height the fixed lines leave, keeping the
		// powered-by line below it on screen.
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		addView(createText(StringConstants.BOTTOM_BAR_POWERED_BY + StringConstants.BOTTOM_BAR_POWERED_BY_2));
	}

	private int dp(int value) {
		return (int) (value * density);
	}

	private Button createButton(String text) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextColor(theme.getButtonTextColor());
		button.setBackgroundColor(theme.getButtonColor());
		return button;
	}

	private TextView createText(String text) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(theme.getTextColor());
		view.setPadding(dp(8), dp(4), dp(8), dp(4));
		return view;
	}

	/** Marks the Rewards tab as the open one. */
	public void setRewardsSelected() {
		rewardsTab.setEnabled(false);
		// The open tab is disabled and painted in the panel colour so it reads as selected;
		// History stays clickable.
		rewardsTab.setBackgroundColor(theme.getBackgroundColor());
		historyTab.setEnabled(true);
	}

	public void setHistoryListener(View.OnClickListener listener) {
		historyTab.setOnClickListener(listener);
	}

	public void setCloseListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	/**
	 * Shows the offers held so far and downloads the next ones; they show once they arrive.
	 */
	public void downloadOffers() {
		refresh();
		progress.setVisibility(VISIBLE);
		// An earlier error line is hidden before the new download starts.
		emptyText.setVisibility(GONE);
		OfferManager.downloadOffers(activity, new ResponseListener() {
			@Override
			public void onComplete(boolean success) {
				progress.setVisibility(GONE);
				refresh();
				// On failure the offers drawn by refresh stay visible, with the error line shown
				// above the list.
				if (!success) {
					emptyText.setText("The offers could not be loaded.");
					emptyText.setVisibility(VISIBLE);
				}
			}
		}, SortOrder.DEFAULT);
	}

	/**
	 * Draws the offers OfferManager holds, without downloading.
	 */
	public void refresh() {
		offersList.removeAllViews();
		VirtualCurrency currency = null;
		List<VirtualCurrency> currencies = SelectedCurrencyManager.getInstance().getCurrencies();
		// The currency line appears only when currencies are known; with none, currency stays null
		// and every reward column is empty. Once shown, later refreshes do not hide the line
		// again.
		if (!currencies.isEmpty()) {
			currency = SelectedCurrencyManager.getInstance().getSelectedCurrency();
			currencyText.setText(StringConstants.REWARDS_CURRENCY + ": " + currency.getDisplayName());
			currencyText.setVisibility(VISIBLE);
		}
		// A copy of the items is iterated, so the manager's own list is not walked directly while
		// rows are built.
		for (OfferBasic offer : new ArrayList<OfferBasic>(OfferManager.getInstance().getItems())) {
			offersList.addView(createOfferRow(offer, currency));
		}
	}

	/**
	 * What the offer pays in the selected currency, e.g. "50 Coins"; empty when it names none.
	 */
	private static String getReward(OfferBasic offer, VirtualCurrency selected) {
		// Finds the publisher currency whose id equals the selected currency's id and pairs its
		// amount with the selected name. For example, selected id 7 named Coins and an entry with
		// id 7 and amount 50 give "50 Coins". A null selected id, no match or a null amount gives
		// the empty string.
		if (selected != null && offer.getPublisherCurrencies() != null) {
			for (VirtualCurrency currency : offer.getPublisherCurrencies()) {
				if (selected.getId() != null && selected.getId().equals(currency.getId()) && currency.getAmount() != null) {
					return currency.getAmount() + " " + selected.getDisplayName();
				}
			}
		}
		return "";
	}

	private View createOfferRow(final OfferBasic offer, VirtualCurrency currency) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(8), dp(4), dp(8), dp(4));
		row.setBackgroundColor(Color.TRANSPARENT);

		ImageView icon = new ImageView(activity);
		row.addView(icon, new LayoutParams(dp(48), dp(48)));
		OfferIcon.load(icon, offer.getSmallIconUrl());

		TextView name = createText(offer.getDisplayName());
		row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// The reward column wraps its own text at the right, while the name takes the remaining
		// width.
		row.addView(createText(getReward(offer, currency)));

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped offer is recorded as OfferManager's selected offer before its
				// description screen starts.
				OfferManager.getInstance().setSelectedOffer(offer);
				ActivityManager.startOfferDescriptionActivity(activity, offer, null);
			}
		});
		return row;
	}

	public void release() {
		// The manager's download listener is set to null and the rows are dropped when the screen
		// closes.
		OfferManager.setOnDownloadOffersListener(null);
		offersList.removeAllViews();
	}
}
