/*
 * Turns raw server responses into SDK state changes, UI actions and callbacks. Each handler parses
 * the response text through JsonParserFactory. On success it updates a shared manager (session,
 * history, offers, currencies, banner), shows a dialog or starts an activity. On failure it
 * reports a code to SDKResultManager.actionFailed or completes a callback with an empty result.
 * Many handlers catch and log exceptions, so a parse error ends on the same failure path as empty
 * data. handleGetDeviceBalance hands its parsed balance to ServerRequestManager.redeemCurrency,
 * and both save-click handlers share saveOfferClick, which chooses between a messages dialog, a
 * video activity and a market redirect.
 */
package com.nativex.monetization.communication;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.nativex.advertiser.AdvertiserSessionManager;
import com.nativex.advertiser.DeviceManager;
import com.nativex.advertiser.SharedPreferenceManager;
import com.nativex.common.Log;
import com.nativex.common.Message;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.common.Response;
import com.nativex.common.StatsDManager;
import com.nativex.common.Violation;
import com.nativex.monetization.Constants;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.business.CTAOfferClickResponseData;
import com.nativex.monetization.business.DeviceHistoryResponseData;
import com.nativex.monetization.business.GetCTAOffersResponseData;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.business.GetOfferHistoryResponseData;
import com.nativex.monetization.business.GetQualifiedOffersResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.business.RedeemDeviceBalanceResponseData;
import com.nativex.monetization.business.SaveOfferClickResponseData;
import com.nativex.monetization.business.SessionResponseData;
import com.nativex.monetization.business.VirtualCurrency;
import com.nativex.monetization.interfaces.IServerResponseHandler;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnGetCTAOffersCompletedListener;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.BannerManager;
import com.nativex.monetization.manager.DialogManager;
import com.nativex.monetization.manager.HistoryManager;
import com.nativex.monetization.manager.JsonParserFactory;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.OfferManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SelectedCurrencyManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.nonreward.NonRewardFeaturedOfferResponseData;
import com.nativex.monetization.nonreward.NonRewardSaveOfferClickResponseData;

import java.util.List;

/*
 * ServerResponseHandler is used to handle responses from the server 
 */
public class ServerResponseHandler implements IServerResponseHandler {

