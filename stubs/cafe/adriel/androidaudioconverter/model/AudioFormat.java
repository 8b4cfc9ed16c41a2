/*
 * Replacement for AndroidAudioConverter's formats (not served here): each with its file
 * extension and the ffmpeg codec and container that write it.
 */
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    AAC("aac", "adts"),
    MP3("libmp3lame", "mp3"),
    M4A("aac", "ipod"),
    WMA("wmav2", "asf"),
    WAV("pcm_s16le", "wav"),
    FLAC("flac", "flac");

    public final String codec;
    public final String container;

    AudioFormat(String codec, String container) {
        this.codec = codec;
        this.container = container;
    }

    public String getFormat() {
        return name().toLowerCase();
    }
}
