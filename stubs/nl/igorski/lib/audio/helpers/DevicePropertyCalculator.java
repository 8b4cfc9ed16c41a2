/*
 * Stand-in for MWEngine's device helper (the engine is not served here): the output's buffer
 * size and sample rate as the device reports them.
 */
package nl.igorski.lib.audio.helpers;

import android.content.Context;
import android.media.AudioManager;

public final class DevicePropertyCalculator {

    public static int getRecommendedBufferSize(Context context) {
        return property(context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, 512);
    }

    public static int getRecommendedSampleRate(Context context) {
        return property(context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, 48000);
    }

    private static int property(Context context, String name, int fallback) {
        String value = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getProperty(name);
        return value == null ? fallback : Integer.parseInt(value);
    }
}
