/*
 * Builds a new SoundPool from a builder on each call, with notification-usage audio attributes,
 * and keeps no state of its own.
 */
package com.dormeren.smartms.util;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolInitializerUtil {

    /**
     * A sound pool for short notification sounds, built the API 21 way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static SoundPool initializeSoundPoolAboveLollipop() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most five sounds from the pool play at once.
        return new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attributes).build();
    }
}
