/*
 * Stand-in for MWEngine's effect processors (the engine is not served here): each keeps the
 * values it was made with.
 */
package nl.igorski.lib.audio.mwengine;

import java.util.Arrays;

public class BaseProcessor {
    public final float[] values;
    public boolean deleted;

    BaseProcessor(float... values) {
        this.values = values;
    }

    public void delete() {
        deleted = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(values);
    }
}
