/*
 * Drives MainActivity's "project" channel, one job per test, through the helpers of
 * ChannelTestBase. Each test then checks the engine's state directly: the sequencer's events, loop
 * points and tempo, the channels' mute, volume and pan, the processor chains, files on external
 * storage and the messages sent to Dart. Most tests begin with load(), which grants the
 * permissions, starts the engine and loads PROJECT. Their frame numbers therefore follow its
 * timing: 6000 frames a beat, 24000 a four-beat bar, and one count-in bar before the song. Events
 * are compared as describe() strings, sorted by start.
 */
package com.ixvato.tize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;

import com.ixvato.tize.engine.TizeEngine;
import com.ixvato.tize.utils.InstrumentUtils;
import com.ixvato.tize.utils.LiveInstrumentUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.igorski.lib.audio.mwengine.AudioChannel;
import nl.igorski.lib.audio.mwengine.BaseProcessor;
import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** One test a job of the "project" channel. */
public class ChannelJobsTest extends ChannelTestBase {

    /**
     * A single Keys track as the Dart side sends it: one bar holding C4 from the "Keys 01" sound
     * bank, triggered in the first of two bars only. Tests pass it whole to loadSoundFont and
     * addNewTrack.
     */
    static final String KEYS = "{\"name\":\"Keys\",\"trackType\":1,\"volume\":1,\"patternTriggers\":\"YES,NO\",\"soundBank\":{\"name\":\"Keys 01\"},"
            + "\"pattern\":{\"lengthInBeats\":4,\"midiNotes\":[{\"note\":60,\"noteTime\":0,\"duration\":1}]}}";

    /**
     * The mixer channel of the instrument at that index. After load() the indexes follow PROJECT's
     * track order: 0 Keys, 1 Drums, 2 Pads, 3 Voice.
     */
    static AudioChannel channel(int track) {
        return InstrumentUtils.getInstance().getInstruments().get(track).getAudioChannel();
    }

    @Test
    public void audioPermissionIsRequestedAndTheEngineStartsOnceGranted() {
        // Without the permission the job sends no reply until the request is answered, and no
        // engine exists yet.
        assertSame(NO_REPLY, call("getAudioPermission", null));
        assertNull(TizeEngine.getInstance());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int[3] is all zeros, which is PackageManager.PERMISSION_GRANTED, so each result
        // reads as granted. The reply still pending from getAudioPermission then arrives as true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

        assertEquals(Arrays.asList((Object) true), replies);
        assertNotNull(TizeEngine.getInstance());
    }

