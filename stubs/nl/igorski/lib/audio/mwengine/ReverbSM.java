/*
 * Stand-in for MWEngine's ReverbSM (the engine is not served here): keeps its wet mix.
 */
package nl.igorski.lib.audio.mwengine;

public class ReverbSM extends BaseProcessor {

    public ReverbSM() {
        super(0);
    }

    public void setWet(float wet) {
        values[0] = wet;
    }
}
