/*
 * Stand-in for MWEngine's sequencer (the engine is not served here): its tempo, measures, loop
 * range, position and playing state, moved on by the engine's clock.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

import nl.igorski.lib.audio.MWEngine;

public class SequencerController {
    private static final String TAG = "SequencerController";

    public int measures;
    public int stepsPerMeasure = 16;
    public float tempo;
    public int beatsPerBar = 4;
    public int loopStart;
    public int loopEnd;
    public boolean playing;
    private int position;
    private int lastStep = -1;

    public synchronized void updateMeasures(int measures, int stepsPerMeasure) {
        this.measures = measures;
        this.stepsPerMeasure = stepsPerMeasure;
        Log.d(TAG, "measures " + measures + ", steps per measure " + stepsPerMeasure);
    }

    public synchronized void setTempoNow(float tempo, int beatsPerBar, int beatUnit) {
        this.tempo = tempo;
        this.beatsPerBar = beatsPerBar;
        Log.d(TAG, "tempo " + tempo + ", " + beatsPerBar + "/" + beatUnit);
    }

    public synchronized void cacheAudioEventsForMeasure(int measure) {
        Log.d(TAG, "events of measure " + measure + " cached");
    }

    public synchronized int getBufferPosition() {
        return position;
    }

    public synchronized void setBufferPosition(int position) {
        this.position = position;
        Log.d(TAG, "position " + position);
    }

    public synchronized void setLoopRange(int start, int end) {
        loopStart = start;
        loopEnd = end;
        Log.d(TAG, "loop " + start + " to " + end);
    }

    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
        Log.d(TAG, playing ? "playing" : "stopped");
    }

    /** Back to the start of the loop range. */
    public synchronized void rewind() {
        setBufferPosition(loopStart);
    }

    /** The position in steps: stepsPerMeasure to a bar of beatsPerBar beats at the tempo. */
    public synchronized int getStepPosition() {
        double samplesPerStep = MWEngine.SAMPLE_RATE * 60.0 / tempo * beatsPerBar / stepsPerMeasure;
        return (int) (position / samplesPerStep);
    }

    /** Called by the clock: moves a playing sequencer on, looping; returns the new step, or -1. */
    public synchronized int advance(int frames) {
        if (!playing) return -1;
        position += frames;
        if (loopEnd > loopStart && position >= loopEnd) position = loopStart;
        int step = getStepPosition();
        if (step == lastStep) return -1;
        lastStep = step;
        return step;
    }
}
