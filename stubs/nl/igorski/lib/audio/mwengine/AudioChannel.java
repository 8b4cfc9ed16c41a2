/*
 * Stand-in for MWEngine's audio channels (the engine is not served here): volume, pan, mute and
 * the effects chain of one instrument, or of the device input.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

public class AudioChannel {
    public final String name;
    public float volume = 1;
    public float pan;
    public boolean muted;
    private final ProcessingChain processingChain;

    public AudioChannel() {
        this("input");
    }

    AudioChannel(String name) {
        this.name = name;
        processingChain = new ProcessingChain(name);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        Log.d("AudioChannel", name + " volume " + volume);
    }

    public void setPan(float pan) {
        this.pan = pan;
        Log.d("AudioChannel", name + " pan " + pan);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        Log.d("AudioChannel", name + (muted ? " muted" : " unmuted"));
    }

    /** Would drop the channel's buffered sound; there is none to drop. */
    public void reset() {
    }

    public ProcessingChain getProcessingChain() {
        return processingChain;
    }
}
