/*
 * Holds the fixed user-facing text, status messages, key names and a user-agent string shared
 * across the SDK as public static final fields. Nothing here is computed at run time and the class
 * keeps no state, so other code simply reads these fields directly.
 */
package com.nativex.common;

public class StringConstants {
	/**
	 * Each String field set from a literal is a compile-time constant, so Java copies its value
	 * into every class that reads it, and changing a value means rebuilding those classes too.
	 */
	public static final String USER_AGENT = "Opera/9.80 (Linux; en) Presto/2.7.81 Version/11.00";
	public static final String BOTTOM_BAR_POWERED_BY = "Powered by";
	/**
	 * Starts with a space so that appending it to BOTTOM_BAR_POWERED_BY gives "Powered by
	 * NativeX".
	 */
	public static final String BOTTOM_BAR_POWERED_BY_2 = " NativeX";
		
	public static final String CTA_DIALOG_TITLE = "Thanks for Watching";
	/**
	 * The embedded newline splits the phrase over two lines wherever the text is drawn as it is.
	 */
	public static final String CTA_DIALOG_YOUVE_EARNED = "You've\nearned"; 
	
	
	public static final String OFFER_DOWNLOAD_INFO = "Earn free currency by downloading and opening any of these apps.";
	
	public static final String MESSAGE_DIALOG_BUTTON_TEXT = "Ok";
	
	// Status codes
	public static final String HTTPSERVICEMANAGER_STATUS_SUCCESS = "Successfuly received.";
	/**
	 * Each message describes one request condition: a missing request, a missing or invalid URL, a
	 * missing body, or a body that cannot be converted to UTF-8.
	 */
	public static final String HTTPSERVICEMANAGER_STATUS_REQUEST_NULL = "Request is null.";
	public static final String HTTPSERVICEMANAGER_STATUS_REQUEST_URL_NULL = "Request URL is null.";
	public static final String HTTPSERVICEMANAGER_STATUS_REQUEST_URL_INVALID = "Request URL is invalid.";
	public static final String HTTPSERVICEMANAGER_STATUS_REQUEST_BODY_NULL = "Request body is null.";
	public static final String HTTPSERVICEMANAGER_STATUS_REQUEST_BODY_CANNOT_CONVERT_UTF8 = "Error converting the request body to UTF-8.";
	
	// Currency awarded message pattern
	public static final String CURRENCY_AWARDED_MESSAGE_PATTERN = "PaymentSuccess";
	
	// Video offer extras
	public static final String EXTRA_VIDEO_URL = "VideoURL";
	//   Complex extras
	public static final String EXTRA_COMPLEX_VIDEO_OFFER_OFFER_ID = "ParentOfferId";
	/**
	 * The string value, not the field name, is the key text, so editing a value changes the key
	 * itself.
	 */
	public static final String EXTRA_COMPLEX_VIDEO_OFFER_CURRENCY_ID = "CurencyId";
	public static final String EXTRA_COMPLEX_VIDEO_OFFER_IS_FEATURED = "IsFeatured";
	public static final String EXTRA_COMPLEX_VIDEO_OFFER_ACTION_URL = "ActionURL";

	// Featured offer dialog
	public static final String FEATURED_OFFER_DIALOG_TITLE_CLOSE_BUTTON_BACKGROUND_URL = null;
	public static final String FEATURED_OFFER_DIALOG_BUTTON_DOWN_URL = null;
	public static final String FEATURED_OFFER_DIALOG_BUTTON_UP_URL = null;
	public static final String FEATURED_OFFER_DIALOG_BACKGROUND_URL = null;
	public static final String FEATURED_OFFER_DIALOG_BODY_BACKGROUND_URL = null;
	public static final String FEATURED_OFFER_TITLE = "Earn Free Coins";
	public static final String FEATURED_OFFER_POSITIVE_BUTTON = "Get it Now";
	public static final String FEATURED_OFFER_NEGATIVE_BUTTON = "Cancel";
	
	// Rewards view
	public static final String REWARDS_SORT_BY = "Sort by";
	public static final String REWARDS_TOKENS = "TOKENS";
	public static final String REWARDS_CONINS = "COINS";
	public static final String REWARDS_CURRENCY = "Currency";
	public static final String REWARDS_PRICE = "Price";
	public static final String REWARDS_NAME = "NAME";
	
	// History view
	public static final String HISTORY_HEADER_NAME = "Name";
	public static final String HISTORY_HEADER_REWARD = "Reward";
	public static final String HISTORY_HEADER_STATUS = "Status";
	public static final String HISTORY_HEADER_DATE = "Date";
	
	// In application help alert
	public static final String HELP_ALERT_TITLE = "Reward Questions";
	public static final String HELP_ALERT_BODY = "This email request will be sent to NativeX rewards program team.";
	
	public static final String IS_RELOAD_ALL_OFFERS = "IsReloadAllOffers";
}