    @Test
    public void loadSoundsSequencesEachTrackTypeWithMetronomeEffectsAndMix() throws Exception {
        // The Pads sample and the Voice take are put on storage before load(), so loadSounds finds
        // them; a .wav copy of take1 sits beside the .m4a that the project names.
        copyAsset("Click1.wav", storage("sampler/C4-kick.wav"));
        copyAsset("Click2.wav", storage("audio/take1.wav"));
        copyAsset("Click2.wav", storage("audio/take1.m4a"));
        load();

        // Keys plays note 64 from its note-60 sample, so its rate is four semitones up: 2^(4/12),
        // about 1.26.
        float major3rd = (float) Math.pow(2, 4 / 12.0);
        // The Keys notes fall at beats 0 and 2 of each bar. Beat 0 gives 24000-30000 after the
        // 24000-frame count-in, and beat 2 adds 12000 to give 36000-42000. The second bar starts
        // 24000 later and is off because of its NO trigger.
        assertEquals(Arrays.asList("24000-30000 Keys 01 60 1.0 on", "36000-42000 Keys 01 60 " + major3rd + " on",
                "48000-54000 Keys 01 60 1.0 off", "60000-66000 Keys 01 60 " + major3rd + " off"), events(0));
        // Drums has YES,YES, so its half-beat note 36 sounds in both bars; 24000 + 3000 gives the
        // end of 27000.
        assertEquals(Arrays.asList("24000-27000 BOB Kit 36 1.0 on", "48000-51000 BOB Kit 36 1.0 on"), events(1));
        // The Pads note 60 at beat 1 plays C4-kick: it starts at 24000 + 6000 = 30000 and ends
        // half a beat later, at 33000.
        assertEquals(Arrays.asList("30000-33000 C4-kick.wav 1.0 on"), events(2));
        // The two-second Voice take spans 2 × 48000 = 96000 frames, since 6000 frames a beat at 8
        // beats a second is 48000 a second; so it ends at 120000.
        assertEquals(Arrays.asList("24000-120000 take1.m4a 1.0 on"), events(3));

        // Eight clicks, one a beat from frame 0, each 1323 frames long. Click1 falls on the first
        // beat of each bar and Click2 on the other beats, and the ones checked are disabled after
        // load.
        List<String> clicks = describe(metronome());
        assertEquals(8, clicks.size());
        assertEquals("0-1323 Click1 1.0 off", clicks.get(0));
        assertEquals("6000-7323 Click2 1.0 off", clicks.get(1));
        assertEquals("24000-25323 Click1 1.0 off", clicks.get(4));

        assertEquals("[Delay[500.0, 500.0, 0.35, 0.25, 2.0]]", channel(0).getProcessingChain().processors.toString());
        assertEquals(-0.5f, channel(1).pan, 0);
        assertEquals(0.8f, channel(0).volume, 0);
        assertEquals(2, sequencer().measures);
        assertEquals(480f, sequencer().tempo, 0);
        assertEquals("loadingEventsPercentage [8, 8]", toDart.get(toDart.size() - 1));
    }

    @Test
    public void playReportsPositionsAndTheSongPositionMovesByBars() {
        load();
        assertNull(call("playLoadedSong", null));
        // Playback skips the count-in: the loop runs from 24000 over the two bars to 24000 + 2 ×
        // 24000 = 72000.
        assertEquals(24000, sequencer().loopStart);
        assertEquals(72000, sequencer().loopEnd);
        assertTrue(sequencer().playing);
        waitUntil(() -> toDartHas("getEnginePositionInSeconds ") && toDartHas("getEnginePositionInBeats "));

        assertNull(call("stopLoadedSong", null));
        assertFalse(sequencer().playing);
        assertEquals(0, sequencer().getBufferPosition());
        // Stopping puts the position at 0. Forwarding twice reaches 48000 and one rewind returns
        // to 24000, since a bar is 24000 frames.
        call("forwardSongPosition", null);
        call("forwardSongPosition", null);
        call("rewindSongPosition", null);
        assertEquals(24000, sequencer().getBufferPosition());
    }

    @Test
    public void soloMuteVolumeAndPanReachTheChannels() {
        load();
        // Arguments come as strings, the track index first. Soloing track 1 leaves every other
        // channel muted.
        call("soloTrack", Arrays.asList("1", "1"));
        assertEquals(Arrays.asList(true, false, true, true), Arrays.asList(channel(0).muted, channel(1).muted, channel(2).muted, channel(3).muted));
        call("muteTrack", Arrays.asList("2", "1"));
        call("updateTrackVolume", Arrays.asList("1", "0.5"));
        call("updateTrackSpeakerBalance", Arrays.asList("1", "0.25"));
        // Muting track 2 is checked through its channel's volume, which drops to 0.
        assertEquals(0f, channel(2).volume, 0);
        assertEquals(0.5f, channel(1).volume, 0);
        assertEquals(0.25f, channel(1).pan, 0);
    }

