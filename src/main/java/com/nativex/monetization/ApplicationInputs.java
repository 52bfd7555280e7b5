package com.nativex.monetization;

import com.nativex.monetization.enums.Language;

/**
 * This class holds parameters about the application using
 * the NativeX SDK.
 * 
 * 
 */
public class ApplicationInputs {
	/**
	 * The defaults are app id 0, empty strings for the text fields and English for the language. A
	 * field is therefore null only if a setter was given null.
	 */
	private int appId;
	private String applicationName = "";
	private String publisherUserId = "";
	private String packageName = "";
	private Language language = Language.ENGLISH;
	
	/**
	 * Get the application's app id.
	 * The app id is provided by NativeX.
	 * 
	 * @return The NativeX app id.
	 */
	public int getAppId() {
		return appId;
	}
	
	/**
	 * Get the application's name.
	 * 
	 * @return The application's name.
	 */
	public String getApplicationName() {
		return applicationName;
	}
	
	/**
	 * Get the application's language.
	 * 
	 * @return The language of the application.
	 */
	public Language getLanguage() {
		return language;
	}
	
	/**
	 * Get the application's package name.
	 * Example: "com.nativex.sampleapp"
	 * 
	 * @return The application's package name.
	 */
	public String getPackageName() {
		return packageName;
	}
	
	/**
	 * Get the publisher's user id.
	 * 
	 * @return The publisher's user id.
	 */
	public String getPublisherUserId() {
		return publisherUserId;
	}
	
	/**
	 * Set the application's app id.
	 * The app id is provided by NativeX.
	 * 
	 * @param appId The NativeX app id.
	 */
	public void setAppId(int appId) {
		this.appId = appId;
	}
	
	/**
	 * Set the application's name.
	 * 
	 * @param applicationName The application's name.
	 */
	public void setApplicationName(String applicationName) {
		// Setters store the value as given, including null, and replace the default.
		this.applicationName = applicationName;
	}
	
	/**
	 * Set the application's language.
	 * 
	 * @param language The language of the application.
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}
	
	/**
	 * Set the application's package name.
	 * Example: "com.nativex.sampleapp"
	 * 
	 * @param packageName The application's package name.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	/**
	 * Set the publisher's user id.
	 * 
	 * @param publisherUserId The publisher's user id.
	 */
	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}
}
