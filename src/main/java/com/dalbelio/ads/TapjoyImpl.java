/*
 * Connects to the Tapjoy SDK and adapts it to the AdBase ad interface. It covers an offer wall, a
 * preloaded "button_press" event shown as the interstitial, and a point balance kept in step with
 * the server. The constructor starts the connection and registers this object for video and view
 * callbacks. connectSuccess then builds the event, and its completion callback sets
 * hasInterstitial. Each point refresh, requested after offers, video completion, view close or
 * getPoints, arrives in getUpdatePoints, which reconciles the local balance and notifies the
 * listener. showAd and showInterstitial set shouldTransition, so the pause and resume caused by
 * the ad's own screen do not end the Tapjoy session.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

public class TapjoyImpl extends AdBase implements TapjoyConnectNotifier, TapjoyVideoNotifier, TapjoyViewNotifier,
		TapjoyOffersNotifier, TapjoyNotifier {
	private final static String TAG = TapjoyImpl.class.getSimpleName();
	/**
	 * Set when an ad screen is launched; the next onPause skips appPause, and the next onResume
	 * clears the flag instead of calling appResume.
	 */
	private boolean shouldTransition;
	/**
	 * Null until connectSuccess builds it; after each display it is replaced by a newly sent
	 * event.
	 */
	TJEvent directPlayEvent = null;
	TJEvent replace_Video_Event = null;
	/**
	 * Holds the availability flag from the most recent sendEventCompleted; connectFail sets it to
	 * false.
	 */
	boolean hasInterstitial = false;

	/**
	 * The calls that follow read the shared instance through getTapjoyConnectInstance, so they
	 * come after the connect request; the last one asks for the starting point balance.
	 */
	public TapjoyImpl(final Activity context, IAdsManager listener, String appId, String secretKey) {
		super(context, listener, TAG);
		log("TapjoyImpl " + appId);
		Hashtable<String, String> connectFlags = new Hashtable<String, String>();
		connectFlags.put("enable_logging", "false");
		TapjoyConnect.requestTapjoyConnect(m_context, appId, secretKey, connectFlags, this);
		TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	/**
	 * Builds and sends a preloaded "test_unit" event; it rebuilds itself whenever its content
	 * disappears.
	 */
	private void CreateReplaceVideoUnit() {

		replace_Video_Event = new TJEvent(m_context, "test_unit", new TJEventCallback() {

			@Override
			public void contentDidDisappear(TJEvent event) {
				CreateReplaceVideoUnit();
				// Event content has disappeared.
			}

			@Override
			public void contentDidShow(TJEvent event) {
				// Event content has shown.
			}

			@Override
			public void contentIsReady(TJEvent event, int contentAvailability) {
				switch (contentAvailability) {
				case 0:
					break;
				case 1:
					break;
				default:
					break;
				}
			}

			@Override
			public void didRequestAction(TJEvent event, TJEventRequest requestType) {

				// Start activity from Task
				final Intent intent = new Intent(m_context, TapjoyImpl.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				m_context.startActivity(intent);

				// Display action received alert and complete action
				final String loot = "Type: " + requestType.type + ", Identifier: " + requestType.identifier
						+ ", Quantity: " + requestType.quantity;

				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle("Got Action Callback").setMessage(loot)
						.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Code 4 with "tapjoy" is the same notification showInterstitial
								// sends; here it fires only when the user taps Okay.
								m_listener.notify(4, "tapjoy");
							}
						});
				AlertDialog alert = dialog.create();

				alert.show();
				// The action request is marked complete straight after the dialog is shown,
				// without waiting for the button.
				requestType.callback.completed();
			}

			@Override
			public void sendEventCompleted(TJEvent event, boolean contentAvailability) {
				hasInterstitial = contentAvailability;
				log("Tapjoy send event 'test_unit' completed, contentAvailable: " + contentAvailability);
				// A finished send may have granted currency, so the balance is re-read and handled
				// in getUpdatePoints.
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(TapjoyImpl.this);
			}

			@Override
			public void sendEventFail(TJEvent event, TJError error) {

			}
		});

		// Preloading is switched on before send() so that the setting applies to this request.
		replace_Video_Event.enablePreload(true);
		replace_Video_Event.send();
	}

	/**
	 * Called from connectSuccess; sends the preloaded "button_press" event whose readiness
	 * showInterstitial checks.
	 */
	private void CreateVideoUnit() {

		directPlayEvent = new TJEvent(m_context, "button_press", new TJEventCallback() {

			@Override
			public void contentDidDisappear(TJEvent event) {
				// Rebuilding here, on the line below, means directPlayEvent refers to a fresh,
				// unshown event after each display.
				log("Tapjoy direct play content did disappear");
				// Event content has disappeared.
				CreateVideoUnit();
			}

			@Override
			public void contentDidShow(TJEvent event) {
				log("Tapjoy direct play content did show");
				// Event content has shown.
			}

			@Override
			public void contentIsReady(TJEvent event, int contentAvailability) {
				Log.i(TAG, "Tapjoy direct play content is ready");
				switch (contentAvailability) {
				case 0:
					break;
				case 1:
					break;
				default:
					break;
				}
			}

			@Override
			public void didRequestAction(TJEvent event, TJEventRequest requestType) {
			}

			@Override
			public void sendEventCompleted(TJEvent event, boolean contentAvailability) {
				hasInterstitial = contentAvailability;
				log("Tapjoy send event 'video_unit' completed, contentAvailable: " + contentAvailability);
			}

			@Override
			public void sendEventFail(TJEvent event, TJError error) {
				log("Tapjoy send event 'video_unit' failed with error: " + error.message);
			}
		});

		directPlayEvent.enablePreload(true);
		directPlayEvent.send();
	}

	/**
	 * Turns SDK view-type codes into labels for the log only; any code not listed, 2 included,
	 * falls to the default text.
	 */
	private String getViewName(int viewType) {
		String viewName;
		switch (viewType) {
		case 0:
			viewName = "offer wall ad";
			break;
		case 1:
			viewName = "fullscreen ad";
			break;
		case 3:
			viewName = "video ad";
			break;
		case 4:
			viewName = "event";
			break;
		default:
			viewName = "undefined type: " + viewType;
		}
		return viewName;
	}

	void addPoints(int p) {
		addPoints_(p);
		log("addPoints p=" + p);
	}

	@Override
	public void connectFail() {
		log("Connect Fail");
		// Clearing the flag keeps hasInterstitial from reporting content after a failed
		// connection.
		hasInterstitial = false;
	}

	@Override
	public void connectSuccess() {
		log("Connect Success");
		// The direct-play event is created only once the connection succeeds, so directPlayEvent
		// stays null before then.
		CreateVideoUnit();
	}

	@Override
	public void getOffersResponse() {
		log("getOffersResponse = showOffers succeeded");
		// Completing the offer wall may have earned points, so a balance refresh is requested.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	@Override
	public void getOffersResponseFailed(String error) {
		log("getOffersResponseFailed = showOffers  error=" + error);
	}

	@Override
	public int getPoints(String aCurrencyID) {
		// The refresh is asynchronous, so this returns the cached local value; the server total
		// arrives later in getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		return getPoints_();
	}

	@Override
	public void getUpdatePoints(String aCurrencyName, int aPointTotal) {
		log("currencyName: " + aCurrencyName);
		log("pointTotal: " + aPointTotal);
		// With local 5 and server 8, the first branch calls spendPoints_, then addPoints(8), then
		// notifies 1 with "bonus_tapjoy". With 8 and 8 it only notifies. With local 10 and server
		// 3 it calls spendPoints_ and addPoints(3) with no notification.
		final int currentPoints = getPoints_();
		if (currentPoints < aPointTotal) {
			spendPoints_();
			addPoints(aPointTotal);
			m_listener.notify(1, "bonus_tapjoy");
		} else if (currentPoints == aPointTotal) {
			m_listener.notify(1, "bonus_tapjoy");
		} else {
			spendPoints_();
			addPoints(aPointTotal);
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		log("getTapPoints error: " + error);
	}

	@Override
	public boolean hasInterstitial() {
		return hasInterstitial;
	}

	@Override
	public boolean hasOffer() {
		// Reports an offer as available unconditionally, whatever the connection state.
		return true;
	}

	@Override
	public void onDestroy() {
		TapjoyConnect.getTapjoyConnectInstance().sendShutDownEvent();
	}

	@Override
	public void onPause() {
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
		// Auto-refresh of display ads always stops here, but the session is paused only when the
		// pause was not caused by an ad screen.
		if (!shouldTransition) {
			TapjoyConnect.getTapjoyConnectInstance().appPause();
			log("End of Tapjoy session");
		}
	}

	@Override
	public void onResume() {
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		// A resume that returns from an ad screen just clears the flag, so a session is not
		// resumed that was never paused.
		if (shouldTransition) {
			shouldTransition = false;
		} else {
			TapjoyConnect.getTapjoyConnectInstance().appResume();
			log("Start of Tapjoy session");
		}
	}

	@Override
	public void showAd(String bonusAd) {
		log("showOffers bonusAd=" + bonusAd);
		TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
		// The flag is set after showOffers so the coming onPause treats the offer screen as a
		// transition.
		shouldTransition = true;
	}

	@Override
	public void showInterstitial(String bonusId) {
		log("showInterstitial bonusId=" + bonusId);

		// Nothing is shown, and no notification is sent, unless the event exists and reports ready
		// content.
		if (directPlayEvent != null && directPlayEvent.isContentReady()) {
			m_listener.notify(4, "tapjoy");
			directPlayEvent.showContent(); // show direct play activity
			shouldTransition = true;
		}
	}

	@Override
	public void spendPoints(String bonus) {
		// Asks the server to spend the whole cached balance; the response gives the remaining
		// server total.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(getPoints_(), new TapjoySpendPointsNotifier() {
			@Override
			public void getSpendPointsResponse(String currencyName, int pointTotal) {
				// A positive remainder is only logged; the local balance below is still reset to
				// whatever the server reports.
				if (pointTotal > 0) {
					log("getSpendPointsResponse  ERROR !!!!!!!! ");
				}
				log("getSpendPointsResponse currencyName=" + currencyName + " pointTotal=" + pointTotal);
				spendPoints_();
				addPoints(pointTotal);
			}

			@Override
			public void getSpendPointsResponseFailed(String error) {
				log("getSpendPointsResponseFailed error=" + error);
			}
		});
	}

	@Override
	public void videoComplete() {
		Log.i(TAG, "video has completed");
		// A finished video may have awarded currency, so the balance is re-read.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	@Override
	public void videoError(int errorCode) {
		Log.i(TAG, "there was an error with the video: " + errorCode);
	}

	@Override
	public void videoStart() {
		Log.i(TAG, "video has started");
	}

	@Override
	public void viewDidClose(int viewType) {
		log(getViewName(viewType) + " viewDidClose");
		// Closing any ad view triggers a balance refresh, whose result arrives in getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	@Override
	public void viewDidOpen(int viewType) {
		log(getViewName(viewType) + " viewDidOpen");
	}

	@Override
	public void viewWillClose(int viewType) {
		log(getViewName(viewType) + " viewWillClose");
	}

	@Override
	public void viewWillOpen(int viewType) {
		log(getViewName(viewType) + " viewWillOpen");
	}

}
