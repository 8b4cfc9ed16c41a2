/*
 * Singleton bridge between a Flutter MethodChannel and the MWEngine sequencer: project and track
 * JSON is parsed with Gson, the shared project is stored in ProjectUtils, and the sequencer's
 * instruments are rebuilt through InstrumentUtils, EffectUtils and LiveInstrumentUtils. Playback,
 * looping, live notes, device-input recording and bouncing to a file are driven from here. The
 * loop range starts after a one-measure (four-beat) metronome count-in and ends that far past the
 * song length. StateObserver receives engine notifications on the engine's side and sends
 * positions, countdowns and render progress back over the channel on the UI thread. Most methods
 * dereference ProjectUtils' project, so a project must be loaded through loadSounds or addNewTrack
 * first.
 */
package com.ixvato.tize.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvato.tize.MainActivity;
import com.ixvato.tize.SamplesUtility.TZSampleManager;
import com.ixvato.tize.listeners.LoadingEventsListener;
import com.ixvato.tize.models.MidiNote;
import com.ixvato.tize.models.Project;
import com.ixvato.tize.models.Track;
import com.ixvato.tize.musictheory.Quantize;
import com.ixvato.tize.utils.EffectUtils;
import com.ixvato.tize.utils.InstrumentUtils;
import com.ixvato.tize.utils.LiveInstrumentUtils;
import com.ixvato.tize.utils.NoteData;
import com.ixvato.tize.utils.ProjectUtils;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

import nl.igorski.lib.audio.MWEngine;
import nl.igorski.lib.audio.helpers.DevicePropertyCalculator;
import nl.igorski.lib.audio.mwengine.BufferUtility;
import nl.igorski.lib.audio.mwengine.Notifications;

/**
 * One shared instance owns the MWEngine, the channel and the render and recording flags that
 * StateObserver reads.
 */
public class TizeEngine {

    private static final String LOG_TAG = "MWENGINE";
    private static TizeEngine sInstance;
    /**
     * Passed to updateMeasures as steps per measure; in 4/4 this is 16 steps per beat, which is
     * why render progress and the end check in StateObserver use beats * 16.
     */
    private static final int STEPS_PER_MEASURE = 64;
    /**
     * Stereo output, used both when the output is first created and when it is recreated after a
     * hardware error.
     */
    public static final int OUTPUT_CHANNELS = 2;

    /**
     * Method names invoked on the Flutter channel; the Dart side must listen for these exact
     * strings.
     */
    private static final String ENGINE_OUTPUT_DONE = "engineOutputDone";
    private static final String START_RECORDING_AUDIO = "startRecordingAudio";
    private static final String START_COUNTDOWN_BEFORE_RECORDING = "startCountdownBeforeRecording";
    private static final String RENDERING_PERCENTAGE = "renderingPercentage";
    private static final String ENGINE_POSITION_IN_BEATS = "getEnginePositionInBeats";
    private static final String ENGINE_POSITION_IN_SECONDS = "getEnginePositionInSeconds";
    private static final String LOADING_EVENTS_PERCENTAGE = "loadingEventsPercentage";

    /* private properties */

    private MWEngine _engine;
    private Context _context;
    /**
     * Mirrors the value last passed to setIsPlaying.
     */
    private boolean _isPlaying;
    private MethodChannel channel;
    /**
     * Set by recordEngine and cleared by finishRecordingEngine; while true, each position update
     * reports render progress and checks for the end of the song.
     */
    private boolean isRendering;
    /**
     * Holds the result of isRecordedAudioNoteValid from the previous position update, so
     * START_RECORDING_AUDIO is sent only on the update that first crosses the count-in boundary.
     */
    private boolean isAudioRecordingStarted;
    /**
     * Path and format remembered from recordEngine for use in finishRecordingEngine when the
     * bounce ends.
     */
    private String engineFilename;
    private String engineFormat;

    /**
     * Returns null until the two-argument overload has created the instance.
     */
    public static TizeEngine getInstance() {
        return sInstance;
    }

    /**
     * Only the first call's context and channel are used; later calls return the existing instance
     * and ignore their arguments.
     */
    public static TizeEngine getInstance(Context context, MethodChannel channel) {
        if (sInstance == null) {
            sInstance = new TizeEngine(context, channel);
        }
        return sInstance;
    }

    private TizeEngine(Context context, MethodChannel channel) {
        init(context, channel);
    }

