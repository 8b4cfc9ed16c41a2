/*
 * Callback interface reporting loading progress as an item index and a total count.
 */
package com.ixvato.tize.listeners;

public interface LoadingEventsListener {
    void onEventLoaded(int index, int totalCount);
}
