/*
 * Stand-in for MWEngine's sample helpers (the engine is not served here).
 */
package nl.igorski.lib.audio.mwengine;

public final class SampleUtility {

    /** Sets the playback rate that moves the sample by the given semitones. */
    public static void pitchShift(SampleEvent event, float semitones) {
        event.rate = (float) Math.pow(2, semitones / 12);
    }
}
