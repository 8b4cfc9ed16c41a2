/*
 * Keeps one sampled instrument per project track, schedules the notes of each pattern repetition
 * as sequencer events on it, and runs a separate click track for the metronome. Tracks and note
 * data are read from the ProjectUtils singleton. buildInstruments creates the instruments, then
 * buildInstrumentsWithEvents walks each track's comma-separated pattern triggers and turns each
 * NoteData into an event timed in buffer samples. Scheduled events are stored in sequencedEvents
 * under string keys so that later mute, remove and update calls can find them again. Volume, pan,
 * mute and solo act on each instrument's audio channel by track index, so instruments must stay in
 * the same order as the tracks.
 */
package com.ixvato.tize.utils;

import com.ixvato.tize.SamplesUtility.TZSampleEvent;
import com.ixvato.tize.SamplesUtility.TZSampleManager;
import com.ixvato.tize.listeners.LoadingEventsListener;
import com.ixvato.tize.models.MidiNote;
import com.ixvato.tize.models.Track;
import com.ixvato.tize.musictheory.Quantize;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import nl.igorski.lib.audio.MWEngine;
import nl.igorski.lib.audio.mwengine.BaseInstrument;
import nl.igorski.lib.audio.mwengine.BufferUtility;
import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampleManager;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

public class InstrumentUtils {
    /**
     * Set by buildInstrumentsWithMetronome and read by updateMetronome to decide whether beat
     * clicks sound.
     */
    public boolean isRecording;
    private static InstrumentUtils sInstance;
    /**
     * Indexed by track number: the instrument at position i plays track i, and addNewInstrument
     * appends, so the order follows the track list.
     */
    private Vector<SampledInstrument> instruments = new Vector<>();
    /**
     * Events currently on the sequencer, keyed "track note seconds" for instrument and sampler
     * notes or "track seconds" for audio clips. A second event with the same key replaces the
     * first in the map.
     */
    private HashMap<String, SampleEvent> sequencedEvents = new HashMap<>();
    /**
     * Click events in beat order. The first four are enabled whenever recording, and the rest only
     * when the project metronome is on.
     */
    private Vector<SampleEvent> metronomeEvents = new Vector<>();
    private SampledInstrument metronomeInstrument = new SampledInstrument();
    private InstrumentUtils() {}

    /**
     * Running count of events added during one buildInstrumentsWithEvents call, reported to the
     * loading listener.
     */
    private int numOfEvents;

    public static InstrumentUtils getInstance() {
        if (sInstance == null) {
            sInstance = new InstrumentUtils();
        }
        return sInstance;
    }

    public Vector<SampledInstrument> getInstruments() {
        return instruments;
    }

    /**
     * Appends one instrument per track. Calling it again without clear adds a second set after the
     * existing instruments.
     */
    public void buildInstruments() {
        for (Track track: ProjectUtils.getInstance().getProject().getTracks()) {
            addNewInstrument(track);
        }
    }

    public void addNewInstrument(Track track) {
        SampledInstrument instrument = new SampledInstrument();
        instrument.getAudioChannel().setVolume((float) track.getVolume());
        // The string index is taken before the add, so it is the new instrument's position and
        // therefore its track number.
        EffectUtils.getInstance().addEffectsToInstrument(instrument, track, instruments.size() + "");
        instruments.add(instrument);
    }

    /**
     * Deletes all previously scheduled track events before rebuilding. When the note data has not
     * been built yet, it returns early and keeps the old events.
     */
    public void buildInstrumentsWithEvents(LoadingEventsListener loadingEventsListener) {
        if (ProjectUtils.getInstance().getNoteDataList() == null) {
            return;
        }
        numOfEvents = 0;
        // Each engine event is deleted before the map drops its reference to it.
        for (SampleEvent event: sequencedEvents.values()) {
            event.delete();
        }
        sequencedEvents.clear();

        for (int i = 0; i < ProjectUtils.getInstance().getProject().getTracks().size(); i++) {
            addEventsToSequencer(i, loadingEventsListener);
        }
    }

