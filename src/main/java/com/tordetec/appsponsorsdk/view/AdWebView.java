/*
 * A WebView set up in its constructor to show ad content: it gets a fixed id and wrap-content
 * RelativeLayout params, has drag scrolling blocked by a touch listener, runs JavaScript with
 * plugins on, and hides both scrollbars.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);

        setId(258);
        setScrollContainer(false);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnTouchListener(new View.OnTouchListener() {

            // Consume move events so the ad content cannot be scrolled.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // Returning false for every other action passes down and up events on to the
                // WebView, so taps on the ad still reach its content.
                return false;
            }

        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

    }

}