    private void init(Context context, MethodChannel channel) {
        this.channel = channel;
        _context = context;

        // initialize the MWEngine
        _engine = new MWEngine(context, new StateObserver() );

        // this utility method conveniently calculates buffer size and sample rate
        // for the running device to ensure samples will play at full samplerate without resampling

        MWEngine.BUFFER_SIZE = DevicePropertyCalculator.getRecommendedBufferSize( _context );
        // These static values are set before createOutput, and every frame-to-seconds conversion
        // in this class divides or multiplies by MWEngine.SAMPLE_RATE, so they must stay in step
        // with the created output.
        MWEngine.SAMPLE_RATE = DevicePropertyCalculator.getRecommendedSampleRate( _context );
        // The output has to exist before start is called; the same order is repeated in the
        // hardware-error restart.
        _engine.createOutput(MWEngine.SAMPLE_RATE, MWEngine.BUFFER_SIZE, OUTPUT_CHANNELS );
        _engine.start();
        _engine.setVolume( 1.0f );
    }

    /**
     * Stops the sequencer and empties instruments and samples, used before a new project is
     * loaded.
     */
    private void stopSong() {
        setIsPlaying( false );
        clearData();
    }

    /**
     * The loop starts at the end of the count-in measure, so after reaching the loop end playback
     * returns past the metronome lead-in rather than to zero.
     */
    public void playLoadedSong() {
        setLoopRange(getMetronomeOffset());
        setIsPlaying( true );
    }

    /**
     * Returns to frame 0 so the next play begins with the count-in.
     */
    public void stopLoadedSong() {
        setIsPlaying( false );
        setSequencerPosition(0f);
    }

    /**
     * Clearing is bracketed by pause and unpause so the engine does not render while instruments
     * and sample state are being reset.
     */
    public void clearData() {
        _engine.pause();
        InstrumentUtils.getInstance().clear();
        TZSampleManager.reset();
        _engine.unpause();
    }

    /**
     * buildProject calls clearData again; the extra stop here also halts playback before parsing.
     */
    public void loadSounds(String data) {
        stopSong();
        buildProject(data);
    }

    /**
     * The parsed track only supplies effects at index; for loading the sound font and the update
     * below, it is replaced by the project's own track whenever index is within the project's
     * track list.
     */
    public void loadSoundFont(String soundFontName, String data, int index) {
        Gson gson = new GsonBuilder().create();
        Track track = gson.fromJson(data, Track.class);
        EffectUtils.getInstance().updateEffects(index, track);
        Project project = ProjectUtils.getInstance().getProject();
        if (project != null && index >= 0 && index < project.getTracks().size()) {
            track = project.getTracks().get(index);
        }
        LiveInstrumentUtils.getInstance().loadSoundFont(soundFontName, track, index);
        // An index of -1 loads the sound font without renaming or updating any track; the rename
        // only happens when the track already has a named sound bank.
        if (index != -1 && track.getSoundBank() != null && track.getSoundBank().getName() != null) {
            track.getSoundBank().setName(soundFontName);
            InstrumentUtils.getInstance().updateTrack(track, index);
        }
    }

    /**
     * Gson returns null for an empty JSON string, and the overload below then does nothing.
     */
    private void buildProject(String data) {
        Gson gson = new GsonBuilder().create();
        Project project = gson.fromJson(data, Project.class);
        buildProject(project);
    }

    /**
     * Order matters: the later ProjectUtils and InstrumentUtils calls take no project, so
     * setMetadata must run before them, and instruments are built before events and the metronome
     * are added.
     */
    private void buildProject(Project project) {
        if (project == null) return;
        clearData();
        // Measure count is the beat length divided by four, truncated; for example 34 beats gives
        // 8 measures of 64 steps.
        _engine.getSequencerController().updateMeasures((int) (project.getActualSongLengthInBeats() / 4), STEPS_PER_MEASURE );
        _engine.getSequencerController().setTempoNow(project.getTempo(), 4, 4 );
        ProjectUtils.getInstance().setMetadata(project);
        ProjectUtils.getInstance().loadTrackSoundFonts();
        ProjectUtils.getInstance().buildPatternMap();
        InstrumentUtils.getInstance().buildInstruments();
        InstrumentUtils.getInstance().buildInstrumentsWithEvents(new LoadingEventsListener() {
            @Override
            public void onEventLoaded(int event, int total) {
                // Progress is sent as a two-element array of loaded event count and total.
                invokeChannelMethodOnUiThread(LOADING_EVENTS_PERCENTAGE, new int[] {event, total});
            }
        });
        // The metronome clicks are added after the track events
        InstrumentUtils.getInstance().addMetronome();
        InstrumentUtils.getInstance().buildInstrumentMetadata();
        // For a 32-beat song this caches measures 0 through 7.
        for (int i = 0; i < project.getActualSongLengthInBeats() / 4; i++) {
            // Cache audio events per measure for tracking
            _engine.getSequencerController().cacheAudioEventsForMeasure(i);
        }
    }

