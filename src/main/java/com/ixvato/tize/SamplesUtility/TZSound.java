/*
 * Names a sound, holds the regions parsed for it and resolves where its files live. A sound counts
 * as bundled when the app assets hold <sound>/<sound>.sf2.xsml; otherwise its files live under the
 * tize folder of external storage, e.g. sound "Bass" is read from
 * sounds/Bass.sf2.Samples/Bass.sf2.xsml there. The static checks tell the manager whether a sound,
 * audio or sampler file exists before it loads anything.
 */
package com.ixvato.tize.SamplesUtility;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixvato.tize.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TZSound {
    public String name;

    /**
     * Filled by TZSampleUtils.getTZSound; empty after construction.
     */
    public ArrayList<TZSample> samples;

    public TZSound(String sound) {
        name = sound;
        samples = new ArrayList<>();
    }

    public boolean isAsset() {
        return isAsset(name);
    }

    private static boolean isAsset(String sound) {
        InputStream stream = null;
        Context context = MainActivity.activity;
        try {
            // Opening the file is the existence test; the stream is closed at once without being
            // read, and any failure is logged and gives false.
            stream = context.getAssets().open(sound + "/"  + sound + ".sf2.xsml");
            stream.close();
            return true;
        }
        catch (FileNotFoundException e) {
            Log.e("IOUtilities", "assetExists failed: " + e.toString());
        }
        catch (IOException e) {
            Log.e("IOUtilities", "assetExists failed: " + e.toString());
        }
        return false;
    }

    public static String getTizeExternalDirectory() {
        String extPath = Environment.getExternalStorageDirectory().getPath();
        extPath += "/tize/";
        return extPath;
    }

    /**
     * The zip sits inside a folder named after the sound, while the xsml sits in
     * <sound>.sf2.Samples beside that folder.
     */
    public static String getZipPath(String sound) { return getExternalSoundDirectory(sound) +  "/" + sound + ".zip";}

    private static String getExternalSoundDirectory(String sound) {
        return getTizeExternalDirectory() + "sounds/" + sound;
    }

    public static String getExternalSoundXSMLPath(String sound) {
        return getExternalSoundDirectory(sound) + ".sf2.Samples/" + sound + ".sf2.xsml";
    }
    
    public static boolean isSoundStored(String sound) {
        // Assets are checked first, so a bundled sound counts as stored without any external file.
        if (isAsset(sound))
            return true;
        File file = new File(getExternalSoundXSMLPath(sound));
        return file.exists();
    }

    public static boolean isSamplerFileStored(String name) {
        // Null or empty names count as not stored.
        if (TextUtils.isEmpty(name))
            return false;

        File file = new File(getTizeExternalDirectory() + TZSampleManager.SAMPLER_FOLDER + "/" + name);
        return file.exists();
    }

    public static boolean isAudioFileStored(String name) {
        if (TextUtils.isEmpty(name))
            return false;

        File file = new File(getTizeExternalDirectory() + TZSampleManager.AUDIO_FOLDER + "/" + name);
        return file.exists();}
}
