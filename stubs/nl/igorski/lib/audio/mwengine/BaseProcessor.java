/*
 * Stand-in for MWEngine's effect processors (the engine is not served here): each keeps the
 * values it was made with, and refuses to be freed while a chain still holds it.
 */
package nl.igorski.lib.audio.mwengine;

import android.util.Log;

import java.util.Arrays;

public class BaseProcessor {
    public final float[] values;
    public boolean deleted;
    /** The chain that holds this processor, whose rendering would use it; null when none does. */
    ProcessingChain chain;

    BaseProcessor(float... values) {
        this.values = values;
    }

    /** Frees the processor; a chain that still holds it would render with freed memory. */
    public void delete() {
        if (chain != null) throw new IllegalStateException(this + " deleted while " + chain + " holds it");
        deleted = true;
        Log.d("BaseProcessor", this + " deleted");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(values);
    }
}
