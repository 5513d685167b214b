/*
 * Keeps one app-wide SoundPool that plays at most four sounds at once with sonification
 * attributes. initSoundUtils only creates the holder; no pool exists until reloadSound runs, and
 * get() answers null before initSoundUtils.
 */
package com.britelix.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The app's sound pool, built at start by MainApplication.
 */
public class SoundUtils {

    private static SoundUtils sInstance;

    private SoundPool mSoundPool;

    public static synchronized void initSoundUtils(Context context) {
        if (sInstance == null) {
            sInstance = new SoundUtils();
        }
    }

    public static SoundUtils get() {
        return sInstance;
    }

    /** Releases the old pool, if any, and builds a new one. */
    public synchronized void reloadSound() {
        if (mSoundPool != null) {
            // The old pool goes first so its loaded sounds and native resources are freed; sound
            // ids from it are not valid in the new pool.
            mSoundPool.release();
        }
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
    }
}
