/*
 * Hosts an MRAID interstitial built from a serialized entity in the launching intent, and listens
 * both to that interstitial's load/show/hide events and to its native-feature requests. The
 * interstitial is created in onCreate and shown once it reports loaded. On hide, the activity
 * drops its reference to it. Of the native features, only SMS launches anything, and the picture
 * request goes to a private helper.
 */
package com.tordetec.appsponsorsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tordetec.appsponsorsdk.model.MraidAdActivityEntity;
import com.tordetec.appsponsorsdk.mraid.MraidInterstitial;
import com.tordetec.appsponsorsdk.mraid.MraidInterstitialListener;
import com.tordetec.appsponsorsdk.mraid.MraidNativeFeatureListener;

public class MraidAdActivity extends Activity implements MraidInterstitialListener,
		MraidNativeFeatureListener {
	public static final String APS_MRAID_ACTIVITY_ENTITY_KEY = "mraidActivityEntity";
	private MraidInterstitial mraidInterstitial;
	private MraidInterstitialListener mraidInterstitialListener;
	private MraidNativeFeatureListener mraidNativeFeatureListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The intent must carry a MraidAdActivityEntity under APS_MRAID_ACTIVITY_ENTITY_KEY; if it
		// is absent, the getters on the next line throw a NullPointerException.
		MraidAdActivityEntity activityEntity = (MraidAdActivityEntity) intent.getSerializableExtra(APS_MRAID_ACTIVITY_ENTITY_KEY);
		
		// Passing this activity twice makes it both the interstitial listener and the
		// native-feature listener, so every callback below arrives here.
		mraidInterstitial = new MraidInterstitial(this, activityEntity.getBaseUrl(), activityEntity.getContent(), 
				activityEntity.getSupportedNativeFeatures(), this, this);
	}

	@Override
	public void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial) {
		// Shows the instance stored in onCreate, so the field must still be set when the loaded
		// callback fires.
		this.mraidInterstitial.show();
	}

	@Override
	public void mraidInterstitialShow(MraidInterstitial mraidInterstitial) {
		
	}

	@Override
	public void mraidInterstitialHide(MraidInterstitial mraidInterstitial) {
		// After this, the field is null, and a later loaded callback would fail on it.
		this.mraidInterstitial = null;
	}

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String url) {
		
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		
	}

	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		saveImageToGallery(url);
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
		// Opens the messaging handler with a bare sms: uri, so the url argument does not reach it.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("sms:"));
		startActivity(sendIntent);
	}
	
	private void saveImageToGallery(String url) {
		
	}
}