    /**
     * For each comma-separated trigger entry, schedules one audio clip, every sampler note, or
     * every instrument note within the pattern length, depending on the track type. A trigger of
     * "NO" marks that repetition as muted. The listener gets the running count against the total
     * from getNumberOfEvents; for example, with 10 notes planned, the fifth event added reports 5
     * of 10.
     */
    private void addEventsToSequencer(int trackNumber, LoadingEventsListener loadingEventsListener) {
        int numOfActualEvents = getNumberOfEvents();
        Track track = ProjectUtils.getInstance().getProject().getTracks().get(trackNumber);
        String[] trackTriggers = track.getPatternTriggers().split(",");

        for (int i = 0; i < trackTriggers.length; i++) {
            if (track.getTrackType() == ProjectUtils.AudioTrack) {
                NoteData noteData = ProjectUtils.getInstance().getAudioTrackNote(track, i, trackTriggers[i].equals("NO"));
                addAudioEventToSequencer(trackNumber, noteData.soundFont, noteData.secondsPosition, noteData.durationInSeconds, noteData.isMute);
                numOfEvents++;
                if (loadingEventsListener != null) {
                    loadingEventsListener.onEventLoaded(numOfEvents, numOfActualEvents);
                }
            } else if (track.getTrackType() == ProjectUtils.SamplerTrack) {
                for (MidiNote midiNote: track.getPattern().getMidiNotes()) {
                    NoteData noteData = ProjectUtils.getInstance().getSamplerTrackNote(track, midiNote, i, trackTriggers[i].equals("NO"));
                    if (noteData == null) {
                        continue;
                    }
                    addSamplerEventToSequencer(trackNumber, noteData.soundFont, noteData.note, noteData.secondsPosition, noteData.durationInSeconds, noteData.isMute);
                    numOfEvents++;
                    if (loadingEventsListener != null) {
                        loadingEventsListener.onEventLoaded(numOfEvents, numOfActualEvents);
                    }}
            } else {
                // Instrument tracks without a sound bank get no events.
                if (track.getSoundBank() != null) {
                    for (MidiNote midiNote: track.getPattern().getMidiNotes()) {
                        // Notes starting at or past the pattern length are skipped; a note at beat
                        // 4 of a 4-beat pattern falls outside.
                        if (midiNote.getNoteTime() < track.getPattern().getLengthInBeats()) {
                            NoteData noteData = ProjectUtils.getInstance().getInstrumentTrackNote(track, midiNote, i, trackTriggers[i].equals("NO"));
                            addEventToSequencer(trackNumber, noteData.soundFont, noteData.note, noteData.secondsPosition, noteData.durationInSeconds, noteData.isMute, noteData.trackType);
                            numOfEvents++;
                            if (loadingEventsListener != null) {
                                loadingEventsListener.onEventLoaded(numOfEvents, numOfActualEvents);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the note lists in each track's map, reading keys 0, 1, 2 and so on until the first
     * missing key, so a gap ends the count for that track.
     */
    private int getNumberOfEvents() {
        int eventsNumber = 0;
        for (int j = 0; j < ProjectUtils.getInstance().getNoteDataList().size(); j++) {
            HashMap<Integer, List<NoteData>> trackMap = ProjectUtils.getInstance().getNoteDataList().get(j);
            for (int i = 0; trackMap.containsKey(i); i++) {
                eventsNumber += trackMap.get(i).size();
            }
        }
        return eventsNumber;
    }

    /**
     * Schedules, for each trigger index, only the last entry of that index's note list, so the
     * note to add must sit at the end of every list. A missing or empty list throws.
     */
    public void addEventToSequencer(int trackNumber) {
        HashMap<Integer, List<NoteData>> barsMap = ProjectUtils.getInstance().getNoteDataList().get(trackNumber);
        Track track = ProjectUtils.getInstance().getProject().getTracks().get(trackNumber);
        String[] trackTriggers = track.getPatternTriggers().split(",");
        for (int i = 0; i < trackTriggers.length; i++) {
            int listLength = barsMap.get(i).size();
            NoteData noteData = barsMap.get(i).get(listLength - 1);
            addEventToSequencer(trackNumber, noteData.soundFont, noteData.note, noteData.secondsPosition, noteData.durationInSeconds, noteData.isMute, noteData.trackType);
        }
    }

    /**
     * Finds the matching note in each trigger's list by pitch and beat time, rebuilds its key from
     * the start second, and deletes that event. It returns at the first missing list or at the
     * first match with no scheduled event, which leaves later repetitions untouched. The break
     * stops after the first match in a list.
     */
    public void removeEventFromSequencer(int trackNumber, MidiNote midiNote) {
        HashMap<Integer, List<NoteData>> barsMap = ProjectUtils.getInstance().getNoteDataList().get(trackNumber);
        Track track = ProjectUtils.getInstance().getProject().getTracks().get(trackNumber);
        String[] trackTriggers = track.getPatternTriggers().split(",");
        for (int i = 0; i < trackTriggers.length; i++) {
            List<NoteData> noteDataList = barsMap.get(i);
            if (noteDataList == null) {
                return;
            }
            for (NoteData noteData: noteDataList) {
                if (noteData.note == midiNote.getNote() && noteData.noteTime == midiNote.getNoteTime()) {
                    // Same key format as the instrument and sampler adders. Audio clips are stored
                    // without the note, so they are not matched here.
                    String eventKey = trackNumber + " " + noteData.note + " " + noteData.secondsPosition;
                    if (sequencedEvents.containsKey(eventKey)) {
                        sequencedEvents.get(eventKey).delete();
                        sequencedEvents.remove(eventKey);
                    } else {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The order matters. Old notes are removed while the old track is still in place; then the
     * track is replaced, the note map is rebuilt from it, the instrument's remaining events are
     * cleared, and the new notes are scheduled. A null listener means no progress is reported.
     */
    public void updateTrack(Track track, int trackNumber) {
        // An out-of-range index is ignored instead of appending a track.
        if (trackNumber >= ProjectUtils.getInstance().getProject().getTracks().size())
            return;
        for (MidiNote midiNote: ProjectUtils.getInstance().getProject().getTracks().get(trackNumber).getPattern().getMidiNotes()) {
            removeEventFromSequencer(trackNumber, midiNote);
        }

        ProjectUtils.getInstance().getProject().getTracks().set(trackNumber, track);
        ProjectUtils.getInstance().buildPatternMap();
        instruments.get(trackNumber).clearEvents();
        addEventsToSequencer(trackNumber, null);
    }

    /**
     * Creates the click events on first use. At least four must exist, because the first four are
     * indexed directly and toggled by the recording state alone.
     */
    public void buildInstrumentsWithMetronome(boolean isRecording) {
        this.isRecording = isRecording;
        if (metronomeEvents.isEmpty()) {
            addMetronome();
        }
        for (int i = 0; i < 4; i++) {
            SampleEvent metronomeEvent = metronomeEvents.get(i);
            metronomeEvent.setEnabled(isRecording);
        }
        updateMetronome();
    }

    /**
     * Clicks from the fifth onward sound only while recording and only when the project metronome
     * value is 1.
     */
    public void updateMetronome() {
        for (int i = 4; i < metronomeEvents.size(); i++) {
            SampleEvent metronomeEvent = metronomeEvents.get(i);
            metronomeEvent.setEnabled(isRecording && ProjectUtils.getInstance().getProject().getMetronome() == 1);
        }
    }

    /**
     * Applies the first soloed track found, then sets volume, mute and pan for every track. Mute
     * works through volume while solo works through the channel mute flag, so the two settings do
     * not overwrite each other.
     */
    public void buildInstrumentMetadata() {
        for (int i = 0; i < ProjectUtils.getInstance().getProject().getTracks().size(); i++) {
            Track track = ProjectUtils.getInstance().getProject().getTracks().get(i);
            if (track.getSolo() == 1) {
                soloTrack(i, true);
                break;
            }
        }
        for (int i = 0; i < ProjectUtils.getInstance().getProject().getTracks().size(); i++) {
            Track track = ProjectUtils.getInstance().getProject().getTracks().get(i);
            updateTrackVolume(i, (float) track.getVolume());
            muteTrack(i, track.getMute() == 1);
            updateTrackSpeakerBalance(i, (float) track.getPan());
        }
    }

    /**
     * The keys must match the formats used when the events were added; audio tracks leave out the
     * note. A key with no event, such as a note whose sample is missing, is skipped.
     */
    public void muteOrUnmutePattern(List<NoteData> noteDataList, int trackNumber, boolean mute) {
        Track track = ProjectUtils.getInstance().getProject().getTracks().get(trackNumber);

        for (NoteData noteData: noteDataList) {
            String eventKey;
            if (track.getTrackType() == ProjectUtils.AudioTrack) {
                eventKey = trackNumber + " " + noteData.secondsPosition;
            } else {
                eventKey = trackNumber + " " + noteData.note + " " + noteData.secondsPosition;
            }
            SampleEvent sampleEvent = sequencedEvents.get(eventKey);
            if (sampleEvent == null) {
                continue;
            }
            sampleEvent.setEnabled(!mute);
        }
    }

    /**
     * Start and end are converted from seconds to buffer positions at the engine sample rate. The
     * end adds a tail of the sample's release times 0.1 seconds, so a 1 second note with release 5
     * ends 1.5 seconds after its start.
     */
    private void addEventToSequencer(int trackNumber, String pathToSample, int note, float secondsPosition, float noteLengthInSeconds, boolean isTrackMuted, int trackType) {
        TZSampleEvent sampleEvent = TZSampleManager.getEvent(instruments.get(trackNumber), pathToSample, note, trackType);
        // With no event, nothing is scheduled and no key is stored.
        if (sampleEvent == null) {
            return;
        }

        String eventKey = trackNumber + " " + note + " " + secondsPosition;

        SampleEvent event = sampleEvent.getSampleEvent();
        event.setEventStart(BufferUtility.secondsToBuffer(secondsPosition, MWEngine.SAMPLE_RATE));
        event.setEventEnd(BufferUtility.secondsToBuffer(secondsPosition + ((float) (sampleEvent.getSample().release * 0.1f) + noteLengthInSeconds), MWEngine.SAMPLE_RATE));
        event.addToSequencer();
        event.setEnabled(!isTrackMuted);
        sequencedEvents.put(eventKey, sampleEvent.getSampleEvent());
    }

    /**
     * Sampler events are looked up by id alone and end exactly at the note length, with no release
     * tail.
     */
    private void addSamplerEventToSequencer(int trackNumber, String id, int note, float secondsPosition, float noteLengthInSeconds, boolean isTrackMuted) {
        SampleEvent samplerEvent = TZSampleManager.getSamplerEvent(instruments.get(trackNumber), id);
        if (samplerEvent == null) {
            return;
        }

        String eventKey = trackNumber + " " + note + " " + secondsPosition;

        samplerEvent.setEventStart(BufferUtility.secondsToBuffer(secondsPosition, MWEngine.SAMPLE_RATE));
        samplerEvent.setEventEnd(BufferUtility.secondsToBuffer(secondsPosition + noteLengthInSeconds, MWEngine.SAMPLE_RATE));
        samplerEvent.addToSequencer();
        samplerEvent.setEnabled(!isTrackMuted);
        sequencedEvents.put(eventKey, samplerEvent);
    }

    /**
     * Audio clips are keyed without a note, and one clip is added per trigger.
     */
    private void addAudioEventToSequencer(int trackNumber, String pathToSample, float secondsPosition, float noteLengthInSeconds, boolean isTrackMuted) {
        SampleEvent audioEvent = TZSampleManager.getAudioEvent(instruments.get(trackNumber), pathToSample);
        if (audioEvent == null) {
            return;
        }

        String eventKey = trackNumber + " " + secondsPosition;

        audioEvent.setEventStart(BufferUtility.secondsToBuffer(secondsPosition, MWEngine.SAMPLE_RATE));
        audioEvent.setEventEnd(BufferUtility.secondsToBuffer(secondsPosition + noteLengthInSeconds, MWEngine.SAMPLE_RATE));
        audioEvent.addToSequencer();
        audioEvent.setEnabled(!isTrackMuted);
        sequencedEvents.put(eventKey, audioEvent);
    }

    /**
     * Loads the two click samples once, using whether Click1 is already registered as the check,
     * then builds one click per beat. Beats 0, 4, 8 and so on use Click1 and the rest use Click2,
     * and every click starts disabled. A song length of 0 beats falls back to 999 clicks.
     */
    public void addMetronome() {
        if (SampleManager.getSample("Click1") == null) {
            TZSampleManager.loadWAVAsset("Click1.wav", "Click1");
            TZSampleManager.loadWAVAsset("Click2.wav", "Click2");
        }
        metronomeInstrument = new SampledInstrument();
        int numberOfBeats = ProjectUtils.getInstance().getProject().getActualSongLengthInBeats() == 0 ? 999 : ProjectUtils.getInstance().getProject().getActualSongLengthInBeats();
        for (int i = 0; i < numberOfBeats; i++) {
            SampleEvent event = new SampleEvent(metronomeInstrument);
            if (i % 4 == 0) {
                event.setSample(SampleManager.getSample("Click1"), MWEngine.SAMPLE_RATE);
            } else {
                event.setSample(SampleManager.getSample("Click2"), MWEngine.SAMPLE_RATE);
            }
            // Each click's position comes from the beat's time at the project tempo, converted to
            // buffer samples.
            event.setSampleStart(BufferUtility.secondsToBuffer(Quantize.getSecondsFromBeat(i, ProjectUtils.getInstance().getProject().getTempo()), MWEngine.SAMPLE_RATE));
            event.addToSequencer();
            event.setEnabled(false);
            metronomeEvents.add(event);
        }
    }

    /**
     * Enabling mutes every channel and then unmutes only the given track. Disabling unmutes all
     * channels, including any muted through the channel flag elsewhere.
     */
    public void soloTrack(int trackPosition, boolean enable) {
        if (enable) {
            for (BaseInstrument instrument : this.instruments) {
                instrument.getAudioChannel().setMuted(true);
            }
        } else {
            for (BaseInstrument instrument : instruments) {
                instrument.getAudioChannel().setMuted(false);
            }
        }
        if (enable) {
            instruments.get(trackPosition).getAudioChannel().setMuted(false);
        }
    }

    /**
     * Mutes through volume, so unmuting sets the volume back to the track's own volume.
     */
    public void muteTrack(int trackNumber, boolean enable) {
        // For example, unmuting a track whose stored volume is 0.8 sets its channel volume back to
        // 0.8.
        this.updateTrackVolume(trackNumber, enable ? 0 : (float) ProjectUtils.getInstance().getProject().getTracks().get(trackNumber).getVolume());
    }

    /**
     * Uses channel mute flags, so per-track mutes made through volume stay in place.
     */
    public void muteAllTracks() {
        for (BaseInstrument instrument : this.instruments) {
            instrument.getAudioChannel().setMuted(true);
        }
    }

    /**
     * Unmutes all channels, then reapplies the first soloed track so that solo survives a
     * muteAllTracks call.
     */
    public void restoreMutedTracks() {
        for (BaseInstrument instrument : this.instruments) {
            instrument.getAudioChannel().setMuted(false);
        }
        for (int i = 0; i < ProjectUtils.getInstance().getProject().getTracks().size(); i++) {
            Track currentTrack = ProjectUtils.getInstance().getProject().getTracks().get(i);
            if (currentTrack.getSolo() == 1) {
                soloTrack(i, true);
                break;
            }
        }
    }

    public void updateTrackVolume(int trackNumber, float val) {
        instruments.get(trackNumber).getAudioChannel().setVolume(val);
    }

    public void updateTrackSpeakerBalance(int trackNumber, float pan) {
        instruments.get(trackNumber).getAudioChannel().setPan(pan);
    }

    /**
     * Effects are cleared first, then events are deleted before the instruments that own them. The
     * lists are emptied so a later build starts from nothing.
     */
    public void clear() {
        EffectUtils.getInstance().clear();
        for (SampleEvent sampleEvent: sequencedEvents.values()) {
            sampleEvent.delete();
        }
        for (SampleEvent sampleEvent: metronomeEvents) {
            sampleEvent.delete();
        }
        sequencedEvents.clear();
        metronomeEvents.clear();
        for (SampledInstrument instrument: instruments) {
            instrument.delete();
        }
        metronomeInstrument.delete();
        instruments.clear();
    }
}
