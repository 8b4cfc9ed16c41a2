/*
 * Gives each test a freshly set-up MainActivity and helpers that talk to its "project" channel.
 * call runs the main looper once and returns the reply if there is one, while callAndWait and
 * waitUntil poll until asynchronous work finishes. Every message from Java to Dart is recorded in
 * toDart, and every reply in replies. Other helpers read the engine's private state by reflection
 * and describe sequencer events as text. The static singletons and FileProvider's root cache are
 * cleared before and after each test, so no state crosses tests.
 */
package com.ixvato.tize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.ixvato.tize.SamplesUtility.TZSampleManager;
import com.ixvato.tize.SamplesUtility.TZSound;
import com.ixvato.tize.engine.TizeEngine;
import com.ixvato.tize.utils.EffectUtils;
import com.ixvato.tize.utils.InstrumentUtils;
import com.ixvato.tize.utils.LiveInstrumentUtils;
import com.ixvato.tize.utils.ProjectUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import nl.igorski.lib.audio.MWEngine;
import nl.igorski.lib.audio.mwengine.SampleEvent;
import nl.igorski.lib.audio.mwengine.SequencerController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Joins MainActivity as the program does: a Robolectric activity whose "project" channel is
 * called through the Flutter stand-in's messenger. The app's singletons outlive a test in
 * Robolectric's sandbox, so they are reset around each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestBase {
    /**
     * Returned by call when no reply came. It is a distinct object because null is a real reply.
     */
    protected static final Object NO_REPLY = new Object();

    /** The sample project at 480 bpm: a beat is 6000 frames, the 4-beat count-in 24000. */
    protected static final String PROJECT = """
            {"name":"Demo","tempo":480,"metronome":1,"actualSongLengthInBeats":8,"tracks":[
             {"name":"Keys","trackType":1,"volume":0.8,"pan":0,"mute":0,"solo":0,"patternTriggers":"YES,NO",
              "soundBank":{"name":"Keys 01"},
              "pattern":{"lengthInBeats":4,"midiNotes":[{"note":60,"noteTime":0,"duration":1},{"note":64,"noteTime":2,"duration":1}]},
              "effects":[{"effectType":1684368505,"bypass":0,"parameters":[{"name":"delay time","value":0.25,"minValue":0,"maxValue":1}]}]},
             {"name":"Drums","trackType":2,"volume":1,"pan":-0.5,"patternTriggers":"YES,YES","soundBank":{"name":"BOB Kit"},
              "pattern":{"lengthInBeats":4,"midiNotes":[{"note":36,"noteTime":0,"duration":0.5}]}},
             {"name":"Pads","trackType":4,"volume":1,"patternTriggers":"YES","samples":"C4-kick,D4-snare",
              "pattern":{"lengthInBeats":4,"midiNotes":[{"note":60,"noteTime":1,"duration":0.5}]}},
             {"name":"Voice","trackType":0,"volume":1,"patternTriggers":"YES","audioFileName":"take1.m4a","audioFileLength":2,
              "pattern":{"lengthInBeats":4,"midiNotes":[]}}]}""";

    protected MainActivity activity;
    protected FlutterView dart;
    /** Each invokeMethod of the Java side, as "method value". */
    protected final List<String> toDart = new CopyOnWriteArrayList<>();
    /**
     * Every reply in arrival order. call and callAndWait find their own reply by the list's size
     * before sending.
     */
    protected final List<Object> replies = new CopyOnWriteArrayList<>();

    @Before
    public void startActivity() throws Exception {
        resetSingletons();
        // As Android runs an app that targets API 24 or later: a file URI handed to another app is fatal.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterView();
        // Int arrays are printed element by element, so messages such as loadingEventsPercentage
        // can be compared as text.
        dart.dartListener = (channel, method, value) ->
                toDart.add(method + " " + (value instanceof int[] ? Arrays.toString((int[]) value) : value));
    }

    @After
    public void stopEngine() throws Exception {
        // The engine is disposed while its singleton is still set; the reset below then drops it.
        if (TizeEngine.getInstance() != null) engine().dispose();
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        // Each listed class keeps its instance in a static field named sInstance, and setting that
        // field to null drops the instance. A class without the field fails the test with
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {TizeEngine.class, ProjectUtils.class, InstrumentUtils.class, EffectUtils.class, LiveInstrumentUtils.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        MainActivity.activity = null;
        TZSampleManager.reset();
        // FileProvider keeps the roots it read, and each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** With the permission held, getAudioPermission answers at once and starts the engine. */
    protected void grantAndStart() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // NO_REPLY or false means the permission path did not answer at once, and the test fails.
        if (!Boolean.TRUE.equals(call("getAudioPermission", null))) fail("no engine");
    }

    protected void load() {
        grantAndStart();
        // loadSounds answers only after its work finishes, so the call is awaited.
        callAndWait("loadSounds", PROJECT);
    }

    /** Sends a call; its reply if one came once the main looper ran, else NO_REPLY. */
    protected Object call(String method, Object arguments) {
        int before = replies.size();
        // The callback only appends, so if a call replies twice, its last reply becomes the
        // result.
        dart.send("project", new MethodCall(method, arguments), replies::add);
        // idle runs only what is already due on the main looper; a reply posted later is missed
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.size() > before ? replies.get(replies.size() - 1) : NO_REPLY;
    }

    /** Sends a call and runs the main looper until its reply comes. */
    protected Object callAndWait(String method, Object arguments) {
        int before = replies.size();
        dart.send("project", new MethodCall(method, arguments), replies::add);
        waitUntil(() -> replies.size() > before);
        // The first reply after sending, even if later replies arrived too.
        return replies.get(before);
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Polls for up to 15 seconds, running the main looper and sleeping 5 ms between checks so
        // posted work and other threads move on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected boolean toDartHas(String prefix) {
        return toDart.stream().anyMatch(line -> line.startsWith(prefix));
    }

    protected static MWEngine engine() {
        // Reaches the private _engine field of the TizeEngine singleton.
        return (MWEngine) field(TizeEngine.getInstance(), "_engine");
    }

    protected static SequencerController sequencer() {
        return engine().getSequencerController();
    }

    /** A track's events in the sequencer, by start: "start-end sample rate on|off". */
    protected static List<String> events(int track) {
        return describe(InstrumentUtils.getInstance().getInstruments().get(track).events);
    }

    @SuppressWarnings("unchecked")
    protected static List<SampleEvent> metronome() {
        return (List<SampleEvent>) field(InstrumentUtils.getInstance(), "metronomeEvents");
    }

    protected static List<String> describe(List<SampleEvent> events) {
        // Sorted on a copy so the instrument's own list keeps its order.
        List<SampleEvent> sorted = new ArrayList<>(events);
        sorted.sort((a, b) -> a.start - b.start);
        List<String> lines = new ArrayList<>();
        for (SampleEvent event : sorted) {
            lines.add(event.start + "-" + event.end + " " + (event.sample == null ? null : event.sample.id) + " "
                    + event.rate + (event.enabled ? " on" : " off"));
        }
        return lines;
    }

    protected static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared by the owner's own class, not inherited ones. A
            // missing field becomes an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A file on the device's external storage, under tize/. */
    protected static File storage(String path) {
        // The path is appended to the directory's text as is, and its parent folders are created
        // so that files can be written there.
        File file = new File(TZSound.getTizeExternalDirectory() + path);
        file.getParentFile().mkdirs();
        return file;
    }

    protected void copyAsset(String asset, File to) throws IOException {
        try (InputStream in = activity.getAssets().open(asset)) {
            // An existing file at the target is replaced.
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected static boolean isWav(File file) throws IOException {
        // A WAV file begins with the four ASCII bytes RIFF.
        return file.isFile() && new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII").equals("RIFF");
    }
}
