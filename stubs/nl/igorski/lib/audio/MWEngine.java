/*
 * Stand-in for MWEngine, the native audio engine (an engine, renderer and device; not served
 * here). It keeps and logs what it is told and runs a clock that moves the sequencer; it plays
 * no sound, and what it records or bounces is silence of the right length.
 */
package nl.igorski.lib.audio;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.igorski.lib.audio.mwengine.AudioChannel;
import nl.igorski.lib.audio.mwengine.Notifications;
import nl.igorski.lib.audio.mwengine.SequencerController;

public class MWEngine {

    public interface IObserver {
        void handleNotification(int aNotificationId);

        void handleNotification(int aNotificationId, int aNotificationValue);
    }

    public static int SAMPLE_RATE = 48000;
    public static int BUFFER_SIZE = 512;

    private static final String TAG = "MWEngine";

    private final IObserver observer;
    private final SequencerController sequencer = new SequencerController();
    private final AudioChannel inputChannel = new AudioChannel();
    /** Frames that passed since each recording or bounce began, by the path it goes to. */
    private final Map<String, Long> recordings = new HashMap<>();
    private volatile boolean paused;
    private int outputChannels = 2;
    private Thread clock;

    public MWEngine(Context context, IObserver observer) {
        this.observer = observer;
    }

    /**
     * Only channels takes effect in this stub: sampleRate and bufferSize are just logged, and the
     * clock and written WAV files keep using the static SAMPLE_RATE and BUFFER_SIZE, whereas the
     * real engine opens its output at the values it is given.
     */
    public void createOutput(int sampleRate, int bufferSize, int channels) {
        outputChannels = channels;
        Log.d(TAG, "output: rate " + sampleRate + ", buffer " + bufferSize + ", channels " + channels);
    }

    /** Starts the clock: every buffer's worth of real time it moves the playing sequencer on. */
    public void start() {
        if (clock != null) return;
        Log.d(TAG, "started");
        clock = new Thread(() -> {
            try {
                while (true) {
                    long nanos = BUFFER_SIZE * 1_000_000_000L / SAMPLE_RATE;
                    Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
                    if (paused) continue;
                    synchronized (recordings) {
                        recordings.replaceAll((path, frames) -> frames + BUFFER_SIZE);
                    }
                    int step = sequencer.advance(BUFFER_SIZE);
                    if (step >= 0) {
                        observer.handleNotification(Notifications.ids.SEQUENCER_POSITION_UPDATED.ordinal(), step);
                    }
                }
            } catch (InterruptedException ended) {
            }
        }, "MWEngine clock");
        clock.setDaemon(true);
        clock.start();
    }

    public void pause() {
        paused = true;
        Log.d(TAG, "paused");
    }

    public void unpause() {
        paused = false;
        Log.d(TAG, "unpaused");
    }

    public void dispose() {
        if (clock == null) return;
        clock.interrupt();
        clock = null;
        Log.d(TAG, "disposed");
    }

    public boolean canRestartEngine() {
        return true;
    }

    /**
     * In this stub the volume is only logged, whereas the real engine applies it as its master
     * output volume.
     */
    public void setVolume(float volume) {
        Log.d(TAG, "volume " + volume);
    }

    public SequencerController getSequencerController() {
        return sequencer;
    }

    public AudioChannel getInputChannel() {
        return inputChannel;
    }

    public void setRecordFromDeviceInputState(boolean record, String path, int maxBuffers) {
        record("recording", record, path);
    }

    public void setBouncing(boolean bounce, String path) {
        record("bounce", bounce, path);
    }

    /** Starting counts the frames that pass; stopping writes them to path as a WAV of silence. */
    private void record(String what, boolean start, String path) {
        Long frames;
        synchronized (recordings) {
            if (start) {
                recordings.put(path, 0L);
                Log.d(TAG, what + " started: " + path);
                return;
            }
            frames = recordings.remove(path);
        }
        if (frames == null) return;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            int blockAlign = outputChannels * 2;
            int dataSize = (int) (frames * blockAlign);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) outputChannels));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * blockAlign));
            out.writeShort(Short.reverseBytes((short) blockAlign));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            out.write(new byte[dataSize]);
            Log.d(TAG, what + " written: " + path + ", " + frames + " frames");
        } catch (IOException e) {
            Log.e(TAG, what + " not written: " + e);
        }
    }
}
