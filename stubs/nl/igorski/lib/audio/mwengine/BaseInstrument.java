/*
 * Stand-in for MWEngine's instruments (the engine is not served here): a channel and the events
 * in the sequencer for it.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseInstrument {
    private static int count;

    public final int id = ++count;
    public final List<SampleEvent> events = new CopyOnWriteArrayList<>();
    public boolean deleted;
    private final AudioChannel audioChannel = new AudioChannel("instrument " + id);

    public AudioChannel getAudioChannel() {
        return audioChannel;
    }

    public void clearEvents() {
        for (SampleEvent event : events) event.inSequencer = false;
        events.clear();
        Log.d("BaseInstrument", "instrument " + id + " events cleared");
    }

    public void delete() {
        clearEvents();
        deleted = true;
    }
}
