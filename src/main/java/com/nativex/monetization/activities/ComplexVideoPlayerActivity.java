/*
 * Plays a video in a landscape-locked activity in one of two modes chosen by an intent extra: a
 * complex offer video, whose URL is first resolved through HTTP redirects, or an MRAID video
 * played straight from its URL. Lifecycle callbacks, back presses and completion events switch on
 * videoType and call a helper for that mode. For complex offers, the end of the video opens a CTA
 * dialog and reports the action URL to the server. Once that succeeds, the device balance is
 * requested, passed on to the app's currency listener, and the selected currency's amount is shown
 * in the dialog. For MRAID videos, progress is tracked on destroy, low memory and completion,
 * using the higher of the current progress and the value saved in onPause.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.common.StringConstants;
import com.nativex.common.Utilities;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.communication.HttpRedirectResolver;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.custom.views.ComplexVideoPlayerLayout;
import com.nativex.monetization.dialogs.custom.CTADialog;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnGetCTAOffersCompletedListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.ImageCacheManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.mraid.MRAIDLogger;
import com.nativex.monetization.mraid.MRAIDManager;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.ui.DeviceScreenSize;
import com.nativex.monetization.util.Unbinder;

import java.util.List;

/** This class provides the framework for showing complex offer
 * and MRAID videos and the calls to server for action taken requests.
 */
public class ComplexVideoPlayerActivity extends Activity {

	/**
	 * Player view used by both modes; stays null when an MRAID video has no usable URL, which is
	 * why the MRAID helpers check it.
	 */
	private ComplexVideoPlayerLayout video = null;
	
	/**
	 * For complex offers, replaced by the resolved URL once the redirect resolver reports back.
	 */
	private String videoUrl = null;
	private String actionUrl = null;
    private String mraidContainerName;
    /**
     * Set once the action-taken request returns a non-null result; stops a later completion, such
     * as after a replay, from sending the request again.
     */
    private boolean isActionTaken = false;
    
    /**
     * Set when the balance response arrives; together with the cached name and amount it lets a
     * later CTA dialog show the balance without a new request.
     */
    private boolean isBalanceRedeemed = false;
    /**
     * Decides whether onResume reloads and restarts the video for complex offers; first playback
     * starts from the redirect callback instead.
     */
    private boolean urlRedirectExecuted = false;
	
	private long parentOfferId;
	private String selectedCurrencyId = null;
	/**
	 * Name and amount of the balance whose id matches selectedCurrencyId, cached so a dialog
	 * created later can show them.
	 */
	private String redeemedBalanceAmount;
    private String redeemedBalanceName;
    /**
     * Offers from the server with a replay entry appended; null until a successful non-empty
     * response, so each completion until then requests them again.
     */
    private List<CTAOffer> ctaOffers;
    
    /**
     * Read from the featured extra; used to cancel a pending callback on create and, for the
     * listed values, to report completion on destroy.
     */
    private Integer actionType = 0;
    /**
     * Non-null while the end-of-video dialog is open; onResume checks it so the player is not set
     * up again behind the dialog.
     */
    private CTADialog ctaDialog;
    
    private int videoType;
    /**
     * Progress fraction captured in onPause; trackVideoProgress reports the larger of this and the
     * current value, e.g. 0.8 saved and 0.3 current gives 0.8 * 100 = 80.
     */
    private float videoProgressOnPause = 0;
    
    public final static int VIDEO_TYPE_COMPLEX_VIDEO_OFFER = 1;
    public final static int VIDEO_TYPE_MRAID_VIDEO_OFFER = 2;
    public final static String EXTRA_VIDEO_TYPE = "videoType";
    public final static String EXTRA_CONTAINER_NAME = "mraidContainerName";

	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // The shared data manager is given a context before the mode helpers run theme checks and
        // server calls.
        MonetizationSharedDataManager.setContext(getApplicationContext());