	/**
	 * Maps the current featured offer type to a failure code: the dialog and hide types report 3,
	 * the interstitial type reports 12, and any other type reports nothing. Every failure path of
	 * handleGetFeaturedOffer calls this.
	 */
	private void failFeaturedOfferCallback() {
		switch (MonetizationSharedDataManager.getFeaturedOfferType()) {
		case Constants.FEATURED_OFFER_TYPE_DIALOG:
		case Constants.FEATURED_OFFER_TYPE_HIDE:
			SDKResultManager.actionFailed(3);
			break;
		case Constants.FEATURED_OFFER_TYPE_INTERSTITIAL:
			SDKResultManager.actionFailed(12);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleActionTaken(com.nativex.common.Response, android.content.Context)
	 */
	@Override
	public void handleActionTaken(Response response, Context context) {
		// Nothing in the response is read; the call only logs.
		try {
			Log.d("Action Taken is success");
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling ActionTaken request.");
			e.printStackTrace();
		}
	}

	/**
	 * The listener receives exactly one value: the redirect URL, or null when the response or its
	 * text is missing or the parsed data is null. With a null listener nothing happens at all. If
	 * parsing throws, the exception is logged and the listener is never called.
	 */
	@Override
	public void handleCTAOfferClick(Response response, OnTaskCompletedListener completionListener) {
		if (completionListener != null)
			try {

				if (response == null || response.getResponse() == null) {
					completionListener.onTaskCompleted(null);
					return;
				}

				CTAOfferClickResponseData ctaOfferClickResponseData = JsonParserFactory.getCTAOfferClick(response.getResponse());

				String redirectUrl = null;
				if (ctaOfferClickResponseData != null) {
					redirectUrl = ctaOfferClickResponseData.getRedirectUrl();
				}

				completionListener.onTaskCompleted(redirectUrl);
			} catch (Exception e) {
				Log.d("ServerResponseHandler: Unexpected exception caught while handling CTAOfferClick request.", e);
			}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleCreateSession(com.nativex.common.Response)
	 */
	@Override
	public void handleCreateSession(Response response) {
		try {
			// A null response makes getResponse throw inside the try, so it is only logged and no
			// session state changes.
			SessionResponseData sessionResponse = JsonParserFactory.getCreateSessionResponse(response.getResponse());
			// A parsed response without a session object is ignored silently; no failure code is
			// reported and the previous session state stays.
			if (sessionResponse != null && sessionResponse.getSession() != null) {
				SessionManager.setSessionResponse(sessionResponse);

				// The device id is written to shared preferences before
				// DeviceManager.updateDeviceId is called, so the update runs after the new id is
				// stored.
				AdvertiserSessionManager.setPublisherSession(sessionResponse.getSessionId());

				// Persist device Id to shared prefs
				new SharedPreferenceManager().storeW3iDeviceId(sessionResponse.getDeviceId());
				// now update DeviceManager
				DeviceManager.updateDeviceId();

				// Update the stats d url
				StatsDManager.setUrl(sessionResponse.getSdkPerformanceUrl());

				// Timing is recorded only when a timestamp already exists under the create-session
				// key, so a response arriving without one skips the stat.
				if (StatsDManager.hasTimestamp(Constants.STATSD_CREATE_SESSION)) {
					StatsDManager.recordTime(Constants.STATSD_CREATE_SESSION);
				}
			}

		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling CreateSession request.");
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleEndSession(com.nativex.common.Response)
	 */
	@Override
	public void handleEndSession(Response response) {
		// Release resources related to session manager
		SessionManager.setSessionResponse(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.nativex.monetization.interfaces.IServerResponseHandler#handleGetCTAOffers(com.nativex.common.Response,
	 * com.nativex.monetization.listeners.OnGetCTAOffersCompletedListener)
	 */
	@Override
	public void handleGetCTAOffers(Response response, OnGetCTAOffersCompletedListener listener) {
		// Success is reported only for a non-empty offer list. A missing response, an unparsable
		// body, a null list and an empty list each end in onCompletion(false, null).
		try {
			if (response == null || response.getResponse() == null) {
				listener.onCompletion(false, null);
			} else {
				GetCTAOffersResponseData ctaResponse = JsonParserFactory.getCTAOffers(response.getResponse());

				if (ctaResponse == null) {
					listener.onCompletion(false, null);
				} else {
					List<CTAOffer> ctaOffers = ctaResponse.getOffers();

					if (ctaOffers == null || ctaOffers.size() == 0) {
						listener.onCompletion(false, null);
					} else {
						listener.onCompletion(true, ctaOffers);
					}
				}
			}

		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling GetCTAOffers request.");
			e.printStackTrace();

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleGetDeviceBalance(com.nativex.common.Response, android.content.Context,
	 * com.nativex.monetization.listeners.CurrencyListenerBase, boolean)
	 */
	@Override
	public boolean handleGetDeviceBalance(Response response, Context context, CurrencyListenerBase currencyListener, boolean showDialog) {
		// Returns true only after a balance response was parsed and redemption was requested.
		// Every other path reports code 9 as failed and returns false. The messages dialog appears
		// only when showDialog is set.
		try {
			// A null response throws here; the catch logs it and control falls through to the code
			// 9 failure below.
			GetDeviceBalanceResponseData deviceBalanceResponse = JsonParserFactory.getAvailableDeviceBalance(response.getResponse());
			if (deviceBalanceResponse != null) {
				if (showDialog) {
					DialogManager.getInstance().showMessagesDialog(context, deviceBalanceResponse.getMessages(), deviceBalanceResponse.getViolations());
				}

				// The parsed balance, listener and showDialog flag are passed on for redemption.
				// Returning true means only that this step was reached, not that redemption
				// succeeded.
				ServerRequestManager.getInstance().redeemCurrency(deviceBalanceResponse, currencyListener, context, showDialog);
				return true;
			}
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling GetDeviceBalance request.");
			e.printStackTrace();
		}

		SDKResultManager.actionFailed(9);
		return false;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleGetFeaturedOffer(com.nativex.common.Response, android.content.Context)
	 */
	@Override
	public void handleGetFeaturedOffer(Response response, Context context) {
		// Read before the try so the failure path after the catch can still notify the listener.
		ResponseListener featuredAlertListener = MonetizationSharedDataManager.getFeaturedAlertListener();
		try {
			GetFeaturedOfferResponseData featuredOffer = JsonParserFactory.getFeaturedOffer(response.getResponse());
			if (featuredOffer != null) {
				// Parsed data without a full offer counts as failure. The listener hears false and
				// the code is reported here, and the early return keeps the shared failure path
				// below from reporting a second time.
				if (null == featuredOffer.getOfferFull()) {
					if (featuredAlertListener != null) {
						featuredAlertListener.onComplete(false);
					}
					failFeaturedOfferCallback();
					Log.e("No featured offer data to display!");
					return;
				} else {
					
					// On each successful response, the selected currency is reset to the offer's
					// default, whichever display type is active.
					SelectedCurrencyManager currencyManager = SelectedCurrencyManager.getInstance();
					currencyManager.setCurrencies(featuredOffer.getOfferFull()
							.getPublisherCurrencies());
					currencyManager.setSelectedCurrencyIndex(currencyManager
							.getDefaultCurrencyIndex());

					// Dialog type shows the offer at once; interstitial starts an activity with
					// 12, the same value failFeaturedOfferCallback reports for that type. Any
					// other type, including hide, only stores the offer.
					if (MonetizationSharedDataManager.getFeaturedOfferType() == Constants.FEATURED_OFFER_TYPE_DIALOG) {
						DialogManager.getInstance().showFeaturedOfferDialog(context, featuredOffer);
					} else if (MonetizationSharedDataManager.getFeaturedOfferType() == Constants.FEATURED_OFFER_TYPE_INTERSTITIAL) {
						ActivityManager.startOfferDescriptionActivity(context, featuredOffer.getOfferFull(), 12);
					} else { // other featured offer types: keep the offer for later display
						MonetizationSharedDataManager.setFeaturedOffer(featuredOffer);
					}

					if (featuredAlertListener != null) {
						featuredAlertListener.onComplete(true);
					}
					return;
				}
			}
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling GetFeaturedOffer request.");
			e.printStackTrace();
		}

		// did not succeed if we get here
		failFeaturedOfferCallback();
		// Reached when parsing returned null or threw. Here the failure code is reported before
		// the listener hears false, the reverse of the order in the missing-offer branch above.
		if (featuredAlertListener != null) {
			featuredAlertListener.onComplete(false);
		}
	}

	@Override
	public void handleGetFeaturedOfferBanner(Response response) {
		// There is no catch here, so an exception from a null response or from parsing reaches the
		// caller. On success the offer is set before the banner is made visible; otherwise code 4
		// is reported and the banner manager is released.
		GetFeaturedOfferResponseData featuredOffer = JsonParserFactory.getFeaturedOffer(response.getResponse());
		if (featuredOffer != null && featuredOffer.getOfferFull() != null) {
			BannerManager.setBannerOffer(featuredOffer.getOfferFull());
			BannerManager.setBannerVisibility(View.VISIBLE);
		} else {
			SDKResultManager.actionFailed(4);
			BannerManager.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleGetHistory(com.nativex.common.Response)
	 */
	@Override
	public void handleGetHistory(Response response) {
		try {
			// The outer catch handles anything the inner ClassCastException catch does not.
			HistoryManager itemManager = HistoryManager.getInstance();

			try {
				DeviceHistoryResponseData deviceHistoryResponse = JsonParserFactory.getDeviceHistory(response.getResponse());

				if (deviceHistoryResponse != null) {
					List<GetOfferHistoryResponseData> offerHistories = deviceHistoryResponse.getOfferHistories();

					for (GetOfferHistoryResponseData offerHistory : offerHistories) {
						// Entries are appended with add; nothing here clears entries from earlier
						// pages.
						itemManager.add(offerHistory);
					}

					// The server's total count is stored after the items, independent of how many
					// arrived in this response.
					itemManager.setMaxItemsAvailable(deviceHistoryResponse.getTotalOfferCount());
				}
			} catch (ClassCastException e) {
				Log.e("Exception caught in Reward HistroyActivity:" + e);
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling GetHistory request.");
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleGetQualifiedOffers(com.nativex.common.Response, android.content.Context)
	 */
	@Override
	public void handleGetQualifiedOffers(Response response, Context context) {

		try {
			// A null parse result skips everything below; no failure code is reported for
			// qualified offers.
			GetQualifiedOffersResponseData qualifiedOffersResponse = JsonParserFactory.getQualifiedOffers(response.getResponse());
			Log.d("In GetQualifiedOffersTask.getQualifiedOfferData");
			if (qualifiedOffersResponse != null) {
				for (OfferBasic offerBasic : qualifiedOffersResponse.getOffers()) {
					Log.d("OfferWallActivity: Offer:" + offerBasic.getDisplayName());
				}

				// The messages dialog is requested on every successful parse, even when both lists
				// are empty.
				DialogManager.getInstance().showMessagesDialog(context, qualifiedOffersResponse.getMessages(), qualifiedOffersResponse.getViolations());

				OfferManager offerManager = OfferManager.getInstance();

				// The count falls back to 0 when the total is not a number. For example, "25"
				// gives 25, while "abc" or a null string makes parseInt throw
				// NumberFormatException, leaving 0.
				int count = 0;
				try {
					count = Integer.parseInt(qualifiedOffersResponse.getTotalOfferCount());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				offerManager.setMaxItemsAvailable(count);
				
				for (OfferBasic offerBasic : qualifiedOffersResponse.getOffers()) {
					// Offers are appended to the manager after the maximum is set.
					offerManager.add(offerBasic);
				}

				// Load the currencies
				if (qualifiedOffersResponse.getOffers().size() > 0) {
					// Only the first offer's currencies are loaded. With three offers, the
					// currencies of offers 2 and 3 are ignored. Unlike the featured offer path, no
					// selected index is set here.
					OfferBasic firstOffer = qualifiedOffersResponse.getOffers().get(0);
					List<VirtualCurrency> currencies = firstOffer.getPublisherCurrencies();
					SelectedCurrencyManager.getInstance().setCurrencies(currencies);
					
					for (VirtualCurrency currency : currencies) {
						Log.d("Currency: " + currency.getDisplayName());
					}
				} else {
					Log.e("No currencies found.");
				}
			}
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling GetQualifiedOffers request.");
			e.printStackTrace();
		}
	}

	@Override
	public void handleNonRewardFeaturedOfferResponse(Context context, Response response) {

		// No catch here either. A shown dialog returns at once; every other outcome reports code
		// 8.
		NonRewardFeaturedOfferResponseData featuredResult = JsonParserFactory.getMAAPFeaturedOfferResponseData(response.getResponse());
		if (featuredResult != null && featuredResult.getOfferFull() != null) {
			if (featuredResult.getOfferFull() == null) {
				Log.e("No non-incented data to display!");
			} else {
				DialogManager.getInstance().showNonRewardFeaturedOfferDialog(context, featuredResult);
				return;
			}
		}

		SDKResultManager.actionFailed(8);
	}

	@Override
	public void handleNonRewardSaveOfferClick(Context context, Response response, Integer nextActionId, OfferBasic offer) {

		// Null is passed for the action and video URLs, so saveOfferClick can only take the
		// redirect branch. When parsing fails, the next action is completed directly without a
		// dialog.
		NonRewardSaveOfferClickResponseData nonRewardSaveOfferClickResponseData = JsonParserFactory.getMAAPSaveOfferClick(response.getResponse());

		if (nonRewardSaveOfferClickResponseData != null) {
			saveOfferClick(context, nonRewardSaveOfferClickResponseData.getRedirectUrl(), null, null, nonRewardSaveOfferClickResponseData.getMessages(),
					nonRewardSaveOfferClickResponseData.getViolations(), offer, nextActionId);
		} else {
			SDKResultManager.actionComplete(nextActionId);
		}
	}

	@Override
	public void handleRedeemCurrency(Response response, Context context, CurrencyListenerBase currencyListener,
			GetDeviceBalanceResponseData deviceBalanceResponse, boolean showDialog) {
		try {
			// A null response or parse error is logged by the catch and ends in failure code 9
			// below.
			RedeemDeviceBalanceResponseData redeemResponse = JsonParserFactory.getRedeemDeviceBalance(response.getResponse());

			if (redeemResponse != null) {

				// With showDialog, code 9 is handed to the messages dialog; without it, it is
				// completed at once. Listeners other than V1 and V2 are not notified.
				if (showDialog) {
					DialogManager.getInstance().showMessagesDialog(context, redeemResponse.getMessages(), redeemResponse.getViolations(),
							9);
				} else {
					SDKResultManager.actionComplete(9);
				}

				// Notify redeem listener of success
				if (currencyListener instanceof CurrencyListenerV1) {
					((CurrencyListenerV1) currencyListener).onRedeem(deviceBalanceResponse.getBalances());
				} else if (currencyListener instanceof CurrencyListenerV2) {
					((CurrencyListenerV2) currencyListener).onRedeem(redeemResponse.getReceiptId(), deviceBalanceResponse.getBalances());
				}
				// Returning here keeps the success path from also reporting code 9 below.
				return;
			}
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling RedeemCurrency request.");
			e.printStackTrace();
		}

		SDKResultManager.actionFailed(9);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.nativex.monetization.interfaces.IServerResponseHandler#handleSaveOfferClick(android.content.Context, com.nativex.common.Response,
	 * com.nativex.monetization.business.OfferBasic, java.lang.Integer)
	 */
	@Override
	public void handleSaveOfferClick(Context context, Response response, OfferBasic offer, Integer nextAction) {

		// Unlike the non-reward path, all three URLs are forwarded, so the video branch is
		// possible.
		SaveOfferClickResponseData saveOfferClickResponseData = JsonParserFactory.getSaveOfferClick(response.getResponse());

		if (saveOfferClickResponseData != null) {
			saveOfferClick(context, saveOfferClickResponseData.getRedirectURL(), saveOfferClickResponseData.getActionUrl(),
					saveOfferClickResponseData.getVideoUrl(), saveOfferClickResponseData.getMessages(), saveOfferClickResponseData.getViolations(), offer,
					nextAction);
		} else {
			SDKResultManager.actionComplete(nextAction);
		}
	}

	/**
	 * The messages and violations lists must be non-null; a null list throws, which is logged, and
	 * the action is then completed below. The video branch wins over the redirect whenever an
	 * offer and a usable video URL are present.
	 */
	protected void saveOfferClick(Context context, String redirectUrl, String actionUrl, String videoUrl, List<Message> messages, List<Violation> violations,
			OfferBasic offer, Integer nextAction) {
		Dialog dialog = null;

		try {

			if (!messages.isEmpty() || !violations.isEmpty()) {
				// The dialog receives nextAction, so when it is shown this method leaves
				// completing the action to it.
				dialog = DialogManager.getInstance().showMessagesDialog(context, messages, violations, nextAction);
			}

			// A URL of length 0 or 1 is not usable. For example, videoUrl "v" is skipped, and "v1"
			// is accepted. When the video URL is usable but the action URL is not, nothing is
			// started, and the redirect URL is ignored even if it is set.
			if (offer != null && videoUrl != null && videoUrl.length() > 1) {
				if (actionUrl != null && actionUrl.length() > 1) {
					// Uses whichever currency is selected at click time.
					String selectedCurrencyId = SelectedCurrencyManager.getInstance().getSelectedCurrency().getId();
					// Both launches use the shared context from MonetizationSharedDataManager
					// rather than the context passed in.
					ActivityManager.startComplexVideoOfferActivity(MonetizationSharedDataManager.getContext(), videoUrl, actionUrl, selectedCurrencyId,
							offer.getId(), nextAction);
					return;
				}
			} else if (redirectUrl != null) {
				ActivityManager.moveToMarket(MonetizationSharedDataManager.getContext(), redirectUrl, nextAction);
				return;
			}
			
		} catch (Exception e) {
			Log.d("ServerResponseHandler: Unexpected exception caught while handling SaveOfferClick request.", e);
		}
		
		// The action is completed here only when no dialog took it. Example: empty message lists,
		// no video and a null redirect give no dialog, so actionComplete(nextAction) runs. An
		// exception before the dialog is assigned ends the same way.
		if (dialog == null) {
			SDKResultManager.actionComplete(nextAction);
		}
	}

}
