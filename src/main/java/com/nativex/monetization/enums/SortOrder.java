package com.nativex.monetization.enums;

/**
 * Order in which the offer wall asks for its offers.
 */
public enum SortOrder {
	/** The server's own order. */
	DEFAULT,
	ASCENDING,
	DESCENDING
}
