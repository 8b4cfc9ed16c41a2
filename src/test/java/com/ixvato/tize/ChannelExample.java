package com.ixvato.tize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.igorski.lib.audio.mwengine.AudioBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command: plays the Dart side, which is not here. It starts MainActivity,
 * sends each call of the -Dcalls file on the "project" channel and prints what comes back.
 * A line of the file is a method name, then optionally a space and its arguments as JSON
 * ("#" starts a comment line); "@grant" allows the permission request, "@deny" refuses it, and "@wait MS" lets real time pass.
 * Not a test: Surefire runs it only when named with -Dtest=ChannelExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelExample.WavDuration.class)
public class ChannelExample {
    /** The last permission request's dialog, which @grant or @deny answers. */
    private static Intent permissionDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String storage = System.getProperty("storage");
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterView dart = activity.getFlutterView();
        dart.dartListener = (channel, method, arguments) -> System.out.println("<= " + method + " " + show(arguments));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("@grant") || words[0].equals("@deny")) {
                System.out.println(line);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                if (words[0].equals("@grant")) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // Answered as Android answers the request's dialog.
                shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                runFor(100, null, activity);
            } else if (words[0].equals("@wait")) {
                System.out.println(line);
                runFor(Long.parseLong(words[1]), null, activity);
            } else {
                Object arguments = words.length > 1 ? parse(JsonParser.parseString(words[1])) : null;
                System.out.println("-> " + words[0] + " " + show(arguments));
                boolean[] replied = {false};
                dart.send("project", new MethodCall(words[0], arguments), reply -> {
                    replied[0] = true;
                    System.out.println("<- " + show(reply));
                });
                runFor(1000, replied, activity);
                if (!replied[0]) System.out.println("<- no reply");
            }
        }
    }

    /** Runs the main looper for that many milliseconds of real time, or until the reply came. */
    private static void runFor(long millis, boolean[] replied, MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (replied == null || !replied[0])) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) permissionDialog = started;
                System.out.println("started: " + started.getAction() + " " + started.getType() + " " + started.getExtras());
            }
            Thread.sleep(10);
        }
    }

    /**
     * As Flutter's standard codec delivers the Dart side's values: whole numbers as Integer, lists
     * of strings; an object stands for its JSON text, as Dart's jsonEncode sends it.
     */
    private static Object parse(JsonElement json) {
        if (json.isJsonArray()) {
            List<String> list = new ArrayList<>();
            json.getAsJsonArray().forEach(item -> list.add((String) parse(item)));
            return list;
        }
        if (json.isJsonObject()) return json.toString();
        String text = json.getAsString();
        if (!json.getAsJsonPrimitive().isNumber()) return text;
        return text.contains(".") ? (Object) Double.valueOf(text) : (Object) Integer.valueOf(text);
    }

    private static String show(Object value) {
        if (value instanceof int[]) return Arrays.toString((int[]) value);
        return String.valueOf(value);
    }

    /** The media framework's part: a WAV file's duration, read from its header. */
    @Implements(MediaMetadataRetriever.class)
    public static class WavDuration extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            try (InputStream in = new FileInputStream(uri.getPath())) {
                AudioBuffer wav = AudioBuffer.read(uri.getPath(), in);
                addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(wav.frames * 1000L / wav.sampleRate));
            } catch (IOException e) {
                System.out.println("no duration for " + uri + ": " + e);
            }
            super.setDataSource(context, uri);
        }
    }
}
