package com.ixvato.tize.models;

import java.util.ArrayList;

/**
 * The notes of a track, repeated once per bar of its pattern triggers.
 */
public class Pattern {
    /**
     * Returned as stored, so ProjectUtils adds and removes notes on this pattern itself.
     */
    private ArrayList<MidiNote> midiNotes;
    private float lengthInBeats;

    public ArrayList<MidiNote> getMidiNotes() {
        return midiNotes;
    }

    public float getLengthInBeats() {
        return lengthInBeats;
    }
}
