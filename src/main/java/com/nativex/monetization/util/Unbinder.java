package com.nativex.monetization.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drops the drawables, listeners and children of a view tree that is no longer shown, so it holds
 * no memory or references.
 */
public class Unbinder {

	private Unbinder() {
	}

	public static void unbindReferences(View view) {
		if (view == null) {
			return;
		}
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			view.setBackground(null);
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
			}
			if (!(view instanceof AdapterView)) {
				view.setOnClickListener(null);
			}
			view.setOnTouchListener(null);
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					unbindReferences(group.getChildAt(i));
				}
				if (!(view instanceof AdapterView)) {
					group.removeAllViews();
				}
			}
		} catch (Exception e) {
			// the view is gone anyway
		}
	}
}
