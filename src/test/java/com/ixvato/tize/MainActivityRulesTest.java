/*
 * Drives MainActivity through the channel helpers of ChannelTestBase and checks its answers, its
 * permission flow and the sequencer state. Each call passes a method name with its arguments. The
 * replies list holds what the activity answered.
 */
package com.ixvato.tize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixvato.tize.engine.TizeEngine;
import com.ixvato.tize.utils.InstrumentUtils;
import com.ixvato.tize.utils.ProjectUtils;

import java.util.Arrays;

import org.junit.Test;

/** How MainActivity reads the arguments of its calls, and what it does before the engine exists. */
public class MainActivityRulesTest extends ChannelTestBase {

    @Test
    public void callsBeforeTheEngineExistAreNotAnswered() {
        // Nothing has started the engine yet, so both calls come back as NO_REPLY, and loadSounds
        // leaves ProjectUtils without a project.
        assertSame(NO_REPLY, call("isSoundStored", "Keys 01"));
        assertSame(NO_REPLY, call("loadSounds", PROJECT));
        assertNull(ProjectUtils.getInstance().getProject());
    }

    @Test
    public void aDeniedPermissionIsAnsweredFalseAndAskedForAgain() {
        call("getAudioPermission", null);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // One denial for each name the activity asked for; the result below sends those names back
        // with these codes.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));

        assertEquals(Arrays.asList((Object) false), replies);
        assertNull(TizeEngine.getInstance());
        // After the false reply the activity starts a fresh permission request instead of an
        // engine.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onlyOneSolosAndOnlyTrueInAnyCaseKeepsPlayingAfterADelete() {
        load();
        // Soloing track 1 and then unsoloing it must leave track 0 unmuted again.
        call("soloTrack", Arrays.asList("1", "1"));
        call("soloTrack", Arrays.asList("1", "0"));
        assertFalse(InstrumentUtils.getInstance().getInstruments().get(0).getAudioChannel().muted);

        // The first argument decides whether playback goes on: "TRUE" keeps the sequencer playing,
        // while "yes", which is not true in any letter case, stops it.
        callAndWait("deleteTrack", Arrays.asList("TRUE", PROJECT));
        assertTrue(sequencer().playing);
        callAndWait("deleteTrack", Arrays.asList("yes", PROJECT));
        assertFalse(sequencer().playing);
    }
}
