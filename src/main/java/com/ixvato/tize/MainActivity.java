/*
 * Bridges a Flutter UI to a native audio engine: calls arriving on the "project" method channel
 * have their argument lists decoded and are passed to TizeEngine, while a few are handled here
 * directly (asset lookups, audio conversion, Firebase Storage checks, metronome). A
 * getAudioPermission call must come first, because the engine is obtained only once permission is
 * granted, either at once or later in onRequestPermissionsResult. Until then every other call
 * returns with no reply. Loading and track deletion run on AsyncTask background threads and reply
 * when done, while most other calls run on the main thread. State shared across calls is the
 * engine, the pending permission reply and the last recorded audio length.
 */
package com.ixvato.tize;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixvato.tize.SamplesUtility.TZSound;
import com.ixvato.tize.engine.TizeEngine;
import com.ixvato.tize.listeners.AudioPermissionListener;
import com.ixvato.tize.utils.InstrumentUtils;
import com.ixvato.tize.utils.PermissionUtils;
import com.ixvato.tize.utils.ProjectUtils;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Relies on FlutterActivity to create the FlutterView during onCreate, and the method channel is
 * bound to that view.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Channel name that the Dart side must use verbatim; a call on any other name never reaches
     * the handler here.
     */
    private static final String PROJECT_CHANNEL = "project";
    /**
     * Created once in onCreate and handed to TizeEngine.getInstance, so the engine receives this
     * same channel object.
     */
    private MethodChannel channel;
    /**
     * Null until permission is granted; it is obtained from TizeEngine.getInstance in two places,
     * the getAudioPermission case and onRequestPermissionsResult.
     */
    private TizeEngine engine;

    /**
     * Static reference to the most recently created instance, set in onCreate and never cleared
     * here.
     */
    public static Activity activity;

    /**
     * Length in seconds of the last audio recording, written when stopRecordingAudio returns and
     * read by the runnables that reply to that call.
     */
    float recordedAudioLengthInSeconds = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the generated Flutter plugins with this activity before the project channel is
        // set up.
        GeneratedPluginRegistrant.registerWith(this);

        // Prepares the converter used by convertAndSaveAudio and stopRecordingAudio; both
        // callbacks are empty, so the outcome of loading is not reported anywhere.
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception error) {
            }
        });

        activity = this;

        // getFlutterView() returns the view that super.onCreate created, so this line has to stay
        // after that call.
        channel = new MethodChannel(getFlutterView(), PROJECT_CHANNEL);

        channel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {

                    // Runs on the main thread for each incoming call. Most cases read
                    // call.arguments as a list of strings and parse numbers out of it, so a
                    // malformed number throws NumberFormatException.
                    @Override
                    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
                        // Kept so the permission listener can answer a getAudioPermission call
                        // that was not answered below; other calls leave it alone.
                        if (call.method.equals("getAudioPermission")) mResult = result;

                        // If the check fails, nothing is sent now and the stored mResult waits for
                        // the permission listener. If it passes while an engine already exists,
                        // getInstance is simply called again.
                        if (call.method.equals("getAudioPermission") && PermissionUtils.checkExternalStoragePermission(MainActivity.this)) {
                            engine = TizeEngine.getInstance(MainActivity.this, channel);
                            result.success(true);
                        }

                        // Every other call needs the engine, which exists only once permission was granted
                        if (engine == null) return;

                        // getAudioPermission matches no case, so once it has been answered the
                        // switch does nothing further for it.
                        switch (call.method) {
                            case "loadSounds":
                                // AsyncTask.execute runs tasks one at a time on a shared
                                // background thread, so loadSounds, loadSoundFont and deleteTrack
                                // finish in the order they were called; onPostExecute then replies
                                // on the main thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // The argument is a single string handed to the engine
                                        // unchanged.
                                        loadSounds((String) call.arguments);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void unused) {
                                        result.success(null);
                                    }
                                }.execute();
                                break;
                            case "loadSoundFont":
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<String> arguments = (List<String>) call.arguments;
                                        // Expects [soundFontName, trackJSON, trackIndex]; the
                                        // track index is a decimal string.
                                        loadSoundFont(arguments.get(0), arguments.get(1), Integer.parseInt(arguments.get(2)));
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void unused) {
                                        result.success(null);
                                    }
                                }.execute();
                                break;
                            case "noteOn":
                                // Arguments are [trackIndex, noteIndex] as decimal strings, so
                                // ["1", "7"] becomes noteOn(1, 7).
                                List<String> noteOnAttrs = (List<String>) call.arguments;
                                int trackNoteOnIndex = Integer.parseInt(noteOnAttrs.get(0));
                                int noteOnIndex = Integer.parseInt(noteOnAttrs.get(1));
                                noteOn(trackNoteOnIndex, noteOnIndex);
                                // The reply is the engine's buffer position in seconds when the
                                // engine reports the recorded note as valid, and -1 otherwise.
                                if(engine.isRecordedNoteValid()){
                                    result.success(engine.getCurrentEngineSecondsFromBuffer());
                                } else {
                                    result.success(-1);
                                }
                                break;
                            case "noteOff":
                                List<String> noteOffAttrs = (List<String>) call.arguments;
                                int trackNoteOffIndex = Integer.parseInt(noteOffAttrs.get(0));
                                int noteOffIndex = Integer.parseInt(noteOffAttrs.get(1));
                                noteOff(trackNoteOffIndex, noteOffIndex);
                                // Unlike noteOn, the position is returned without checking
                                // isRecordedNoteValid.
                                result.success(engine.getCurrentEngineSecondsFromBuffer());
                                break;
                            case "soloTrack":
                                // The second element is parsed as an integer and only the value 1
                                // means solo, so "0" or any other number unsolos and "true" throws
                                // NumberFormatException. This case, like the other setters below,
                                // ends without calling result.
                                List<String> soloAttrs = (List<String>) call.arguments;
                                int trackSoloIndex = Integer.parseInt(soloAttrs.get(0));
                                int soloTrackBool = Integer.parseInt(soloAttrs.get(1));
                                soloTrack(trackSoloIndex, soloTrackBool == 1);
                                break;
                            case "muteTrack":
                                // Same format as soloTrack: the value 1 mutes and any other
                                // integer unmutes.
                                List<String> muteAttrs = (List<String>) call.arguments;
                                int trackMuteIndex = Integer.parseInt(muteAttrs.get(0));
                                int muteTrackBool = Integer.parseInt(muteAttrs.get(1));
                                muteTrack(trackMuteIndex, muteTrackBool == 1);
                                break;
                            case "deleteTrack":
                                List<String> deleteAttrs = (List<String>) call.arguments;
                                // Boolean.parseBoolean gives true only for "true" in any letter
                                // case, so "1" gives false. Both values are read on the main
                                // thread and captured as finals by the background task.
                                final boolean isPlaying = Boolean.parseBoolean(deleteAttrs.get(0));
                                final String projectJSON = deleteAttrs.get(1);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        deleteTrack(isPlaying, projectJSON);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void unused) {
                                        result.success(null);
                                    }
                                }.execute();

                                break;
                            case "updateTrackVolume":
                                // Arguments are [trackIndex, value] with the value read by
                                // Float.parseFloat, so ["0", "0.75"] becomes updateTrackVolume(0,
                                // 0.75f); any range limit is left to the engine.
                                List<String> volumeAttrs = (List<String>) call.arguments;
                                int volumeTrackIndex = Integer.parseInt(volumeAttrs.get(0));
                                float volume = Float.parseFloat(volumeAttrs.get(1));
                                updateTrackVolume(volumeTrackIndex, volume);
                                break;
                            case "updateTrackSpeakerBalance":
                                // Same [trackIndex, value] format as the volume case, with the
                                // balance parsed as a float.
                                List<String> balanceAttrs = (List<String>) call.arguments;
                                int balanceTrackIndex = Integer.parseInt(balanceAttrs.get(0));
                                float balance = Float.parseFloat(balanceAttrs.get(1));
                                updateTrackSpeakerBalance(balanceTrackIndex, balance);
                                break;
                            case "isSoundfontInAssetFolder":
                                String soundfontFileName = (String) call.arguments;
                                AssetManager assets = getAssets();
                                try {
                                    // Existence is tested by opening the descriptor asset. For
                                    // "piano" the path is "piano/piano.sf2.xsml"; an
                                    // IOException means it is absent.
                                    assets.open(soundfontFileName + "/" + soundfontFileName + ".sf2.xsml").close();
                                    result.success(true);
                                } catch (IOException ioe) {
                                    result.success(false);
                                }
                                break;
                            case "addNewTrack":
                                // Arguments are [trackJSON, projectJSON]; the track is added on
                                // the main thread and true is sent once addNewTrack returns
                                // normally.
                                List<String> trackAddAttrs = (List<String>) call.arguments;
                                String newTrackJSON = trackAddAttrs.get(0);
                                String newTrackProjectJSON = trackAddAttrs.get(1);
                                addNewTrack(newTrackJSON, newTrackProjectJSON);
                                result.success(true);
                                break;
                            case "startRecordingMidi":
                                // The boolean selects the start or stop behaviour of
                                // resetTrackBufferPosition; neither of these two calls gets a
                                // reply.
                                resetTrackBufferPosition(true);
                                break;
                            case "stopRecordingMidi":
                                resetTrackBufferPosition(false);
                                break;
                            case "metronomeOffset":
                                // The engine's value is passed through unchanged.
                                result.success(engine.getMetronomeOffset());
                                break;
                            case "playLoadedSong":
                                // Play and stop both reply null right after the engine call
                                // returns.
                                playLoadedSong();
                                result.success(null);
                                break;
                            case "stopLoadedSong":
                                stopLoadedSong();
                                result.success(null);
                                break;
                            case "muteOrUnmutePattern":
                                List<String> patternArgs = (List<String>) call.arguments;
                                int patternTrackIndex = Integer.parseInt(patternArgs.get(0));
                                int patternIndex = Integer.parseInt(patternArgs.get(1));
                                // Only the exact string "NO" sets shouldMute to true, while "YES",
                                // "no" or anything else gives false. For ["2", "5", "NO"] the call
                                // is muteOrUnmutePattern(2, 5, true).
                                boolean shouldMute = patternArgs.get(2).equals("NO");
                                muteOrUnmutePattern(patternTrackIndex, patternIndex, shouldMute);
                                break;
                            case "forwardSongPosition":
                                forwardSongPosition();
                                break;
                            case "rewindSongPosition":
                                rewindSongPosition();
                                break;
                            case "updateTempo":
                                // The argument must arrive as a Double; a whole number sent from
                                // Dart as an int arrives as an Integer and the cast throws
                                // ClassCastException.
                                updateTempo((double) call.arguments);
                                break;
                            case "startEngine":
                                startEngine();
                                break;
                            case "stopEngine":
                                stopEngine();
                                break;
                            case "updateEffects":
                                List<String> effectsAttrs = (List<String>) call.arguments;
                                int effectsTrackIndex = Integer.parseInt(effectsAttrs.get(0));
                                String effects = effectsAttrs.get(1);
                                updateEffects(effectsTrackIndex, effects);
                                break;
                            case "updateTrack":
                                List<String> updateTrackAttrs = (List<String>) call.arguments;
                                int updatedTrackIndex = Integer.parseInt(updateTrackAttrs.get(0));
                                String updatedTrack = updateTrackAttrs.get(1);
                                updateTrack(updatedTrackIndex, updatedTrack);
                                break;
                            case "updateMetronome":
                                // The cast needs an Integer, and the value goes to updateMetronome
                                // below rather than to the engine.
                                int metronome = (int) call.arguments;
                                updateMetronome(metronome);
                                break;
                            case "convertAndSaveAudio":
                                String wavFilePath = (String) call.arguments;
                                // Success and failure both reply null, so the Dart side learns
                                // only that conversion ended, not how.
                                convertAndSaveAudio(wavFilePath, new IConvertCallback() {
                                    @Override
                                    public void onSuccess(File convertedFile) {
                                        result.success(null);
                                    }

                                    @Override
                                    public void onFailure(Exception error) {
                                        result.success(null);
                                    }
                                });
                                break;
                            case "recordAudio":
                                String audioFilePath = (String) call.arguments;
                                recordAudio(audioFilePath);
                                result.success(null);
                                break;
                            case "stopRecordingAudio":
                                audioFilePath = (String) call.arguments;
                                // stopRecordingAudio returns the measured length at once while
                                // conversion continues. The reply waits until the converter calls
                                // back and carries the length on either outcome.
                                recordedAudioLengthInSeconds = stopRecordingAudio(audioFilePath, new IConvertCallback() {
                                    @Override
                                    public void onSuccess(File convertedFile) {
                                        // The posted runnable runs only after this handler has
                                        // returned, even when the converter calls back at once,
                                        // so the field already holds the new length.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                result.success(recordedAudioLengthInSeconds);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(Exception error) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                result.success(recordedAudioLengthInSeconds);
                                            }
                                        });
                                    }
                                });
                                break;
                            case "recordEngine":
                                List<String> recordEngineArgs = (List<String>) call.arguments;
                                // Arguments are [filePath, format], passed to the engine as
                                // strings; the reply is sent as soon as recordEngine returns.
                                String songFilePath = recordEngineArgs.get(0);
                                String songFormat = recordEngineArgs.get(1);
                                recordEngine(songFilePath, songFormat);
                                result.success(null);
                                break;
                            case "isFileInFirebaseStorage":
                                String filePath = (String) call.arguments;
                                // Replies true when a download URL can be obtained for the path
                                // and false on any failure, which covers a missing file but also
                                // any other error the storage client raises.
                                isFileInFirebaseStorage(filePath,
                                        new OnSuccessListener() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                result.success(true);
                                            }
                                        },
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                result.success(false);
                                            }
                                        });
                                break;
                            case "addNoteToTrack":
                                // Arguments are [trackIndex, note], with the note passed on as a
                                // string.
                                List<String> addNoteToTrackArgs = (List<String>) call.arguments;
                                int channelToAddNote = Integer.parseInt(addNoteToTrackArgs.get(0));
                                String note = addNoteToTrackArgs.get(1);
                                addNoteToTrack(channelToAddNote, note);
                                break;
                            case "removeNoteFromTrack":
                                List<String> removeNoteFromTrackArgs = (List<String>) call.arguments;
                                int channelToRemoveNote = Integer.parseInt(removeNoteFromTrackArgs.get(0));
                                String noteToRemove = removeNoteFromTrackArgs.get(1);
                                removeNoteFromTrack(channelToRemoveNote, noteToRemove);
                                break;
                            case "isSoundStored":
                                String sound = (String) call.arguments;
                                // Answered from TZSound without involving the engine, though the
                                // engine must still exist for the call to get this far.
                                result.success(TZSound.isSoundStored(sound));
                                break;
                        }
                    }
                });
    }

    /**
     * Reply held for the latest getAudioPermission call; each such call replaces it, and the
     * listener sets it to null once it has answered.
     */
    private MethodChannel.Result mResult;

    /**
     * Answers the stored call with the permission outcome, once. A grant is its last answer,
     * because onRequestPermissionsResult sets it to null after that.
     */
    private AudioPermissionListener mAudioPermissionListener = new AudioPermissionListener() {
        @Override
        public void onAudioPermissionChanged(boolean isAudioPermitted) {
            // Flutter rejects a second reply to the same Result, so a call that was already
            // answered is skipped.
            if (mResult == null) return;

            mResult.success(isAudioPermitted);
            mResult = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionUtils.isAudioPermissionGranted(this, requestCode)) {
            // The engine is created here when getAudioPermission found permission missing, and
            // this also runs when no call is waiting.
            engine = TizeEngine.getInstance(MainActivity.this, channel);
            // The listener is null once a first grant has been reported, so later grants only
            // fetch the engine again.
            if (mAudioPermissionListener == null) return;

            mAudioPermissionListener.onAudioPermissionChanged(true);
            // With the listener gone, no later outcome, grant or refusal, is reported to Dart.
            mAudioPermissionListener = null;
        } else if (mAudioPermissionListener != null) {
            // A refusal answers the waiting call with false, while the request is made again.
            mAudioPermissionListener.onAudioPermissionChanged(false);
        }
    }

    /**
     * These wrappers forward straight to the engine and assume it is non-null, which the call
     * handler checks before it dispatches.
     */
    private void playLoadedSong() {
        engine.playLoadedSong();
    }

    private void stopLoadedSong() {
        engine.stopLoadedSong();
    }

    private void loadSounds(String sounds) {
        engine.loadSounds(sounds);
    }

    private void loadSoundFont(String soundFontName, String track, int trackIndex) {
        engine.loadSoundFont(soundFontName, track, trackIndex);
    }

    private void noteOn(int trackIndex, int noteIndex) {
        engine.noteOn(trackIndex, noteIndex);
    }

    private void noteOff(int trackIndex, int noteIndex) {
        engine.noteOff(trackIndex, noteIndex);
    }

    private void soloTrack(int track, boolean isSolo) {
        engine.soloTrack(track, isSolo);
    }

    private void muteTrack(int track, boolean isMuted) {
        engine.muteTrack(track, isMuted);
    }

    private void deleteTrack(boolean isPlaying, String project) {
        engine.deleteTrack(isPlaying, project);
    }

    private void updateTrackVolume(int track, float volume) {
        engine.updateTrackVolume(track, volume);
    }

    private void updateTrackSpeakerBalance(int track, float balance) {
        engine.updateTrackSpeakerBalance(track, balance);
    }

    private void addNewTrack(String track, String project) {
        engine.addNewTrack(track, project);
    }

    private void resetTrackBufferPosition(boolean shouldReset) {
        engine.resetTrackBufferPosition(shouldReset);
    }

    private void muteOrUnmutePattern(int track, int patternIndex, boolean shouldMute) {
        engine.muteOrUnmutePattern(track, patternIndex, shouldMute);
    }

    private void forwardSongPosition() {
        engine.forwardSongPosition();
    }

    private void rewindSongPosition() {
        engine.rewindSongPosition();
    }

    private void updateTempo(double newTempo) {
        engine.updateTempo(newTempo);
    }

    private void startEngine() {
        engine.startEngine();
    }

    private void stopEngine() {
        engine.stopEngine();
    }

    private void updateEffects(int trackIndex, String effectsChain) {
        engine.updateEffects(trackIndex, effectsChain);
    }

    private void updateTrack(int trackIndex, String track) {
        engine.updateTrack(trackIndex, track);
    }

    private void convertAndSaveAudio(String wavFilePath, IConvertCallback callback) {
        // Converts the file at the given path with AudioFormat.WAV as target; the converter works
        // asynchronously and reports through the callback.
        File wavFile = new File(wavFilePath);

        AndroidAudioConverter.with(this)
                .setFile(wavFile)
                .setFormat(AudioFormat.WAV)
                .setCallback(callback)
                .convert();
    }

    private void recordAudio(String audioFilePath) {
        engine.recordAudio(audioFilePath);
    }

    private float stopRecordingAudio(String audioFilePath, IConvertCallback callback) {
        // The engine stops recording first, so the file is finished before its duration is read.
        engine.stopRecordingAudio(audioFilePath);

        Uri audioLocalUrl = Uri.parse(audioFilePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, audioLocalUrl);
        // METADATA_KEY_DURATION is given in milliseconds as a string, e.g. "2500"; if
        // extractMetadata returns null, parseInt throws.
        int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // An IOException from release is ignored because the duration has already been read.
            retriever.release();
        } catch (IOException ignored) {
        }
        // Float division keeps the fraction, so 2500 ms gives 2.5f seconds.
        float audioLengthInSeconds = duration / 1000.0f;

        File audioFile = new File(audioFilePath);
        // Conversion to M4A is started, and the method returns the length without waiting for it.
        AndroidAudioConverter.with(this)
                .setFile(audioFile)
                .setFormat(AudioFormat.M4A)
                .setCallback(callback)
                .convert();

        return audioLengthInSeconds;
    }

    private void recordEngine(String filePath, String format) {
        engine.recordEngine(filePath, format);
    }

    private void isFileInFirebaseStorage(String filePath, OnSuccessListener onSuccessListener, OnFailureListener onFailureListener) {

        // Uses the default Firebase app's storage and resolves filePath from the root reference of
        // its bucket.
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // getDownloadUrl serves only as an existence probe; the URL itself reaches neither
        // listener's caller.
        storageRef.child(filePath).getDownloadUrl()
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    private void addNoteToTrack(int track, String note) {
        engine.addNoteToTrack(track, note);
    }

    private void removeNoteFromTrack(int track, String note) {
        engine.removeNoteFromTrack(track, note);
    }

    /**
     * Bypasses the engine: the metronome setting is written to the shared project model, and then
     * InstrumentUtils is asked to update the metronome.
     */
    private void updateMetronome(int metronome) {
        ProjectUtils.getInstance().getProject().setMetronome(metronome);
        InstrumentUtils.getInstance().updateMetronome();
    }

}