    @Test
    public void updateEffectsReplacesTheTracksProcessors() {
        load();
        // Loads Keys 01 as the live instrument for track 0, using PROJECT's Keys track cut out of
        // the text between its start and the Drums entry. The Delay from load() is kept so we can
        // check that it gets released.
        callAndWait("loadSoundFont", Arrays.asList("Keys 01", PROJECT.substring(PROJECT.indexOf("{\"name\":\"Keys\""), PROJECT.indexOf(",\n {\"name\":\"Drums\"")), "0"));
        BaseProcessor delay = channel(0).getProcessingChain().processors.get(0);
        // The new list of two effects, each giving parameters within its own min-max range. The
        // track's channel and the live instrument's channel must both end up with the same new
        // chain, and the replaced Delay must be marked deleted.
        call("updateEffects", Arrays.asList("0", "{\"effects\":["
                + "{\"effectType\":1920361010,\"bypass\":0,\"parameters\":[{\"name\":\"dry/wet mix\",\"value\":50,\"minValue\":0,\"maxValue\":100}]},"
                + "{\"effectType\":1819112562,\"bypass\":0,\"parameters\":[{\"name\":\"attack time\",\"value\":0.5,\"minValue\":0,\"maxValue\":1},"
                + "{\"name\":\"release time\",\"value\":0.5,\"minValue\":0,\"maxValue\":1},{\"name\":\"pre-gain\",\"value\":10,\"minValue\":-20,\"maxValue\":20}]}]}"));
        assertEquals("[ReverbSM[0.5], Limiter[1500.0, 2000.0, 10.0]]", channel(0).getProcessingChain().processors.toString());
        assertEquals("[ReverbSM[0.5], Limiter[1500.0, 2000.0, 10.0]]", LiveInstrumentUtils.getInstance().getLiveInstrument().getAudioChannel().getProcessingChain().processors.toString());
        assertTrue(delay.deleted);
    }

