/*
 * Static helpers that snap a beat position to a grid and convert between seconds and beats at a
 * given tempo.
 */
package com.ixvato.tize.musictheory;

public class Quantize {

    public static float getClosestQuantizedPosition(float position, float quantizeTo)
    {
        // snap to the nearest multiple of four times the quantize step
        float beatQuantise = 4 * quantizeTo;
        // Halves round upward: position 6 with quantizeTo 1 gives 6/4+0.5 = 2, floored to 2, times
        // 4 = 8.
        double quantizedPosition = Math.floor(position / beatQuantise + 0.5f);

        quantizedPosition *= beatQuantise;
        return (float) quantizedPosition;
    }

    public static float getBeatFromSeconds( float seconds, float bpm )
    {
        // 2 seconds at 120 bpm is 2*(120/60) = 4 beats.
        return seconds * ( bpm / 60.0f );
    }

    public static float getSecondsFromBeat( float beat, float bpm )
    {
        return beat / ( bpm / 60.0f );
    }
}
