/*
 * Stand-in for MWEngine's buffer arithmetic (the engine is not served here): sample frames and
 * seconds at a sample rate.
 */
package nl.igorski.lib.audio.mwengine;

public final class BufferUtility {

    public static float bufferToSeconds(int bufferPosition, int sampleRate) {
        return (float) bufferPosition / sampleRate;
    }

    public static int secondsToBuffer(float seconds, int sampleRate) {
        return Math.round(seconds * sampleRate);
    }
}
