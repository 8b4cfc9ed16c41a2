/*
 * Replacement for AndroidAudioConverter (not served here): converts with JAVE's ffmpeg from
 * Maven Central. The file in the new format is written beside the source, under the same name
 * with the format's extension; the conversion runs off the main thread and calls back on it.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FilenameUtils;

import ws.schild.jave.Encoder;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;
import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class AndroidAudioConverter {
    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /** Succeeds when the encoder can run on this machine. */
    public static void load(Context context, ILoadCallback callback) {
        try {
            File ffmpeg = new File(new DefaultFFMPEGLocator().getExecutablePath());
            if (!ffmpeg.canExecute()) throw new FileNotFoundException("cannot run " + ffmpeg);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess();
    }

    /**
     * The context is ignored here, where the library's with keeps it for running FFmpeg.
     */
    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Unlike the library, which calls onFailure when load has not succeeded first, this stub
     * converts without checking that load was ever called.
     */
    public void convert() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File converted = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + "." + format.getFormat());
            try {
                if (!file.isFile()) throw new FileNotFoundException(file.getPath());
                EncodingAttributes attributes = new EncodingAttributes()
                        .setOutputFormat(format.container)
                        .setAudioAttributes(new AudioAttributes().setCodec(format.codec));
                new Encoder().encode(new MultimediaObject(file), converted, attributes);
                mainThread.post(() -> callback.onSuccess(converted));
            } catch (Exception e) {
                mainThread.post(() -> callback.onFailure(e));
            }
        }, "AndroidAudioConverter").start();
    }
}
