package com.ads.util;

import android.content.Context;
import android.media.AudioManager;

public final class AudioUtil {
    private AudioUtil() {
    }

    /** The music stream's volume, from 0.0 to 1.0. */
    public static float getVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max == 0 ? 0f : (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }
}
