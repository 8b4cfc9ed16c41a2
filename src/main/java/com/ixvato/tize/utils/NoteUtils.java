/*
 * Maps a note name to its semitone offset within an octave, from C as 0 up to B as 11. Only sharps
 * are recognised.
 */
package com.ixvato.tize.utils;

public class NoteUtils {
    public static int getMidinoteValue(String note) {
        switch (note) {
            case "C":
                return 0;
            case "C#":
                return 1;
            case "D":
                return 2;
            case "D#":
                return 3;
            case "E":
                return 4;
            case "F":
                return 5;
            case "F#":
                return 6;
            case "G":
                return 7;
            case "G#":
                return 8;
            case "A":
                return 9;
            case "A#":
                return 10;
            case "B":
                return 11;
            // Any other string, flats included, gives 0, so the result cannot tell an unknown name
            // apart from C.
            default:
                return 0;
        }
    }
}
