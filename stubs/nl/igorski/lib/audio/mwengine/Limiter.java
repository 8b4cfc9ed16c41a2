/*
 * Stand-in for MWEngine's Limiter (the engine is not served here): keeps its values.
 */
package nl.igorski.lib.audio.mwengine;

public class Limiter extends BaseProcessor {

    public Limiter(float attack, float release, float threshold) {
        super(attack, release, threshold);
    }
}
