package com.belriza.sdk.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A layer shown above the streamed app, inside the app view's container.
 */
public abstract class OverlayView extends RelativeLayout {

	public OverlayView(Context context) {
		super(context);
	}

	/**
	 * Called when the app view has finished sliding in with this overlay on top.
	 */
	public void onOverlayPresented() {
	}

	/**
	 * Sizes the overlay in its container; a size not yet known (0) fills the container.
	 */
	public void setSize(int width, int height) {
		setLayoutParams(new FrameLayout.LayoutParams(width > 0 ? width : FrameLayout.LayoutParams.MATCH_PARENT,
				height > 0 ? height : FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
