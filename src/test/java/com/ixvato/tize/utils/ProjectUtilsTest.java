package com.ixvato.tize.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ixvato.tize.ChannelTestBase;
import com.ixvato.tize.models.MidiNote;
import com.ixvato.tize.models.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Builds projects from JSON at tempo 120 and has ProjectUtils turn them into note data per track
 * and per bar. It checks times, mutes, sound fallbacks and pattern edits. At 120 beats a minute a
 * beat lasts 0.5 s, a bar is one 3-beat pattern of 1.5 s, and the first bar starts after a
 * 2-second count-in.
 */
public class ProjectUtilsTest extends ChannelTestBase {

    /**
     * Sets the project on the ProjectUtils singleton before building the pattern map, so the note
     * data read by bar() belongs to these tracks.
     */
    static ProjectUtils built(String... tracks) {
        Project project = new Gson().fromJson("{\"tempo\":120,\"tracks\":[" + String.join(",", tracks) + "]}", Project.class);
        ProjectUtils.getInstance().setMetadata(project);
        ProjectUtils.getInstance().buildPatternMap();
        return ProjectUtils.getInstance();
    }

    /** A track of a 3-beat pattern. */
    static String track(int type, String triggers, String extra, String notes) {
        return "{\"trackType\":" + type + ",\"patternTriggers\":\"" + triggers + "\"" + extra
                + ",\"pattern\":{\"lengthInBeats\":3,\"midiNotes\":[" + notes + "]}}";
    }

    /** A bar's notes as "note@seconds+duration sound", with "muted" where muted. */
    static List<String> bar(int track, int bar) {
        List<String> notes = new ArrayList<>();
        for (NoteData data : ProjectUtils.getInstance().getNoteDataList().get(track).get(bar)) {
            notes.add(data.note + "@" + data.secondsPosition + "+" + data.durationInSeconds + " " + data.soundFont + (data.isMute ? " muted" : ""));
        }
        return notes;
    }

    @Test
    public void notesFollowTheCountInAndRepeatEveryPatternLengthWithNoBarsMuted() {
        built(track(1, "YES,NO,YES", "", "{\"note\":60,\"noteTime\":0,\"duration\":1},{\"note\":62,\"noteTime\":2.5,\"duration\":0.5},"
                + "{\"note\":64,\"noteTime\":3,\"duration\":1}"));
        // Note 60 at beat 0 lands at 2.0 s and lasts 1 beat, which is 0.5 s. Note 62 at beat 2.5
        // lands at 2.0 + 1.25 s. Note 64 at beat 3 falls outside the 3-beat pattern and is
        // dropped.
        assertEquals(Arrays.asList("60@2.0+0.5 Keys 01", "62@3.25+0.25 Keys 01"), bar(0, 0));
        // Bar 1 has trigger NO: its notes stay, 1.5 s later, but are flagged muted.
        assertEquals(Arrays.asList("60@3.5+0.5 Keys 01 muted", "62@4.75+0.25 Keys 01 muted"), bar(0, 1));
        assertEquals(Arrays.asList("60@5.0+0.5 Keys 01", "62@6.25+0.25 Keys 01"), bar(0, 2));
    }

    @Test
    public void audioBarsStartAfterTheCountInAndSamplerNotesNeedASample() {
        built(track(0, "NO,YES", ",\"audioFileName\":\"a.m4a\",\"audioFileLength\":1.5", ""),
                track(4, "YES", ",\"samples\":\"C4-kick\"", "{\"note\":60,\"noteTime\":1,\"duration\":1},{\"note\":61,\"noteTime\":1,\"duration\":1}"));
        // An audio track gives one entry per bar as note 0, lasting the file length of 1.5 s.
        assertEquals(Arrays.asList("0@2.0+1.5 a.m4a muted"), bar(0, 0));
        assertEquals(Arrays.asList("0@3.5+1.5 a.m4a"), bar(0, 1));
        // Note 61 has no sample and is left out; note 60 plays C4-kick.wav at beat 1, which is 2.5
        // s.
        assertEquals(Arrays.asList("60@2.5+0.5 C4-kick.wav"), bar(1, 0));
    }

    @Test
    public void missingOrUnknownSoundBanksFallBackByTrackType() {
        ProjectUtils utils = built(track(1, "YES", "", ""), track(2, "YES", "", ""), track(4, "YES", ",\"samples\":\"\"", ""),
                track(1, "YES", ",\"soundBank\":{\"name\":\"Gone\"}", ""), track(2, "YES", ",\"soundBank\":{\"name\":\"Gone\"}", ""),
                track(3, "YES", ",\"soundBank\":{\"name\":\"Gone\"}", ""));
        List<String> names = new ArrayList<>();
        utils.getProject().getTracks().forEach(track -> names.add(track.getSoundBank().getName()));
        // Without a sound bank, type 1 takes Keys 01 and type 2 takes BOB Kit, and the same holds
        // for the unknown name Gone. Type 3 keeps Gone, and the sampler track has no name.
        assertEquals(Arrays.asList("Keys 01", "BOB Kit", null, "Keys 01", "BOB Kit", "Gone"), names);
    }

    @Test
    public void aPatternNoteIsAddedToEveryBarAndOnlyTheFirstMatchIsRemoved() {
        ProjectUtils utils = built(track(1, "YES,YES", "", ""));
        MidiNote note = new Gson().fromJson("{\"note\":67,\"noteTime\":1,\"duration\":2}", MidiNote.class);
        utils.addNoteToPattern(0, note);
        utils.addNoteToPattern(0, note);
        // Adding the same note twice puts two copies in every bar; beat 1 is 2.5 s, and 2 beats
        // last 1.0 s.
        assertEquals(Arrays.asList("67@2.5+1.0 Keys 01", "67@2.5+1.0 Keys 01"), bar(0, 0));
        assertEquals(Arrays.asList("67@4.0+1.0 Keys 01", "67@4.0+1.0 Keys 01"), bar(0, 1));

        utils.removeNoteFromPattern(0, note);
        assertEquals(Arrays.asList("67@2.5+1.0 Keys 01"), bar(0, 0));
        assertEquals(Arrays.asList("67@4.0+1.0 Keys 01"), bar(0, 1));
        // One remove takes out one copy from each bar and one from the pattern.
        assertEquals(1, utils.getProject().getTracks().get(0).getPattern().getMidiNotes().size());
    }

    @Test
    public void mutingAPatternFlagsOnlyThatBarOfThatTrack() {
        ProjectUtils utils = built(track(1, "YES,YES", "", "{\"note\":60,\"noteTime\":0,\"duration\":1}"),
                track(1, "YES", "", "{\"note\":62,\"noteTime\":0,\"duration\":1}"));
        // The call returns one entry, for the single note of that bar.
        assertEquals(1, utils.muteOrUnmutePattern(0, 1, true).size());
        assertEquals(Arrays.asList("60@2.0+0.5 Keys 01"), bar(0, 0));
        assertEquals(Arrays.asList("60@3.5+0.5 Keys 01 muted"), bar(0, 1));
        assertEquals(Arrays.asList("62@2.0+0.5 Keys 01"), bar(1, 0));
    }
}
