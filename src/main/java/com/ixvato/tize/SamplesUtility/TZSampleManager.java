/*
 * Turns a named sound into playable engine events. buildNoteToSampleMap parses the sound's regions
 * into a shared static map keyed by sound name plus MIDI key. loadSoundFontBuffers and getEvent
 * look keys up in that map and load each region's WAV into the engine's sample store once, keyed
 * by sound name and root key; getEvent then pitch-shifts the buffer to the requested key. The map
 * must be built for the same name string that later calls pass, or lookups miss and nothing is
 * loaded. Plain audio and sampler files bypass the map and are buffered under their own file name;
 * reset empties both the map and the engine store.
 */
package com.ixvato.tize.SamplesUtility;

import android.content.Context;

import com.ixvato.tize.MainActivity;
import com.ixvato.tize.utils.ProjectUtils;

import java.util.HashMap;

import nl.igorski.lib.audio.mwengine.JavaUtilities;
import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SampleManager;
import nl.igorski.lib.audio.mwengine.SampleUtility;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

public class TZSampleManager {

    /**
     * Shared across all sounds; each key is the sound name joined to a decimal MIDI key, e.g.
     * "Keys 01" and key 60 give "Keys 0160".
     */
    private static HashMap<String, TZSample> noteToSampleMap = new HashMap<>();

    public static final String AUDIO_FOLDER = "audio";
    public static final String SAMPLER_FOLDER = "sampler";
    public static final String SOUNDS_FOLDER = "sounds";

    public static final String DEFAULT_INSTRUMENT = "Keys 01";
    public static final String DEFAULT_DRUM = "BOB Kit";

    /**
     * Only instrument and percussion types fall back to a default sound. Any other type keeps the
     * unstored name.
     */
    public static void buildNoteToSampleMap(String sound, int instrumentType) {
        // If sound is not stored or if empty use system sound based on type
        if (!TZSound.isSoundStored(sound)) {
            if (instrumentType == ProjectUtils.InstrumentTrack)
                sound = DEFAULT_INSTRUMENT;
            else if (instrumentType == ProjectUtils.PercussionTrack)
                sound = DEFAULT_DRUM;
        }

        // A null result means the xsml could not be read or parsed, and the map is left unchanged.
        TZSound soundToLoad = TZSampleUtils.getTZSound(sound);
        if (soundToLoad == null)
            return;

        for (TZSample sample : soundToLoad.samples)
        {
            // Every key from lowKey through hiKey inclusive points at this region, e.g. lokey 48
            // and hikey 50 add three entries; a later region covering the same key replaces the
            // earlier one.
            for (int i = sample.lowKey; i <= sample.hiKey; i ++) {
                noteToSampleMap.put(soundToLoad.name + String.valueOf(i), sample);
            }
        }
    }

    public static SampleEvent getAudioEvent(SampledInstrument instrument, String audioFileName) {
        if (!TZSound.isAudioFileStored(audioFileName))
            return null;

        SampleEvent sampleEvent = new SampleEvent(instrument);
        // The buffer must be in the engine store before the next line fetches it by name.
        loadAudioToBuffer(audioFileName);
        sampleEvent.setSample(SampleManager.getSample(audioFileName), SampleManager.getSampleRateForSample(audioFileName));
        return sampleEvent;
    }

    public static SampleEvent getSamplerEvent(SampledInstrument instrument, String samplerFileName) {
        if (!TZSound.isSamplerFileStored(samplerFileName))
            return null;

        SampleEvent sampleEvent = new SampleEvent(instrument);
        loadSamplerToBuffer(samplerFileName);
        sampleEvent.setSample(SampleManager.getSample(samplerFileName), SampleManager.getSampleRateForSample(samplerFileName));
        return sampleEvent;
    }

