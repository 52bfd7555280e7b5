/*
 * Builds the offer history screen in code and fills it from HistoryManager. The host wires the tab
 * and close buttons through the two setters. downloadHistory shows the progress bar, asks
 * HistoryManager for fresh data and redraws through refresh when it answers; refresh rebuilds
 * every row from the manager's sorted items. release runs when the screen closes.
 */
package com.nativex.monetization.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nativex.common.StringConstants;
import com.nativex.monetization.business.GetOfferHistoryResponseData;
import com.nativex.monetization.enums.ConversionStatus;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.HistoryManager;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import java.util.ArrayList;

/**
 * The offer history: a header with the Rewards and History tabs and a close button, then one row
 * per offer the user took (name, reward, status, date), pending ones first. A pending offer with a
 * redirect URL opens that URL again when tapped.
 */
public class HistoryLayout extends LinearLayout {

	private final Activity activity;
	private final Theme theme;
	/**
	 * Pixels per dp, read once and used for the close width and row padding; at density 2.0 the
	 * close button is 96 px wide and rows get 8 px padding.
	 */
	private final float density;
	private final Button rewardsTab;
	private final Button closeButton;
	private final ProgressBar progress;
	private final LinearLayout historyList;

	public HistoryLayout(Activity activity, DeviceScreenSize screenSize) {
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
		Button historyTab = createButton("History");
		// This screen is the History tab, so its tab is disabled and painted in the panel colour
		// to read as selected, while Rewards stays a live button.
		historyTab.setEnabled(false);
		historyTab.setBackgroundColor(theme.getBackgroundColor());
		closeButton = createButton("X");
		header.addView(rewardsTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(historyTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(closeButton, new LayoutParams((int) (48 * density), LayoutParams.WRAP_CONTENT));
		addView(header);

		addView(createRow(StringConstants.HISTORY_HEADER_NAME, StringConstants.HISTORY_HEADER_REWARD,
				StringConstants.HISTORY_HEADER_STATUS, StringConstants.HISTORY_HEADER_DATE));

		progress = new ProgressBar(activity);
		progress.setVisibility(GONE);
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(progress, progressParams);

		ScrollView scroll = new ScrollView(activity);
		historyList = new LinearLayout(activity);
		historyList.setOrientation(VERTICAL);
		scroll.addView(historyList);
		// Height 0 with weight 1 gives the list all the height the header, titles and progress bar
		// leave, so it scrolls instead of pushing them off screen.
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private Button createButton(String text) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextColor(theme.getButtonTextColor());
		button.setBackgroundColor(theme.getButtonColor());
		return button;
	}

	/** One row of the four columns. */
	private LinearLayout createRow(String... columns) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(HORIZONTAL);
		int padding = (int) (4 * density);
		row.setPadding(padding, padding, padding, padding);
		// Each column gets weight 1 and width 0, so the four share the row equally; the title row
		// uses the same helper, so its columns line up with the data rows.
		for (String column : columns) {
			TextView text = new TextView(activity);
			text.setText(column);
			text.setTextColor(theme.getTextColor());
			row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}

	public void setOnCloseClick(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	public void setOnRewardClick(View.OnClickListener listener) {
		rewardsTab.setOnClickListener(listener);
	}

	/**
	 * Downloads the history and shows it once it arrives.
	 */
	public void downloadHistory() {
		// What the manager already holds is drawn first, so the list is not blank while the
		// download runs.
		refresh();
		progress.setVisibility(VISIBLE);
		HistoryManager.downloadHistory(activity, new ResponseListener() {
			@Override
			public void onComplete(boolean success) {
				progress.setVisibility(GONE);
				refresh();
			}
		});
	}

	/**
	 * Draws the history HistoryManager holds, without downloading.
	 */
	public void refresh() {
		historyList.removeAllViews();
		HistoryManager.sortByStatus();
		// A copy of the items is iterated, so the manager's own list is not walked directly while
		// rows are built.
		for (final GetOfferHistoryResponseData item : new ArrayList<GetOfferHistoryResponseData>(HistoryManager.getInstance().getItems())) {
			LinearLayout row = createRow(item.getDisplayName(), item.getReward(),
					String.valueOf(item.getStatus()), HistoryManager.calculateDate(item.getDate()));
			if (item.getStatus() == ConversionStatus.PENDING && item.hasRedirectUrl()) {
				// The listener captures the final item, so each row opens its own offer's URL
				// through ActivityManager.moveToMarket.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityManager.moveToMarket(activity, item.getRedirectUrl());
					}
				});
			}
			historyList.addView(row);
		}
	}

	public void release() {
		// The manager's download-complete callback is set to null and the rows are removed when
		// the screen closes.
		HistoryManager.setOnHistoryDownloadComplete(null);
		historyList.removeAllViews();
	}
}