    /**
     * Live notes go straight to LiveInstrumentUtils and do not touch the sequenced patterns.
     */
    public void noteOn(int track, int note) {
        LiveInstrumentUtils.getInstance().noteOn(track, note);
    }

    public void noteOff(int track, int note) {
        LiveInstrumentUtils.getInstance().noteOff(track, note);
    }

    /**
     * The sequencer position in frames converted to seconds at the current sample rate.
     */
    public float getCurrentEngineSecondsFromBuffer() {
        return BufferUtility.bufferToSeconds(_engine.getSequencerController().getBufferPosition(), MWEngine.SAMPLE_RATE);
    }

    /**
     * A recorded note is accepted from half a beat before the count-in ends; if a beat lasts 0.5 s
     * and the count-in 2 s, notes count from 1.75 s onward.
     */
    public boolean isRecordedNoteValid() {
        float offset = getMetronomeOffset();
        float halfBeat = Quantize.getSecondsFromBeat(1f, ProjectUtils.getInstance().getProject().getTempo())/2;
        float currentPosition = getCurrentEngineSecondsFromBuffer();
        return currentPosition - offset >= -halfBeat;
    }

    /**
     * Unlike isRecordedNoteValid there is no tolerance: audio counts only from the exact end of
     * the count-in.
     */
    public boolean isRecordedAudioNoteValid() {
        float offset = getMetronomeOffset();
        float currentPosition = getCurrentEngineSecondsFromBuffer();
        return currentPosition - offset >= 0f;
    }

    /**
     * Length of one four-beat measure at the project tempo, which is the count-in length used for
     * loop starts and position offsets.
     */
    public float getMetronomeOffset() {
        return Quantize.getSecondsFromBeat(4f, ProjectUtils.getInstance().getProject().getTempo());
    }

    public float getSecondsFromBuffer(int bufferPosition) {
        return BufferUtility.bufferToSeconds(bufferPosition, MWEngine.SAMPLE_RATE);
    }

    /**
     * Same value as getCurrentEngineSecondsFromBuffer, computed by direct division of frames by
     * sample rate.
     */
    public float getSequencerPositionInSeconds() {
        return (float)_engine.getSequencerController().getBufferPosition() / MWEngine.SAMPLE_RATE;
    }

    /**
     * The frame index is truncated; 1.5 s at 48000 Hz becomes frame 72000.
     */
    public void setSequencerPosition(float value) {
        _engine.getSequencerController().setBufferPosition((int) (value * MWEngine.SAMPLE_RATE));
    }

    /**
     * With true the loop starts at frame 0 and playback begins; with false the loop starts after
     * the count-in and the sequencer stops, in both cases rewound to frame 0.
     */
    public void resetTrackBufferPosition(boolean value) {
        InstrumentUtils.getInstance().buildInstrumentsWithMetronome(value);
        float offset = value ? 0F : getMetronomeOffset();
        setLoopRange(offset);
        _engine.getSequencerController().setBufferPosition(0);
        setIsPlaying(value);
    }

    public void soloTrack(int index, boolean value) {
        InstrumentUtils.getInstance().soloTrack(index, value);
    }

    public void muteTrack(int index, boolean value) {
        InstrumentUtils.getInstance().muteTrack(index, value);
    }

    /**
     * The full project JSON is reloaded, which stops playback, so the caller's playing state is
     * restored afterwards.
     */
    public void deleteTrack(boolean isPlaying, String data) {
        loadSounds(data);
        setIsPlaying(isPlaying);
    }

    public void updateTrackVolume(int index, float volume) {
        InstrumentUtils.getInstance().updateTrackVolume(index, volume);
    }

