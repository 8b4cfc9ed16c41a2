/*
 * Parses Track JSON holding a samples string and checks the map from keys to files that Track
 * builds from it.
 */
package com.ixvato.tize.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TrackSamplersMapTest {

    static Map<Integer, String> samplers(String samples) {
        return new Gson().fromJson("{\"samples\":\"" + samples + "\"}", Track.class).getSamplersMap();
    }

    @Test
    public void entriesMapSharpsAndOctavesToWavFilesSkippingEmptyOnes() {
        Map<Integer, String> expected = new HashMap<>();
        expected.put(61, "C#4-kick.wav");
        expected.put(57, "A3-snare.wav");
        expected.put(143, "B10-hat.wav");
        expected.put(12, "C0-low.wav");
        // Keys are 12 × (octave + 1) + semitone: C#4 is 61, A3 is 57, B10 is 143 and C0 is 12.
        // Empty entries are skipped, dots are dropped and .wav is appended.
        assertEquals(expected, samplers(",C#4-kick,,A3-sn.are,B10-hat,C0-low"));
    }

    @Test
    public void flatsAndUnknownNamesCountAsCAndTheLaterEntryWins() {
        Map<Integer, String> expected = new HashMap<>();
        expected.put(60, "Db4-b.wav");
        // Db has no entry of its own, so it counts as C; both give 60 and the later file wins.
        assertEquals(expected, samplers("C4-a,Db4-b"));
    }

    @Test(expected = NumberFormatException.class)
    public void anEntryWithoutAnOctaveThrows() {
        samplers("kick");
    }
}
