/*
 * Shows a full-screen description of one offer and records the user's click on it. onCreate takes
 * the offer from the static transitOffer slot, reads the action type from the intent and builds a
 * RelativeLayout that holds an OfferDescriptionLayout. onResume binds the offer and wires the
 * proceed and close buttons. Proceed sends the click through ServerRequestManager and finishes the
 * activity when the server task reports back. SDKResultManager's "description open" flag is set in
 * onCreate and cleared either right after the proceed request is sent or in onDestroy.
 */
package com.nativex.monetization.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.communication.AsyncTaskManager;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.ImageCacheManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.OfferClickManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.nonreward.NonRewardManager;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.ui.DeviceScreenSize;
import com.nativex.monetization.ui.MainLayoutParams;
import com.nativex.monetization.ui.OfferDescriptionLayout;

public class OfferDescriptionActivity extends Activity
{
	private OfferDescriptionLayout offerDescription	= null;
	private RelativeLayout mainLayout				= null;
	private OfferBasic offer						= null;
	/**
	 * Set only in onDestroy; the click completion listener checks it so that a server reply
	 * arriving after teardown does not call finish again.
	 */
	private boolean isFinished						= false;
	/**
	 * Becomes true once the proceed click passes the click-disabled check; nothing in this class
	 * ever sets it back to false.
	 */
	public boolean proceedClicked					= false;
	private Integer actionType = 0;
	private DeviceScreenSize screenSize;
	
	/**
	 * Hand-off slot the caller fills before starting this activity; onCreate moves it into offer
	 * and clears it, so each stored offer is consumed by one instance only, and offer is null if
	 * nothing was stored.
	 */
	public static OfferBasic transitOffer = null;
	public static final String EXTRA_OFFER_TYPE = "offerType";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Marked open before super.onCreate, so the flag is already set while the rest of creation
		// runs.
		SDKResultManager.setOfferDescriptionOpen(true);
		super.onCreate(savedInstanceState);
		MonetizationSharedDataManager.setContext(getApplicationContext());
		screenSize = DensityManager.getDeviceScreenSize(this);
		MonetizationSharedDataManager.checkTheme();
		
		// Window features must be requested before setContentView at the end of onCreate, or
		// Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		createViews();
		setLayoutParams();
		
		offer = transitOffer;
		transitOffer = null;
		
		// Falls back to 0 when the intent has no offerType extra; the same value is later passed
		// to the completion call in onPause and to the click request.
		actionType = getIntent().getIntExtra(EXTRA_OFFER_TYPE, 0);
		SDKResultManager.cancelCallback(actionType);
		
		setContentView( mainLayout );
	}

	/**
	 * Creates all the views and objects
	 */
	private void createViews()
	{
		mainLayout = new RelativeLayout(this);
		
		offerDescription = new OfferDescriptionLayout(this, screenSize); 
		mainLayout.addView(offerDescription);
	}
	
	/** 
	 * Sets the layout parameters to the views;
	 */
	private void setLayoutParams()
	{
		MainLayoutParams params = new MainLayoutParams(this, screenSize);
		offerDescription.setLayoutParams(params);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	
		// Only rebuilds the layout params, using the screenSize captured in onCreate; the views
		// and the bound offer are kept as they are.
		setLayoutParams();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		//we are destroying the activity so set as finished
		isFinished = true;
		
		// If for some reason the offer description is ending abruptly and it
		// was a featured offer, we should set the featured offer to null here.
		if ( offer != null && offer == NonRewardManager.getFeaturedOffer() )
		{
			NonRewardManager.setFeaturedOffer(null);
		}
	
		// Release errors are logged and swallowed so that the theme reset, the new session and the
		// cleared open flag below still run.
		try{
			offerDescription.release();
			mainLayout.removeAllViews();
			ImageCacheManager.getInstance().releaseLater();
		}
		catch(Exception e){
			Log.d("OfferDescriptionActivty: Unexpected exception caught in onDestroy().");
			e.printStackTrace();
		}
		
		ThemeManager.reset();
		
		//sets the session
		SessionManager.createSession();
		
		SDKResultManager.setOfferDescriptionOpen(false);
	}
	
	
	@Override
	public void onLowMemory()
	{
		ImageCacheManager.getInstance().releaseLater();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		SessionManager.endSession();
		
		// Reports completion on every pause, not only when the activity is finishing.
		SDKResultManager.actionCompleteStandardDelay(actionType, true);
		
		if(isFinishing())
		{
			ImageCacheManager.getInstance().releaseLater();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MonetizationSharedDataManager.setContext(getApplicationContext());
		// If the shared manager is not set up, pending requests are cancelled and the screen
		// closes without binding the offer or its buttons.
		if ( !MonetizationSharedDataManager.isManagerInstantiated() )
		{
			AsyncTaskManager.cancelRequests();
			finish();	
		}
		else
		{
			ServerRequestManager.getInstance().createSession();
			ImageCacheManager.getInstance().stopReleasingCache();
			// The offer and both listeners are set again on every resume, and each time they
			// replace the previous ones.
			offerDescription.setOffer(offer);
			
			offerDescription.setOnProceedClicked(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//Check if the click is disabled or not on screen.
					if ( !OfferClickManager.isClickDisabled() )
					{
						//disable click on this screen until it finishes or some error occurs.
						OfferClickManager.disableClick();
						proceedClicked = true;
						
						offerDescription.showProgressDialog();
						
						OnTaskCompletedListener listener 
						= new OnTaskCompletedListener(){

							@Override
							public void onTaskCompleted(String result)
							{
								// The server reply can arrive after teardown, so the layout is
								// checked before its dialog is dismissed.
								if ( offerDescription != null )
									offerDescription.dismissProgressDialog();	
								
								//if we are done, we are about to exit
								if ( !isFinished )
								{
									finish();
									OfferClickManager.enableClick();
								}
							}
							
						};
						
						// Reference equality with the featured offer sends the click through the
						// non-reward request; any other offer uses the standard save.
						if ( NonRewardManager.getFeaturedOffer() == offer )
						{
							ServerRequestManager.getInstance().nonRewardSaveOfferClick( OfferDescriptionActivity.this,
																						offer, 
																						actionType,
																						listener);
						}
						else
						{
							
							ServerRequestManager.getInstance().saveOfferClick(  OfferDescriptionActivity.this,
																				offer,
																				actionType,
																				listener );
						}	
					
						// Cleared as soon as the request is sent, without waiting for the server
						// reply; onDestroy clears it again later.
						SDKResultManager.setOfferDescriptionOpen(false);
					}
				}
			});

			offerDescription.setOnCloseListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					finish();			
				}
			});
		}
	}
}
