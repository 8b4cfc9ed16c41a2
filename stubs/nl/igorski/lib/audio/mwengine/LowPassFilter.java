/*
 * Stand-in for MWEngine's LowPassFilter (the engine is not served here): keeps its values.
 */
package nl.igorski.lib.audio.mwengine;

public class LowPassFilter extends BaseProcessor {

    public LowPassFilter(float cutoff) {
        super(cutoff);
    }
}
