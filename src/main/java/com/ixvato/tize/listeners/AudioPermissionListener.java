/*
 * Callback interface reporting a changed audio permission as one allowed-or-not flag.
 */
package com.ixvato.tize.listeners;

public interface AudioPermissionListener {
    void onAudioPermissionChanged(boolean allowed);
}
