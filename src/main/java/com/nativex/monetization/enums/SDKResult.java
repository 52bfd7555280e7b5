package com.nativex.monetization.enums;

/**
 * Results the SDK reports to OnSDKResult, each with the action code it concerns.
 */
public enum SDKResult {
	ACTION_COMPLETE,
	ACTION_FAILED,
	LEAVING_APPLICATION;

	/**
	 * @return the result with the given ordinal, or null when there is none
	 */
	public static SDKResult valueOf(int ordinal) {
		SDKResult[] values = values();
		if (ordinal >= 0 && ordinal < values.length) {
			return values[ordinal];
		}
		return null;
	}

	/**
	 * @return a readable name of an action code
	 */
	public static String getActionName(int action) {
		switch (action) {
		case 1:
			return "Offer wall";
		case 2:
			return "Reward web offer wall";
		case 3:
			return "Featured offer";
		case 4:
			return "Banner";
		case 5:
			return "Non-reward web offer wall";
		case 6:
		case 7:
			return "Offer";
		case 8:
			return "Non-reward featured offer";
		case 9:
			return "Redeem currency";
		case 11:
			return "Upgrade dialog";
		case 12:
			return "Featured offer description";
		default:
			return "Action " + action;
		}
	}
}
