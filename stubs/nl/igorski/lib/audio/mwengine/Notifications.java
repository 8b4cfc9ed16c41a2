/*
 * Stand-in for MWEngine's notification ids (the engine is not served here): an id sent to the
 * observer is the ordinal of one of these.
 */
package nl.igorski.lib.audio.mwengine;

public class Notifications {
    public enum ids {
        ERROR_HARDWARE_UNAVAILABLE,
        MARKER_POSITION_REACHED,
        SEQUENCER_POSITION_UPDATED
    }
}
