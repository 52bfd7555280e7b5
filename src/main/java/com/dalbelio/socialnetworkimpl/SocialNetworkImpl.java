/*
 * Connects a game to Google+ through a PlusClient and shares text there, reporting each outcome to
 * a callback as a map with mIsConnect, mOpaque and mId. createImpl must run first, because it
 * takes the activity and service from a parameter map and builds the client that every other
 * method uses. Connection outcomes arrive through onConnected, onConnectionFailed and
 * onDisconnected, and sign-in dialogs and share screens come back through onActivityResult, which
 * the host must forward. A persisted autoConnect flag, set on a successful connect and cleared by
 * disconnect, decides whether onStart reconnects and whether failures during those reconnects show
 * a sign-in dialog.
 */
package com.dalbelio.socialnetworkimpl;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkImpl implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, ISocialNetwork {
	
	private final static String VERSION_TYPE = "SocialNetworkGoogle";
	
	/**
	 * Request codes passed when launching the sign-in resolution, Play services and share screens;
	 * onActivityResult tells the answers apart by these values.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 11001;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 11002;
    private static final int REQUEST_CODE_SHARE = 11003;
    
    private static final String NAME_AUTO_CONNECT = "autoConnect";
    private static final boolean NAME_AUTO_CONNECT_DEF = false;

    private Activity mMainActivity;
    private Service mGameService;
    private PlusClient mPlusClient;
    private ConnectionResult mConnectionResult;
    
    /**
     * Pending answers: each is called once and then set to null, so a later event does not report
     * the same call twice.
     */
    private ISocialNetworkCallback mCallbackConnect = null;
    private ISocialNetworkCallback mCallbackShare = null;
    /**
     * Written by both connect and share, so a result reports the opaque value of whichever call
     * came last.
     */
    private long mOpaque = -1;
    private String mShareData = null;

    public SocialNetworkImpl() {}
	
    /**
     * Reads from the private preferences file named by VERSION_TYPE; returns null when the key was
     * never stored.
     */
    private String getSharedValue(String aName) {
		SharedPreferences settings = mGameService.getSharedPreferences(VERSION_TYPE, Context.MODE_PRIVATE);
		return settings.getString(aName, null);
	}
	
    /**
     * Boolean.valueOf accepts only "true" in any letter case, so "TRUE" gives true and "yes" gives
     * false; a missing value gives NAME_AUTO_CONNECT_DEF.
     */
    private boolean needAutoConnect() {
		String result = getSharedValue(NAME_AUTO_CONNECT);
		return (result != null) ? Boolean.valueOf(result).booleanValue() : NAME_AUTO_CONNECT_DEF;
	}
    
    /**
     * Does nothing until createImpl has supplied a service; commit writes the file before
     * returning.
     */
    private void setSharedValue(String aName, String aValue) {
		if (mGameService != null) {
			SharedPreferences settings = mGameService.getSharedPreferences(VERSION_TYPE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(aName, aValue);
			editor.commit();
		}
	}
	
	/**
	 * Needs mConnectionResult from onConnectionFailed; the resolution screen answers through
	 * onActivityResult with REQUEST_CODE_SIGN_IN, and if it cannot be launched the client simply
	 * tries to connect again.
	 */
	private void startDialog() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mConnectionResult.startResolutionForResult(mMainActivity, REQUEST_CODE_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    mPlusClient.connect();
                }
            }
        });
    }
	
	@Override
	public void connect(long aOpaque, ISocialNetworkCallback aCallback) {
		// Stored first so that onConnected, onDisconnected or onActivityResult can answer this
		// call later.
		mOpaque = aOpaque;
		mCallbackConnect = aCallback;
        // When auto-connect is on, onStart has already started the client: a client that is
        // connected answers at once, one still connecting answers through onConnected or
        // onConnectionFailed, and one whose automatic connect failed connects again.
        if (mPlusClient.isConnected()) {
        	// Reuses the normal success path, which reads the user id from the client and ignores
        	// the bundle.
        	onConnected(null);
        } else if (!needAutoConnect() || !mPlusClient.isConnecting()) {
        	mPlusClient.connect();
        }
		
	}

	@Override
	public void createImpl(HashMap<String, Object> aParams) {
		// The map must hold the host activity under mActivity and the service under mService; the
		// service backs the preferences.
		mMainActivity = (Activity) aParams.get("mActivity");
        mGameService = (Service) aParams.get("mService");
        
        // This object is registered as both the connection listener and the failure listener.
        mPlusClient = new PlusClient.Builder(mMainActivity, this, this)
        .setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
        .setScopes("https://www.googleapis.com/auth/plus.login")
        .build();
	}

	@Override
	public void disconnect() {
		// Cleared before disconnecting so the next onStart does not reconnect, unlike onStop,
		// which leaves the flag set.
		setSharedValue(NAME_AUTO_CONNECT, "false");
    	
    	mMainActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			mPlusClient.disconnect();
    		};
    	});	
	}

	@Override
	public boolean isConnect() {
		return mPlusClient.isConnected();
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResponseCode, Intent intent) {
		switch (aRequestCode) {
        case REQUEST_CODE_SIGN_IN:
        case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
            // After a resolved sign-in or Play services screen the client connects again, and the
            // outcome arrives through onConnected or onConnectionFailed; other response codes, or
            // RESULT_OK while already connecting, change nothing.
            if (aResponseCode == Activity.RESULT_OK && !mPlusClient.isConnected()
                    && !mPlusClient.isConnecting()) {
                mPlusClient.connect();
            } else if (aResponseCode == Activity.RESULT_CANCELED) {
            	if (mCallbackConnect != null) {
                	HashMap<String, Object> result = new HashMap<String, Object>();
                	result.put("mIsConnect", false);
                	result.put("mOpaque", mOpaque);
                	result.put("mId", "");
                	mCallbackConnect.callback(result);
    			}
    			mCallbackConnect = null;
            }
            break;
            
        // mIsConnect here carries whether the share screen returned RESULT_OK; a user backing out
        // gives false.
        case REQUEST_CODE_SHARE:
        	HashMap<String, Object> data = new HashMap<String, Object>();
        	data.put("mOpaque", mOpaque);
        	data.put("mId", "");
            if (aResponseCode == Activity.RESULT_OK) {
            	data.put("mIsConnect", true);
            	
            } else {
            	data.put("mIsConnect", false);
            }
            mCallbackShare.callback(data);
            mCallbackShare = null;
            break;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		 // Marking auto-connect makes onStart reconnect later and keeps onConnectionFailed quiet
		 // during those reconnects unless a connect call waits.
		 setSharedValue(NAME_AUTO_CONNECT, "true");
        
        // The id is empty when the client has no current person.
        String id = mPlusClient.getCurrentPerson() != null ? mPlusClient.getCurrentPerson().getId() : "";
    	
        if (mCallbackConnect != null) {
        	HashMap<String, Object> data = new HashMap<String, Object>();
        	data.put("mIsConnect", true);
        	data.put("mOpaque", mOpaque);
        	data.put("mId", id);
        	mCallbackConnect.callback(data);
		}
        mCallbackConnect = null;
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult aResult) {
		// Kept so startDialog can resolve this result on the UI thread.
		mConnectionResult = aResult;
        
        // During automatic reconnects no sign-in UI is shown unless a connect call waits for its
        // answer. Otherwise the failure is only stored.
        if ((!needAutoConnect() || mCallbackConnect != null) && !aResult.isSuccess()) {
        	startDialog();
        }
	}

	@Override
	public void onDisconnected() {
		// A connect still waiting when the client drops is answered as not connected with an empty
		// id.
		if (mCallbackConnect != null) {
        	HashMap<String, Object> data = new HashMap<String, Object>();
        	data.put("mIsConnect", false);
        	data.put("mOpaque", mOpaque);
        	data.put("mId", "");
        	mCallbackConnect.callback(data);
		}
        mCallbackConnect = null;
	}

	@Override
	public void onStart() {
		// Reconnects only after an earlier successful connect that disconnect has not since
		// undone.
		if (needAutoConnect()) {
            mPlusClient.connect();
        }
	}

	@Override
	public void onStop() {
		mPlusClient.disconnect();
	}

	@Override
	public void share(String aMessage, long aOpaque, ISocialNetworkCallback aCallback) {
		// Stored before posting to the UI thread; the runnable reads mShareData when it runs, so a
		// second share before then replaces the first message.
		mShareData = aMessage;
		mOpaque = aOpaque;
		mCallbackShare = aCallback;
		
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String message = null;
                String link = null;
                
                try {
					// mShareData must be a JSON object with string keys message and link; a
					// missing key or malformed text ends in the canceled share answer.
					JSONObject shareMsg = new JSONObject(mShareData);
					message = shareMsg.getString("message");
					link = shareMsg.getString("link");
	            } catch (JSONException e) {
	            	// Nothing to share: reported as a share the user did not finish.
	            	onActivityResult(REQUEST_CODE_SHARE, Activity.RESULT_CANCELED, null);
	            	return;
				}

				PlusShare.Builder builder = new PlusShare.Builder(mMainActivity, mPlusClient);
				builder.setType("text/plain");
				// The text is the message, a newline, then the link: message Hi and link x are
				// posted as Hi and x on two lines, and the screen answers through onActivityResult
				// with REQUEST_CODE_SHARE.
				builder.setText(message + "\n" + link);
				Intent shareIntent = builder.getIntent();
				mMainActivity.startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
				
			};
		});
	}

}
