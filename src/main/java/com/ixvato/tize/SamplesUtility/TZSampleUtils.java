/*
 * Reads a sound's .sf2.xsml description and turns it into a TZSound with one TZSample per region.
 * getAssetJsonData opens the bundled asset or the external file, as TZSound.isAsset decides, and
 * returns the raw XML text. getTZSound converts that text to JSON with XmlToJson and hands each
 * Region object to getTZSample, which copies the region fields into a TZSample. Read or parse
 * failures come back as null rather than as exceptions.
 */
package com.ixvato.tize.SamplesUtility;

import com.ixvato.tize.MainActivity;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TZSampleUtils {

    public static String getAssetJsonData(String sound) {
        String json = null;
        try {

            InputStream is;

            if (new TZSound(sound).isAsset()) {
                is = MainActivity.activity.getAssets().open(sound + "/"  + sound + ".sf2.xsml");
            }
            else {
                File file = new File(TZSound.getExternalSoundXSMLPath(sound));
                is = new FileInputStream(file);
            }

            // The whole stream is read to its end and decoded as UTF-8.
            byte[] buffer = IOUtils.toByteArray(is);
            is.close();
            // The returned text is still XML; conversion to JSON happens in getTZSound.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            // Any read failure, including a missing file, is reported as null.
            return null;
        }
        return json;
    }

    /**
     * Returns null if the xsml can't be read, has no Instrument element or a required region
     * field is missing.
     */
    public static TZSound getTZSound(String sound) {

        try {
            TZSound tzSound = new TZSound(sound);

            String json = getAssetJsonData(sound);
            if (json == null)
                return null;
            XmlToJson xmlToJson = new XmlToJson.Builder(json).build();
            JSONObject jsonObject = xmlToJson.toJson().getJSONObject("Instrument");

            // XmlToJson yields an array only when there are several Region elements; a single one
            // comes back as an object, so optJSONArray returns null and the else branch reads it.
            JSONArray regions = jsonObject.optJSONArray("Region");
            if (regions != null)
            {
                for (int i = 0; i < regions.length(); i ++) {
                    JSONObject region = regions.getJSONObject(i);
                    TZSample sample = getTZSample(region);
                    tzSound.samples.add(sample);
                }
            }
            else {
                JSONObject region = jsonObject.getJSONObject("Region");
                TZSample sample = getTZSample(region);
                tzSound.samples.add(sample);
            }

            return tzSound;
        }
        catch (JSONException e) { }

        return null;
    }

    public static TZSample getTZSample(JSONObject jsonObject) throws  JSONException
    {
        TZSample sample = new TZSample();

        String path = jsonObject.getString("sample");
        // Directories are dropped, e.g. "samples/C4.wav" becomes "C4.wav", because the loaders
        // join this name to their own folder.
        sample.sampleFile = FilenameUtils.getBaseName(path) + "." + FilenameUtils.getExtension(path);
        // The sample, lokey, hikey and pitch_keycenter fields are required: a missing one throws,
        // and getTZSound then returns null.
        sample.lowKey = jsonObject.getInt("lokey");
        sample.hiKey = jsonObject.getInt("hikey");
        sample.rootKey = jsonObject.getInt("pitch_keycenter");
        // Optional fields that are absent or null keep the default of zero.
        if (jsonObject.has("tune") && !jsonObject.isNull("tune"))
            sample.tune = jsonObject.getInt("tune");
        if (jsonObject.has("ampeg_release") && !jsonObject.isNull("ampeg_release"))
            sample.release = jsonObject.getDouble("ampeg_release");
        if (jsonObject.has("loop_start") && !jsonObject.isNull("loop_start"))
            sample.loopStart = jsonObject.getInt("loop_start");
        if (jsonObject.has("loop_end") && !jsonObject.isNull("loop_end"))
            sample.loopEnd = jsonObject.getInt("loop_end");

        return sample;
    }
}
