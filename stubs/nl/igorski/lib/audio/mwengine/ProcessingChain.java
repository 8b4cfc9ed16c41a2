/*
 * Stand-in for MWEngine's effects chains (the engine is not served here).
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub has no removeProcessor, which the engine's chain offers for dropping a single
 * processor.
 */
public class ProcessingChain {
    public final List<BaseProcessor> processors = new CopyOnWriteArrayList<>();
    private final String channel;

    ProcessingChain(String channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return "the chain of " + channel;
    }

    public void addProcessor(BaseProcessor processor) {
        processors.add(processor);
        processor.chain = this;
        Log.d("ProcessingChain", channel + " + " + processor);
    }

    public void reset() {
        for (BaseProcessor processor : processors) processor.chain = null;
        processors.clear();
        Log.d("ProcessingChain", channel + " reset");
    }
}
