package com.nativex.monetization.theme;

import android.graphics.Color;

/**
 * The colours the SDK screens are drawn with. An app passes one to MonetizationManager.setTheme;
 * ThemeManager falls back to the default one when none was set.
 */
public class Theme {

	private final int backgroundColor;
	private final int textColor;
	private final int buttonColor;
	private final int buttonTextColor;

	public Theme(int backgroundColor, int textColor, int buttonColor, int buttonTextColor) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.buttonColor = buttonColor;
		this.buttonTextColor = buttonTextColor;
	}

	/** The default NativeX colours: dark panels, light text, blue buttons. */
	static Theme createDefault() {
		return new Theme(Color.rgb(0x22, 0x22, 0x22), Color.WHITE, Color.rgb(0x1e, 0x6f, 0xc8), Color.WHITE);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getButtonColor() {
		return buttonColor;
	}

	public int getButtonTextColor() {
		return buttonTextColor;
	}
}
