/*
 * Plays short asset sounds through a SoundPool, loading each sample lazily on first play and
 * keeping only a few loaded. addSound registers a filename and returns a stable index. play loads
 * an unloaded sample, and the pool's onLoadComplete callback then plays it; an already loaded
 * sample plays at once. soundQueue orders indexes by recent use so the oldest can be unloaded, and
 * soundLoaded maps pool sample ids back to indexes. Each SoundInfo records its stream ids with an
 * expiry time so that stop and onPause can find them.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AndroidSound implements SoundPool.OnLoadCompleteListener {
    /**
     * Milliseconds after starting that a stream is treated as finished and dropped from its
     * SoundInfo lists.
     */
    public final long MAX_SOUND_LENGTH = 20000;
    private final Context mContext;
    private SoundPool soundPool;
    private ArrayList<SoundInfo> soundArray;
    private Map<String, Integer> soundMap;
    private Map<Integer, Integer> soundLoaded;
    private ArrayList<Integer> soundQueue;
    private final static String tag = "AndroidSound";

    /**
     * Per-sound state. pos is the index in soundArray; id is the pool sample id, with -1 for not
     * loaded and -2 for a failed load. streamList and timeList are parallel lists kept the same
     * length.
     */
    private class SoundInfo {
        public int pos;
        public int id;
        public float volume;
        public String filename;
        private List<Integer> streamList;
        private List<Long> timeList;
        public AndroidSound androidSound;

        public SoundInfo(AndroidSound androidSound) {
            pos = -1;
            id = -1;
            volume = 1f;
            filename = null;
            this.androidSound = null;
            streamList = new LinkedList<Integer>();
            timeList = new LinkedList<Long>();
            this.androidSound = androidSound;
        }

        public synchronized void clearOldStreams() {
            List<Integer> indexesToRemove = new ArrayList<Integer>();
            // Scanning backwards collects indexes in descending order, so removing the highest
            // first leaves the lower indexes valid; the (int) casts below select remove by index,
            // not by value.
            for (int i = timeList.size() - 1; i >= 0; i--) {
                if (timeList.get(i) <= System.currentTimeMillis()) {
                    indexesToRemove.add(i);
                }
            }
            for (Integer index : indexesToRemove) {
                timeList.remove((int) index);
                streamList.remove((int) index);
            }
        }

        /**
         * Expired entries are pruned only by push and pop, so this can still be true for a stream
         * that has already ended.
         */
        public synchronized boolean isPlaying() {
            return !streamList.isEmpty();
        }

        public synchronized void onPause() {
            streamList.clear();
            timeList.clear();
        }

        /**
         * Returns the oldest unexpired stream id, removing it, or null if none remain.
         */
        public synchronized Integer popStream() {
            clearOldStreams();
            Integer res = null;
            if (!timeList.isEmpty()) {
                timeList.remove(0);
                res = streamList.remove(0);
            }
            return res;
        }

        public synchronized void pushStream(int streamId) {
            clearOldStreams();
            streamList.add(streamId);
            timeList.add(System.currentTimeMillis() + MAX_SOUND_LENGTH);
        }

        public synchronized void setVolume(float volume) {
            for (Integer streamId : streamList) {
                soundPool.setVolume(streamId, volume, volume);
            }
        }

        public String toString() {
            return "Pos: " + Integer.toString(this.pos)
                    + ", id = " + Integer.toString(this.id)
                    + ", filename = " + this.filename;
        }

    }

    public AndroidSound(Context context) {
        // The pool allows 10 simultaneous streams on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundArray = new ArrayList<SoundInfo>();
        soundMap = new HashMap<String, Integer>();
        soundLoaded = new HashMap<Integer, Integer>();
        soundQueue = new ArrayList<Integer>();

        mContext = context;
        soundPool.setOnLoadCompleteListener(this);
    }

    /**
     * Maps the new sample id to its index so onLoadComplete can find which sound finished loading;
     * if the asset cannot be opened, -2 is stored.
     */
    private int load(int pos) {
        SoundInfo soundInfo = soundArray.get(pos);
        int result;
        try {
            final AssetFileDescriptor afd = mContext.getAssets().openFd(
                    soundInfo.filename);
            result = soundPool.load(afd, 1);
            afd.close();
            soundLoaded.put(result, pos);
            soundInfo.id = result;
        } catch (IOException ex) {
            result = -2;
            soundInfo.id = -2;
        }
        return result;
    }

    /**
     * A repeated filename returns its existing index, so each file gets a single SoundInfo.
     */
    public synchronized int addSound(String filename) {
        Integer res = soundMap.get(filename);

        if (res == null) {
            SoundInfo soundInfo = new SoundInfo(this);
            soundInfo.id = -1;
            soundInfo.filename = filename;
            soundArray.add(soundInfo);
            res = soundArray.size() - 1;
            soundInfo.pos = res;
            soundMap.put(filename, res);
        }

        return res.intValue();
    }

    public boolean isPlaying(int id) {
        boolean res = false;
        if (soundArray.size() > id) {
            SoundInfo soundInfo = soundArray.get(id);
            if (soundInfo != null) {
                res = soundInfo.isPlaying();
            }
        }
        return res;
    }

    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Only a successful load of a sample this class started triggers playback, always without
        // looping.
        if (status == 0 && soundLoaded.containsKey(sampleId)) {
            Integer pos = soundLoaded.get(sampleId);
            if (pos != null) {
                play(pos, false);
            }
        }
    }

    /**
     * Only the oldest stream of each sound is stopped explicitly; the record lists are then
     * cleared.
     */
    public void onPause() {
        soundPool.autoPause();
        for (SoundInfo soundInfo : soundArray) {
            if (soundInfo != null) {
                Integer streamId = soundInfo.popStream();
                if (streamId != null) {
                    soundPool.stop(streamId);
                }
            }
            soundInfo.onPause();
        }
    }

    public void onResume() {
        soundPool.autoResume();
    }

    public void pause(int streamId) {
    }

    /**
     * Example: the first play(3) finds id -1, appends 3 to the queue, and loads it, returning 0.
     * When the load completes, play(3, false) runs again and now plays, returning the stream id.
     */
    public int play(int id, boolean loop) {
        int res = 0;
        if (soundArray.size() > id) {
            SoundInfo soundInfo = soundArray.get(id);

            if (soundInfo != null) {
                if (soundInfo.id == -1) {
                    soundQueue.add(id);
                    // When adding this index makes the queue longer than 5, the least recently
                    // used entry is unloaded and reset to -1, so its next play reloads it.
                    if (soundQueue.size() > 5) {
                        Integer sndIndex = soundQueue.remove(0);
                        if (sndIndex != null && soundArray.size() > sndIndex) {
                            SoundInfo soundInfoTmp = soundArray.get(sndIndex);
                            soundPool.unload(soundInfoTmp.id);
                            if (soundLoaded.containsKey(soundInfoTmp.id)) {
                                soundLoaded.remove(soundInfoTmp.id);
                            }
                            soundInfoTmp.id = -1;
                        }
                    }
                    load(id);
                } else {
                    // Moving the index to the end keeps the queue ordered by most recent use.
                    int indexInQue = soundQueue.indexOf(id);
                    if (indexInQue >= 0) {
                        soundQueue.remove(indexInQue);
                    }
                    soundQueue.add(id);
                    int loopQty = 0;
                    if (loop) {
                        // A loop count of -1 makes SoundPool repeat until stopped; 0 plays once.
                        loopQty = -1;
                    }
                    res = soundPool.play(soundInfo.id, soundInfo.volume,
                            soundInfo.volume, 0, loopQty, 1.0f);
                    // Only stream ids above zero are recorded; 0 from SoundPool.play means no
                    // stream started.
                    if (res > 0) {
                        soundInfo.pushStream(res);
                    }
                }
            }
        }
        return res;
    }

    public void setVolume(int id, float volume) {
        if (soundArray.size() > id) {
            SoundInfo soundInfo = soundArray.get(id);
            if (soundInfo != null) {
                // The stored volume applies to later plays; live streams are updated only when the
                // sample has a valid id.
                soundInfo.volume = volume;
                if (soundInfo.id >= 0) {
                    soundInfo.setVolume(volume);
                }
            }
        }
    }

    /**
     * Stops the oldest unexpired stream recorded for this sound, as popStream returns it.
     */
    public void stop(int id, int streamId) {
        if (soundArray.size() > id) {
            SoundInfo soundInfo = soundArray.get(id);
            if (soundInfo != null) {
                Log.d(tag, "stop(" + Integer.toString(id) + "): " + soundInfo.toString());
                Integer streamInt = soundInfo.popStream();
                Log.d(tag, "streamId: " + streamInt);
                if (streamInt != null) {
                    soundPool.stop(streamInt);
                }
            }
        }
    }

}
