/*
 * Stand-in for MWEngine's LPFHPFilter (the engine is not served here): keeps its values.
 */
package nl.igorski.lib.audio.mwengine;

public class LPFHPFilter extends BaseProcessor {

    public LPFHPFilter(float lowPassCutoff, float highPassCutoff, int channels) {
        super(lowPassCutoff, highPassCutoff, channels);
    }
}
