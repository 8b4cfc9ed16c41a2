package com.ixvato.tize.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixvato.tize.ChannelTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import nl.igorski.lib.audio.MWEngine;
import nl.igorski.lib.audio.mwengine.Notifications;

import org.junit.Test;

/**
 * Checks TizeEngine through the channel: where a live note lands in time, rewinding, and bouncing
 * a song to a file. The bounce tests feed sequencer position notifications straight to the
 * engine's observer and then run the main looper. Progress, the start of recording and the final
 * share can then be read from the lines sent to Dart.
 */
public class TizeEngineTest extends ChannelTestBase {

    @Test
    public void aNoteCountsUpToHalfABeatBeforeTheSongStarts() {
        load();
        callAndWait("loadSoundFont", Arrays.asList("Keys 01", PROJECT, "-1"));
        // 21001 frames, which is 2999 before the song start at 24000, is answered in seconds at
        // 48000 frames a second. 20999, which is 3001 before, gets -1, so the cutoff lies at 3000
        // frames early.
        sequencer().setBufferPosition(24000 - 2999);
        assertEquals(21001 / 48000f, call("noteOn", Arrays.asList("-1", "60")));
        sequencer().setBufferPosition(24000 - 3001);
        assertEquals(-1, call("noteOn", Arrays.asList("-1", "60")));
    }

    @Test
    public void rewindingStopsAtTheStart() {
        load();
        sequencer().setBufferPosition(12000);
        call("rewindSongPosition", null);
        assertEquals(0, sequencer().getBufferPosition());
    }

    /** What the engine reports as its sequencer reaches a step, at 375 frames a step. */
    void reach(MWEngine.IObserver observer, int step) {
        sequencer().setBufferPosition(step * 375);
        observer.handleNotification(Notifications.ids.SEQUENCER_POSITION_UPDATED.ordinal(), step);
        // Runs what the notification posted to the main thread before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBounceReportsItsProgressAndEndsAtTheLastStepOfTheSong() throws Exception {
        load();
        // The observer is read from a private field so the test can drive the positions itself.
        MWEngine.IObserver observer = (MWEngine.IObserver) field(engine(), "observer");
        engine().dispose();
        File song = storage("songs/demo.wav");
        call("recordEngine", Arrays.asList(song.getPath(), "WAV"));

        reach(observer, 63);
        reach(observer, 64);
        reach(observer, 65);
        // Recording starts at step 64. The percentages 49, 50 and 51, and later 100 at step 127,
        // match step × 100 / 127 rounded down.
        assertEquals(Arrays.asList("renderingPercentage 49", "startRecordingAudio null", "renderingPercentage 50", "renderingPercentage 51"),
                toDart.stream().filter(line -> line.startsWith("renderingPercentage") || line.startsWith("startRecordingAudio")).collect(Collectors.toList()));
        assertFalse(isWav(song));

        reach(observer, 127);
        assertTrue(toDart.containsAll(Arrays.asList("renderingPercentage 100", "engineOutputDone " + song.getPath())));
        assertTrue(isWav(song));
        assertFalse(sequencer().playing);
        // The started activity carries the share intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/x-wav", share.getType());
    }

    @Test
    public void aBounceWhoseConversionFailsEndsWithNoFileToShare() {
        load();
        // The target folder does not exist, so the MP3 conversion fails. Its reply arrives later,
        // hence waitUntil.
        call("recordEngine", Arrays.asList(storage("songs/demo.wav").getParent() + "/gone/demo.wav", "MP3"));
        waitUntil(() -> toDart.contains("engineOutputDone null"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
