package com.nativex.monetization.enums;

/**
 * Order in which the offer wall asks for its offers.
 */
public enum SortOrder {
	ASCENDING,
	DESCENDING
}
