package com.nativex.common;

/**
 * Holds the versions of the SDK.
 */
public class Version {

	//Reference to advertising's version
	public static final String ADVERTISER = "4.3.1";
	
	//Reference to monetization's version
	public static final String MONETIZATION = "4.3.1";
}