    @Test
    public void tempoAndMetronomeSettingsReachTheSequencerAndClicks() {
        load();
        // Tempo is sent as a double, as Dart numbers arrive.
        call("updateTempo", 240.0);
        assertEquals(240f, sequencer().tempo, 0);
        // metronomeOffset answers 1, which is four beats at 240 bpm: 4 × 60 / 240 = 1 second.
        assertEquals(1f, (Float) call("metronomeOffset", null), 0);

        call("startRecordingMidi", null);
        // Once MIDI recording has started, metronome 0 leaves only the four count-in clicks
        // enabled, while 1 enables all eight.
        call("updateMetronome", 0);
        assertEquals(Arrays.asList(true, true, true, true, false, false, false, false), enabled(metronome()));
        call("updateMetronome", 1);
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, true), enabled(metronome()));
    }

    static List<Boolean> enabled(List<SampleEvent> events) {
        return Arrays.asList(events.stream().map(event -> event.enabled).toArray(Boolean[]::new));
    }

    @Test
    public void liveInstrumentPlaysNotesAndRepliesWithTheirTime() {
        load();
        // Loading the Keys sound font builds live events looked up by the two strings that noteOn
        // gets, joined by a space. Note 64 reuses the note-60 sample at 2^(4/12).
        assertNull(callAndWait("loadSoundFont", Arrays.asList("Keys 01", KEYS, "0")));
        SampleEvent e4 = liveEvents().get("0 64");
        assertEquals(Math.pow(2, 4 / 12.0), e4.rate, 1e-6);

        // While the sequencer is stopped, noteOn answers -1 and noteOff answers 0, yet both still
        // start and stop the event.
        assertEquals(-1, call("noteOn", Arrays.asList("0", "64")));
        assertTrue(e4.playing);
        assertEquals(0f, call("noteOff", Arrays.asList("0", "64")));
        assertFalse(e4.playing);

        // startEngine plays the sequencer and mutes the Drums channel until stopEngine. After the
        // position moves one bar forward, noteOn answers a time of at least 0.5.
        call("startEngine", null);
        assertTrue(sequencer().playing);
        assertTrue(channel(1).muted);
        call("forwardSongPosition", null);
        assertTrue((Float) call("noteOn", Arrays.asList("0", "64")) >= 0.5f);
        call("stopEngine", null);
        assertFalse(sequencer().playing);
        assertFalse(channel(1).muted);
    }

    @SuppressWarnings("unchecked")
    static Map<String, SampleEvent> liveEvents() {
        return (Map<String, SampleEvent>) field(LiveInstrumentUtils.getInstance(), "allEvents");
    }

    @Test
    public void midiRecordingCountsInAndNotesAreAddedAndRemoved() {
        load();
        call("startRecordingMidi", null);
        // Recording starts the loop at 0 so the count-in bar plays with its first click enabled,
        // and it sends a countdown from 4 to 1 to Dart.
        assertEquals(0, sequencer().loopStart);
        assertTrue(metronome().get(0).enabled);
        waitUntil(() -> toDart.contains("startCountdownBeforeRecording 1"));
        assertTrue(toDart.containsAll(Arrays.asList("startCountdownBeforeRecording 4", "startCountdownBeforeRecording 3",
                "startCountdownBeforeRecording 2")));

        // Note 67 at beat 1, one beat long: 24000 + 6000 = 30000 to 36000, and 54000-60000 in the
        // second bar. Its rate is seven semitones above the note-60 sample.
        String note = "{\"note\":67,\"noteTime\":1,\"duration\":1}";
        call("addNoteToTrack", Arrays.asList("0", note));
        float fifth = (float) Math.pow(2, 7 / 12.0);
        assertTrue(events(0).containsAll(Arrays.asList("30000-36000 Keys 01 60 " + fifth + " on", "54000-60000 Keys 01 60 " + fifth + " on")));
        call("removeNoteFromTrack", Arrays.asList("0", note));
        // Removing the same note by its JSON leaves the four Keys events from load().
        assertEquals(4, events(0).size());

        // Stopping restores the loop start after the count-in, disables the click and halts the
        // sequencer.
        call("stopRecordingMidi", null);
        assertFalse(metronome().get(0).enabled);
        assertEquals(24000, sequencer().loopStart);
        assertFalse(sequencer().playing);
    }

    @Test
    public void trackEditsRebuildInstrumentsAndEvents() {
        load();
        // addNewTrack takes the track and the whole project text, answers true and adds a fifth
        // instrument.
        assertEquals(true, call("addNewTrack", Arrays.asList(KEYS, PROJECT)));
        assertEquals(5, InstrumentUtils.getInstance().getInstruments().size());

        // Replaces the Drums pattern with note 38 at beat 1 in both bars, giving 30000-33000 and
        // 54000-57000 at two semitones above its note-36 sample.
        call("updateTrack", Arrays.asList("1", "{\"name\":\"Drums\",\"trackType\":2,\"volume\":1,\"patternTriggers\":\"YES,YES\","
                + "\"soundBank\":{\"name\":\"BOB Kit\"},\"pattern\":{\"lengthInBeats\":4,\"midiNotes\":[{\"note\":38,\"noteTime\":1,\"duration\":0.5}]}}"));
        String rate = " " + (float) Math.pow(2, 2 / 12.0);
        assertEquals(Arrays.asList("30000-33000 BOB Kit 36" + rate + " on", "54000-57000 BOB Kit 36" + rate + " on"), events(1));
        // Track 1, bar 1, trigger NO: only the second bar's event is disabled.
        call("muteOrUnmutePattern", Arrays.asList("1", "1", "NO"));
        assertEquals("54000-57000 BOB Kit 36" + rate + " off", events(1).get(1));

        // PROJECT cut before Pads and closed with "]}" leaves Keys and Drums. deleteTrack rebuilds
        // from that text and leaves the sequencer playing.
        String twoTracks = PROJECT.substring(0, PROJECT.indexOf(",\n {\"name\":\"Pads\"")) + "]}";
        assertNull(callAndWait("deleteTrack", Arrays.asList("true", twoTracks)));
        List<SampledInstrument> instruments = InstrumentUtils.getInstance().getInstruments();
        assertEquals(2, instruments.size());
        assertTrue(sequencer().playing);
    }

    @Test
    public void recordedAudioIsWrittenConvertedAndMeasured() throws Exception {
        load();
        String path = storage("audio/take2.wav").getPath();
        // With no headset, recordAudio sets the input channel's volume to 0; later in the test a
        // wired headset makes it 1.
        assertNull(call("recordAudio", path));
        assertEquals(0f, engine().getInputChannel().volume, 0);
        call("startRecordingMidi", null);
        // Audio recording begins with the MIDI recording's start, which Dart learns as
        // startRecordingAudio.
        waitUntil(() -> toDart.contains("startRecordingAudio null"));

        // The retriever reports the duration in milliseconds, so 1500 is answered as 1.5 seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        assertEquals(1.5f, callAndWait("stopRecordingAudio", path));
        // Stopping leaves the WAV take and an .m4a conversion beside it.
        assertTrue(isWav(new File(path)));
        assertTrue(storage("audio/take2.m4a").length() > 0);

        activity.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        call("recordAudio", storage("audio/take3.wav").getPath());
        assertEquals(1f, engine().getInputChannel().volume, 0);
    }

    @Test
    public void exportRendersConvertsAndSharesTheSong() {
        load();
        File song = storage("songs/demo.wav");
        // Renders the song to demo.wav and converts it to demo.mp3 in the same folder;
        // engineOutputDone marks the end.
        call("recordEngine", Arrays.asList(song.getPath(), "MP3"));
        waitUntil(() -> toDart.contains("engineOutputDone " + song.getPath()));

        assertTrue(toDartHas("renderingPercentage "));
        File mp3 = storage("songs/demo.mp3");
        assertTrue(mp3.length() > 0);
        // The song is shared through a chooser whose inner intent carries a FileProvider content
        // URI with read permission. Under the StrictMode policy set in setup, a file URI would be
        // fatal.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.ixvato.tize.fileprovider/external/tize/songs/demo.mp3", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void convertAndSaveAudioWritesAWavBesideTheFile() throws Exception {
        grantAndStart();
        // A WAV asset is saved under an .m4a name; the job writes voice.wav beside it.
        copyAsset("Keys 01/C4.wav", storage("audio/voice.m4a"));
        assertNull(callAndWait("convertAndSaveAudio", storage("audio/voice.m4a").getPath()));
        assertTrue(isWav(storage("audio/voice.wav")));
    }

    @Test
    public void soundLibraryKnowsBuiltInAndStoredSounds() throws Exception {
        grantAndStart();
        // A stored sound is a folder NAME.sf2.Samples under sounds/ holding NAME.sf2.xsml. BOB Kit
        // counts as stored without such a folder, while isSoundfontInAssetFolder finds only
        // assets.
        copyAsset("Keys 01/Keys 01.sf2.xsml", storage("sounds/Strings.sf2.Samples/Strings.sf2.xsml"));
        assertEquals(true, call("isSoundStored", "BOB Kit"));
        assertEquals(true, call("isSoundStored", "Strings"));
        assertEquals(false, call("isSoundStored", "Brass"));
        assertEquals(true, call("isSoundfontInAssetFolder", "Keys 01"));
        assertEquals(false, call("isSoundfontInAssetFolder", "Strings"));
    }

    @Test
    public void cloudFileCheckLooksInTheStorageFolder() throws Exception {
        // A temporary folder takes the bucket's place. The firebase.storage.folder property points
        // the check at it, and the property is cleared afterwards so later tests don't see it.
        File bucket = java.nio.file.Files.createTempDirectory("bucket").toFile();
        new File(bucket, "songs").mkdir();
        new File(bucket, "songs/a.mp3").createNewFile();
        System.setProperty("firebase.storage.folder", bucket.getPath());
        try {
            grantAndStart();
            assertEquals(true, callAndWait("isFileInFirebaseStorage", "songs/a.mp3"));
            assertEquals(false, callAndWait("isFileInFirebaseStorage", "songs/b.mp3"));
        } finally {
            System.clearProperty("firebase.storage.folder");
        }
    }
}
