/*
 * Sends name/value statistics pairs to a remote HTTP endpoint on background threads, tagging each
 * pair with a device identifier built by hashing. log lazily creates one shared instance, which
 * pushes items onto a static queue shared by every instance. When a push finds the queue empty, it
 * starts a new worker thread. The worker polls and sends items one at a time and exits once the
 * queue is drained.
 */
package com.dalbelio.openframeworks;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.UUID;

class SpecLogging extends Thread {

    private Context mContext = null;
    private static SpecLogging mLogging = null;
    /**
     * Builds an ID from hashes of the device ID, SIM serial and Android ID, then MD5-hashes the
     * UUID's text and returns the digest as hex. Any exception, such as a null Android ID, yields
     * null.
     */
    private String getUDID() {
        String result = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            final String deviceId = tm.getDeviceId();
            long deviceIdHash = 0;
            if (deviceId != null)
                deviceIdHash = deviceId.hashCode();

            final String simSerial = tm.getSimSerialNumber();
            long simSerialHash = 0;
            if (simSerial != null)
                simSerialHash = simSerial.hashCode();

            final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android ID hash becomes the UUID's high 64 bits. The device ID hash, shifted
            // left 32, is ORed with the SIM hash to form the low 64 bits, and a null value counts
            // as 0.
            final UUID deviceUuid = new UUID(androidId.hashCode(), (deviceIdHash << 32) | simSerialHash);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(deviceUuid.toString().getBytes("UTF-8"), 0, deviceUuid.toString().length());
            final byte[] md5Data = messageDigest.digest();
            // Signum 1 reads the digest as non-negative, so toString(16) gives unsigned hex
            // digits.
            BigInteger md5Number = new BigInteger(1, md5Data);
            result = md5Number.toString(16);

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     *
     * @param c The application context
     * @param name The name of the statistical element
     * @param value The value of the statistical element
     */
    static public void log(Context c, String name, String value) {
        // The first call creates the shared instance from the given context; contexts passed on
        // later calls are ignored.
        if (mLogging == null) {
            mLogging = new SpecLogging(c);
        }
        mLogging.push(name, value);
    }

    /**
     * Pending items shared by every instance; each access is synchronized on this list.
     */
    private static LinkedList<Item> mQueue = new LinkedList<Item>();
    public class Item {
        public String name = null;
        public String value = null;
    }

    public SpecLogging(Context c) {
        mContext = c;
    }
    long mTime;

    public void push(String name, String value) {
        Item item = new Item();
        item.name = name;
        item.value = value;
        boolean start = false;
        synchronized (mQueue) {
            // start is true only when this item lands in an empty queue. A non-empty queue already
            // has a worker that will reach the new item.
            start = mQueue.isEmpty();
            mQueue.offer(item);
        }
        if (start) {
            // A Thread can only be started once, so each drain of the queue gets a fresh worker
            new SpecLogging(mContext).start();
        }
    }

    @Override
    public void run() {
        // Each pass takes one item under the lock and sends it outside the lock, so pushes are not
        // blocked during network I/O. Finding the queue empty ends the thread.
        while (true) {
            Item item = null;
            synchronized (mQueue) {
                if (!mQueue.isEmpty())
                    item = mQueue.poll();
            }
            if (item == null) {
                return;
            } else {
                // A null name or value is sent as an empty parameter. The one-argument
                // URLEncoder.encode uses the platform default charset.
                String name = "";
                if (item.name != null) {
                    name = URLEncoder.encode(item.name);
                }

                String value = "";
                if (item.value != null) {
                     value = URLEncoder.encode(item.value);
                }
                java.net.HttpURLConnection client = null;
                try {
                    // getUDID runs for every request, and a null result is concatenated as the
                    // text null.
                    String request = "http://stats.example/stats/china.php?udid=" + getUDID() + "&name=" + name + "&value=" + value;
                    URL url = new URL(request);
                    client = (java.net.HttpURLConnection)url.openConnection();
                    java.io.InputStream ic = new java.io.BufferedInputStream(client.getInputStream());
                    byte[] buffer = new byte[128];
                    // Reads the response body to its end and discards it.
                    while (ic.read(buffer) > 0) {

                    }
                    ic.close();
                } catch (Exception e) {

                } finally {
                    // Runs on success and failure alike, releasing the connection.
                    if (client != null)
                        client.disconnect();
                }
            }
            Thread.yield();
        }
    }
}
