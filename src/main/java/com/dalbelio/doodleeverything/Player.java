package com.dalbelio.doodleeverything;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalbelio.openframeworks.OFAndroidApp;

import java.io.File;
import java.io.IOException;

/**
 * Plays long media (music or video) for the engine. data names an asset, or a file in the app's
 * files folder, as for GameService.loadResource. Completion is reported to the engine with the
 * opaque it gave.
 */
public class Player implements MediaPlayer.OnCompletionListener {

	private final long mOpaque;
	private final MediaPlayer mMediaPlayer;

	public Player(GameService service, String data, long opaque) throws IOException {
		mOpaque = opaque;
		mMediaPlayer = new MediaPlayer();
		File file = new File(data);
		if (file.isAbsolute() && file.exists()) {
			mMediaPlayer.setDataSource(file.getAbsolutePath());
		} else {
			AssetFileDescriptor afd = service.getAssets().openFd(data.startsWith("/") ? data.substring(1) : data);
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		OFAndroidApp.playerCompleted_onCommonThread(mOpaque);
	}
}