    public void updateTrackSpeakerBalance(int index, float pan) {
        InstrumentUtils.getInstance().updateTrackSpeakerBalance(index, pan);
    }

    /**
     * The project argument is parsed and built only when no project is loaded yet; otherwise the
     * new track is appended to the existing project.
     */
    public void addNewTrack(String track, String project) {
        Gson gson = new GsonBuilder().create();
        Track newTrack = gson.fromJson(track, Track.class);
        if (ProjectUtils.getInstance().getProject() == null) {
            Project loadedProject = gson.fromJson(project, Project.class);
            buildProject(loadedProject);
        }
        ProjectUtils.getInstance().getProject().getTracks().add(newTrack);
        // The pattern map is rebuilt after the track is appended so the new instrument can find
        // its patterns.
        ProjectUtils.getInstance().buildPatternMap();
        InstrumentUtils.getInstance().addNewInstrument(newTrack);
    }

    public void muteOrUnmutePattern(int trackIndex, int patternIndex, boolean shouldMute) {
        // ProjectUtils updates the model and returns the affected notes, which InstrumentUtils
        // then mutes or unmutes in the sequencer.
        List<NoteData> data = ProjectUtils.getInstance().muteOrUnmutePattern(trackIndex,patternIndex,shouldMute);
        InstrumentUtils.getInstance().muteOrUnmutePattern(data,trackIndex,shouldMute);
    }

    /**
     * Moves forward one measure; there is no upper clamp here.
     */
    public void forwardSongPosition() {
        float seconds = Quantize.getSecondsFromBeat(4f, ProjectUtils.getInstance().getProject().getTempo());
        float value = getSequencerPositionInSeconds() + seconds;
        setSequencerPosition(value);
    }

    public void rewindSongPosition() {
        float seconds = Quantize.getSecondsFromBeat(4f, ProjectUtils.getInstance().getProject().getTempo());
        float value = getSequencerPositionInSeconds() - seconds;
        // Clamped at zero: from 1 s with a 2 s measure the position becomes 0 rather than -1 s.
        setSequencerPosition(Math.max(0f, value));
    }

    public void updateTempo(double value) {
        Project project = ProjectUtils.getInstance().getProject();
        project.setTempo((float) value);
        // The loop range in frames is not recalculated here; it takes the new tempo the next time
        // setLoopRange runs.
        _engine.getSequencerController().setTempoNow((float) value, 4, 4 );
    }

    /**
     * Pairs with stopEngine: all tracks are muted here and restored there, so stopEngine should
     * follow every startEngine.
     */
    public void startEngine() {
        InstrumentUtils.getInstance().muteAllTracks();
        // Reset engine to starting position
        _engine.getSequencerController().rewind();
        setLoopRange(getMetronomeOffset());
        setIsPlaying( true );
    }

    public void stopEngine() {
        InstrumentUtils.getInstance().restoreMutedTracks();
        _engine.getSequencerController().rewind();
        setIsPlaying(false);
    }

    public void updateTrack(int index, String track) {
        Gson gson = new GsonBuilder().create();
        Track updatedTrack = gson.fromJson(track, Track.class);
        InstrumentUtils.getInstance().updateTrack(updatedTrack, index);
    }

    public void updateEffects(int index, String track) {
        Gson gson = new GsonBuilder().create();
        Track effectsTrack = gson.fromJson(track, Track.class);
        EffectUtils.getInstance().updateEffects(index, effectsTrack);
    }

    public void recordAudio(String path) {
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        // Without a wired headset the input channel volume is set to 0; stopRecordingAudio and
        // finishRecordingEngine set it back to 1.
        if (!am.isWiredHeadsetOn()) {
            // Mute the input channel when no wired headset is connected
            _engine.getInputChannel().setVolume(0);
        }
        // allow recording audio from the device inputs
        _engine.setRecordFromDeviceInputState( true, path, 25000 );
    }

    public void stopRecordingAudio(String path) {
        _engine.setRecordFromDeviceInputState( false, path, 25000 );
        _engine.getInputChannel().setVolume(1);
        stopLoadedSong();
    }

    /**
     * The file path and format are kept for finishRecordingEngine, which StateObserver calls once
     * the step position reaches the end of the song.
     */
    public void recordEngine(String filePath, String format) {
        isRendering = true;
        engineFilename = filePath;
        engineFormat = format;
        _engine.setBouncing(true, filePath);
        setLoopRange(getMetronomeOffset());
        setIsPlaying( true );
    }

