package com.nativex.monetization.enums;

/**
 * Interstitial placements; the constant name is the placement name.
 */
public enum NativeXAdPlacement {
	Level_Completed
}
