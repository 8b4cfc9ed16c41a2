/*
 * Stand-in for MWEngine's sample store (the engine is not served here): buffers by id.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SampleManager {
    private static final Map<String, AudioBuffer> samples = Collections.synchronizedMap(new HashMap<>());

    static void setSample(AudioBuffer buffer) {
        samples.put(buffer.id, buffer);
        Log.d("SampleManager", "sample " + buffer);
    }

    public static AudioBuffer getSample(String id) {
        return samples.get(id);
    }

    public static int getSampleRateForSample(String id) {
        AudioBuffer buffer = samples.get(id);
        return buffer == null ? 0 : buffer.sampleRate;
    }

    public static boolean hasSample(String id) {
        return samples.containsKey(id);
    }

    public static void flushSamples() {
        samples.clear();
        Log.d("SampleManager", "flushed");
    }
}
