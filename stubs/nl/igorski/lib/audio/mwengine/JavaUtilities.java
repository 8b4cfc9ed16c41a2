/*
 * Stand-in for MWEngine's sample loading (the engine is not served here): registers the buffer
 * that a WAV file or asset describes; a file that can't be read registers nothing.
 */
package nl.igorski.lib.audio.mwengine;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JavaUtilities {

    public static boolean createSampleFromFile(String id, String path) {
        try (InputStream in = new FileInputStream(path)) {
            SampleManager.setSample(AudioBuffer.read(id, in));
            return true;
        } catch (IOException e) {
            Log.d("JavaUtilities", "no sample \"" + id + "\": " + e);
            return false;
        }
    }

    public static boolean createSampleFromAsset(String id, AssetManager assets, String cacheDir, String assetPath) {
        try (InputStream in = assets.open(assetPath)) {
            SampleManager.setSample(AudioBuffer.read(id, in));
            return true;
        } catch (IOException e) {
            Log.d("JavaUtilities", "no sample \"" + id + "\": " + e);
            return false;
        }
    }
}
