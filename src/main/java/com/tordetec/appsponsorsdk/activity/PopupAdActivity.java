/*
 * Shows an HTML popup ad from a serialized entity or, when started with a url extra, only reports
 * a click on that url in the background. In the ad path, setupAdUrl parses the entity's external
 * arguments into campaign fields. It then either hands display to a VoxelSDK interstitial, or
 * builds a layout of dimmer, web view and close button, reports the win url and watches page
 * loads. Any navigation away from the inline HTML counts as a click: it switches to the campaign
 * interstitial, or it finishes and starts a new-task copy of this activity carrying the click url.
 * Close, back and finish send messages to the controller's MessageCenter and restore orientation.
 */
package com.tordetec.appsponsorsdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.PopupAdMessage;
import com.tordetec.appsponsorsdk.net.ReportAdClickedTask;
import com.tordetec.appsponsorsdk.net.WinURLPageTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.GooglePlayServicesChecker;
import com.tordetec.appsponsorsdk.view.AdWebView;
import com.tordetec.appsponsorsdk.view.Drawables;
import com.belriza.sdk.VoxelSDK;

import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupAdActivity extends Activity {

	private static final String TAG = "TORDETEC." + PopupAdActivity.class.getSimpleName();
	public static final String APS_POPUP_ACTIVITY_ENTITY_KEY = "popupActivityEntity";
	private static final String APS_URL_KEY = "url";
	/**
	 * Null in the click-report instance, because startNewTaskActivity passes only the url extra;
	 * sendMessage and setupAdUrl dereference it, so they run only in the ad path.
	 */
	private PopupAdActivityEntity activityEntity;
	private JsonResponseFactory jsonResponseFactory;
	private RelativeLayout relativeLayout;
	private WebView webview;
	/**
	 * Holds a Configuration orientation value read before the ad's orientation is forced;
	 * needToResetOrientation is set only when the two differ, and only then does finish restore
	 * it.
	 */
	private int originalOrientation;
	private boolean needToResetOrientation;
	/**
	 * Zero means no campaign or interstitial disabled; setupVoxel overwrites both from the
	 * entity's external arguments before any check reads them.
	 */
	private int voxelCampaignID = 0;
	private int voxelInterstitialEnabled = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The play-services check runs only when the public settings enable it.
		if(SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
			GooglePlayServicesChecker.checkPlayServices(this);
		}

		Intent intent = getIntent();
		activityEntity = (PopupAdActivityEntity) intent
				.getSerializableExtra(APS_POPUP_ACTIVITY_ENTITY_KEY);
		jsonResponseFactory = new JsonResponseFactory();

		// Must run before setContentView, which setupAdUrl calls in the inline HTML path.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A url extra marks the click-report instance; without it, the ad path runs.
		Bundle bundle = getIntent().getExtras();
		String url = "";
		if(bundle.getString(APS_URL_KEY) != null) {
			url = bundle.getString(APS_URL_KEY);
		}
		
		if(url.isEmpty()) {
			// savedInstanceState is null only on first creation, so the win url is reported once
			// and not again when the activity is recreated.
			setupAdUrl(savedInstanceState == null);
		} else {
			ReportAdClickedTask task = new ReportAdClickedTask(this);
			// On Honeycomb and later, the thread-pool executor keeps the report from queuing
			// behind other AsyncTasks on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			else
				task.execute(url);
		}
	}

	@Override
	public void finish() {
		// Overriding finish restores orientation on every exit path, including finishPopup and the
		// blank-HTML case.
		if (needToResetOrientation) {
			setRequestedOrientation(originalOrientation);
		}

		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the ad's orientation after any configuration change. The click-report instance
		// has no ad.
		if (activityEntity != null) {
			setRequestedOrientation(activityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
							? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onBackPressed() {
		// The click-report instance has no ad to report on. With a Voxel campaign, back does not
		// report a close.
		if (activityEntity != null) {
			if (voxelCampaignID == 0) {
				sendMessage("close_btn_clicked");
			}
			sendMessage("will_disappear");
		}

		super.onBackPressed();
	}

	private boolean canRunVoxelAd() {
		return VoxelSDK.canRunCampaign(voxelCampaignID);
	}

	/**
	 * Returns VoxelSDK's result; false makes setupAdUrl fall back to finishPopup. In this path,
	 * the win url is reported only from onAdDisplayed, because setupAdUrl skips its own win report
	 * here.
	 */
	private boolean displayInterstitial() {
		return VoxelSDK.displayInterstitial(this, voxelCampaignID,
				new InterstitialAdListener(activityEntity,
						new InterstitialAdListener.InterstitialAdStateListener() {

							@Override
							public void onInstallRequested() {
								startNewTaskActivity();
							}

							@Override
							public void onAdClosed() {
								finishPopup();
							}

							@Override
							public void onAdDisplayed() {
								new WinURLPageTask()
										.execute(activityEntity.getWinUrl()
												+ getSub4String());
							}

							@Override
							public void onDisplayFailed() {
								finishPopup();
							}
						}));
	}

	private void finishPopup() {
		// Result code 3 with an empty intent tells the caller the popup closed.
		setResult(3, new Intent());
		sendMessage("will_disappear");

		finish();
		// Called after finish so the fade applies to this activity's exit.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Encodes campaign state as sub4: 0 no campaign, 1 campaign that cannot run, 2 runnable with
	 * interstitial disabled, 3 runnable with interstitial enabled. For example, id 7, runnable,
	 * enabled 0 gives "&sub4=2".
	 */
	private String getSub4String() {
		int sub4Value = 0;

		if (voxelCampaignID > 0) {
			sub4Value = 1;

			if (canRunVoxelAd()) {
				sub4Value = 2;
				if (voxelInterstitialEnabled > 0) {
					sub4Value = 3;
				}
			}
		}

		return "&sub4=" + Integer.toString(sub4Value);
	}

	private void onAdPageStarted(WebView view, String url) {
		// Any page other than the inline ad html counts as a click
		if (url.indexOf("data:text/html") <= -1) {
			// Stops the clicked page from rendering inside the ad's web view.
			view.stopLoading();
			sendMessage("ad_clicked");

			if (voxelCampaignID > 0 && canRunVoxelAd()) {
				Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");
				Log.i(TAG, "start voxel flow");

				// Clears the dimmer, web view and close button before the campaign interstitial
				// takes over.
				relativeLayout.removeAllViews();
				VoxelSDK.displayInterstitial(this, voxelCampaignID,
						new VoxelAdListener(
								new VoxelAdListener.VoxelAdStateListener() {

									@Override
									public void onInstallRequested() {
										startNewTaskActivity();
									}

									@Override
									public void onAdClosed() {
										finishPopup();
									}
								}));
			} else {
				// The popup finishes first, then a separate click-report instance opens the click
				// url.
				finishPopup();
				startNewTaskActivity();
			}
		}
	}

	/**
	 * Dereferences activityEntity, so calling it from the click-report instance would throw.
	 */
	private void sendMessage(String messageText) {
		MessageCenter.getInstance(activityEntity.getControllerId())
				.sendMessage(new PopupAdMessage(messageText));
	}

	private void setupAdUrl(boolean useWinUrl) {
		String htmlContent = activityEntity.getHtml();
		setupVoxel(activityEntity.getExternalArguments());

		Log.d(TAG, "SDK actitivy html content " + htmlContent);
		int width = activityEntity.getWidth();
		int height = activityEntity.getHeight();

		// Blank HTML ends the activity without any message or result.
		if (htmlContent == null || htmlContent.trim().isEmpty()) {
			this.finish();
		} else {
			// All three conditions are needed for the interstitial; in that case, orientation is
			// not forced and no content view is set.
			if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0
					&& canRunVoxelAd()) {
				Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");
				if (!displayInterstitial()) {
					finishPopup();
				}
			} else {
				setupOrientation();
				setupRelativeLayout(htmlContent, width, height);

				if(useWinUrl) {
					// useWinUrl is false after recreation, so a rebuilt layout does not report a
					// second win.
					new WinURLPageTask().execute(activityEntity.getWinUrl() + getSub4String());	
				}

				// Attached after loadData was called in setupWebView; the inline page's own start
				// also reaches onAdPageStarted and is filtered out there.
				setupWebViewClient();
				setContentView(relativeLayout);
			}
		}
	}

	private void setupCloseButton() {
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageButton closeButton = new ImageButton(this);
		closeButton.setId(259);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setScaleType(ImageView.ScaleType.CENTER);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
		buttonLayoutParams
				.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
		closeButton.setLayoutParams(buttonLayoutParams);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		BitmapDrawable closeButtonImage = Drawables.CLOSE_BUTTON_SMALL
				.decodeImage(this);
		// Enlarges the icon by 1.4, so a 30x30 bitmap becomes 42x42, and the 50 pixels added below
		// make the button 92x92.
		Bitmap closeImageBitmapScaled = Bitmap.createScaledBitmap(
				closeButtonImage.getBitmap(),
				(int) (closeButtonImage.getBitmap().getWidth() * 1.4),
				(int) (closeButtonImage.getBitmap().getHeight() * 1.4), false);
		closeButton.setImageDrawable(new BitmapDrawable(getResources(),
				closeImageBitmapScaled));
		// getLayoutParams is non-null here because setLayoutParams ran above.
		closeButton.getLayoutParams().height = closeImageBitmapScaled
				.getHeight() + 50;
		closeButton.getLayoutParams().width = closeImageBitmapScaled.getWidth() + 50;

		// Added last, so it draws above the dimmer and the web view.
		relativeLayout.addView(closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage("close_btn_clicked");
				finishPopup();
			}
		});
	}

	private void setupDimmerView() {
		RelativeLayout.LayoutParams dimmerParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		View dimmer = new View(this);
		dimmer.setId(256);
		dimmer.setBackgroundColor(Color.DKGRAY);
		dimmer.setLayoutParams(dimmerParams);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dimmer.setAlpha(0.8f);
		} else {
			// Before Honeycomb there is no setAlpha; a 3 ms animation with fill-after holds the
			// 0.8 alpha.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.8f);
			alphaAnimation.setDuration(3);
			alphaAnimation.setFillAfter(true);
			dimmer.startAnimation(alphaAnimation);
		}
		relativeLayout.addView(dimmer);
	}

	
	private void setupOrientation() {
		originalOrientation = getResources().getConfiguration().orientation;
		if (originalOrientation != activityEntity.getOrientation()) {
			needToResetOrientation = true;
			setRequestedOrientation(activityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
							? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressWarnings("deprecation")
	private void setupRelativeLayout(String html, int width, int height) {
		// Converts dp to pixels with the display density; 320 dp at density 2.0 gives 640.
		int scaledWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, width, getResources()
						.getDisplayMetrics());
		int scaledHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, getResources()
						.getDisplayMetrics());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Set on the window before setContentView.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(params);
		// Order sets the z-order (dimmer at the bottom, close button on top), and setupCloseButton
		// needs webview to exist for its alignment rules.
		setupDimmerView();
		setupWebView(html, scaledWidth, scaledHeight);
		setupCloseButton();
	}

	private void setupVoxel(String voxelArgs) {
		try {
			// voxelArgs must be non-null; an empty string leaves both campaign fields at 0.
			if (!voxelArgs.isEmpty()) {
				ExternalArgsObject externalArgs = jsonResponseFactory
						.parseExternalArgs(voxelArgs);
				voxelCampaignID = externalArgs.getVoxelCampaignId();
				voxelInterstitialEnabled = externalArgs.getVoxelInterstitialEnabled();
			}
		} catch (ParseException e) {
			// On a parse failure, the fields keep their earlier values and the popup shows as a
			// plain ad.
			Log.e(TAG, "Unable to parse voxel arguments", e);
		}
	}

	private void setupWebView(String html, int scaledWidth, int scaledHeight) {
		webview = new AdWebView(this);
		
		try {
			// loadData turns the HTML into a data url, which is why onAdPageStarted treats a
			// "data:text/html" url as the ad itself.
			String base64Html = Base64.encodeToString(html.getBytes("UTF-8"), android.util.Base64.DEFAULT);
			webview.loadData(base64Html, "text/html; charset=utf-8", "base64");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,
					"Unsupported encoding error occured, trying to use UTF-8 encoding.",
					e);
			// Fallback loads the raw HTML with the plain text/html mime type.
			webview.loadData(html, "text/html", "utf-8");
		}
		
		setupWebViewSize(scaledWidth, scaledHeight);
		relativeLayout.addView(webview);
	}

	private void setupWebViewClient() {
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Every page start, including the inline ad's own, goes through onAdPageStarted,
				// which decides whether it is a click.
				onAdPageStarted(view, url);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.stopLoading();
				return false;
			}
		});
	}

	private void setupWebViewSize(int scaledWidth, int scaledHeight) {
		int contentViewWidth;
		int contentViewHeight;
		
		View contentView = findViewById(android.R.id.content);
		contentViewWidth = contentView.getMeasuredWidth();
		contentViewHeight = contentView.getMeasuredHeight();
		// Fall back to the display size when the content view is not measured yet
		if (contentViewWidth < 1 || contentViewHeight < 1) {
			WindowManager windowManager = getWindowManager();
			// Display.getSize exists only from API 13; earlier levels read the size from
			// DisplayMetrics.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point displaySize = new Point();
				windowManager.getDefaultDisplay().getSize(displaySize);
				contentViewWidth = displaySize.x;
				contentViewHeight = displaySize.y;
				Log.d(TAG, "level 13+ got device width " + String.valueOf(contentViewWidth) + "and height " + String.valueOf(contentViewHeight));
			} else {
				Display display = windowManager.getDefaultDisplay(); 
			    DisplayMetrics metrics = new DisplayMetrics();
			    display.getMetrics(metrics);
			    contentViewWidth = metrics.widthPixels;
			    contentViewHeight = metrics.heightPixels; 
			    Log.d(TAG, "got device width " + String.valueOf(contentViewWidth) + "and height " + String.valueOf(contentViewHeight));
			}
		}

		// The web view is sized to the content area or, when that is unmeasured, to the whole
		// display.
		webview.getLayoutParams().width = contentViewWidth;
		webview.getLayoutParams().height = contentViewHeight;
	}
	
	private void startNewTaskActivity() {
		// The relaunch carries only the url extra, so the new instance takes the click-report path
		// with the click url and sub4 suffix.
		Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
		// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
		// otherwise startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(APS_URL_KEY, activityEntity.getClickUrl() + getSub4String());
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forwards the start and stop lifecycle to VoxelSDK for both the ad and click-report
		// instances.
		VoxelSDK.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VoxelSDK.onStop(this);
	}
}
