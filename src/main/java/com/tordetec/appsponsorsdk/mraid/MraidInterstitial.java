package com.tordetec.appsponsorsdk.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tordetec.appsponsorsdk.view.CloseButton;

import java.util.Arrays;
import java.util.List;

/**
 * A reduced MRAID interstitial: the creative runs full screen in a WebView dialog with a close
 * button. A small "mraid" object is put in front of the creative; its calls arrive here as
 * mraid:// URLs and go to the native feature listener, for the features the host allows.
 */
public class MraidInterstitial {

    /**
     * Names the host may list; tel, sms, calendar and storePicture gate callbacks in handleUrl,
     * while inlineVideo only reaches the page's supports() answer.
     */
    public static final String FEATURE_TEL = "tel";
    public static final String FEATURE_SMS = "sms";
    public static final String FEATURE_CALENDAR = "calendar";
    public static final String FEATURE_INLINE_VIDEO = "inlineVideo";
    public static final String FEATURE_STORE_PICTURE = "storePicture";

    private static final String MRAID_SCHEME = "mraid";
    private static final String MRAID_BRIDGE = "<script>(function(){"
            + "var state='loading',listeners={},features=%s;"
            + "function call(c,k,v){window.location='mraid://'+c+(k?'?'+k+'='+encodeURIComponent(v):'');}"
            + "window.mraid={getVersion:function(){return '2.0';},"
            + "getState:function(){return state;},isViewable:function(){return state=='default';},"
            + "getPlacementType:function(){return 'interstitial';},"
            + "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=listeners[e]||[];var i=l.indexOf(f);if(i>=0)l.splice(i,1);},"
            + "supports:function(f){return features.indexOf(f)>=0;},"
            + "useCustomClose:function(){},expand:function(){},resize:function(){},"
            + "close:function(){call('close');},open:function(u){call('open','url',u);},"
            + "playVideo:function(u){call('playVideo','url',u);},"
            + "storePicture:function(u){call('storePicture','url',u);},"
            + "createCalendarEvent:function(e){call('createCalendarEvent','eventJSON',JSON.stringify(e));},"
            + "_setState:function(s){state=s;var l=(listeners['ready']||[]).concat(listeners['stateChange']||[]);"
            + "for(var i=0;i<l.length;i++)l[i](s);}};})();</script>";

    private final Context context;
    private final List<String> supportedNativeFeatures;
    private final MraidInterstitialListener listener;
    private final MraidNativeFeatureListener nativeFeatureListener;
    private final WebView webView;
    /**
     * Null until the first show; each show replaces it.
     */
    private Dialog dialog;
    /**
     * Guards the loaded callback so it fires at most once.
     */
    private boolean loaded;

    public MraidInterstitial(Context context, String baseUrl, String content, String[] supportedNativeFeatures,
            MraidInterstitialListener listener, MraidNativeFeatureListener nativeFeatureListener) {
        this.context = context;
        // A null feature array counts as no features, so isSupported is false for all of them.
        this.supportedNativeFeatures = supportedNativeFeatures == null ? Arrays.<String>asList()
                : Arrays.asList(supportedNativeFeatures);
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onLoaded();
            }
        });
        // The bridge goes before the content so window.mraid exists before the creative's own
        // scripts run; null content loads only the bridge.
        String page = String.format(MRAID_BRIDGE, featuresArray()) + (content == null ? "" : content);
        webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null);
    }

    private boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // A second show while the dialog is up does nothing, so no second dialog or duplicate show
        // callback.
        if (isShowing()) {
            return;
        }
        final FrameLayout container = new FrameLayout(context);
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        CloseButton closeButton = new CloseButton(context);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        container.addView(closeButton);

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The WebView must leave this container, because Android refuses to add a view
                // that still has a parent to the next show's container.
                container.removeView(webView);
                webView.loadUrl("javascript:mraid._setState('hidden')");
                if (listener != null) {
                    listener.mraidInterstitialHide(MraidInterstitial.this);
                }
            }
        });
        dialog.show();
        // Run after dialog.show so the page turns viewable only once it is on screen; this also
        // fires its ready and stateChange listeners.
        webView.loadUrl("javascript:mraid._setState('default')");
        if (listener != null) {
            listener.mraidInterstitialShow(this);
        }
    }

    private void close() {
        // Dismissing runs the dismiss listener, which hides the page and reports the hide; the
        // check makes a close when not shown a no-op.
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private void onLoaded() {
        // onPageFinished can run more than once for one load; the flag keeps the loaded report to
        // one.
        if (!loaded) {
            loaded = true;
            if (listener != null) {
                listener.mraidInterstitialLoaded(this);
            }
        }
    }

    /**
     * Returns true for every URL it handles, so the creative page itself stays loaded.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (MRAID_SCHEME.equals(scheme)) {
            String command = uri.getHost();
            if ("close".equals(command)) {
                close();
            } else if ("open".equals(command)) {
                // The wrapped URL is routed again, so open('tel:1') is handled like a tel link and
                // open of an https URL goes to the browser callback.
                return handleUrl(uri.getQueryParameter("url"));
            } else if ("playVideo".equals(command)) {
                if (nativeFeatureListener != null) {
                    nativeFeatureListener.mraidNativeFeaturePlayVideo(uri.getQueryParameter("url"));
                }
            } else if ("storePicture".equals(command)) {
                if (isSupported(FEATURE_STORE_PICTURE)) {
                    nativeFeatureListener.mraidNativeFeatureStorePicture(uri.getQueryParameter("url"));
                }
            } else if ("createCalendarEvent".equals(command)) {
                if (isSupported(FEATURE_CALENDAR)) {
                    nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(uri.getQueryParameter("eventJSON"));
                }
            }
            // Unknown commands and features the host did not list are dropped, yet still consumed.
            return true;
        }
        if ("tel".equals(scheme)) {
            if (isSupported(FEATURE_TEL)) {
                nativeFeatureListener.mraidNativeFeatureCallTel(url);
            }
            return true;
        }
        if ("sms".equals(scheme)) {
            if (isSupported(FEATURE_SMS)) {
                nativeFeatureListener.mraidNativeFeatureSendSms(url);
            }
            return true;
        }
        // Every other scheme, such as http or https, goes to the browser callback when a listener
        // exists.
        if (nativeFeatureListener != null && url != null) {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
        return true;
    }

    private boolean isSupported(String feature) {
        // Requires both a listener and a listed feature, so gated callbacks never run on a null
        // listener.
        return nativeFeatureListener != null && supportedNativeFeatures.contains(feature);
    }

    private String featuresArray() {
        StringBuilder array = new StringBuilder("[");
        for (String feature : supportedNativeFeatures) {
            // A comma goes only after the opening bracket has been followed by a feature.
            if (array.length() > 1) {
                array.append(',');
            }
            // Quotes are stripped so a name cannot end the JavaScript string; ["tel","sms"] gives
            // ['tel','sms'] and no features give [].
            array.append('\'').append(feature.replace("'", "")).append('\'');
        }
        return array.append(']').toString();
    }
}
