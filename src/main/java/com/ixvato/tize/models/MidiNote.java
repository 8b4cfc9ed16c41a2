package com.ixvato.tize.models;

/**
 * One note of a pattern: its MIDI pitch, and its start and length in beats.
 */
public class MidiNote {
    private int note;
    private float noteTime;
    private float duration;

    public int getNote() {
        return note;
    }

    public float getNoteTime() {
        return noteTime;
    }

    public float getDuration() {
        return duration;
    }
}
