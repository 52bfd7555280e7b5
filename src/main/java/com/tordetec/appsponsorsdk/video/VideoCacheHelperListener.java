package com.tordetec.appsponsorsdk.video;

import android.net.Uri;

/**
 * Results of VideoCacheHelper, always delivered on the main thread.
 */
public interface VideoCacheHelperListener {

    /** The cached file, right after onFileReady. */
    void onFileReadyToPlay(Uri fileUri);

    /** Not cached and caching was not required: the caller may stream the URL. */
    void onNoCacheFileFound();

    /** The video is on disk. */
    void onFileReady();

    /** The download failed: the HTTP status, or VideoCacheHelper.ERROR_IO. */
    void onCacheError(int errorCode);
}