    public static TZSampleEvent getEvent(SampledInstrument instrument, String sound, int key, int instrumentType) {
        // Relies on the map filled by buildNoteToSampleMap; a key outside every region yields
        // null.
        TZSample sample = noteToSampleMap.get(sound + String.valueOf(key));
        if (sample == null)
            return null;
        loadToBuffer(sound, key, instrumentType);

        SampleEvent sampleEvent = new SampleEvent(instrument);
        // Regions sharing a root key share one buffer, and this id matches the one loadToBuffer
        // stores under.
        String bufferId = sound + " " + sample.rootKey;
        sampleEvent.setSample(SampleManager.getSample(bufferId), SampleManager.getSampleRateForSample(bufferId));

        // Semitone shift from the root key, plus fine tuning given in cents
        float shift = key - sample.rootKey;
        // For example, key 62 with root 60 and tune 50 gives a shift of 2.5 semitones.
        if (sample.tune != 0)
            shift += sample.tune / 100;

        // A loop start of zero, the default when the xsml gives none, leaves the event unlooped.
        if (sample.loopStart > 0) {
            sampleEvent.setLoopeable(true, 0);
            sampleEvent.setLoopStartOffset(sample.loopStart);
            sampleEvent.setLoopEndOffset(sample.loopEnd);
        }

        SampleUtility.pitchShift(sampleEvent, shift);

        return new TZSampleEvent(sample, sampleEvent);
    }

    public static void loadSoundFontBuffers(String sound, int instrumentType) {
        // If sound is not stored or if empty use system sound based on type
        if (!TZSound.isSoundStored(sound)) {
            if (instrumentType == ProjectUtils.InstrumentTrack)
                sound = DEFAULT_INSTRUMENT;
            else if (instrumentType == ProjectUtils.PercussionTrack)
                sound = DEFAULT_DRUM;
        }

        // Covers the full MIDI range 0 to 127; keys with no region return early inside
        // loadToBuffer.
        for (int i = 0; i <= 127; ++i) {
            loadToBuffer(sound, i, instrumentType);
        }
    }

    private static void loadToBuffer(String sound, int key, int instrumentType) {
        TZSample sample = noteToSampleMap.get(sound + String.valueOf(key));
        if (sample == null)
            return;

        String bufferId = sound + " " + sample.rootKey;
        // Already-loaded buffers are skipped, so a region covering many keys is read from disk
        // only once.
        if (SampleManager.hasSample(bufferId))
            return;

        TZSound soundToLoad = new TZSound(sound);
        if (soundToLoad.isAsset())
            loadWAVAsset(sound + "/" + sample.sampleFile, bufferId);
        else
            loadWAV(SOUNDS_FOLDER + "/" + sound + ".sf2.Samples/" + sample.sampleFile, bufferId);
    }

    private static void loadAudioToBuffer(String fileName) {
        if (fileName == null || SampleManager.hasSample(fileName)) return;

        // The WAV is read from disk with .m4a swapped for .wav, but buffered under the original
        // name, which is the name getAudioEvent fetches.
        loadWAV( AUDIO_FOLDER + "/" + fileName.replace(".m4a", ".wav"), fileName);
    }

    private static void loadSamplerToBuffer(String fileName) {
        if (fileName == null || SampleManager.hasSample(fileName)) return;

        loadWAV(SAMPLER_FOLDER + "/" + fileName, fileName);
    }

    public static void reset() {
        noteToSampleMap.clear();
        // Flushes every engine sample, including audio and sampler buffers, not only sound font
        // ones.
        SampleManager.flushSamples();
    }

    public static void loadWAVAsset(String asset, String bufferId) {
        Context context = MainActivity.activity;
        // Needs MainActivity.activity to be set; the engine receives the asset manager together
        // with the cache directory path.
        JavaUtilities.createSampleFromAsset(bufferId, context.getAssets(), context.getCacheDir().getAbsolutePath(), asset);
    }

    private static void loadWAV(String asset, String bufferId) {
        // The path given is relative to the external tize directory, which already ends with a
        // slash.
        JavaUtilities.createSampleFromFile(bufferId, TZSound.getTizeExternalDirectory() + asset);
    }


}
