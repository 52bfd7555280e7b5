/*
 * A VideoView subclass that adds no behavior; its constructors forward to VideoView's so it can be
 * created in code or inflated from XML.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoAdView extends VideoView {

	public VideoAdView(Context context) {
		super(context);
	}

	public VideoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
