package com.nativex.monetization.enums;

/**
 * Keys of the SDK texts in the language files; toString() is the string name.
 */
public enum StringResources {
	UPGRADE_DIALOG_TEXT_CURRENCY,
	UPGRADE_DIALOG_TEXT_FREE,
	UPGRADE_DIALOG_TEXT_THIS_APP,
	UPGRADE_DIALOG_TITLE_MESSAGE,
	UPGRADE_DIALOG_UPGRADE_BUTTON,
	/** Format text taking the application name, the amount and the currency name. */
	UPGRADE_DIALOG_USER_MESSAGE
}
