/*
 * Bridges game-service sign-in, achievements and leaderboards onto a GameHelper that is always
 * built on the UI thread. createImpl stores the activity and the name-to-id maps, then builds a
 * helper without connecting. connectToGameCenter then builds a helper and signs in, reconnects, or
 * starts a user sign-in, parking the callback in mCallback until the listener reports the outcome
 * once and clears it. onStop discards the helper, so the next connect request rebuilds it; onStart
 * only rebinds the activity. Report calls act only while signed in, and show calls fall back to a
 * connect request when not signed in.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.utils.GameHelper;

import java.util.HashMap;

public class GSNImpl implements GSNEverything {
	private static final String TAG = GSNImpl.class.getSimpleName();
	/**
	 * Only compared in onActivityResult, where a result carrying this code never triggers a
	 * rebuild of the helper.
	 */
	final int RC_RESOLVE = 5000;
	/**
	 * Request code for the achievements and leaderboard screens; no result with this code is acted
	 * on here.
	 */
	final int RC_UNUSED = 5001;

	private Activity mMainActivity = null;
	/**
	 * Pending sign-in callback. It is set by connectToGameCenter and cleared after the first
	 * sign-in event, so later events call nothing. The reconnect branch leaves it untouched.
	 */
	private IGSNCallback mCallback = null;

	private GameHelper mGameHelper = null;

	/**
	 * Passed to every helper through setup, so each rebuilt helper reports to the same pending
	 * callback.
	 */
	private GameHelper.GameHelperListener mGameHelperListener = new GameHelper.GameHelperListener() {

		@Override
		public void onSignInFailed() {
			Log("onSignInFailed");
			Log("mGameHelper.isConnecting() = " + mGameHelper.isConnecting());
			Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());
			if (mCallback != null) {
				mCallback.callback(false);
			}
			mCallback = null;
		}

		@Override
		public void onSignInSucceeded() {
			Log("onSignInSucceeded");
			Log("mGameHelper.isConnecting() = " + mGameHelper.isConnecting());
			Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());
			if (mCallback != null) {
				mCallback.callback(true);
			}
			mCallback = null;
		}
	};

	private HashMap<String, String> mAchievements = null;
	private HashMap<String, String> mLeaderboard = null;

	/**
	 * Runs on the UI thread and replaces any existing helper with a fresh one. Nothing happens
	 * while no activity is stored.
	 */
	private void Init(final boolean connectOnStart) {
		Log("mMainActivity=" + mMainActivity);
		if (mMainActivity != null) {
			mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log("Init-start");
					if (mGameHelper != null) {
						mGameHelper = null;
					}
					// GameHelper client flags
					mGameHelper = new GameHelper(mMainActivity, 3);

					// Automatic connection is off, so sign-in starts only through connectToNet.
					mGameHelper.setConnectOnStart(false);
					mGameHelper.setup(mGameHelperListener);
					if (connectOnStart) {
						connectToNet(false);
					}
					Log("Init-end");
				}
			});
		}
	}

	private void Log(String msg) {
	}

	/**
	 * isEnd works as a busy flag: a request made while an earlier runnable has not finished is
	 * dropped. If beginUserInitiatedSignIn returns false, the helper is rebuilt through
	 * Init(true).
	 */
	private void connectToNet(final boolean reconnect) {
		if (mMainActivity == null) {
			// With no activity the helper is cleared, so the next connect request takes the Init
			// path.
			mGameHelper = null;
		} else {
			if (isEnd) {
				isEnd = false;
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Log("run");
							if (mGameHelper != null) {
								if (reconnect) {
									Log("reconnect");
									mGameHelper.reconnectClient();
								} else {
									Log("beginUserInitiatedSignIn");
									if (!mGameHelper.beginUserInitiatedSignIn()) {
										Init(true);
									}
								}
								Log("run-end");
							}
						} catch (Exception e) {
							Log(e.getMessage());
						}
						// Reset after the try/catch, so an exception still frees the flag.
						isEnd = true;
					}
				});
			}
		}
	}

	/**
	 * Requires a non-null helper; every caller checks isConnect first.
	 */
	private GoogleApiClient getApiClient() {
		return mGameHelper.getApiClient();
	}

	@Override
	public void connectToGameCenter(IGSNCallback callback) {
		// No helper means build and sign in; signed in means reconnect, which keeps any older
		// pending callback; otherwise store the callback and start a user sign-in.
		if (mGameHelper == null) {
			mCallback = callback;
			Init(true);
		} else if (isConnect()) {
			connectToNet(true);
		} else {
			mCallback = callback;

			connectToNet(false);
		}

	}

	@Override
	public boolean createImpl(HashMap<String, Object> data) {
		// Keys are "mMainActivity", "mAchievements" and "mLeaderboard". The casts are unchecked,
		// so a value of another type throws ClassCastException.
		mMainActivity = (Activity) data.get("mMainActivity");

		mAchievements = (HashMap<String, String>) data.get("mAchievements");
		mLeaderboard = (HashMap<String, String>) data.get("mLeaderboard");

		Log("Create");
		Init(false);
		return true;
	}

	/**
	 * Reports false when there is no helper or when the query throws.
	 */
	@Override
	public boolean isConnect() {
		boolean result = false;
		try {
			if (mGameHelper != null) {
				result = mGameHelper.isSignedIn();
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		try {
			if (mGameHelper != null) {
				// The helper sees every result before the rebuild check below.
				mGameHelper.onActivityResult(requestCode, responseCode, data);

				Log("requestCode=" + requestCode + "   responseCode="
						+ responseCode + "  mGameHelper=" + mGameHelper);

				// Response 10001 on any request code other than RC_RESOLVE rebuilds the helper
				// without connecting.
				if ((requestCode != RC_RESOLVE) && responseCode == 10001) {
					Init(false);
				}
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStart(final Activity mainActivity) {
		try {
			// The activity is stored even when no helper exists; only a surviving helper is
			// started.
			mMainActivity = mainActivity;

			if (mGameHelper != null) {
				mGameHelper.onStart(mMainActivity);
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	@Override
	public void onStop() {
		try {
			if (mGameHelper != null) {
				mGameHelper.onStop();
			}
			// After a stop isConnect is false until connectToGameCenter builds a new helper.
			mGameHelper = null;
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	@Override
	public void reportAchievement(String achievement, float percent) {
		if (isConnect()) {
			// Any report unlocks the mapped achievement; the progress value is not used.
			Games.Achievements.unlock(getApiClient(),
					mAchievements.get(achievement));
		}
	}

	@Override
	public void reportScore(long score, String leaderboard) {
		if (isConnect()) {
			// Scores are silently skipped when no leaderboard map was supplied.
			if (mLeaderboard != null) {
				Games.Leaderboards.submitScore(getApiClient(),
						mLeaderboard.get(leaderboard), score);
			}
		}
	}

	@Override
	public void showAchievements(IGSNCallback callback) {
		Log("showAchievements");

		if (isConnect()) {
			Log("showAchievements: connected");
			mMainActivity.startActivityForResult(
					Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		} else {
			Log("showAchievements: NOT connected");
			// This call does not open the screen after sign-in; the callback only gets the sign-in
			// outcome.
			connectToGameCenter(callback);
		}
		Log("showAchievements-END");
	}

	@Override
	public void showLeaderboard(String leaderboard, IGSNCallback callback) {
		if (isConnect()) {
			mMainActivity.startActivityForResult(Games.Leaderboards
					.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
		} else {
			connectToGameCenter(callback);
		}
	}

	/**
	 * True while no connectToNet runnable is pending.
	 */
	boolean isEnd = true;
}
