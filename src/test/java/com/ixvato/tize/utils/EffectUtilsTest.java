package com.ixvato.tize.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ixvato.tize.ChannelTestBase;
import com.ixvato.tize.models.Track;

import nl.igorski.lib.audio.mwengine.SampledInstrument;

import org.junit.Test;

/**
 * Checks which processor each effect code becomes and how its parameters are scaled. The result is
 * read as the printed processor list on a fresh SampledInstrument's chain.
 */
public class EffectUtilsTest extends ChannelTestBase {

    /**
     * Builds the JSON for one effect; parameters is the already joined list of parameter()
     * objects.
     */
    static String effect(int type, int bypass, String parameters) {
        return "{\"effectType\":" + type + ",\"bypass\":" + bypass + ",\"parameters\":[" + parameters + "]}";
    }

    static String parameter(String name, float value, float min, float max) {
        return "{\"name\":\"" + name + "\",\"value\":" + value + ",\"minValue\":" + min + ",\"maxValue\":" + max + "}";
    }

    /** The processors that a track's effects put on a new instrument's chain. */
    static String chain(String... effects) {
        Track track = new Gson().fromJson("{\"effects\":[" + String.join(",", effects) + "]}", Track.class);
        SampledInstrument instrument = new SampledInstrument();
        EffectUtils.getInstance().addEffectsToInstrument(instrument, track, "0");
        return instrument.getAudioChannel().getProcessingChain().processors.toString();
    }

    @Test
    public void eachEffectCodeMakesItsProcessorWithParametersScaledToItsRange() {
        // Seven effects give five processors: the first code, which has no parameters, and code 42
        // add none. Values are mapped from each parameter's range, so a mix of 24 in 0 to 64 gives
        // 0.375 and a feedback of 50 in 0 to 100 gives 0.5.
        assertEquals("[LowPassFilter[800.0], LPFHPFilter[0.0, 200.0, 2.0], ReverbSM[0.375], Delay[500.0, 500.0, 0.2, 0.5, 2.0], "
                        + "Limiter[300.0, 2000.0, -5.0]]",
                chain(effect(1853191280, 0, ""),
                        effect(1819304307, 0, parameter("cutoff frequency", 800, 10, 20000)),
                        effect(1752195443, 0, parameter("cutoff frequency", 200, 10, 20000)),
                        effect(1920361010, 0, parameter("gain", 3, 0, 10) + "," + parameter("dry/wet mix", 24, 0, 64)),
                        effect(1684368505, 0, parameter("delay time", 1, 0, 4) + "," + parameter("feedback", 50, 0, 100)
                                + "," + parameter("dry/wet mix", 0.2f, 0, 1)),
                        effect(1819112562, 0, parameter("attack time", 0.1f, 0, 1) + "," + parameter("release time", 1, 0, 2)
                                + "," + parameter("pre-gain", -5, -20, 20)),
                        effect(42, 0, "")));
    }

    @Test
    public void absentParametersKeepDefaultsAndBypassedEffectsOrAZeroDelayAreLeftOut() {
        // Missing parameters leave each processor's defaults. The effect with bypass 1 adds
        // nothing, and neither does the delay of 0.0004 in 0 to 1, which the test name treats as
        // zero.
        assertEquals("[ReverbSM[0.25], Delay[250.0, 250.0, 0.35, 0.25, 2.0], Limiter[0.0, 0.0, 0.0]]",
                chain(effect(1920361010, 0, ""), effect(1684368505, 0, ""), effect(1819304307, 1, ""),
                        effect(1684368505, 0, parameter("delay time", 0.0004f, 0, 1)), effect(1819112562, 0, "")));
    }
}