    	// Lock to landscape mode by default
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // A missing extra means a complex offer; values other than the two constants also take the
        // complex path here, but onResume and onDestroy skip them.
        videoType = getIntent().getExtras().getInt(EXTRA_VIDEO_TYPE, VIDEO_TYPE_COMPLEX_VIDEO_OFFER);
        switch (videoType) {
        case VIDEO_TYPE_MRAID_VIDEO_OFFER:
        	onCreateMRAIDVideo(savedInstanceState);
        	break;
        default:
        	onCreateComplexVideo(savedInstanceState);
        	break;
        }
    }
	
	private void onCreateMRAIDVideo(Bundle savedInstanceState) {
		DeviceScreenSize device = DensityManager.getDeviceScreenSize(this);
		MonetizationSharedDataManager.checkTheme();
		mraidContainerName = getIntent().getStringExtra(EXTRA_CONTAINER_NAME);
		videoUrl = getIntent().getStringExtra(StringConstants.EXTRA_VIDEO_URL);
		
		// A blank or missing URL ends the activity at once and leaves video null, so the later
		// MRAID helpers do nothing.
		if (videoUrl != null && !videoUrl.trim().equals("")){
			video = new ComplexVideoPlayerLayout(this, device);
			// MRAID videos show the play/pause control; complex offers hide it.
			video.displayPlayPauseButton(true);		
			setContentView(video);
			video.setVideoSource(videoUrl);
			video.start();
		} else {
			MRAIDLogger.e("VideoPlayer error: Invalid url");
			finish();
		}
	}
	
	private void onCreateComplexVideo(Bundle savedInstanceState) {
    	// Marked open here and cleared in onDestroyComplexVideoOffer.
    	SDKResultManager.setComplexVideoOpen(true);
    	
    	DeviceScreenSize device = DensityManager.getDeviceScreenSize(this);
		MonetizationSharedDataManager.checkTheme();
		
		// The layout exists before the URL is resolved so the redirect callback has a view to load
		// into.
		video = new ComplexVideoPlayerLayout(this, device);
		video.displayPlayPauseButton(false);
		setContentView(video);
            
        videoUrl = getIntent().getStringExtra(StringConstants.EXTRA_VIDEO_URL);
        actionUrl = getIntent().getStringExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_ACTION_URL);
		parentOfferId = getIntent().getLongExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_OFFER_ID, 0);
        selectedCurrencyId = getIntent().getStringExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_CURRENCY_ID);
        
        actionType = getIntent().getIntExtra(StringConstants.EXTRA_COMPLEX_VIDEO_OFFER_IS_FEATURED, 0);
        SDKResultManager.cancelCallback(actionType);
        
        /**
		 * handle redirect
		 */
		HttpRedirectResolver redirectResolver;
		// Playback starts only in this callback, after the redirect chain resolves, and the
		// resolved URL replaces videoUrl for later reloads. Exceptions from loading or starting
		// are logged and swallowed, leaving the activity open without playback.
		redirectResolver = new HttpRedirectResolver(StringConstants.USER_AGENT, new OnTaskCompletedListener(){
			@Override
			public void onTaskCompleted(String result) {
				try{ 
					videoUrl = result; 
					video.setVideoSource(videoUrl);
					video.start();
					
				} catch (Exception e){
					Log.d("ComplexVideoPlayerActivity: Unexpected exception caught in startComplexVideoOffer() onTaskCompleted()");
					e.printStackTrace();
				}
			}
		});
        redirectResolver.execute(Uri.parse(videoUrl));
        Log.d("ComplexVideoPlayerActivity: VideoURL = " + videoUrl + ", ActionURL = " + actionUrl);
	}
    
	/**
	 * The dialog is dismissed first so it does not outlive the activity; then the player is
	 * released and its references unbound.
	 */
	private void onDestroyComplexVideoOffer() {
		closeCTADialog();
		if(video != null) {
			video.release();
        }
		Unbinder.unbindReferences(video);
        SDKResultManager.setComplexVideoOpen(false);
        // Only these action types report completion back through SDKResultManager; other values
        // only clear the open flag.
        if (actionType == 4 || actionType == 12 || actionType == 3
        		|| actionType == 7 || actionType == 8 || actionType == 6) {
			SDKResultManager.actionCompleteStandardDelay(actionType, true);
		}
	}
	
	private void onDestroyMRAIDVideo() {
		if(video != null) {
			// Progress is reported before release, while the player can still be queried.
			trackVideoProgress();
			video.release();
        }
	}
	
	private void onPauseComplexVideoOffer() {
		
	}
	
	private void onPauseMRAIDVideo() {
		if(video != null) {
			// Kept so trackVideoProgress can report the furthest point reached even if the player
			// reads lower later.
			videoProgressOnPause = video.getVideoProgress();
		}
	}
	
	private void onResumeComplexVideoOffer() {
		// Only set up the player while the end-of-video dialog is not shown
		if(ctaDialog == null) {
			if(video != null) {
				// Close and completion listeners are attached on resume, so they route through the
				// activity's callback fields.
				video.setOnCompletionListener(onVideoFinished);
				video.setOnCloseListener(onVideoCloseClicked);
				if(urlRedirectExecuted){
					video.setVideoSource(videoUrl);
					video.start();
				}
			}
		}
	}
	
	private void onResumeMRAIDVideo() {
		if(video != null) {
			video.setOnCloseListener(onVideoCloseClicked);
			video.setOnCompletionListener(onVideoFinished);
			// MRAID playback is started again on each resume.
			video.start();
		}
	}
	
	@Override
    public void onBackPressed() {
		switch (videoType) {
		case VIDEO_TYPE_MRAID_VIDEO_OFFER:
			onBackPressedMRAIDVideo();
			break;
		default:
			onBackPressedComplexVideoOffer();
			break;
		}
	}
	
	private void onBackPressedComplexVideoOffer() {
		// Back is ignored during complex video offers
	}
	
	private void onBackPressedMRAIDVideo() {
		super.onBackPressed();
	}
	
	@Override
    protected void onDestroy() {  
        super.onDestroy();

        // A new session is created after the activity goes away, pairing with endSession in
        // onPause.
        SessionManager.createSession();
		
        ThemeManager.reset();
        
        switch (videoType) {
        case VIDEO_TYPE_COMPLEX_VIDEO_OFFER:
        	onDestroyComplexVideoOffer();
        	break;
        case VIDEO_TYPE_MRAID_VIDEO_OFFER:
        	onDestroyMRAIDVideo();
        	break;
        default:
        	break;
        }
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	
    	SessionManager.endSession();
    	
    	// The image cache is released only when the activity is leaving for good; onResume cancels
    	// a pending release if it comes back.
    	if (isFinishing()) {
    		ImageCacheManager.getInstance().releaseLater();
    	}
    	
    	switch (videoType) {
        case VIDEO_TYPE_MRAID_VIDEO_OFFER:
        	onPauseMRAIDVideo();
        	break;
        default:
        	onPauseComplexVideoOffer();
        	break;
        }
    	
    }

    @Override
    protected void onResume() {  
        super.onResume();
        
        MonetizationSharedDataManager.setContext(getApplicationContext());
        
        ServerRequestManager.getInstance().createSession();

        ImageCacheManager.getInstance().stopReleasingCache();
        
        switch (videoType) {
        case VIDEO_TYPE_COMPLEX_VIDEO_OFFER:
        	onResumeComplexVideoOffer();
        	break;
        case VIDEO_TYPE_MRAID_VIDEO_OFFER:
        	onResumeMRAIDVideo();
        	break;
        default:
        	break;
        }
    }
	
    /** Closes the ctaDialog if it is currently displayed. 
     */
    private void closeCTADialog() {
    	if (ctaDialog != null) {
			// The null reference marks the dialog as gone; the offer and balance callbacks check
			// it before using it.
			ctaDialog.dismiss();
			ctaDialog = null;
    	}		
	}
	
    /** Callback for the action taken request.  On a response it marks the
     * action as taken and requests the device balance.
     */
   	private OnTaskCompletedListener onActionTakenResponse = new OnTaskCompletedListener() {
   		@Override
   		public void onTaskCompleted(String result) {
   			// A null result leaves isActionTaken false, so the next completion sends the request
   			// again.
   			if(result != null ) {
   				isActionTaken = true;
   				ServerRequestManager.getInstance().getDeviceBalance(ComplexVideoPlayerActivity.this, onRedeemCurrencyResponse, null, false);
   			}
   		}
   	};
	
   	/** Callback for the close dialog button in the CTA ctaDialog.  This is the
   	 * last step that needs to be done
   	 */
   	private View.OnClickListener onCTADialogClosed = new View.OnClickListener() {  
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void trackVideoProgress() {
		Log.d("Track Video - video view " + (video != null) + "; container name " + mraidContainerName);
		// Skipped when there is no container name, so nothing is reported for MRAID videos
		// launched without one.
		if (video != null && !Utilities.stringIsEmpty(mraidContainerName)) {
			float videoProgress = video.getVideoProgress();
			float videoProgressToTrack = videoProgressOnPause > videoProgress ? videoProgressOnPause : videoProgress;
			// The fraction is scaled to a percentage, e.g. 0.45 becomes 45.
			MRAIDManager.trackVideoProgress(mraidContainerName, videoUrl, videoProgressToTrack * 100);
		}
	}
   	/** Listener for the completion of the video stream.  This 
   	 * shows the CTA dialog and calls back to the server via the action URL
   	 * for complex offers, or tracks the progress for MRAID videos.
   	 */
   	private ComplexVideoPlayerLayout.OnVideoCompleted onVideoFinished = new ComplexVideoPlayerLayout.OnVideoCompleted() {  
		@Override
		public void videoCompleted(MediaPlayer mp, boolean encounteredError) {
			Log.d("ComplexVideoPlayerActivity: in OnCompletionListener()");
			// An error during playback finishes the activity with no dialog and no progress
			// tracking.
			if (noErrorCheck(encounteredError)) {
				switch (videoType) {
				case VIDEO_TYPE_COMPLEX_VIDEO_OFFER:
					onVideoCompletedComplex();
					break;
				case VIDEO_TYPE_MRAID_VIDEO_OFFER:
					onVideoCompletedMRAID();
					break;
				}
			} else {
				finish();
			}
		}
		
		private boolean noErrorCheck(boolean errorEncountered) {
			return !errorEncountered;
		}
		
		private void onVideoCompletedComplex() {
			Log.d("ComplexVideoPlayerActivity: Action taken -> " + actionUrl);
			// A new dialog is built on each completion; a replay dismisses and clears the previous
			// one first.
			ctaDialog = new CTADialog(ComplexVideoPlayerActivity.this);
			// The first completion fetches offers and shows a spinner until onGetCTAOffersResponse
			// fills the dialog; later completions reuse the cached list.
			if(ctaOffers == null) {
				ServerRequestManager.getInstance().getCTAOffers(parentOfferId, onGetCTAOffersResponse);
				ctaDialog.startProgress();
			} else {
				ctaDialog.addOffers(ctaOffers);
			}

			// The action request is sent until it succeeds; after that, the cached balance is
			// shown at once if the balance reply has already arrived.
			if(!isActionTaken) {
				ServerRequestManager.getInstance().actionTaken(actionUrl, ComplexVideoPlayerActivity.this, onActionTakenResponse);
			} else if (isBalanceRedeemed) {
				if(redeemedBalanceAmount != null && redeemedBalanceName != null) {
					ctaDialog.setRedeemedBalance(redeemedBalanceName, redeemedBalanceAmount);
				}
			}
			ctaDialog.setOnOfferClickedListener(onCTAOfferClicked);
			ctaDialog.setOnCloseListener(onCTADialogClosed);
			ctaDialog.show();
		}
		
		private void onVideoCompletedMRAID() {
			if (video != null && mraidContainerName != null) {
				// A finished video reports 100 percent and closes the player.
				MRAIDManager.trackVideoProgress(mraidContainerName, videoUrl, 100);
			}
			finish();
		}
   	};
   	
   	/** Listener for the completion of the action taken
   	 * request to update the balance. 
   	 */
   	private CurrencyListenerV2 onRedeemCurrencyResponse = new CurrencyListenerV2() {
		@Override
		public void onRedeem(String currencyId, List<Balance> balances) {
			// Set before forwarding so a dialog built on a later completion uses the cached
			// balance.
			isBalanceRedeemed = true;

			// Provide a callback with the list of balances
			CurrencyListenerBase currencyListener = MonetizationSharedDataManager.getCurrencyListener();
			if (currencyListener != null) {
				if (currencyListener instanceof CurrencyListenerV2) {
					((CurrencyListenerV2) currencyListener).onRedeem(currencyId, balances);
				} else if (currencyListener instanceof CurrencyListenerV1) {
					((CurrencyListenerV1) currencyListener).onRedeem(balances);
				}
			}
			
			// Display completed balance in dialog
			if (ctaDialog != null && balances != null && balances.size() > 0) {
				Log.d("ComplexVideoPlayerActivity: Selected Currency ID = " + selectedCurrencyId);
				
				// Each matching balance overwrites the cached values, so the last match wins; with
				// no match the dialog keeps what it had.
				for (Balance balance : balances) {
					if (balance.getId().equals(selectedCurrencyId)) {
						redeemedBalanceName = balance.getDisplayName();
						redeemedBalanceAmount = balance.getAmount();
						ctaDialog.setRedeemedBalance(redeemedBalanceName, redeemedBalanceAmount);
					}
				}
			}
		}
	};
	
	/** Callback for the closing of the video stream by 
	 * the close button.
	 */
	private View.OnClickListener onVideoCloseClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/** Callback for getting a CTA Offer Click response
	 */
	private OnTaskCompletedListener onCTAOffersClickResponse = new OnTaskCompletedListener() {
		@Override
		public void onTaskCompleted(String clickUrl) {
			// The spinner started by the offer click stops whether or not a URL came back; a null
			// URL leaves the user in the dialog.
			if(ctaDialog != null) {
				ctaDialog.stopProgress();
			}
			if (clickUrl != null) {
				ActivityManager.moveToMarket(ComplexVideoPlayerActivity.this, clickUrl, null);
			} 
		} 
	};

	/** Callback for click on offer in the CTA ctaDialog.
	 */
	private CTADialog.OnOfferClickedListener onCTAOfferClicked = new CTADialog.OnOfferClickedListener() {
		@Override
		public void onClick(CTAOffer offer) {
			// An offer with a negative id replays the video
			if(offer.getOfferId() < 0) {
				video.replay(); 
				ctaDialog.dismiss();
				ctaDialog = null;
			} 
			// Otherwise it is a real offer
			else {
				// Clicks are sent only with a positive parent id, and the id extra defaults to 0.
				// The offer is removed from both the cache and the dialog so it cannot be clicked
				// twice, and a spinner runs until onCTAOffersClickResponse.
				if(parentOfferId > 0){
					offer.setParentOfferId(parentOfferId);
					
					ctaOffers.remove(offer);
					ctaDialog.removeOffer(offer);
					ctaDialog.startProgress();
					ServerRequestManager.getInstance().ctaOfferClick(offer, onCTAOffersClickResponse);
				}
			}
		}	
	};
	
	/** Callback for getting the offers to fill the ctaDialog.
	 */
	private OnGetCTAOffersCompletedListener onGetCTAOffersResponse = new OnGetCTAOffersCompletedListener() {
		@Override
		public void onCompletion(boolean success, List<CTAOffer> newOffers) {
				// A replay entry is built on every response. It is appended to a non-empty
				// successful list and added alone on failure. It is dropped when success brings no
				// offers, which leaves ctaOffers null.
				CTAOffer replayOffer = new CTAOffer();
				replayOffer.setDisplayName("Replay"); 
				replayOffer.setShortMessage("Replay the video");  
				replayOffer.setSmallIconUrl("http://icons.example/images/replay.png");
				replayOffer.setOfferId(-1);
			if(success){
				if(newOffers != null && newOffers.size() > 0) {
					newOffers.add(replayOffer);
					ctaOffers = newOffers;
					if(ctaDialog != null) {
						ctaDialog.addOffers(ctaOffers);
					}
				}
			}else if(ctaDialog != null){
				ctaDialog.addOffer(replayOffer);
			}
			// The dialog is gone when the activity was closed before the offers arrived.
			if(ctaDialog != null) {
				ctaDialog.stopProgress();
			}
		}
	};

	@Override
	public void onLowMemory() {
		// Only MRAID mode reports progress on low memory; both modes schedule the image cache
		// release.
		switch (videoType) {
		case VIDEO_TYPE_MRAID_VIDEO_OFFER:
			trackVideoProgress();
			break;
		default:
		}
		
		ImageCacheManager.getInstance().releaseLater();
	}
	
}
