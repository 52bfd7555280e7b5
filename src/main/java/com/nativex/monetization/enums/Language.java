package com.nativex.monetization.enums;

/**
 * Languages of the SDK texts. toString() is the asset file that holds the strings.
 */
public enum Language {
	ENGLISH("nativex/strings_en.xml"),
	/** Optional file of the publisher that overrides single strings. */
	PARTNER_STRINGS("nativex/partner_strings.xml");

	private final String fileName;

	private Language(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return fileName;
	}

	/**
	 * @return the language whose toString() is the given value, ENGLISH when none matches
	 */
	public static Language getEnum(String value) {
		for (Language language : values()) {
			if (language.toString().equals(value)) {
				return language;
			}
		}
		return ENGLISH;
	}
}
