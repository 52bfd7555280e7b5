/*
 * Asks the player to rate the game in a yes/no dialog whose texts come from GameResource by key; a
 * yes opens the game's store page, through the market scheme or, when no app handles that, on the
 * web.
 */
package com.dalbelio.ratememaybe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalbelio.doodleeverything.GameResource;

/**
 * The "rate this game" prompt. A yes opens the game's page in the market.
 */
public class RateMeMaybe {

	private final Activity mActivity;

	public RateMeMaybe(Activity activity) {
		mActivity = activity;
	}

	/**
	 * May be called from any thread: the dialog is built and shown on the UI thread, and the
	 * strings are looked up before posting.
	 */
	public void run() {
		final GameResource res = new GameResource(mActivity);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setTitle(res.getString("rate_title"))
						.setMessage(res.getString("rate_message"))
						.setPositiveButton(res.getString("rate_yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openMarket();
							}
						})
						.setNegativeButton(res.getString("rate_no"), null)
						.show();
			}
		});
	}

	private void openMarket() {
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the market scheme; the same package id goes
			// into the web address.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
		}
	}
}
