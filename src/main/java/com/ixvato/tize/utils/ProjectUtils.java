/*
 * Turns a Project's tracks into per-bar lists of timed NoteData and keeps those lists in step with
 * later edits. setMetadata stores the project and makes sure each track has a sound bank, so
 * loadTrackSoundFonts and buildPatternMap must run after it, since both read the project and its
 * banks. buildPatternMap rebuilds noteDataList from each track's comma-separated pattern triggers.
 * The mute, add and remove methods then change that shared structure and the project's patterns in
 * place, addressed by track index and bar.
 */
package com.ixvato.tize.utils;

import com.ixvato.tize.SamplesUtility.TZSampleManager;
import com.ixvato.tize.SamplesUtility.TZSound;
import com.ixvato.tize.models.MidiNote;
import com.ixvato.tize.models.Pattern;
import com.ixvato.tize.models.Project;
import com.ixvato.tize.models.SoundBank;
import com.ixvato.tize.models.Track;
import com.ixvato.tize.musictheory.Quantize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProjectUtils {
    /**
     * Created lazily on the first getInstance call; every later call returns this same instance,
     * so the project and note lists are shared by all callers.
     */
    private static ProjectUtils sInstance;
    private Project project;

    /**
     * Outer index is the track's position in project.getTracks(), inner key is the bar index taken
     * from the triggers, and the value is the notes to play in that bar.
     */
    private ArrayList<HashMap<Integer, List<NoteData>>> noteDataList = new ArrayList<HashMap<Integer, List<NoteData>>>();

    /**
     * Codes compared with Track.getTrackType(). ExistingTrack has no branch of its own and is
     * handled like instrument and percussion tracks in createNoteDataList.
     */
    public static final int AudioTrack = 0;
    public static final int InstrumentTrack = 1;
    public static final int PercussionTrack = 2;
    public static final int ExistingTrack = 3;
    public static final int SamplerTrack = 4;

    private ProjectUtils() {

    }

    public static ProjectUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ProjectUtils();
        }
        return sInstance;
    }

    /**
     * A track that has no sound bank gets an empty one. Its name is set to the default only for
     * instrument and percussion tracks, so other types end up with a bank whose name is null.
     */
    public void setMetadata(Project metadata) {
        this.project = metadata;

        for (int i = 0; i < metadata.getTracks().size(); i++) {
            if (metadata.getTracks().get(i).getSoundBank() == null) {
                SoundBank soundBank = new SoundBank();
                if (metadata.getTracks().get(i).getTrackType() == InstrumentTrack) {
                    soundBank.setName(TZSampleManager.DEFAULT_INSTRUMENT);
                }else if (metadata.getTracks().get(i).getTrackType() == PercussionTrack) {
                    soundBank.setName(TZSampleManager.DEFAULT_DRUM);
                }
                metadata.getTracks().get(i).setSoundBank(soundBank);
            }
        }
    }

    public Project getProject() {
        return project;
    }

    public ArrayList<HashMap<Integer, List<NoteData>>> getNoteDataList() {
        return noteDataList;
    }

    /**
     * Needs setMetadata first, because a track with no sound bank would fail on
     * getSoundBank().getName(). A null bank name is passed on as an empty string.
     */
    public void loadTrackSoundFonts() {// builds the note-to-sample map for instrument and percussion tracks
        for (Track track : project.getTracks()) {
            String soundbankName = "";
            if(track.getSoundBank().getName() != null) {
                soundbankName = track.getSoundBank().getName();
            }

            if (track.getTrackType() == InstrumentTrack || track.getTrackType() == PercussionTrack) {
                TZSampleManager.buildNoteToSampleMap(soundbankName, track.getTrackType());
            }
        }
    }

    /**
     * Clears and refills the list with one map per track, including tracks without a bank, so list
     * indices keep matching track indices. A bank name that TZSound does not report as stored is
     * swapped for the default before any notes are built.
     */
    public void buildPatternMap(){
        noteDataList.clear();
        for (Track track : project.getTracks()) {
            if (track.getSoundBank() != null) {
                String soundbankName = track.getSoundBank().getName();
                int trackType = track.getTrackType();
                boolean isSoundStored = TZSound.isSoundStored(soundbankName);
                if(!isSoundStored){
                    if (trackType == InstrumentTrack) {
                        track.getSoundBank().setName(TZSampleManager.DEFAULT_INSTRUMENT);
                    }else if (trackType == PercussionTrack) {
                        track.getSoundBank().setName(TZSampleManager.DEFAULT_DRUM);
                    }
                }
            }
            noteDataList.add(getPatternData(track));
        }
    }

    private HashMap<Integer, List<NoteData>> getPatternData(Track track) {

        HashMap<Integer, List<NoteData>> patternTriggerList = new HashMap<>();

        // Each comma-separated entry is one bar, and an entry equal to "NO" builds that bar muted.
        // For example, "YES,NO,YES" gives bars 0 to 2, with bar 1 muted. An empty trigger string
        // still yields one unmuted bar.
        String[] triggers = track.getPatternTriggers().split(",");
        for (int i = 0; i < triggers.length; i++) {
            List<NoteData> noteDataList = createNoteDataList(i, track,triggers[i].equals("NO"));
            patternTriggerList.put(i, noteDataList);
        }
        return patternTriggerList;
    }

    private List<NoteData> createNoteDataList(int bar, Track track, boolean mute) {
        List<NoteData> noteDataList = new ArrayList<>();

        // Audio tracks get one note per bar for the whole file. Sampler notes without a mapped
        // sample are dropped. Other types keep only notes that start before the pattern length,
        // and they get an empty list when the track has no bank.
        if (track.getTrackType() == AudioTrack) {
            NoteData noteData = getAudioTrackNote(track, bar, mute);
            noteDataList.add(noteData);

        } else if (track.getTrackType() == SamplerTrack) {
            Pattern pattern = track.getPattern();
            for (MidiNote midiNote : pattern.getMidiNotes()) {
                NoteData data = getSamplerTrackNote(track, midiNote, bar, mute);
                if (data == null) {
                    continue;
                }
                noteDataList.add(data);
            }
        } else {
            if (track.getSoundBank() != null) {
                Pattern pattern = track.getPattern();
                for (MidiNote midiNote : pattern.getMidiNotes()) {
                    if(midiNote.getNoteTime() < pattern.getLengthInBeats()){
                        NoteData noteData = getInstrumentTrackNote(track, midiNote, bar, mute);
                        noteDataList.add(noteData);
                    }
                }
            }
        }
        return noteDataList;
    }

    public NoteData getAudioTrackNote(Track track, int bar, boolean mute) {
        // Bar start is whole pattern lengths plus a four-beat lead-in. At 120 bpm the lead-in adds
        // 2 s.
        float barStartSeconds = bar * Quantize.getSecondsFromBeat(track.getPattern().getLengthInBeats(), project.getTempo()) + getDurationInSeconds(4, project.getTempo());
        return new NoteData(0, 0, track.getAudioFileName(), barStartSeconds, track.getAudioFileLength(), mute, track.getTrackType());
    }

    public NoteData getSamplerTrackNote(Track track, MidiNote midiNote, int bar, boolean mute) {
        // Returns null when the note has no sample in samplersMap, and createNoteDataList skips
        // those.
        if (!track.getSamplersMap().containsKey(midiNote.getNote())) {
            return null;
        }
        String samplerSample = track.getSamplersMap().get(midiNote.getNote());

        // The + 4 adds the same four-beat lead-in as audio tracks, so all track types line up in
        // time.
        float noteToSeconds = getSecondsPosition(midiNote.getNoteTime() + 4, project.getTempo(), bar, track.getPattern());
        float noteDurationInSeconds = getDurationInSeconds(midiNote.getDuration(), project.getTempo());
        return new NoteData(midiNote.getNote(), midiNote.getNoteTime(), samplerSample, noteToSeconds, noteDurationInSeconds, mute, track.getTrackType());
    }

    public NoteData getInstrumentTrackNote(Track track, MidiNote midiNote, int bar, boolean mute) {
        float notePositionInSeconds = getSecondsPosition(midiNote.getNoteTime() + 4, project.getTempo(), bar, track.getPattern());
        float noteDurationInSeconds = getDurationInSeconds(midiNote.getDuration(), project.getTempo());
        return new NoteData(midiNote.getNote(), midiNote.getNoteTime(), track.getSoundBank().getName(), notePositionInSeconds, noteDurationInSeconds, mute, track.getTrackType());
    }

    private float getSecondsPosition(float position, float bpm, float bar, Pattern pattern) {
        float barOffset = pattern.getLengthInBeats() * bar;
        // Beats to seconds, with the bar shifted by whole pattern lengths. A 4-beat pattern, bar
        // 2, position 1 at 120 bpm gives (1 + 8) * 0.5 = 4.5 s. Float division, so a zero bpm
        // yields Infinity rather than an exception.
        return (position + barOffset) * (60 / bpm);
    }

    public List<NoteData> muteOrUnmutePattern(int trackIndex, int bar, boolean mute) {
        // bar must be a key built from the triggers, from 0 to the bar count minus one. Any other
        // value gets null from the map and fails in the loop.
        HashMap<Integer, List<NoteData>> barsMap = noteDataList.get(trackIndex);
        List<NoteData> noteDataList = barsMap.get(bar);

        for(NoteData noteData: noteDataList){
            noteData.isMute = mute;
        }
        barsMap.put(bar, noteDataList);
        // Inserting at trackIndex and then removing trackIndex + 1 swaps the entry in place, so the
        // list size and the other indices stay the same. The flags are set on the NoteData objects
        // themselves, so the returned list is the stored one.
        this.noteDataList.add(trackIndex,barsMap);
        this.noteDataList.remove(trackIndex + 1);
        return noteDataList;
    }

    public void addNoteToPattern(int trackIndex, MidiNote midiNote) {
        Track track = project.getTracks().get(trackIndex);
        // Appends to the project pattern first and then adds one NoteData, built unmuted, to each
        // bar, so bars that were muted get an audible copy of the new note.
        project.getTracks().get(trackIndex).getPattern().getMidiNotes().add(midiNote);

        // The triggers give the number of bars. There is one NoteData per bar, and trackIndex
        // must follow the order used by buildPatternMap.
        int size = track.getPatternTriggers().split(",").length;
        for (int i = 0; i < size; i++) {
            NoteData noteData = getInstrumentTrackNote(track, midiNote, i, false);
            noteDataList.get(trackIndex).get(i).add(noteData);
        }
    }

    public void removeNoteFromPattern(int trackIndex, MidiNote midiNote) {
        String[] patterns = project.getTracks().get(trackIndex).getPatternTriggers().split(",");
        for (int i = 0; i < patterns.length; i++) {
            // Matches by pitch and start time and removes only the first match in each bar. The
            // loop breaks right after removing, because going on with a for-each over a list it
            // has just changed would make its iterator fail.
            for (NoteData noteData : noteDataList.get(trackIndex).get(i)) {
                if (noteData.note == midiNote.getNote() && noteData.noteTime == midiNote.getNoteTime()) {
                    noteDataList.get(trackIndex).get(i).remove(noteData);
                    break;
                }
            }
        }
        // The note is also removed from the project pattern, again only the first match, so a
        // later buildPatternMap does not bring it back.
        Iterator<MidiNote> iterator = project.getTracks().get(trackIndex).getPattern().getMidiNotes().iterator();
        while (iterator.hasNext()) {
            MidiNote patternNote = iterator.next();
            if (patternNote.getNote() == midiNote.getNote() && patternNote.getNoteTime() == midiNote.getNoteTime()) {
                project.getTracks().get(trackIndex).getPattern().getMidiNotes().remove(patternNote);
                break;
            }
        }
    }

    private float getDurationInSeconds(float length, float bpm) {
        // One beat lasts 60 / bpm seconds. For example, 2 beats at 90 bpm gives about 1.33 s.
        return length * (60 / bpm);
    }
}
