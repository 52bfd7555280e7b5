package com.nativex.monetization.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nativex.common.Log;
import com.nativex.common.Message;
import com.nativex.common.StringConstants;
import com.nativex.common.Violation;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.custom.views.OfferIcon;
import com.nativex.monetization.listeners.ClickListenerBase;
import com.nativex.monetization.nonreward.NonRewardFeaturedOfferResponseData;
import com.nativex.monetization.nonreward.NonRewardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's dialogs: the server's messages and violations, the featured offer (rewarded and
 * non-reward) and the rate/upgrade dialog. Dialogs need an Activity; with any other context a
 * dialog is skipped and its action reported at once, as if the user had closed it.
 */
public class DialogManager {

	/** Action id of the rewarded featured offer. */
	private static final int ACTION_FEATURED_OFFER = 3;
	/** Action id of the non-reward featured offer. */
	private static final int ACTION_NON_REWARD_FEATURED_OFFER = 8;

	private static DialogManager instance;

	private DialogManager() {
	}

	public static synchronized DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/**
	 * An Activity that can still show a dialog, or null.
	 */
	private static Activity activityOf(Context context) {
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			return (Activity) context;
		}
		Log.d("DialogManager: no activity to show the dialog in");
		return null;
	}

	public void showMessagesDialog(Context context, List<Message> messages, List<Violation> violations) {
		showMessagesDialog(context, messages, violations, null);
	}

	/**
	 * Shows the messages and violations in one dialog; actionId is reported complete when it
	 * closes. With nothing to show (or no activity) it is reported at once and null is returned.
	 */
	public Dialog showMessagesDialog(Context context, List<Message> messages, List<Violation> violations, final Integer actionId) {
		List<String> lines = new ArrayList<String>();
		if (messages != null) {
			for (Message message : messages) {
				if (message != null && message.getText() != null) {
					lines.add(message.getText());
				}
			}
		}
		if (violations != null) {
			for (Violation violation : violations) {
				if (violation != null && violation.getText() != null) {
					lines.add(violation.getText());
				}
			}
		}
		Activity activity = activityOf(context);
		if (lines.isEmpty() || activity == null) {
			SDKResultManager.actionComplete(actionId);
			return null;
		}

		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			if (text.length() > 0) {
				text.append("\n\n");
			}
			text.append(line);
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(text.toString())
				.setPositiveButton(StringConstants.MESSAGE_DIALOG_BUTTON_TEXT, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				SDKResultManager.actionComplete(actionId);
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * The offer's icon and name, the body of both featured offer dialogs.
	 */
	private static LinearLayout createOfferView(Activity activity, OfferBasic offer) {
		float density = activity.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(activity);
		int iconSize = (int) (56 * density);
		layout.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		OfferIcon.load(icon, offer.getSmallIconUrl());

		TextView name = new TextView(activity);
		name.setText(offer.getDisplayName());
		name.setPadding(padding, 0, 0, 0);
		layout.addView(name);
		return layout;
	}

	/**
	 * The featured offer: proceeding sends its click (action 3), cancelling completes action 3.
	 */
	public void showFeaturedOfferDialog(Context context, GetFeaturedOfferResponseData featuredOffer) {
		final Activity activity = activityOf(context);
		final OfferBasic offer = (featuredOffer != null) ? featuredOffer.getOfferFull() : null;
		if (activity == null || offer == null) {
			SDKResultManager.actionFailed(ACTION_FEATURED_OFFER);
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(StringConstants.FEATURED_OFFER_TITLE)
				.setView(createOfferView(activity, offer))
				.setPositiveButton(StringConstants.FEATURED_OFFER_POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ServerRequestManager.getInstance().saveOfferClick(activity, offer, ACTION_FEATURED_OFFER);
					}
				})
				.setNegativeButton(StringConstants.FEATURED_OFFER_NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						SDKResultManager.actionComplete(ACTION_FEATURED_OFFER);
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}

	/**
	 * The non-reward featured offer: it is kept in NonRewardManager while shown; proceeding sends
	 * the non-reward click (action 8), cancelling completes action 8.
	 */
	public void showNonRewardFeaturedOfferDialog(Context context, NonRewardFeaturedOfferResponseData featuredOffer) {
		final Activity activity = activityOf(context);
		final OfferBasic offer = (featuredOffer != null) ? featuredOffer.getOfferFull() : null;
		if (activity == null || offer == null) {
			SDKResultManager.actionFailed(ACTION_NON_REWARD_FEATURED_OFFER);
			return;
		}
		NonRewardManager.setFeaturedOffer(offer);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(offer.getDisplayName())
				.setView(createOfferView(activity, offer))
				.setPositiveButton(StringConstants.FEATURED_OFFER_POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ServerRequestManager.getInstance().nonRewardSaveOfferClick(activity, offer, ACTION_NON_REWARD_FEATURED_OFFER);
					}
				})
				.setNegativeButton(StringConstants.FEATURED_OFFER_NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						NonRewardManager.setFeaturedOffer(null);
						SDKResultManager.actionComplete(ACTION_NON_REWARD_FEATURED_OFFER);
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}

	/**
	 * Asks the user to rate or upgrade the app. Upgrading opens the app's market page and reports
	 * that the user leaves the app; declining completes resultAction. The listener hears both
	 * answers with the action id.
	 */
	public void showRateUpgradeDialog(Activity activity, Drawable icon, String title, String message, String positiveButton,
			final String packageName, final ClickListenerBase clickListener, final int resultAction, final int action) {
		final Activity shown = activityOf(activity);
		if (shown == null) {
			SDKResultManager.actionFailed(resultAction);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(shown)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (clickListener != null) {
							clickListener.onClick(action, true);
						}
						ActivityManager.moveToMarket(shown, "market://details?id=" + packageName);
						SDKResultManager.userLeavesApp(resultAction);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (clickListener != null) {
							clickListener.onClick(action, false);
						}
						SDKResultManager.actionComplete(resultAction);
					}
				})
				.setCancelable(false);
		if (icon != null) {
			builder.setIcon(icon);
		}
		builder.create().show();
	}
}
