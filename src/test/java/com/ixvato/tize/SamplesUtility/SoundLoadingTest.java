/*
 * Writes sound-font xsml files and wav samples into test storage. It then checks how TZSampleUtils
 * reads them into TZSound regions, and how TZSampleManager maps keys to shared sample buffers and
 * builds SampleEvents from them. Sounds are looked up by name, and a name with nothing stored
 * falls back to a built-in sound chosen by track type.
 */
package com.ixvato.tize.SamplesUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvato.tize.ChannelTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampleManager;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

import org.junit.Test;

/** Sound fonts stored on the device: their xsml regions, key maps and sample buffers. */
public class SoundLoadingTest extends ChannelTestBase {

    /**
     * Wraps the regions in an Instrument root and writes them where a sound of this name is looked
     * up: sounds/<name>.sf2.Samples/<name>.sf2.xsml.
     */
    void store(String sound, String regions) throws Exception {
        File xsml = storage("sounds/" + sound + ".sf2.Samples/" + sound + ".sf2.xsml");
        Files.write(xsml.toPath(), ("<?xml version=\"1.0\"?><Instrument>" + regions + "</Instrument>").getBytes("UTF-8"));
    }

    /**
     * Flattens each TZSample to one line, so a whole sound can be compared as a list of strings.
     */
    static List<String> regions(TZSound sound) {
        List<String> lines = new ArrayList<>();
        for (TZSample s : sound.samples) {
            lines.add(s.sampleFile + " " + s.lowKey + "-" + s.hiKey + " root " + s.rootKey + " tune " + s.tune
                    + " release " + s.release + " loop " + s.loopStart + "-" + s.loopEnd);
        }
        return lines;
    }

    @Test
    public void oneRegionOrSeveralAreReadWithTheirOptionalFieldsAndFileNamesOnly() throws Exception {
        store("One", "<Region sample=\"a/b/C4.wav\" lokey=\"0\" hikey=\"127\" pitch_keycenter=\"60\"/>");
        store("Two", "<Region sample=\"low.wav\" lokey=\"0\" hikey=\"59\" pitch_keycenter=\"48\" tune=\"-20\"/>"
                + "<Region sample=\"x\\high.wav\" lokey=\"60\" hikey=\"127\" pitch_keycenter=\"72\" ampeg_release=\"2.5\" loop_start=\"10\" loop_end=\"90\"/>");
        // Only the file name of the sample path is kept, whether it follows a slash or a
        // backslash. Absent tune, release and loop fields read as zero.
        assertEquals(Arrays.asList("C4.wav 0-127 root 60 tune 0.0 release 0.0 loop 0-0"), regions(TZSampleUtils.getTZSound("One")));
        assertEquals(Arrays.asList("low.wav 0-59 root 48 tune -20.0 release 0.0 loop 0-0",
                "high.wav 60-127 root 72 tune 0.0 release 2.5 loop 10-90"), regions(TZSampleUtils.getTZSound("Two")));
    }

    @Test
    public void aRegionWithoutItsKeysOrASoundWithoutAnInstrumentOrItsFileIsNoSound() throws Exception {
        // This region has no lokey, which is enough to make the whole sound null.
        store("NoKeys", "<Region sample=\"a.wav\" hikey=\"127\" pitch_keycenter=\"60\"/>");
        // A root other than Instrument gives no sound either.
        Files.write(storage("sounds/Bare.sf2.Samples/Bare.sf2.xsml").toPath(), "<Kit/>".getBytes("UTF-8"));
        assertNull(TZSampleUtils.getTZSound("NoKeys"));
        assertNull(TZSampleUtils.getTZSound("Bare"));
        assertNull(TZSampleUtils.getTZSound("Gone"));
    }

    @Test
    public void keysUseTheirRegionsSharedRootBufferWithTuneAndLoop() throws Exception {
        store("Split", "<Region sample=\"low.wav\" lokey=\"40\" hikey=\"59\" pitch_keycenter=\"48\" tune=\"50\"/>"
                + "<Region sample=\"high.wav\" lokey=\"60\" hikey=\"80\" pitch_keycenter=\"72\" loop_start=\"100\" loop_end=\"900\"/>");
        copyAsset("Click1.wav", storage("sounds/Split.sf2.Samples/low.wav"));
        copyAsset("Click2.wav", storage("sounds/Split.sf2.Samples/high.wav"));
        TZSampleManager.buildNoteToSampleMap("Split", 3);
        TZSampleManager.loadSoundFontBuffers("Split", 3);
        // Buffers are stored once per region under the sound name and root key. So keys 40 to 80
        // share "Split 48" and "Split 72", and no "Split 60" exists.
        assertTrue(SampleManager.hasSample("Split 48"));
        assertTrue(SampleManager.hasSample("Split 72"));
        assertFalse(SampleManager.hasSample("Split 60"));

        SampledInstrument instrument = new SampledInstrument();
        // Key 39 lies below the lowest region, so there is no event.
        assertNull(TZSampleManager.getEvent(instrument, "Split", 39, 3));
        SampleEvent low = TZSampleManager.getEvent(instrument, "Split", 59, 3).getSampleEvent();
        assertEquals("Split 48", low.sample.id);
        // The rate is 2 to the power of semitones over 12. Key 59 is 11 semitones above root 48,
        // and tune 50 adds half a semitone, giving 11.5.
        assertEquals(Math.pow(2, 11.5 / 12), low.rate, 1e-6);
        assertFalse(low.loopeable);
        SampleEvent high = TZSampleManager.getEvent(instrument, "Split", 60, 3).getSampleEvent();
        assertEquals("Split 72", high.sample.id);
        // Key 60 against root 72 is 12 semitones down, which is half speed; the loop points come
        // from the region.
        assertEquals(Math.pow(2, -1), high.rate, 1e-6);
        assertEquals(Arrays.asList(true, 100, 900), Arrays.asList(high.loopeable, high.loopStart, high.loopEnd));
    }

    @Test
    public void anUnstoredSoundFallsBackToTheBuiltInOneOfItsTrackType() {
        SampledInstrument instrument = new SampledInstrument();
        // Gone is not stored, so building its map for track type 2 sets up the built-in kit, where
        // key 40 plays the "BOB Kit 36" buffer.
        TZSampleManager.buildNoteToSampleMap("Gone", 2);
        assertEquals("BOB Kit 36", TZSampleManager.getEvent(instrument, "BOB Kit", 40, 2).getSampleEvent().sample.id);
        // The built-in keys sound of type 1 is not set up yet, and Gone itself gives no event.
        assertNull(TZSampleManager.getEvent(instrument, "Keys 01", 60, 1));
        assertNull(TZSampleManager.getEvent(instrument, "Gone", 40, 2));
        // Building again for type 1 makes "Keys 01" answer.
        TZSampleManager.buildNoteToSampleMap("Gone", 1);
        assertEquals("Keys 01 60", TZSampleManager.getEvent(instrument, "Keys 01", 60, 1).getSampleEvent().sample.id);
    }
}
