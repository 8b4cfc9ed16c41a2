package com.ixvato.tize.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ixvato.tize.ChannelTestBase;
import com.ixvato.tize.models.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

import org.junit.Test;

/**
 * Loads small projects through the channel and reads each instrument's audio channel. It checks
 * solo and mute handling, the metronome's click events and the muting of an audio track's bars.
 * Muting shows both in the muted flag and as a channel volume of zero.
 */
public class InstrumentUtilsTest extends ChannelTestBase {

    static List<Boolean> muted() {
        List<Boolean> muted = new ArrayList<>();
        for (SampledInstrument instrument : InstrumentUtils.getInstance().getInstruments()) muted.add(instrument.getAudioChannel().muted);
        return muted;
    }

    static float volume(int track) {
        return InstrumentUtils.getInstance().getInstruments().get(track).getAudioChannel().volume;
    }

    @Test
    public void theFirstSoloIsAppliedAndRestoredAndMutingGoesThroughVolume() {
        grantAndStart();
        String track = "{\"trackType\":1,\"patternTriggers\":\"YES\",\"pattern\":{\"lengthInBeats\":4,\"midiNotes\":[]}";
        // Tracks 1 and 2 both solo, and track 3 is muted at half volume.
        callAndWait("loadSounds", "{\"tempo\":120,\"actualSongLengthInBeats\":4,\"tracks\":[" + track + "}," + track + ",\"solo\":1},"
                + track + ",\"solo\":1}," + track + ",\"mute\":1,\"volume\":0.5}]}");
        // Only the first solo counts: every other track is muted, and muted track 3 sits at volume
        // 0.
        assertEquals(Arrays.asList(true, false, true, true), muted());
        assertEquals(0f, volume(3), 0);

        call("muteTrack", Arrays.asList("3", "0"));
        // Unmuting brings back the stored 0.5.
        assertEquals(0.5f, volume(3), 0);
        call("soloTrack", Arrays.asList("1", "0"));
        assertEquals(Arrays.asList(false, false, false, false), muted());
        call("startEngine", null);
        // While the engine runs every channel reads muted. Stopping restores the solo of the
        // loaded project, not the unsolo made since.
        assertEquals(Arrays.asList(true, true, true, true), muted());
        call("stopEngine", null);
        assertEquals(Arrays.asList(true, false, true, true), muted());
    }

    @Test
    public void theMetronomeIsBuiltOnFirstUseAndSoundsOnlyWhileRecording() {
        ProjectUtils.getInstance().setMetadata(new Gson().fromJson("{\"tempo\":120,\"metronome\":0,\"tracks\":[]}", Project.class));
        InstrumentUtils.getInstance().buildInstrumentsWithMetronome(true);
        List<SampleEvent> clicks = metronome();
        // The click list returned here is read again after the rebuild below. The first four of
        // its 999 clicks are on and the fifth is off.
        assertEquals(999, clicks.size());
        assertEquals(Arrays.asList(true, true, true, true, false), Arrays.asList(clicks.get(0).enabled, clicks.get(1).enabled,
                clicks.get(2).enabled, clicks.get(3).enabled, clicks.get(4).enabled));
        assertEquals("Click1", clicks.get(4).sample.id);

        ProjectUtils.getInstance().getProject().setMetronome(1);
        InstrumentUtils.getInstance().buildInstrumentsWithMetronome(false);
        // Rebuilding with metronome set to 1 and the argument false keeps the same 999 events but
        // turns every one of them off.
        assertEquals(999, clicks.size());
        assertEquals(0, clicks.stream().filter(click -> click.enabled).count());
    }

    @Test
    public void anAudioTracksBarIsMutedAndUnmutedByItsKeyWithoutANoteAndABarWithoutEventsIsLeftAlone() throws Exception {
        copyAsset("Click2.wav", storage("audio/take1.wav"));
        copyAsset("Click2.wav", storage("audio/take1.m4a"));
        load();
        call("muteOrUnmutePattern", Arrays.asList("3", "0", "NO"));
        // "NO" switches bar 0 of audio track 3 off and "YES" switches it back on; the event keeps
        // its range and volume.
        assertEquals(Arrays.asList("24000-120000 take1.m4a 1.0 off"), events(3));
        call("muteOrUnmutePattern", Arrays.asList("3", "0", "YES"));
        assertEquals(Arrays.asList("24000-120000 take1.m4a 1.0 on"), events(3));
        call("muteOrUnmutePattern", Arrays.asList("2", "0", "NO"));
        // Track 2 has no event in bar 0, and the call adds none.
        assertEquals(0, events(2).size());
    }
}
