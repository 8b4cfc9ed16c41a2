/*
 * Plays one sound font live. loadSoundFont rebuilds a single instrument with an event for each
 * MIDI note from 0 to 127 that the font supplies, and noteOn and noteOff play or stop those
 * events. Events are keyed by the track position and the note, so calls must pass the position
 * used when loading; any other position is ignored. Effects for the previous live instrument are
 * cleared before it is replaced.
 */
package com.ixvato.tize.utils;

import com.ixvato.tize.SamplesUtility.TZSampleEvent;
import com.ixvato.tize.SamplesUtility.TZSampleManager;
import com.ixvato.tize.models.Track;

import java.util.HashMap;

import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

public class LiveInstrumentUtils {
    private static LiveInstrumentUtils sInstance;
    private SampledInstrument liveInstrument = new SampledInstrument();
    private HashMap<String, SampleEvent> allEvents = new HashMap<>();

    private LiveInstrumentUtils() {}

    public static LiveInstrumentUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LiveInstrumentUtils();
        }
        return sInstance;
    }

    /**
     * Any exception during loading is caught and ignored, and the method returns with whatever
     * events were stored up to that point.
     */
    public void loadSoundFont(String fontName, Track track, int position) {
        try {
            EffectUtils.getInstance().clearLiveInstrumentEffects();
            EffectUtils.getInstance().setLiveIndex(position);
            // The old instrument and its events are deleted before new ones are made, so the
            // previous font's events do not linger.
            liveInstrument.delete();
            liveInstrument = new SampledInstrument();

            for (SampleEvent sampleEvent: allEvents.values()) {
                sampleEvent.delete();
            }

            allEvents.clear();
            int trackType = track.getTrackType();

            // The note map and buffers must be in place before getEvent is asked for each note.
            TZSampleManager.buildNoteToSampleMap(fontName, trackType);
            TZSampleManager.loadSoundFontBuffers(fontName, trackType);

            for (int note = 0; note <= 127; note++) {
                TZSampleEvent sampleEvent = TZSampleManager.getEvent(liveInstrument, fontName, note, trackType);
                if (sampleEvent == null) {
                    continue;
                }
                SampleEvent event = sampleEvent.getSampleEvent();
                if (event == null) {
                    continue;
                }
                allEvents.put(position + " " + note, event);
            }

            EffectUtils.getInstance().addEffectsToInstrument(liveInstrument, track, EffectUtils.LIVE_KEY);
        } catch (Exception ignored) {}
    }

    public SampledInstrument getLiveInstrument() {
        return liveInstrument;
    }

    public void noteOn(int position, int note) {
        if (!allEvents.containsKey(position + " " + note)) {
            return;
        }
        allEvents.get(position + " " + note).play();
    }

    public void noteOff(int position, int note) {
        if (!allEvents.containsKey(position + " " + note)) {
            return;
        }
        allEvents.get(position + " " + note).stop();
    }
}
