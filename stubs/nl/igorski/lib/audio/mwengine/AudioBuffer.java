/*
 * Stand-in for MWEngine's sample buffers (the engine is not served here): what a WAV header says
 * of a sample, in place of its sound.
 */
package nl.igorski.lib.audio.mwengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike MWEngine's AudioBuffer, which holds the sample data of each channel, this one keeps only
 * the figures read from a WAV header and holds no sound.
 */
public class AudioBuffer {
    public final String id;
    public final int sampleRate;
    public final int channels;
    public final int frames;

    public AudioBuffer(String id, int sampleRate, int channels, int frames) {
        this.id = id;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frames = frames;
    }

    /** Reads the RIFF chunks of a WAV stream up to its data chunk. */
    public static AudioBuffer read(String id, InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] name = new byte[4];
        in.readFully(name);
        in.readInt();
        in.readFully(name);
        if (!new String(name, "US-ASCII").equals("WAVE")) throw new IOException("not a WAV file: " + id);
        int channels = 0, sampleRate = 0, blockAlign = 0;
        while (true) {
            in.readFully(name);
            int size = Integer.reverseBytes(in.readInt());
            String chunk = new String(name, "US-ASCII");
            if (chunk.equals("data")) {
                if (blockAlign == 0) throw new IOException("no format chunk: " + id);
                return new AudioBuffer(id, sampleRate, channels, size / blockAlign);
            }
            if (chunk.equals("fmt ")) {
                in.readShort();
                channels = Short.reverseBytes(in.readShort());
                sampleRate = Integer.reverseBytes(in.readInt());
                in.readInt();
                blockAlign = Short.reverseBytes(in.readShort());
                size -= 14;
            }
            in.skipBytes(size + (size & 1));
        }
    }

    @Override
    public String toString() {
        return "\"" + id + "\" (" + frames + " frames, " + channels + " channels, " + sampleRate + " Hz)";
    }
}
