/*
 * Stand-in for MWEngine's sampled instrument (the engine is not served here).
 */
package nl.igorski.lib.audio.mwengine;

public class SampledInstrument extends BaseInstrument {
}
