package com.nativex.monetization.theme;

/**
 * Holds the theme the SDK screens use: the one the app set, or the default one. Screens read it
 * through getTheme() and call reset() when they close.
 */
public class ThemeManager {

	/** The theme the app set through MonetizationManager.setTheme; null means the default. */
	private static Theme userTheme = null;
	/** The theme the screens draw with now. */
	private static Theme currentTheme = null;

	private ThemeManager() {
	}

	public static synchronized void setTheme(Theme theme) {
		userTheme = theme;
		currentTheme = theme;
	}

	/**
	 * The current theme; the default one is applied when none is set.
	 */
	public static synchronized Theme getTheme() {
		if (currentTheme == null) {
			currentTheme = (userTheme != null) ? userTheme : Theme.createDefault();
		}
		return currentTheme;
	}

	/**
	 * Back to the app's theme, or the default one, once a screen closes.
	 */
	public static synchronized void reset() {
		currentTheme = userTheme;
	}

	public static synchronized void release() {
		userTheme = null;
		currentTheme = null;
	}
}
