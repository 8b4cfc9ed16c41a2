/*
 * Holds one track's settings as plain fields with unchecked getters and setters: volume, pan, mute
 * and solo flags, pad and audio-file fields, effect list, pattern and sound bank. EffectUtils
 * reads the effect list and turns each enabled entry into an audio processor. getSamplersMap turns
 * the comma-separated samples string into a map from note number to file name. A track can point
 * back to its Project, whose tracks list may contain it, so the objects can form a cycle.
 */
package com.ixvato.tize.models;

import com.ixvato.tize.utils.NoteUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Track {
    private float audioFileLength;
    private String audioFileName;
    private int loopAudio;
    private int mute;
    private String name;
    private int padChordSet;
    private int padInputType;
    private int padOctave;
    private int padType;
    private double pan;
    private String patternTriggers;
    private double recordedTempo;
    private int solo;
    private int trackNumber;
    private int trackType;
    private double volume;
    /**
     * Comma-separated entries, each starting with a note name and octave digits before any "-",
     * for example "C4-soft"; getSamplersMap parses this string.
     */
    private String samples;
    /**
     * Starts as the runtime class name, even for a subclass, and setClassName can overwrite it.
     */
    private String className = getClass().getName();
    /**
     * The order here is the order in which EffectUtils adds processors to an instrument's chain; a
     * null list means no effects are added.
     */
    private ArrayList<Effect> effects;
    private Pattern pattern;
    /**
     * Back-reference; the Project may also list this Track in its tracks.
     */
    private Project project;
    private SoundBank soundBank;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public float getAudioFileLength() {
        return audioFileLength;
    }

    public void setAudioFileLength(float audioFileLength) {
        this.audioFileLength = audioFileLength;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    public void setAudioFileName(String audioFileName) {
        this.audioFileName = audioFileName;
    }

    public int getLoopAudio() {
        return loopAudio;
    }

    public void setLoopAudio(int loopAudio) {
        this.loopAudio = loopAudio;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPadChordSet() {
        return padChordSet;
    }

    public void setPadChordSet(int padChordSet) {
        this.padChordSet = padChordSet;
    }

    public int getPadInputType() {
        return padInputType;
    }

    public void setPadInputType(int padInputType) {
        this.padInputType = padInputType;
    }

    public int getPadOctave() {
        return padOctave;
    }

    public void setPadOctave(int padOctave) {
        this.padOctave = padOctave;
    }

    public int getPadType() {
        return padType;
    }

    public void setPadType(int padType) {
        this.padType = padType;
    }

    public double getPan() {
        return pan;
    }

    public void setPan(double pan) {
        this.pan = pan;
    }

    public String getPatternTriggers() {
        return patternTriggers;
    }

    public void setPatternTriggers(String patternTriggers) {
        this.patternTriggers = patternTriggers;
    }

    public double getRecordedTempo() {
        return recordedTempo;
    }

    public void setRecordedTempo(double recordedTempo) {
        this.recordedTempo = recordedTempo;
    }

    public int getSolo() {
        return solo;
    }

    public void setSolo(int solo) {
        this.solo = solo;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public ArrayList<Effect> getEffects() {
        return effects;
    }

    public void setEffects(ArrayList<Effect> effects) {
        this.effects = effects;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public SoundBank getSoundBank() {
        return soundBank;
    }

    public void setSoundBank(SoundBank soundBank) {
        this.soundBank = soundBank;
    }

    /**
     * Builds a new map on each call; samples must be non-null, or split throws a
     * NullPointerException.
     */
    public HashMap<Integer, String> getSamplersMap(){
        String[] samplerArray = samples.split(",");
        HashMap<Integer, String> samplersHashMap = new HashMap<>();
        for (String sample : samplerArray) {
            // Empty entries, such as those left by a trailing or doubled comma, are skipped.
            if(sample.isEmpty()){
                continue;
            }

            // Only the part before the first "-" is parsed. The digits anywhere in it form the
            // octave and every other character forms the note name, so "C#4" gives "C#" and 4.
            String note = sample.split("-")[0];
            char[] charArray = note.toCharArray();

            String number = "";
            String noteName = "";

            for (char c : charArray) {
                if (Character.isDigit(c)) {
                    number += c;
                } else {
                    noteName += c;
                }
            }
            // An entry with no digit leaves number empty, and parseInt then throws a
            // NumberFormatException.
            int octave = Integer.parseInt(number);
            // Octave 4 gives (4+1)*12 = 60, which is added to the value NoteUtils returns for the
            // note name.
            int midiOctaveStep = (octave + 1) * 12;

            int midiNote = NoteUtils.getMidinoteValue(noteName);
            // The value is the whole entry with every "." removed plus ".wav", so "C4-soft"
            // becomes "C4-soft.wav". Entries that resolve to the same key overwrite earlier ones.
            samplersHashMap.put(midiNote + midiOctaveStep, sample.replace(".", "") + ".wav");
        }
        return samplersHashMap;

    }
}
