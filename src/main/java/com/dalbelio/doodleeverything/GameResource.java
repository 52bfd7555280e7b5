package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the game's settings, the string resources, by name.
 */
public class GameResource {

	private final Context mContext;

	public GameResource(Context ctx) {
		mContext = ctx;
	}

	/**
	 * @throws Resources.NotFoundException when no string has that name
	 */
	public String getString(String key) {
		int id = getResourceId(mContext, "string", key);
		if (id == 0) {
			throw new Resources.NotFoundException("string " + key);
		}
		return mContext.getString(id);
	}

	/** The id of the named resource of that type, or 0 when there is none. */
	public static int getResourceId(Context ctx, String type, String name) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
