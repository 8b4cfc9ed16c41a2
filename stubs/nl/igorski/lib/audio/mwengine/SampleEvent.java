/*
 * Stand-in for MWEngine's sample events (the engine is not served here): where and how a sample
 * would play, kept on its instrument while it is in the sequencer.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

public class SampleEvent {
    public final BaseInstrument instrument;
    public AudioBuffer sample;
    public int sampleRate;
    public int start;
    public int end;
    public float rate = 1;
    public boolean loopeable;
    public int loopStart;
    public int loopEnd;
    public boolean enabled = true;
    public boolean inSequencer;
    public boolean playing;

    public SampleEvent(BaseInstrument instrument) {
        this.instrument = instrument;
    }

    /** The event lasts as long as its sample until setEventEnd says otherwise. */
    public void setSample(AudioBuffer sample, int sampleRate) {
        this.sample = sample;
        this.sampleRate = sampleRate;
        end = start + (sample == null ? 0 : sample.frames);
    }

    public void setEventStart(int start) {
        end += start - this.start;
        this.start = start;
    }

    /** The same start, as the metronome sets it. */
    public void setSampleStart(int start) {
        setEventStart(start);
    }

    public void setEventEnd(int end) {
        this.end = end;
    }

    public void setLoopeable(boolean loopeable, int crossfade) {
        this.loopeable = loopeable;
    }

    public void setLoopStartOffset(int offset) {
        loopStart = offset;
    }

    public void setLoopEndOffset(int offset) {
        loopEnd = offset;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (inSequencer) log(enabled ? "enabled" : "disabled");
    }

    public void addToSequencer() {
        inSequencer = true;
        instrument.events.add(this);
        log("added, start " + start + ", end " + end + ", sample " + (sample == null ? "none" : "\"" + sample.id + "\"")
                + ", rate " + rate + (loopeable ? ", loop " + loopStart + " to " + loopEnd : "") + (enabled ? ", enabled" : ", disabled"));
    }

    public void play() {
        playing = true;
        log("playing");
    }

    public void stop() {
        playing = false;
        log("stopped");
    }

    public void delete() {
        if (inSequencer) log("deleted");
        inSequencer = false;
        playing = false;
        instrument.events.remove(this);
    }

    private void log(String what) {
        Log.d("SampleEvent", "instrument " + instrument.id + " event at " + start + " " + what);
    }
}