    public void addNoteToTrack(int index, String note) {
        Gson gson = new GsonBuilder().create();
        MidiNote midiNote = gson.fromJson(note, MidiNote.class);
        // The note is added to the model first, then the sequencer events for that track are
        // added.
        ProjectUtils.getInstance().addNoteToPattern(index , midiNote);
        InstrumentUtils.getInstance().addEventToSequencer(index);
    }

    public void removeNoteFromTrack(int index, String note) {
        Gson gson = new GsonBuilder().create();
        MidiNote midiNote = gson.fromJson(note, MidiNote.class);
        // Removal runs in the opposite order: the sequencer event goes first, then the note in the
        // model.
        InstrumentUtils.getInstance().removeEventFromSequencer(index, midiNote);
        ProjectUtils.getInstance().removeNoteFromPattern(index , midiNote);
    }

    /* private methods */

    private void setLoopRange(float start) {
        // The loop end covers the count-in plus the song: 32 beats gives 36 beats, and if that is
        // 18 s at 48000 Hz the end is frame 864000.
        float seconds = Quantize.getSecondsFromBeat(4f + ProjectUtils.getInstance().getProject().getActualSongLengthInBeats(), ProjectUtils.getInstance().getProject().getTempo());
        int loopStart = (int) (start * MWEngine.SAMPLE_RATE);
        int loopEnd = (int) (seconds * MWEngine.SAMPLE_RATE);
        _engine.getSequencerController().setLoopRange(loopStart, loopEnd);
    }

    /**
     * Keeps the local flag in line with the sequencer's playing state.
     */
    private void setIsPlaying( boolean value ) {
        _engine.getSequencerController().setPlaying(value);
        _isPlaying = value;
    }

    private void finishRecordingEngine() {
        // disable the bounce
        _engine.setBouncing(false, engineFilename);

        _engine.getInputChannel().setVolume(1);

        setIsPlaying(false);

        isRendering = false;

        File file = new File(engineFilename);

        AudioFormat audioFormat = AudioFormat.WAV;

        // Any format string not listed keeps the WAV default, so the bounce is shared unconverted.
        switch (engineFormat) {
            case "M4A":
                audioFormat = AudioFormat.M4A;
                break;
            case "WAV":
                audioFormat = AudioFormat.WAV;
                break;
            case "AAC":
                audioFormat = AudioFormat.AAC;
                break;
            case "WMA":
                audioFormat = AudioFormat.WMA;
                break;
            case "MP3":
                audioFormat = AudioFormat.MP3;
                break;
            case "FLAC":
                audioFormat = AudioFormat.FLAC;
                break;
        }

        // A WAV bounce is shared as written. Other formats are reported and shared only after
        // conversion succeeds, and a failed conversion reports done with no file.
        if (audioFormat == AudioFormat.WAV) {
            invokeChannelMethodOnUiThread(ENGINE_OUTPUT_DONE, engineFilename);
            shareFile(file);
        } else {
            // Conversion runs asynchronously; on success the done message still carries the
            // original bounce path while the converted file is the one shared.
            AndroidAudioConverter.with(MainActivity.activity)
                    .setFile(file)
                    .setFormat(audioFormat)
                    .setCallback(new IConvertCallback() {
                        @Override
                        public void onSuccess(File convertedFile) {
                            invokeChannelMethodOnUiThread(ENGINE_OUTPUT_DONE, engineFilename);
                            shareFile(convertedFile);
                        }
                        @Override
                        public void onFailure(Exception error) {
                            invokeChannelMethodOnUiThread(ENGINE_OUTPUT_DONE, null);
                        }
                    }).convert();
        }
    }

