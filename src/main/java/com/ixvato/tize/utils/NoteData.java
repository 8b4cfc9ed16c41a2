/*
 * Holds one scheduled note: pitch, beat position, the sound font or sample id, start and length in
 * seconds, mute state and track type, all set once by the constructor.
 */
package com.ixvato.tize.utils;

public class NoteData {
    public int note;
    public float noteTime;
    public String soundFont;
    public float secondsPosition;
    public float durationInSeconds;
    public boolean isMute;
    public int trackType;

    public NoteData(int note, float noteTime, String soundFont, float secondsPosition, float durationInSeconds, boolean isMute, int trackType) {
        this.note = note;
        this.noteTime = noteTime;
        this.soundFont = soundFont;
        this.secondsPosition = secondsPosition;
        this.durationInSeconds = durationInSeconds;
        this.isMute = isMute;
        this.trackType = trackType;
    }
}
