/*
 * Builds the full-screen player as a RelativeLayout: a centered VideoView on black, a themed close
 * button top right, and a play/pause button bottom left that stays hidden until
 * displayPlayPauseButton(true). Playback end and playback errors both go through fireCompleted to
 * the one OnVideoCompleted listener, with an error flag. Callers set the source, then start; the
 * close button only acts through setOnCloseListener. release detaches the listener before stopping
 * playback.
 */
package com.nativex.monetization.custom.views;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.nativex.common.Log;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;
import com.nativex.monetization.ui.DeviceScreenSize;

/**
 * Full-screen video player of the video offers: the video centered on black, a close button in
 * the top right corner and, for MRAID videos, a play/pause button in the bottom left corner.
 */
public class ComplexVideoPlayerLayout extends RelativeLayout {

	/** Called once the video has played to its end, or with encounteredError when it failed. */
	public interface OnVideoCompleted {
		void videoCompleted(MediaPlayer mp, boolean encounteredError);
	}

	private VideoView videoView;
	private Button closeButton;
	private Button playPauseButton;
	/**
	 * Single listener, replaced by each setOnCompletionListener call; null means completion and
	 * errors are dropped.
	 */
	private OnVideoCompleted onVideoCompleted;

	public ComplexVideoPlayerLayout(Activity activity, DeviceScreenSize screenSize) {
		super(activity);
		Theme theme = ThemeManager.getTheme();
		float density = activity.getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.BLACK);

		videoView = new VideoView(activity);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoParams.addRule(CENTER_IN_PARENT);
		addView(videoView, videoParams);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				fireCompleted(mp, false);
			}
		});
		// Returning true marks the error as handled, so VideoView shows no error dialog of its own
		// and the listener hears of the failure once, with encounteredError set.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("ComplexVideoPlayerLayout: playback error " + what + "/" + extra);
				fireCompleted(mp, true);
				return true;
			}
		});

		int buttonSize = (int) (40 * density);
		closeButton = new Button(activity);
		closeButton.setText("X");
		closeButton.setTextColor(theme.getButtonTextColor());
		closeButton.setBackgroundColor(theme.getButtonColor());
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		closeParams.addRule(ALIGN_PARENT_TOP);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		addView(closeButton, closeParams);

		playPauseButton = new Button(activity);
		playPauseButton.setText("||");
		playPauseButton.setTextColor(theme.getButtonTextColor());
		playPauseButton.setBackgroundColor(theme.getButtonColor());
		// Hidden and taking no space until displayPlayPauseButton(true).
		playPauseButton.setVisibility(View.GONE);
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		playParams.addRule(ALIGN_PARENT_BOTTOM);
		playParams.addRule(ALIGN_PARENT_LEFT);
		addView(playPauseButton, playParams);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label shows the next action. While playing, a tap pauses and shows ">".
				// Otherwise a tap resumes and shows "||".
				if (videoView.isPlaying()) {
					videoView.pause();
					playPauseButton.setText(">");
				} else {
					videoView.start();
					playPauseButton.setText("||");
				}
			}
		});
	}

	/**
	 * The null check lets events that arrive after release, or before any listener is set, pass
	 * silently.
	 */
	private void fireCompleted(MediaPlayer mp, boolean encounteredError) {
		if (onVideoCompleted != null) {
			onVideoCompleted.videoCompleted(mp, encounteredError);
		}
	}

	public void displayPlayPauseButton(boolean display) {
		playPauseButton.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	public void setVideoSource(String url) {
		videoView.setVideoURI(Uri.parse(url));
	}

	/**
	 * Resets the label to "||" so it matches the playing state, whatever a tap left it showing.
	 */
	public void start() {
		videoView.start();
		playPauseButton.setText("||");
	}

	/**
	 * Rewinds to the start before playing again, so a finished video plays from the beginning.
	 */
	public void replay() {
		videoView.seekTo(0);
		start();
	}

	/**
	 * How much of the video has been played, from 0 to 1; 0 while the length is not known.
	 */
	public float getVideoProgress() {
		// getDuration is not positive while the length is unknown, which avoids dividing by zero
		// or a negative.
		int duration = videoView.getDuration();
		if (duration <= 0) {
			return 0;
		}
		// For example, 15000 ms played of 30000 gives 0.5. min caps the result at 1 if the
		// position reads past the end.
		return Math.min(1f, (float) videoView.getCurrentPosition() / duration);
	}

	public void setOnCompletionListener(OnVideoCompleted listener) {
		onVideoCompleted = listener;
	}

	public void setOnCloseListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	/**
	 * The listener is cleared first, so stopping playback reports nothing to the old listener.
	 */
	public void release() {
		onVideoCompleted = null;
		videoView.stopPlayback();
	}
}
