/*
 * Pairs a sample region with the engine event built from it; both references are fixed at
 * construction and only read afterwards.
 */
package com.ixvato.tize.SamplesUtility;

import nl.igorski.lib.audio.mwengine.SampleEvent;

public class TZSampleEvent {
    private final TZSample sample;
    private final SampleEvent sampleEvent;

    public TZSampleEvent(TZSample sample, SampleEvent sampleEvent) {
        this.sample = sample;
        this.sampleEvent = sampleEvent;
    }

    public TZSample getSample() {
        return sample;
    }

    public SampleEvent getSampleEvent() {
        return sampleEvent;
    }
}
