package com.tordetec.appsponsorsdk.utils;

import android.view.GestureDetector;

/**
 * Gesture listener that ignores every gesture; subclasses override the ones they need.
 */
public class DefaultOnGestureListener extends GestureDetector.SimpleOnGestureListener {
}