    private void shareFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is guessed from the file name's extension.
        intent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        // Another app may read the file only through a content URI that it is granted.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", file));
        // Grants the receiving app read access to that content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity.activity.startActivity(Intent.createChooser(intent, "Share File"));
    }

    /**
     * Engine notifications arrive off the UI thread, while Flutter's MethodChannel must be invoked
     * on the platform's main thread, so every call is posted to the activity.
     */
    private void invokeChannelMethodOnUiThread(final String method, final Object data) {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(method, data);
            }
        });
    }

    /* inner classes */

    private class StateObserver implements MWEngine.IObserver
    {
        // cached enum values to map incoming notification ids

        private final Notifications.ids[] _notificationEnums = Notifications.ids.values();

        /**
         * The incoming id indexes the cached enum array, so ids must match the order of
         * Notifications.ids.
         */
        @Override
        public void handleNotification( int aNotificationId )
        {
            switch ( _notificationEnums[ aNotificationId ] )
            {
                default:
                    break;

                case MARKER_POSITION_REACHED:
                    // called when MWEngine reached given marker position
                    Log.d(LOG_TAG, "Marker position has been reached");
                    break;

                case ERROR_HARDWARE_UNAVAILABLE:
                    Log.d(LOG_TAG, "ERROR : received Open SL error callback from native layer");

                    // A hardware error disposes the native audio threads and recreates the output
                    // with the same static rate and buffer size, as long as the engine still
                    // allows restarts.
                    if ( _engine.canRestartEngine())
                    {
                        // get rid of the Native layer audio threads
                        _engine.dispose();

                        // recreate the output and restart the engine
                        _engine.createOutput( MWEngine.SAMPLE_RATE, MWEngine.BUFFER_SIZE, OUTPUT_CHANNELS );
                        _engine.start();
                    }
                    else
                    {
                        Log.d(LOG_TAG, "exceeded maximum amount of retries. Cannot continue using audio engine");
                    }
                    break;
            }
        }

        @Override
        public void handleNotification(int aNotificationId, int aNotificationValue) {
            switch ( _notificationEnums[ aNotificationId ] ) {
                default:
                    break;

                // Each update sends position in seconds and beats, then drives audio-recording
                // start, render progress, the countdown and the end of a bounce.
                case SEQUENCER_POSITION_UPDATED:

                    // report the current playback position to the Flutter side

                    final int step = _engine.getSequencerController().getStepPosition();
                    float seconds = getSequencerPositionInSeconds();

                    // Outside MIDI recording, position is reported relative to the end of the
                    // count-in, so it is negative during the first measure.
                    if (!InstrumentUtils.getInstance().isRecording) {
                        seconds = seconds - getMetronomeOffset();
                    }

                    float beats = Quantize.getBeatFromSeconds(seconds, ProjectUtils.getInstance().getProject().getTempo());

                    invokeChannelMethodOnUiThread(ENGINE_POSITION_IN_SECONDS, seconds);
                    invokeChannelMethodOnUiThread(ENGINE_POSITION_IN_BEATS, beats);

                    // Fires only on the transition into the recording range, because
                    // isAudioRecordingStarted still holds the previous update's result until it is
                    // updated below.
                    if (isRecordedAudioNoteValid() && !isAudioRecordingStarted) {
                        invokeChannelMethodOnUiThread(START_RECORDING_AUDIO, null);
                    }

                    if (isRendering) {
                        // Progress is step over the last step index; with 32 beats the last step
                        // is 511, so step 255 reports 49 percent after truncation.
                        int rendering = (int) ((float) step/(ProjectUtils.getInstance().getProject().getActualSongLengthInBeats() * 16 - 1) * 100);
                        invokeChannelMethodOnUiThread(RENDERING_PERCENTAGE, rendering);
                    }

                    isAudioRecordingStarted = isRecordedAudioNoteValid();

                    if (!isRecordedAudioNoteValid()) {
                        // Before the count-in ends, the whole-beat part of beats maps 0 to 4, 1 to
                        // 3, 2 to 2 and 3 to 1; the message repeats on every update within that
                        // beat and other values send nothing.
                        switch ((int)beats) {
                            case 0:
                                invokeChannelMethodOnUiThread(START_COUNTDOWN_BEFORE_RECORDING, 4);
                                break;
                            case 1:
                                invokeChannelMethodOnUiThread(START_COUNTDOWN_BEFORE_RECORDING, 3);
                                break;
                            case 2:
                                invokeChannelMethodOnUiThread(START_COUNTDOWN_BEFORE_RECORDING, 2);
                                break;
                            case 3:
                                invokeChannelMethodOnUiThread(START_COUNTDOWN_BEFORE_RECORDING, 1);
                                break;
                        }
                    }

                    // when rendering reaches the end of the project, finish the bounce

                    if (isRendering && (step >= ProjectUtils.getInstance().getProject().getActualSongLengthInBeats() * 16 - 1)) {
                        finishRecordingEngine();
                    }
                    break;
            }
        }
    }
}
