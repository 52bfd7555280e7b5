package com.belriza.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.util.UIHelper;

/**
 * Shows a short text, such as the seconds left, in the top corner of the app view.
 */
@SuppressLint("ViewConstructor")
public class CornerTextOverlay extends OverlayView {

	private TextView mText;

	public CornerTextOverlay(Context context, boolean landscape, int rotation) {
		super(context);
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(UIHelper.getFontSize(false));
		UIHelper.applyShadow(mText);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The corner follows the app's own top right, so it turns with the control rotation.
		switch (rotation) {
			case 90:
				lp.addRule(ALIGN_PARENT_BOTTOM);
				lp.addRule(ALIGN_PARENT_RIGHT);
				break;
			case 180:
				lp.addRule(ALIGN_PARENT_BOTTOM);
				lp.addRule(ALIGN_PARENT_LEFT);
				break;
			case 270:
				lp.addRule(ALIGN_PARENT_TOP);
				lp.addRule(ALIGN_PARENT_LEFT);
				break;
			default:
				lp.addRule(ALIGN_PARENT_TOP);
				lp.addRule(ALIGN_PARENT_RIGHT);
				break;
		}
		lp.setMargins(margin, margin, margin, margin);
		mText.setLayoutParams(lp);
		mText.setRotation(rotation);
		addView(mText);
	}

	public void setText(String text) {
		mText.setText(text);
	}
}
