package com.tordetec.appsponsorsdk.video;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps video ads on disk, one file per URL, named from a hash of the URL. The work starts in the
 * constructor: a cached file is reported at once; otherwise the file is downloaded when caching
 * is required, and the caller is told to stream when it is not.
 */
public class VideoCacheHelper {

    private static final String TAG = "TORDETEC." + VideoCacheHelper.class.getSimpleName();
    private static final String CACHE_DIR_NAME = "tordetec_video";
    private static final int TIMEOUT_MILLIS = 30 * 1000;
    public static final int ERROR_IO = -1;

    private static File cacheDirectory;

    private final String url;
    private final VideoCacheHelperListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoCacheHelper(String url, VideoCacheHelperListener listener, boolean cacheRequired) {
        this(url, listener, cacheRequired, true);
    }

    /**
     * When caching is not required but the latency is too high to stream well, the file is still
     * downloaded for the next ad, without telling the listener.
     */
    public VideoCacheHelper(String url, VideoCacheHelperListener listener, boolean cacheRequired,
            boolean latencyOkay) {
        this.url = url;
        this.listener = listener;
        final File file = getCacheFile(url);
        if (file.exists()) {
            postReady(file);
        } else if (cacheRequired) {
            download(file, true);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoCacheHelper.this.listener.onNoCacheFileFound();
                }
            });
            if (!latencyOkay) {
                download(file, false);
            }
        }
    }

    /**
     * Set from the app context; until then the JVM's temp directory is used.
     */
    public static synchronized void setCacheDirectory(File directory) {
        cacheDirectory = directory;
    }

    static synchronized File getCacheFile(String url) {
        File base = cacheDirectory != null ? cacheDirectory : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, CACHE_DIR_NAME);
        dir.mkdirs();
        return new File(dir, hash(url) + ".video");
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(url.hashCode());
        } catch (IOException e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    private void postReady(final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFileReady();
                listener.onFileReadyToPlay(Uri.fromFile(file));
            }
        });
    }

    private void postError(final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCacheError(code);
            }
        });
    }

    /**
     * Writes to a temporary file and renames it, so a half-written file is never taken as cached.
     */
    private void download(final File file, final boolean report) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int result = fetch(file);
                if (!report) {
                    return;
                }
                if (result == 0) {
                    postReady(file);
                } else {
                    postError(result);
                }
            }
        });
    }

    private int fetch(File file) {
        File temp = new File(file.getPath() + ".part" + Thread.currentThread().getId());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return status;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(file) && !file.exists()) {
                return ERROR_IO;
            }
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "Video download of " + url + " failed", e);
            return ERROR_IO;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
