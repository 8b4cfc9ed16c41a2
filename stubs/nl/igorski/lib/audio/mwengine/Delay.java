/*
 * Stand-in for MWEngine's Delay (the engine is not served here): keeps its values.
 */
package nl.igorski.lib.audio.mwengine;

public class Delay extends BaseProcessor {

    public Delay(int delayTime, int maxDelayTime, float mix, float feedback, int channels) {
        super(delayTime, maxDelayTime, mix, feedback, channels);
    }
}
